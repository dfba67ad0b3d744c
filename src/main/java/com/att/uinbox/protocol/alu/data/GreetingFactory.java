package com.att.uinbox.protocol.alu.data;

import android.content.Context;

import com.att.logger.Log;
import com.att.uinbox.protocol.alu.utils.AluConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Names the greeting types the app supports and builds the greetings of a mailbox from its
 * metadata.
 */
public class GreetingFactory {

	private static final String TAG = "GreetingFactory";

	private static final int DEFAULT_MAX_GREETING_SECONDS = 60;
	private static final int DEFAULT_MAX_RECORDED_NAME_SECONDS = 10;

	/**
	 * The names are sent to the server as the GreetingType value and read back in the
	 * GreetingTypesAllowed and ChangeableGreetings lists.
	 */
	public enum SUPPORTED_GREETING_TYPES {
		StandardWithNumber, StandardWithName, Personal
	}

	public static String convertOriginalTypeToSimpleType(SUPPORTED_GREETING_TYPES originalType) {
		switch (originalType) {
		case StandardWithName:
			return "Name";
		case Personal:
			return "Custom";
		default:
			return "Default";
		}
	}

	/**
	 * Builds the greetings in the order of the options screen (standard with number, standard
	 * with name, personal) from the metadata values GreetingTypesAllowed, ChangeableGreetings,
	 * GreetingType, MaxGreetingLength and MaxRecordedNameLength.
	 */
	public static ArrayList<Greeting> createGreetings(Context context, HashMap<String, String> metadata) {
		List<String> allowed = splitTypes(metadata.get(AluConstants.METADATA_VARIABLES.GreetingTypesAllowed));
		List<String> changeable = splitTypes(metadata.get(AluConstants.METADATA_VARIABLES.ChangeableGreetings));
		if (changeable == null) {
			changeable = allowed;
		}
		String selectedType = metadata.get(AluConstants.METADATA_VARIABLES.GreetingType);
		int maxGreeting = parseSeconds(metadata.get(AluConstants.METADATA_VARIABLES.MaxGreetingLength),
				DEFAULT_MAX_GREETING_SECONDS);
		int maxName = parseSeconds(metadata.get(AluConstants.METADATA_VARIABLES.MaxRecordedNameLength),
				DEFAULT_MAX_RECORDED_NAME_SECONDS);

		ArrayList<Greeting> greetings = new ArrayList<Greeting>();
		greetings.add(new StandartWithNumberGreeting(context,
				isListed(changeable, SUPPORTED_GREETING_TYPES.StandardWithNumber),
				SUPPORTED_GREETING_TYPES.StandardWithNumber.name().equals(selectedType), maxGreeting));
		greetings.add(new StandartWithNameGreeting(context,
				SUPPORTED_GREETING_TYPES.StandardWithName.name().equals(selectedType), maxName));
		greetings.add(new PersonalGreeting(context,
				isListed(changeable, SUPPORTED_GREETING_TYPES.Personal),
				SUPPORTED_GREETING_TYPES.Personal.name().equals(selectedType), maxGreeting));
		Log.d(TAG, "createGreetings() " + greetings);
		return greetings;
	}

	// A missing list allows every type.
	private static boolean isListed(List<String> types, SUPPORTED_GREETING_TYPES type) {
		return types == null || types.contains(type.name());
	}

	private static List<String> splitTypes(String value) {
		if (value == null || value.trim().length() == 0) {
			return null;
		}
		return Arrays.asList(value.trim().split("[,;\\s]+"));
	}

	private static int parseSeconds(String value, int defaultValue) {
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				Log.w(TAG, "not a number of seconds: " + value);
			}
		}
		return defaultValue;
	}
}
