/*
 * Contract for a text span that reacts to a click on a view.
 */
package com.att.ui.utils;

import android.view.View;

public interface IClickableSpan {
	public void onClick(View v);
}
