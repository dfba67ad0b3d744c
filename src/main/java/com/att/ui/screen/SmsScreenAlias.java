/*
 * Subclass of SmsScreen that adds nothing and gives it a second class name.
 */
package com.att.ui.screen;

public class SmsScreenAlias extends SmsScreen {
}
