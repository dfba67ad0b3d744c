/*
 * Builds a slideshow from a four-part MMS body, turns it into a SMIL document and serializes it.
 * The check covers how parts are grouped into slides and how each part is referenced.
 */
package com.android.mms.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.android.mms.dom.smil.parser.SmilXmlSerializer;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SlideshowModelTest {

	/**
	 * Sets a name but no content location, and one byte of data.
	 */
	private static void add(PduBody body, String type, String name) {
		PduPart part = new PduPart();
		part.setContentType(type.getBytes());
		part.setName(name.getBytes());
		part.setData(new byte[] {1});
		body.addPart(part);
	}

	@Test
	public void aSecondPictureOpensANewSlideAndTheSmilNamesEachPart() throws Exception {
		PduBody body = new PduBody();
		add(body, "image/jpeg", "a.jpg");
		add(body, "text/plain", "a.txt");
		add(body, "image/png", "b.png");
		add(body, "text/x-vCard", "c.vcf");

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		SmilXmlSerializer.serialize(SmilHelper.getDocument(SlideshowModel.createFromPduBody(
				RuntimeEnvironment.getApplication(), body)), out);

		String smil = out.toString("UTF-8");
		// Compares from <body> on, so the head and layout are not checked. a.jpg and a.txt share
		// the first slide, b.png opens the second, and the vCard is referenced with ref.
		assertEquals("<body><par dur=\"5000ms\"><img region=\"Image\" src=\"a.jpg\"/><text region=\"Text\" src=\"a.txt\"/></par>"
				+ "<par dur=\"5000ms\"><img region=\"Image\" src=\"b.png\"/><ref src=\"c.vcf\"/></par></body></smil>",
				smil.substring(smil.indexOf("<body>")));
		// add never set a content location, so building the slideshow must have filled it in from
		// the part's name.
		assertEquals("b.png", new String(body.getPart(2).getContentLocation()));
	}
}
