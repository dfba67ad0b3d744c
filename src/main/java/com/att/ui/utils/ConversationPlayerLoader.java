/*
 * Declares an empty public class with no fields or methods.
 */
package com.att.ui.utils;

public class ConversationPlayerLoader {
}
