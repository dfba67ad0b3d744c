/*
 * Loads a text template from the app's assets and fills its named placeholders for phone numbers,
 * names and settings. The constructor reads the asset into one string with line breaks dropped,
 * then fills the placeholders of the phone slots past numberOfProfile with fixed defaults, and the
 * caller fills the rest afterwards. Each replace method turns the builder into a string, runs
 * replaceAll over it and stores a new builder, so every call sees the results of the calls before
 * it.
 */
package com.att.ui.mnm.utils;

import android.content.Context;

import com.att.logger.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

/**
 * Utility class that represents configuration of XML templete.
 * 
 * 
 */

public class MNRTempleateConfiguration {

	private String fileName = "";

	/**
	 * String representation of xml
	 */
	private StringBuilder file;

	/**
	 * These placeholder texts contain only letters, underscores and spaces, so as regex patterns
	 * they match literally; PHONE_NAME_1 is the plain text "My Phone".
	 */
	private static final String BASIC_SIMRING_GROUP = "BASIC_SIMRING_GROUP";
	private static final String BASIC_SIMRING_ACTIVE = "BASIC_SIMRING_ACTIVE";
	private static final String PHONE_NAME_1 = "My Phone";
	private static final String DND_SETTING = "DND_SETTING";
	private static final String ACTIVE_CHOICE_ENUM = "ACTIVE_CHOICE_ENUM";
	private static final String DEFAULT_PHONE_NUMBER = "1122334455";
	private static final String DEFAULT_PHONE_NAMEVALUE = "NOTPRESENT";
	private static final String FALSE = "false";
	private static final int MAX_NUMBER_OF_PROFILE = 5;

	/**
	 * CTOR
	 * 
	 * @param fileName
	 * @param context
	 */
	public MNRTempleateConfiguration(String fileName, final Context context,
			int numberOfProfile) {
		this.setFileName(fileName);
		InputStream instream;
		try {
			instream = context.getAssets().open(getFileName());
			if (instream != null) {
				StringBuilder sb = new StringBuilder();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(instream,
							"UTF-8"));
					String line = null;
					while ((line = reader.readLine()) != null) {
						sb.append(line);
					}
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
				sb.trimToSize();
				// If opening or reading throws IOException, file keeps the name set by setFileName
				// and the default filling below is skipped.
				file = sb;

				// Gives defaults to the slots after the numberOfProfile ones in use, up to slot 5.
				// With numberOfProfile 2, slots 3, 4 and 5 are filled.
				for (int i = numberOfProfile + 1; i <= MAX_NUMBER_OF_PROFILE; i++) {
					replacePHONE_NO_byIndex(i, DEFAULT_PHONE_NUMBER);
					replacePHONE_NAME_byIndex(i, DEFAULT_PHONE_NAMEVALUE);
					replacePHONE_CP_byIndex(i, FALSE);
				}

			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getFileString() {
		return file.toString();
	}

	public void printFile() {
		Log.i("print File ", file.toString());
	}

	/**
	 * replace DND_SETTING
	 */
	public void replaceDND_SETTING(String value) {
		// The unindexed replace methods pass value unquoted, so a $ or backslash in it acts as a
		// group reference or escape; the indexed name and number methods quote value with
		// Matcher.quoteReplacement.
		String temp = this.file.toString();
		temp = temp.replaceAll(DND_SETTING, value);
		this.file = new StringBuilder(temp);
	}

	/**
	 * replace BASIC_SIMRING_ACTIVE
	 */
	public void replaceBASIC_SIMRING_ACTIVE(String value) {
		String temp = this.file.toString();
		temp = temp.replaceAll(BASIC_SIMRING_ACTIVE, value);
		this.file = new StringBuilder(temp);
	}

	/**
	 * replace BASIC_SIMRING_GROUP
	 */
	public void replaceBASIC_SIMRING_GROUP(String value) {
		String temp = this.file.toString();
		temp = temp.replaceAll(BASIC_SIMRING_GROUP, value);
		this.file = new StringBuilder(temp);
	}

	/**
	 * replace PHONE_NAME_1
	 */
	public void replacePHONE_NAME_1(String value) {
		String temp = this.file.toString();
		temp = temp.replaceAll(PHONE_NAME_1, value);
		this.file = new StringBuilder(temp);
	}

	/**
	 * replace ACTIVE_CHOICE_ENUM
	 */
	public void replaceACTIVE_CHOICE_ENUM(String value) {
		String temp = this.file.toString();
		temp = temp.replaceAll(ACTIVE_CHOICE_ENUM, value);
		this.file = new StringBuilder(temp);
	}

	public void replacePHONE_NO_byIndex(int indexNum, String value) {
		String temp = this.file.toString();
		// The pattern has no closing delimiter, so "PHONE_NO_1" would also match the start of
		// longer text such as "PHONE_NO_12".
		String patt = "PHONE_NO" + "_" + indexNum;
		temp = temp.replaceAll(patt, Matcher.quoteReplacement(value));
		this.file = new StringBuilder(temp);
	}

	public void replacePHONE_NAME_byIndex(int indexNum, String value) {
		// Slot 1 is found by the text "My Phone1" and becomes value followed by "My Phone": value
		// "X" gives "XMy Phone". If replacePHONE_NAME_1 runs first, it has already rewritten the
		// "My Phone" in "My Phone1", and this branch then finds nothing.
		if (indexNum == 1) {
			String temp = this.file.toString();
			String patt = PHONE_NAME_1 + indexNum;
			String valueOfstr = value + PHONE_NAME_1;
			temp = temp.replaceAll(patt, Matcher.quoteReplacement(valueOfstr));
			this.file = new StringBuilder(temp);
		} else {
			String temp = this.file.toString();
			String patt = "PHONE_NAME" + "_" + indexNum;
			temp = temp.replaceAll(patt, Matcher.quoteReplacement(value));
			this.file = new StringBuilder(temp);
		}
	}

	public void replacePHONE_CP_byIndex(int indexNum, String value) {
		String temp = this.file.toString();
		String patt = "PHONE_CP" + "_" + indexNum;
		temp = temp.replaceAll(patt, value);
		this.file = new StringBuilder(temp);
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
		// Seeding file here means getFileString never sees null, even when the asset cannot be
		// opened.
		this.file = new StringBuilder(fileName);
	}

	public String getFileName() {
		return fileName;
	}

}
