/*
 * Builds the drawable for an audio attachment span from a rendered row that shows the title. The
 * row is inflated, styled and measured within the span's largest picture size. It is then laid
 * out, drawn into its drawing cache, and that bitmap becomes the drawable. The file name serves as
 * the map key.
 */
package com.att.ui.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.att.android.mobile.attmessages.R;
import com.att.ui.utils.FontUtils;

public class InsertAudioSpan extends MediaSpan {

	/**
	 * Width left free beside the title for the row's audio image.
	 */
	private static final int AUDIO_ATTACHMENT_IMAGE_WIDTH_PIX = 60;

	public InsertAudioSpan(Activity context, Uri mediaUri, String title,
			String fileName, boolean isCollapsedView) {
		super(context, mediaUri, 0, title,
				fileName, isCollapsedView);
	}
	
	public InsertAudioSpan(Activity context, long attachId, Uri mediaUri, String title,
			String fileName) {
		super(context, mediaUri, 0, title,
				fileName, false);
		this.attachmentId = attachId;
	}


	@Override
	protected String getMapKey() {
		return fileName;
	}

	@Override
	protected Drawable createDrawable() {
		LayoutInflater vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = vi.inflate(R.layout.audio_span_row, null);
		TextView tv = (TextView) v.findViewById(R.id.textItem);
		tv.setTypeface(FontUtils.getCVTypeface(2, context));
		tv.setTextColor(context.getResources().getColor(R.color.message_text));
		// The title may use only the picture width minus the room kept for the image.
		tv.setMaxWidth(maxPictureWidth - AUDIO_ATTACHMENT_IMAGE_WIDTH_PIX);
		tv.setText(title);
		v.setDrawingCacheEnabled(true);
		v.measure(maxPictureWidth, maxPictureHeight);
		int totalW = v.getMeasuredWidth();
		int totalH = v.getMeasuredHeight();
		// The view must be laid out at its measured size before its drawing cache can be built.
		v.layout(0, 0, totalW, totalH);
		v.buildDrawingCache();
		Bitmap b = v.getDrawingCache();
		addBitmap(b);
		Drawable framedPicture = new BitmapDrawable(null, b);
		framedPicture.setBounds(0, 0, totalW, totalH);
		return framedPicture;
	}
}
