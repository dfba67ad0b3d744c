/*
 * Empty class that declares no fields or methods.
 */
package com.att.ui.utils;

public class ImageScale {
}
