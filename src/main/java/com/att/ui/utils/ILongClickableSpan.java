/*
 * Long-click contract for spans that also update text appearance.
 */
package com.att.ui.utils;

import android.text.style.UpdateAppearance;

public interface ILongClickableSpan extends UpdateAppearance{
	public void onLongClick();
}
