/*
 * Writes a small SMIL file and parses it, checking slide durations and where media fall in play
 * order. Also checks parsing of a missing file and SmilHandler's duration forms.
 */
package com.att.encore.smil.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class SmilHandlerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void parsesSlidesInPlayingOrder() throws Exception {
		File smil = folder.newFile("mms.smil");
		FileWriter w = new FileWriter(smil);
		w.write("<smil><head><layout/></head><body>"
				+ "<par dur=\"5000ms\"><img src=\"cid:photo.jpg\" region=\"Image\"/><text src=\"text_0.txt\"/></par>"
				+ "<par dur=\"2s\"><audio src=\"voice.amr\"/></par>"
				+ "</body></smil>");
		w.close();

		ParsedSmilData data = SmilHandler.parseSmil("file://" + smil.getPath());

		assertEquals(2, data.getSlides().size());
		// "5000ms" gives 5000 and "2s" gives 2000.
		assertEquals(5000, data.getSlides().get(0).durationMs);
		assertEquals(2000, data.getSlides().get(1).durationMs);
		// The cid: prefix is stripped. Media count across slides: photo 0, text 1, voice 2. The
		// match ignores case, and an absent name gives -1.
		assertEquals(0, data.getMediaOrder("photo.jpg"));
		assertEquals(2, data.getMediaOrder("VOICE.AMR"));
		assertEquals(-1, data.getMediaOrder("other.png"));
	}

	@Test
	public void unreadableFileGivesNoData() {
		// A missing file yields null rather than an exception.
		assertNull(SmilHandler.parseSmil(new File(folder.getRoot(), "missing.smil").getPath()));
	}

	@Test
	public void durationForms() {
		assertEquals(1500, SmilHandler.parseDuration("1.5s"));
		// "1:05" is minutes and seconds, 65 s = 65000. A bare "3" counts as seconds, and
		// "indefinite" gives -1.
		assertEquals(65000, SmilHandler.parseDuration("1:05"));
		assertEquals(3000, SmilHandler.parseDuration("3"));
		assertEquals(-1, SmilHandler.parseDuration("indefinite"));
	}
}
