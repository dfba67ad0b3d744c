/*
 * Declares an empty public class with no fields or methods.
 */
package com.att.ui.adapters;

public class BaseIUMessageDataProvider {
}
