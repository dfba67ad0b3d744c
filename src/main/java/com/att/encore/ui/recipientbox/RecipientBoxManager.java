/*
 * Empty base class; RecipientBoxManagerWithReplace extends it.
 */
package com.att.encore.ui.recipientbox;

public class RecipientBoxManager
{
}
