/*
 * Robolectric tests of the full-screen picture gallery. One test writes two small PNG files and
 * opens the gallery at the second picture. It checks that the pager holds both pages and that back
 * empties the pager's children. The other test checks the sample sizes the adapter picks when
 * decoding.
 */
package com.att.ui.attachments_gallery;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;

import com.att.android.mobile.attmessages.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GalleryViewScreenTest {

	/**
	 * Writes a blank 40x30 PNG into the app's files directory and returns its path, so the gallery
	 * has a real file to decode.
	 */
	private static String picture(String name) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getPath();
	}

	@Test
	public void showsTheChosenPictureAndReleasesThePagesOnBack() throws Exception {
		ArrayList<ImageParamsForGallery> images = new ArrayList<ImageParamsForGallery>();
		images.add(new ImageParamsForGallery(picture("a.png"), "image/png", "a.png"));
		images.add(new ImageParamsForGallery(picture("b.png"), "image/png", "b.png"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryViewScreen.class)
				.putExtra("image_Params_array", images).putExtra("currentPosition", 1);
		GalleryViewScreen screen = Robolectric.buildActivity(GalleryViewScreen.class, intent).setup().get();

		CustomViewPager pager = screen.findViewById(R.id.pager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// Both pages are attached as children, not only the current one.
		assertEquals(2, pager.getChildCount());

		screen.onBackPressed();
		assertEquals(0, pager.getChildCount());
	}

	@Test
	public void pictureIsDecodedAtLeastAtScreenSize() {
		// Traced: 4000x3000 for an 800x600 screen gives 4, which decodes at 1000x750 and stays no
		// smaller than the screen, while 8 would give 500x375. Sizes already near the screen keep
		// 1, and sizes of -1 also give 1, so nothing is shrunk.
		assertEquals(1, FullScreenImageAdapter.sampleSize(1000, 800, 600, 500));
		assertEquals(4, FullScreenImageAdapter.sampleSize(4000, 3000, 800, 600));
		assertEquals(1, FullScreenImageAdapter.sampleSize(-1, -1, 800, 600));
	}
}
