package com.att.ui.data;

import android.net.Uri;

/**
 * Data holder for one message attachment. mUri and mediaUri are separate fields, and neither is
 * derived from the other here.
 */
public class Attachment {
	
	public int 		id; //the id of this attachment
	public int 		messageId; //the message to which this attachment is attached
	public String 	fileName; //name of this attachment
	public int 		attachmentType; // file type of the attachment
	public String 	mimeType;       // mime type of the attachment
	public String   mediaUri; //the uri of the real media file in file system of device.
	
	public Uri      mUri;
}
