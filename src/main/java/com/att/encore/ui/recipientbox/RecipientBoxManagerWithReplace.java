/*
 * Adds no members to RecipientBoxManager, whose body is also empty.
 */
package com.att.encore.ui.recipientbox;

public class RecipientBoxManagerWithReplace extends RecipientBoxManager
{
}
