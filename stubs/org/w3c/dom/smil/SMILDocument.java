/*
 * Stand-in for the W3C SMIL DOM's org.w3c.dom.smil.SMILDocument (in no served jar that fits the
 * build): the document of a SMIL presentation, a DOM document whose root element is <smil>.
 * Only the type is used by the app.
 */
package org.w3c.dom.smil;

import org.w3c.dom.Document;

public interface SMILDocument extends Document {
}
