/*
 * Holds the file name constant used for recorded voice messages.
 */
package com.att.ui.screen;

	public class NewVoiceMessage{
		
		public static final String VOICE_FILE_NAME = "VoiceMsg.amr" ;
		
	}
