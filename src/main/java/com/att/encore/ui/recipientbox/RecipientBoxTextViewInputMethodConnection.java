/*
 * Declares no fields or methods; the class body is empty.
 */
package com.att.encore.ui.recipientbox;

public class RecipientBoxTextViewInputMethodConnection
{
}
