package com.att.encore;

import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.MetaswitchUtils;

/**
 * Settings of the application that more than one part reads: the voicemail class of service
 * learnt at login (or from the voicemail data SMS) and kept in the settings store.
 */
public final class ApplicationSettings {

	private static final String TAG = "ApplicationSettings";

	private ApplicationSettings() {
	}

	/**
	 * @return the stored voicemail class of service, UNKNOWN while none is stored
	 */
	public static MetaswitchUtils.VmClassOfService getVmClassOfService() {
		String value = MetaSwitchSettings.INSTANCE.getStringFromSettings("VmClassOfService", MetaswitchUtils.VmClassOfService.UNKNOWN.name());
		try {
			return MetaswitchUtils.VmClassOfService.valueOf(value);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "unknown class of service " + value);
			return MetaswitchUtils.VmClassOfService.UNKNOWN;
		}
	}

	/**
	 * @return true when the voicemail is kept on the ALU (IMAP) server
	 */
	public static boolean isAluVoicemailCos() {
		return getVmClassOfService() == MetaswitchUtils.VmClassOfService.ALU;
	}
}
