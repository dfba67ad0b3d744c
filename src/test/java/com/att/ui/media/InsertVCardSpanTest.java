/*
 * Robolectric test that writes a one-contact vCard to the cache directory and checks that the span
 * built for it takes its title from the card's N field, given name first.
 */
package com.att.ui.media;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class InsertVCardSpanTest {

	@Test
	public void aVCardAttachmentIsShownByItsContactsName() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		File card = new File(activity.getCacheDir(), "card.vcf");
		FileOutputStream out = new FileOutputStream(card);
		out.write("BEGIN:VCARD\r\nVERSION:2.1\r\nN:Lee;Ann;;;\r\nTEL;CELL;PREF:5551234\r\nEND:VCARD\r\n".getBytes("UTF-8"));
		out.close();

		// With N:Lee;Ann in the card, the expected title is "Ann Lee".
		InsertVCardSpan span = new InsertVCardSpan(activity, 7L, null, Uri.fromFile(card), "card.vcf");

		assertEquals("Ann Lee", span.title);
	}
}
