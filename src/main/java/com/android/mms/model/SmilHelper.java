/*
 * Builds an in-memory DOM with a smil root holding a head and a body. The head's layout splits the
 * LayoutManager's screen into an Image region over a Text region. The body has one par per slide,
 * whose children carry each part's SMIL tag and source. The DOM is handed back behind a dynamic
 * proxy that implements SMILDocument, so callers such as the serializer use it through that
 * interface.
 */
package com.android.mms.model;

import com.android.mms.layout.LayoutManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.smil.SMILDocument;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * Makes the SMIL presentation of a slideshow: a layout with an image region above a text region
 * (sized by the LayoutManager), and one timed <par> per slide referring to its parts.
 */
public class SmilHelper {
	private static final String SLIDE_DURATION = "5000ms";

	/** Null when the slideshow has no slides. */
	public static SMILDocument getDocument(SlideshowModel slideshow) {
		if (slideshow == null || slideshow.mSlides.isEmpty()) {
			return null;
		}
		final Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
		Element smil = doc.createElement("smil");
		doc.appendChild(smil);

		// With the default 320x480 screen, the Image region runs from top 0 with height 480*80/100
		// = 384 and the Text region from top 384 with height 96, so the two fill the root exactly.
		LayoutManager layout = LayoutManager.getInstance();
		Element head = doc.createElement("head");
		Element layoutElement = doc.createElement("layout");
		Element root = doc.createElement("root-layout");
		root.setAttribute("width", String.valueOf(layout.getWidth()));
		root.setAttribute("height", String.valueOf(layout.getHeight()));
		layoutElement.appendChild(root);
		layoutElement.appendChild(region(doc, "Image", 0, layout.getWidth(), layout.getImageHeight()));
		layoutElement.appendChild(region(doc, "Text", layout.getImageHeight(), layout.getWidth(),
				layout.getTextHeight()));
		head.appendChild(layoutElement);
		smil.appendChild(head);

		Element body = doc.createElement("body");
		for (SlideshowModel.SlideModel slide : slideshow.mSlides) {
			Element par = doc.createElement("par");
			// Every slide lasts the same five seconds, whatever its media.
			par.setAttribute("dur", SLIDE_DURATION);
			for (SlideshowModel.MediaModel media : slide.mMedia) {
				Element element = doc.createElement(media.mTag);
				element.setAttribute("src", media.mSrc);
				// Ref parts get no region attribute; only image, video and text are placed.
				if (media.mTag.equals(SlideshowModel.TAG_IMAGE) || media.mTag.equals(SlideshowModel.TAG_VIDEO)) {
					element.setAttribute("region", "Image");
				} else if (media.mTag.equals(SlideshowModel.TAG_TEXT)) {
					element.setAttribute("region", "Text");
				}
				par.appendChild(element);
			}
			body.appendChild(par);
		}
		smil.appendChild(body);

		// The DOM document, seen through the SMIL document interface.
		return (SMILDocument) Proxy.newProxyInstance(SMILDocument.class.getClassLoader(),
				new Class<?>[] { SMILDocument.class }, (proxy, method, args) -> {
					try {
						// Each interface call is invoked on the DOM document by reflection. An
						// exception thrown inside it is unwrapped, so callers see the original
						// rather than an InvocationTargetException.
						return method.invoke(doc, args);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
				});
	}

	private static Element region(Document doc, String id, int top, int width, int height) {
		Element region = doc.createElement("region");
		region.setAttribute("id", id);
		region.setAttribute("left", "0");
		region.setAttribute("top", String.valueOf(top));
		region.setAttribute("width", String.valueOf(width));
		region.setAttribute("height", String.valueOf(height));
		region.setAttribute("fit", "meet");
		return region;
	}
}
