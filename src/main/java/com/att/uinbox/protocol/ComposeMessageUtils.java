/*
 * Declares ComposeMessageUtils, a public class with no fields or methods.
 */
package com.att.uinbox.protocol;

public class ComposeMessageUtils {	
}
