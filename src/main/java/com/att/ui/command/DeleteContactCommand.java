/*
 * Deletes a device contact found through the lookup key in the intent's lookup extra. It goes
 * through the contacts provider's lookup URI via the ContentResolver.
 */
package com.att.ui.command;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.att.android.mobile.attmessages.R;
import com.att.logger.Log;

public class DeleteContactCommand extends AbstractNewCommand {

	private static final String TAG = "DeleteContactCommand";

	public DeleteContactCommand(Context context, Intent intent) {
		super(context, R.string.delete_contact);

		this.intent = intent;
		Log.i(TAG, "constructor");
	}

	@Override
	public void runCommand(Bundle reply) {
		String lookup = intent.getStringExtra("lookup");
		// With a missing or empty lookup key, nothing is deleted.
		if (!TextUtils.isEmpty(lookup)) {
			ContentResolver cr = this.context.getContentResolver();
			// The key is appended to CONTENT_LOOKUP_URI, and delete takes no selection, so the
			// whole contact that the key resolves to is removed.
			Uri uri = Uri.withAppendedPath(
					ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup);
			Log.i(TAG, "delete contact with lookup: " + lookup);
			cr.delete(uri, null, null);
		}
	}
}
