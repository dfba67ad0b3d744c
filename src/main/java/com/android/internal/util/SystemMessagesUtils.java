/*
 * Loads the systemMessages.xml asset once into a DOM tree and answers lookups of text stored under
 * a version element, then a tag element. getInstance builds the single shared instance on first
 * use, parsing the asset through the application context, and keeps the document's first child as
 * the root. getVersionTagContent goes through getVersionNode to pick the version child under that
 * root, then the tag child under it, and returns that child's first text node. Both steps match
 * names ignoring case and throw when nothing matches.
 */
package com.android.internal.util;

import a_vcard.android.util.Log;

import com.att.android.mobile.attmessages.EncoreApplication;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SystemMessagesUtils {
    private static final String TAG = "SystemMessagesUtils";

    private static final String SYSTEM_MESSAGES = "systemMessages";
    private static final String SYSTEM_MESSAGES_FILE_NAME = SYSTEM_MESSAGES + ".xml";
    private Node node;

    private static SystemMessagesUtils systemMessagesUtils = null;

    /**
     * Only IOException is logged before being rethrown, while parser errors propagate without
     * logging. The finally block closes the stream either way, logging a failed close but
     * swallowing it.
     */
    private SystemMessagesUtils() throws Exception {
        InputStream inputStream = null;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            inputStream = EncoreApplication.getContext().getAssets().open(SYSTEM_MESSAGES_FILE_NAME);
            Document doc = docBuilder.parse(inputStream);
            node = doc.getFirstChild();
        } catch (IOException ioe) {
            Log.e(TAG, "Error loading " + SYSTEM_MESSAGES_FILE_NAME + " : " + ioe.getMessage());
            throw ioe;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                    Log.e(TAG, "Catched IOException", ignore);
                }
            }
        }
    }

    /**
     * A failed constructor leaves the field null, so the next call tries to load the asset again.
     */
    public static SystemMessagesUtils getInstance() throws Exception {
        if (systemMessagesUtils == null) {
            systemMessagesUtils = new SystemMessagesUtils();
        }
        return systemMessagesUtils;
    }

    /**
     * For version "v2" and tag "content", a root child named V2 holding <content>Hi</content>
     * gives "Hi".
     */
    public String getVersionTagContent(String version, String tag)
            throws Exception {
        // If no child matches tag, the text search below is skipped and the exception is thrown.
        NodeList nodeList = getVersionNode(version).getChildNodes();
        boolean tagFound = false;
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (tag.equalsIgnoreCase(node.getNodeName())) {
                nodeList = node.getChildNodes();
                tagFound = true;
                break;
            }
        }
        // The tagFound guard is needed because on a miss nodeList still holds the version node's
        // children, whose text must not be returned.
        for (int i = 0; tagFound && i < nodeList.getLength(); i++) {
            if (nodeList.item(i).getNodeType() == Node.TEXT_NODE)
                return nodeList.item(i).getNodeValue();
        }
        throw new Exception("Couldn't find tag \"" + tag + "\" Under version "
                + version);
    }

    private Node getVersionNode(String version) throws Exception {
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (version.equalsIgnoreCase(node.getNodeName())) {
                return node;
            }
        }
        throw new Exception("Couldn't find version tag " + version);
    }

    public static class Tags {
        public static final String VERSION_PREFIX = "v";
        public static final String ATTACHMENT = "attachment";
        public static final String CONTENT = "content";

        public static final String CREATE_ON_UPGRADE = "createOnUpgrade";
    }
}
