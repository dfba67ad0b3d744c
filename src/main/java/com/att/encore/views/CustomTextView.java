package com.att.encore.views;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

import com.att.ui.utils.FontUtils;

/**
 * TextView in the app's ClearView font that can show a string resource written with simple HTML
 * markup (bold parts, line breaks, links).
 */
public class CustomTextView extends TextView {

	private static final String TAG = "CustomTextView";

	public CustomTextView(Context context) {
		super(context);
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		if (!isInEditMode()) {
			setTypeface(FontUtils.getCVTypeface(FontUtils.DEFAULT_FONT_INDEX, context));
		}
	}

	/**
	 * Shows text whose markup is rendered (e.g. &lt;b&gt;, &lt;br/&gt;, &lt;a href&gt;); links in it
	 * can be clicked.
	 */
	public void setFormattedText(String text) {
		if (text == null) {
			setText(null);
			return;
		}
		setText(Html.fromHtml(text));
		setMovementMethod(LinkMovementMethod.getInstance());
	}
}
