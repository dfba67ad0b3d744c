package com.att.ui.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.att.android.mobile.attmessages.R;
import com.att.ui.utils.Utils;

/**
 * Copies the intent's message_text extra to the system clipboard and confirms with a long toast.
 * When the text contains media, Utils.removeMediaTags strips the media tags first.
 */
public class CopyClipboardCommand extends AbstractNewCommand {

	public CopyClipboardCommand(Context context, Intent intent, int nameId) {
		super(context, nameId);
		this.intent = intent;
	}

	@Override
	public void runCommand(Bundle data) {
		ClipboardManager clipBoard = (ClipboardManager) this.context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		CharSequence message = intent.getStringExtra("message_text");
		// Only text that Utils.isMediaInserted flags goes through removeMediaTags; other text is
		// copied as it is.
		if (Utils.isMediaInserted(message)) {
			message = Utils.removeMediaTags(message.toString());

		}
		clipBoard.setText(message);
		Toast.makeText(this.context, R.string.copiedToClipboard,
				Toast.LENGTH_LONG).show();
	}
}
