package com.att.ui.media;

import android.content.Context;
import android.text.style.TextAppearanceSpan;

import com.att.android.mobile.attmessages.R;

/**
 * Text appearance span that carries the id of the attachment its text stands for.
 */
public class InsertTextSpan extends TextAppearanceSpan {
	protected long attachmentId; 

	
	/**
	 * Styled with EncoreDefaultTextAppearance; getAttachmentId returns the id passed in here.
	 */
	public InsertTextSpan(Context c, long attachId) {
		super(c, R.style.EncoreDefaultTextAppearance);
		attachmentId = attachId;
	}
	
	public long getAttachmentId() {
		return attachmentId;
	}

}
