/*
 * An AutoCompleteTextView that only adds the single-context constructor, passing the context to
 * the superclass.
 */
package com.att.encore.ui.recipientbox;

import android.content.Context;
import android.widget.AutoCompleteTextView;

public class RecipientBoxTextView extends AutoCompleteTextView
{
	public RecipientBoxTextView(Context context)
	{
		super(context);
	}

}
