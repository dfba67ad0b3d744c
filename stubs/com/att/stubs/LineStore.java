/*
 * Stand-in state (not part of the app): the one subscriber line that the stand-in servers share.
 * The sign-in stand-in checks its user and password and hands out tokens and session cookies,
 * the provisioning stand-in provisions it, and the message-store stand-in keeps its messages,
 * voicemails, greetings, voicemail PIN and call manager settings and opens sessions for it.
 * Everything lives in memory.
 */
package com.att.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LineStore {

	/** Class-of-service ids the app looks for: a network (EP) mailbox and an IMAP mailbox. */
	public static final String COS_NETWORK_MAILBOX = "20001000";
	public static final String COS_IMAP_MAILBOX = "20001100";

	/** Letters before the number of every backend id the store gives out. */
	public static final String ID_PREFIX = "A";

	private static final SecureRandom RANDOM = new SecureRandom();

	public final String user;
	public final String password;
	/** The line's number (directory number / CTN). */
	public final String number;
	public volatile String classOfService = COS_NETWORK_MAILBOX;
	/**
	 * The notice the message store hands out with each token ("Notification" of the token
	 * answer, e.g. {"Ty":"0","T2":"0","B1":..} for end of life); null for none.
	 */
	public volatile JsonObject tokenNotification;

	private boolean provisioned;
	private boolean termsAccepted;
	private final Set<String> atsTokens = new HashSet<String>();
	private final Set<String> sessionCookies = new HashSet<String>();
	private final Set<String> patTokens = new HashSet<String>();
	private final Map<String, Long> epSessions = new HashMap<String, Long>();
	/** requestID → code of each sign-in code the stand-in "sent" by SMS. */
	private final Map<String, String> smsCodes = new HashMap<String, String>();
	private final List<String[]> smsOutbox = new ArrayList<String[]>();

	private final List<JsonObject> messages = new ArrayList<JsonObject>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private JsonObject greetings;
	/** The call manager's settings documents by name and device ("Meta_..?device=<number>"). */
	private final Map<String, JsonElement> metaData = new HashMap<String, JsonElement>();
	/** The voicemail PIN; null until one is set. */
	private String pin;
	private long nextId = 1;
	/** Grows on every change of the store; the long poll and the sync state follow it. */
	private long version = 1;

	public LineStore(String user, String password, String number) {
		this.user = user;
		this.password = password;
		this.number = number;
		greetings = new JsonObject();
		greetings.addProperty("DefaultGreetingType", "SystemNumber");
		greetings.add("GreetingsList", new JsonArray());
	}

	public static String newToken(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- sign-in

	public synchronized boolean checkPassword(String user, String password) {
		return this.user.equals(user) && this.password.equals(password);
	}

	public synchronized String issueSmsCode(String ctn, String requestId) {
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		smsCodes.put(requestId, code);
		smsOutbox.add(new String[] {ctn, requestId, code});
		return code;
	}

	/** The sign-in codes sent so far, each {number, requestID, code}. */
	public synchronized List<String[]> getSmsOutbox() {
		return new ArrayList<String[]>(smsOutbox);
	}

	public synchronized boolean checkSmsCode(String ctn, String code) {
		return number.equals(ctn) && code != null && smsCodes.containsValue(code);
	}

	public synchronized String issueAtsToken() {
		String token = newToken(16);
		atsTokens.add(token);
		return token;
	}

	public synchronized boolean isAtsToken(String token) {
		return token != null && atsTokens.contains(token);
	}

	public synchronized String issueSessionCookie() {
		String cookie = newToken(12);
		sessionCookies.add(cookie);
		return cookie;
	}

	public synchronized boolean isSessionCookie(String cookie) {
		return cookie != null && sessionCookies.contains(cookie);
	}

	// ---------------------------------------------------------------- provisioning

	public synchronized boolean isProvisioned() {
		return provisioned;
	}

	public synchronized boolean isTermsAccepted() {
		return termsAccepted;
	}

	public synchronized void provision(boolean termsAccepted) {
		this.termsAccepted |= termsAccepted;
		provisioned = true;
	}

	// ---------------------------------------------------------------- message store sessions

	public synchronized String openEpSession() {
		String session = newToken(10);
		epSessions.put(session, 0L);
		return session;
	}

	public synchronized boolean isEpSession(String session) {
		return epSessions.containsKey(session);
	}

	public synchronized String issuePat() {
		String pat = newToken(20);
		patTokens.add(pat);
		return pat;
	}

	public synchronized boolean isPat(String pat) {
		return pat != null && patTokens.contains(pat);
	}

	// ---------------------------------------------------------------- messages

	public synchronized long getVersion() {
		return version;
	}

	private void changed() {
		version++;
		notifyAll();
	}

	/**
	 * Waits until the store changes past the version the session last saw, or the time runs out.
	 * Returns the new version, or -1 on time-out.
	 */
	public synchronized long awaitChange(String session, long timeoutMs) throws InterruptedException {
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (true) {
			Long seen = epSessions.get(session);
			if (seen == null) {
				return -1;
			}
			if (version > seen) {
				epSessions.put(session, version);
				return version;
			}
			long left = deadline - System.currentTimeMillis();
			if (left <= 0) {
				return -1;
			}
			wait(left);
		}
	}

	/** Wakes every long poll, e.g. before the servers stop. */
	public synchronized void wakeAll() {
		notifyAll();
	}

	/**
	 * Stores a message (the JSON object of one message as the app reads it back) under a new
	 * backend id and returns that id.
	 */
	public synchronized String addMessage(JsonObject message) {
		String id = ID_PREFIX + (nextId++);
		message.addProperty("Id", id);
		if (!message.has("Read")) {
			message.addProperty("Read", false);
		}
		messages.add(message);
		changed();
		return id;
	}

	/** A voicemail left on the line: caller, length in seconds, transcription and audio. */
	public String leaveVoicemail(String from, int seconds, String transcription, byte[] audio) {
		JsonObject voice = new JsonObject();
		voice.addProperty("From", from);
		voice.addProperty("Duration", seconds);
		voice.addProperty("SimpleTranscriptionText", transcription);
		JsonObject message = new JsonObject();
		message.addProperty("Type", "VOICE");
		message.addProperty("Direction", "IN");
		message.addProperty("DateInUTC", utcNow());
		message.add("Voice", voice);
		JsonArray op = new JsonArray();
		op.add(number);
		message.add("Op", op);
		String id = addMessage(message);
		putFile("voicemail:" + id, audio);
		return id;
	}

	public static String utcNow() {
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new java.util.Date());
	}

	public synchronized JsonObject getMessage(String id) {
		for (JsonObject m : messages) {
			if (m.get("Id").getAsString().equals(id)) {
				return m;
			}
		}
		return null;
	}

	public synchronized List<JsonObject> getMessages() {
		List<JsonObject> copy = new ArrayList<JsonObject>();
		for (JsonObject m : messages) {
			copy.add(m.deepCopy());
		}
		return copy;
	}

	/**
	 * Applies SubscriberMessageAction: MarkRead, MarkUnread, MarkFavorite, MarkUnfavorite or
	 * Delete. Returns how many of the ids were found.
	 */
	public synchronized int applyAction(String action, List<String> ids) {
		int found = 0;
		for (String id : ids) {
			JsonObject m = getMessage(id);
			if (m == null) {
				continue;
			}
			found++;
			if ("MarkRead".equals(action)) {
				m.addProperty("Read", true);
			} else if ("MarkUnread".equals(action)) {
				m.addProperty("Read", false);
			} else if ("MarkFavorite".equals(action)) {
				m.addProperty("Favorite", true);
			} else if ("MarkUnfavorite".equals(action)) {
				m.addProperty("Favorite", false);
			} else if ("Delete".equals(action)) {
				m.addProperty("Deleted", true);
			}
		}
		if (found > 0) {
			changed();
		}
		return found;
	}

	// ---------------------------------------------------------------- greetings and files

	public synchronized JsonObject getGreetings() {
		return greetings.deepCopy();
	}

	public synchronized void setGreetings(JsonObject greetings) {
		this.greetings = greetings;
		changed();
	}

	// ---------------------------------------------------------------- voicemail PIN

	/**
	 * Sets the voicemail PIN. Like a mailbox server the store refuses an easy one: it must be 4 to
	 * 15 digits, not one digit repeated and not a straight run up or down (1234, 9876). Returns
	 * false, keeping the old PIN, when it is refused.
	 */
	public synchronized boolean setPin(String newPin) {
		if (newPin == null || !newPin.matches("[0-9]{4,15}")) {
			return false;
		}
		boolean same = true;
		boolean up = true;
		boolean down = true;
		for (int i = 1; i < newPin.length(); i++) {
			int step = newPin.charAt(i) - newPin.charAt(i - 1);
			same &= step == 0;
			up &= step == 1;
			down &= step == -1;
		}
		if (same || up || down) {
			return false;
		}
		pin = newPin;
		return true;
	}

	public synchronized String getPin() {
		return pin;
	}

	// ---------------------------------------------------------------- call manager settings

	public synchronized void putMetaData(String nameAndDevice, JsonElement settings) {
		metaData.put(nameAndDevice, settings.deepCopy());
	}

	/** The settings document stored under the name and device, or null for none. */
	public synchronized JsonElement getMetaData(String nameAndDevice) {
		JsonElement settings = metaData.get(nameAndDevice);
		return settings == null ? null : settings.deepCopy();
	}

	// ---------------------------------------------------------------- files

	public synchronized void putFile(String key, byte[] data) {
		files.put(key, data);
	}

	public synchronized byte[] getFile(String key) {
		return files.get(key);
	}
}
