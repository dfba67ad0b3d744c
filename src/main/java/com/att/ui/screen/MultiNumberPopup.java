/*
 * Deprecated PopupWindow subclass that adds no members of its own.
 */
package com.att.ui.screen;

import android.widget.PopupWindow;

@Deprecated
public class MultiNumberPopup extends PopupWindow {
}
