/*
 * Stand-in server (not part of the app): the EP message store of the app's setting "Uri"
 * (http://host:port/handset/), with its Comet long poll. It answers the requests of LoginController,
 * MetaswitchUtils, MetaswitchDeposit, CometManager, SyncManagerRefresh and the voicemail and
 * greeting screens, on the paths they build and with the JSON they parse:
 *   GET  login?suppress=self&Encrypted=<token>&clientType=handset      → "session=<id>"
 *   GET  session<id>/line/token?ValidFor=..&Revision=1                 → {"token":{..}}
 *        (with "Notification" when the line has a token notification set)
 *   GET  session<id>/line/data.js?data=<Name>[?..]                      → {"data":[{"data":{..}}]}
 *        (ClassOfService, SubscriberMessage?id=a:b:, SubscriberGreetingsData, others empty;
 *        SubscriberMessageBlock?count=n[&cursor=id] → {"State":..,"Cursor":..,"Messages":[..]})
 *   POST session<id>/line/data.js?action=get.. part data=SubscriberMessageSync?state=..
 *        → {"State":..,"Chunks":[{"Sid":..,"Eid":..,"Summaries":[{"Id","Fl","Ty","Di","Hc"}]}]}
 *        (Di "I" or "O"; Hc of a text: the hash the app's hash visitor gives its own copy)
 *   POST session<id>/line/data.js parts SubscriberMessageToUpload (deposit → {"data":[{"data":
 *        {"Id":..}}]}), SubscriberMessageAction?action=.., SubscriberGreetingsData (store),
 *        SubscriberMessageSecurity {"PIN":..} (voicemail PIN; 400 when the line refuses it)
 *   POST session<id>/line/data[.js] part Meta_<settings>?device=<number> (call manager: the ICM
 *        devices and the schedules documents, kept as sent) and GET data.js?data=Meta_..?device=..
 *        → {"data":[{"data":<that document>}]} (the schedules with each {"_": v} as plain v)
 *   GET  session<id>/line/events.js?events=SubscriberMessageCounts&timeout=ms   (long poll)
 *        → {"events":[{"data":{"syncHint":..}}]} on a change, {"events":[]} on time-out
 *   GET/POST session<id>[/line]/voicemail.amr, greeting.amr, mmscontent (audio and media)
 * An unknown session gets a 200 body naming "sessionExpired", which makes the app log in again.
 * Every answer carries the SERVERID cookie of a load balancer, which the app keeps.
 */
package com.att.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EpServer extends StubHttp {

	private static final String JSON = "application/json";
	private static final Pattern SESSION_PATH = Pattern.compile("/session([^/]+)(/.*)");
	/** Longest time a long poll is held, whatever timeout the app asks for. */
	private static final long MAX_POLL_MS = 300000;

	private final LineStore line;
	private volatile long pollHoldMs = MAX_POLL_MS;

	public EpServer(LineStore line) {
		this.line = line;
	}

	/**
	 * http://host:port/handset/ — the value of the app's setting "Uri". It carries its scheme: the
	 * app adds "http://" to a bare host name, but a bare "host:port" would not parse as an address.
	 */
	public String getUriSetting() {
		return "http://" + getHostAndPort() + "/handset/";
	}

	/** Caps how long a long poll is held (tests keep it short). */
	public void setPollHoldMs(long ms) {
		pollHoldMs = ms;
	}

	@Override
	public synchronized void stop() {
		pollHoldMs = 0;
		line.wakeAll();
		super.stop();
	}

	@Override
	protected void serve(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().add("Set-Cookie", "SERVERID=ep1; path=/");
		String path = ex.getRequestURI().getRawPath();
		if (path.startsWith("/handset")) {
			path = path.substring("/handset".length());
		}
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());

		if (path.equals("/login")) {
			if (line.isPat(query.get("Encrypted"))) {
				send(ex, 200, "text/plain", "session=" + line.openEpSession());
			} else {
				send(ex, 403, "text/plain", "");
			}
			return;
		}
		Matcher m = SESSION_PATH.matcher(path);
		if (!m.matches()) {
			send(ex, 404, "text/plain", "");
			return;
		}
		String session = m.group(1);
		String rest = m.group(2);
		if (!line.isEpSession(session)) {
			send(ex, 200, JSON, "{\"error\":\"sessionExpired\"}");
			return;
		}
		boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
		if (rest.equals("/line/token")) {
			send(ex, 200, JSON, token().toString());
		} else if (rest.equals("/line/events.js")) {
			longPoll(ex, session, query);
		} else if ((rest.equals("/line/data.js") || rest.equals("/line/data")) && post) {
			dataPost(ex, parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), readBody(ex)));
		} else if (rest.equals("/line/data.js")) {
			dataGet(ex, query.get("data"));
		} else if (rest.endsWith("/voicemail.amr") || rest.endsWith("/voicemail.wav")) {
			audio(ex, post, "voicemail:", post ? query.get("filename") : query.get("id"));
		} else if (rest.endsWith("/greeting.amr")) {
			audio(ex, post, "greeting:", post ? query.get("filename") : query.get("type"));
		} else if (rest.endsWith("/mmscontent")) {
			audio(ex, post, "mms:", post ? query.get("filename") : query.get("id"));
		} else {
			send(ex, 404, "text/plain", "");
		}
	}

	private JsonObject token() {
		JsonObject plain = new JsonObject();
		plain.addProperty("Token", LineStore.newToken(8));
		plain.addProperty("DirectoryNumber", line.number);
		JsonObject token = new JsonObject();
		token.add("PlainText", plain);
		token.addProperty("Encrypted", line.issuePat());
		JsonObject notification = line.tokenNotification;
		if (notification != null) {
			token.add("Notification", notification.deepCopy());
		}
		JsonObject root = new JsonObject();
		root.add("token", token);
		return root;
	}

	private static String envelope(JsonElement data) {
		JsonObject item = new JsonObject();
		item.add("data", data);
		JsonArray array = new JsonArray();
		array.add(item);
		JsonObject root = new JsonObject();
		root.add("data", array);
		return root.toString();
	}

	private void dataGet(HttpExchange ex, String data) throws IOException {
		String name = data == null ? "" : data;
		String args = "";
		int q = name.indexOf('?');
		if (q >= 0) {
			args = name.substring(q + 1);
			name = name.substring(0, q);
		}
		JsonObject result = new JsonObject();
		if (name.equals("ClassOfService")) {
			JsonObject cos = new JsonObject();
			cos.addProperty("Id", line.classOfService);
			JsonArray list = new JsonArray();
			list.add(cos);
			result.add("ClassOfService", list);
		} else if (name.equals("SubscriberMessageBlock")) {
			result = messageBlock(parseQuery(args));
		} else if (name.equals("SubscriberMessage")) {
			JsonArray list = new JsonArray();
			String ids = parseQuery(args).get("id");
			for (String id : splitIds(ids)) {
				JsonObject message = line.getMessage(id);
				if (message != null) {
					list.add(message);
				}
			}
			result.add("Messages", list);
		} else if (name.equals("SubscriberGreetingsData")) {
			result = line.getGreetings();
		} else if (name.startsWith("Meta_")) {
			JsonElement settings = line.getMetaData(name + "?" + args);
			if (settings != null && name.equals("Meta_Subscriber_MetaSphere_Schedules")) {
				settings = plainValues(settings);
			}
			send(ex, 200, JSON, envelope(settings == null ? result : settings));
			return;
		}
		send(ex, 200, JSON, envelope(result));
	}

	private void dataPost(HttpExchange ex, List<Part> parts) throws IOException {
		for (Part part : parts) {
			String name = part.name == null ? "" : part.name;
			String value = part.text();
			if (name.equals("data") && value.startsWith("SubscriberMessageSync")) {
				send(ex, 200, JSON, sync().toString());
				return;
			} else if (name.startsWith("SubscriberMessageToUpload")) {
				JsonObject message;
				try {
					message = JsonParser.parseString(value).getAsJsonObject();
				} catch (RuntimeException e) {
					send(ex, 400, JSON, "{\"error\":\"bad message\"}");
					return;
				}
				if (message.has("Id")) {
					message.remove("Id");
				}
				JsonObject id = new JsonObject();
				id.addProperty("Id", line.addMessage(message));
				send(ex, 200, JSON, envelope(id));
				return;
			} else if (name.startsWith("SubscriberMessageAction")) {
				String action = parseQuery(name.substring(name.indexOf('?') + 1)).get("action");
				line.applyAction(action, splitIds(value));
				send(ex, 200, JSON, envelope(new JsonObject()));
				return;
			} else if (name.startsWith("SubscriberMessageSecurity")) {
				String pin = null;
				try {
					pin = JsonParser.parseString(value).getAsJsonObject().get("PIN").getAsString();
				} catch (RuntimeException e) {
					// no PIN: refused below
				}
				if (line.setPin(pin)) {
					send(ex, 200, JSON, envelope(new JsonObject()));
				} else {
					send(ex, 400, JSON, "{\"error\":\"PIN not accepted\"}");
				}
				return;
			} else if (name.startsWith("Meta_")) {
				JsonElement settings;
				try {
					settings = JsonParser.parseString(value);
				} catch (RuntimeException e) {
					send(ex, 400, JSON, "{\"error\":\"bad settings\"}");
					return;
				}
				line.putMetaData(name, settings);
				send(ex, 200, JSON, envelope(settings));
				return;
			} else if (name.startsWith("SubscriberGreetingsData")) {
				try {
					line.setGreetings(JsonParser.parseString(value).getAsJsonObject());
				} catch (RuntimeException e) {
					send(ex, 400, JSON, "{\"error\":\"bad greetings\"}");
					return;
				}
				send(ex, 200, JSON, envelope(line.getGreetings()));
				return;
			}
		}
		send(ex, 200, JSON, envelope(new JsonObject()));
	}

	/**
	 * The schedules as they are read back: each {"_": value} that was posted (a day, a time, the
	 * schedule type) answers as the plain value.
	 */
	static JsonElement plainValues(JsonElement settings) {
		if (settings.isJsonArray()) {
			JsonArray array = new JsonArray();
			for (JsonElement e : settings.getAsJsonArray()) {
				array.add(plainValues(e));
			}
			return array;
		} else if (!settings.isJsonObject()) {
			return settings;
		}
		JsonObject object = settings.getAsJsonObject();
		if (object.size() == 1 && object.has("_")) {
			return plainValues(object.get("_"));
		}
		JsonObject plain = new JsonObject();
		for (Map.Entry<String, JsonElement> e : object.entrySet()) {
			plain.add(e.getKey(), plainValues(e.getValue()));
		}
		return plain;
	}

	/** Ids as the app sends them: "a:b:", "a,b" or a JSON array of strings. */
	static List<String> splitIds(String ids) {
		List<String> list = new ArrayList<String>();
		if (ids == null) {
			return list;
		}
		for (String id : ids.split("[\\[\\]\",:\\s]+")) {
			if (!id.isEmpty()) {
				list.add(id);
			}
		}
		return list;
	}

	/**
	 * The whole store in one chunk, with the store version as the sync state; deleted messages
	 * carry flag 0x10.
	 */
	private JsonObject sync() {
		JsonObject root = new JsonObject();
		root.add("systemdeletions", new JsonArray());
		root.addProperty("State", "v" + line.getVersion());
		JsonArray chunks = new JsonArray();
		List<JsonObject> messages = line.getMessages();
		if (!messages.isEmpty()) {
			JsonArray summaries = new JsonArray();
			for (JsonObject m : messages) {
				JsonObject s = new JsonObject();
				s.addProperty("Id", m.get("Id").getAsString());
				int flag = (m.has("Read") && m.get("Read").getAsBoolean() ? 1 : 0)
						| (m.has("Deleted") && m.get("Deleted").getAsBoolean() ? 0x10 : 0);
				s.addProperty("Fl", flag);
				s.addProperty("Ty", typeLetter(m.has("Type") ? m.get("Type").getAsString() : ""));
				boolean in = m.has("Direction") && m.get("Direction").getAsString().equals("IN");
				s.addProperty("Di", in ? "I" : "O");
				if (m.has("Hc")) {
					s.addProperty("Hc", m.get("Hc").getAsString());
				} else if (m.has("Text")) {
					s.addProperty("Hc", textHash(m.getAsJsonObject("Text"), in));
				}
				summaries.add(s);
			}
			JsonObject chunk = new JsonObject();
			chunk.addProperty("Sid", messages.get(0).get("Id").getAsString());
			chunk.addProperty("Eid", messages.get(messages.size() - 1).get("Id").getAsString());
			chunk.add("Summaries", summaries);
			chunks.add(chunk);
		}
		root.add("Chunks", chunks);
		return root;
	}

	/**
	 * The hash a text is matched by, as the phone computes it for its own copy: the fields
	 * recipients, cc, bcc, sender, subject and text joined by ':' (an incoming text names its
	 * recipients only when there are several, an outgoing one no sender; texts carry no cc, bcc or
	 * subject), then the first 8 bytes of its MD5 as hex without leading zeros.
	 */
	static String textHash(JsonObject text, boolean in) {
		List<String> to = new ArrayList<String>();
		if (text.has("To")) {
			for (JsonElement e : text.getAsJsonArray("To")) {
				to.add(e.getAsString());
			}
		}
		java.util.Collections.sort(to);
		String recipients = in && to.size() < 2 ? "" : String.join(",", to);
		String sender = in && text.has("From") ? text.get("From").getAsString() : "";
		String payload = text.has("TextPayload") ? text.get("TextPayload").getAsString() : "";
		String coded = recipients + ":::" + sender + "::" + payload;
		try {
			byte[] md5 = java.security.MessageDigest.getInstance("MD5").digest(coded.getBytes("UTF-8"));
			return new java.math.BigInteger(1, java.util.Arrays.copyOf(md5, 8)).toString(16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String typeLetter(String type) {
		if (type.equals("VOICE")) {
			return "V";
		} else if (type.equals("MMS")) {
			return "M";
		} else if (type.equals("CALL")) {
			return "C";
		}
		return "T";
	}

	/**
	 * A block of at most count messages of the store that are not deleted, after the one the
	 * cursor names; its cursor names the block's last message while more follow, else it is empty.
	 * The state is the sync state, the store version.
	 */
	private JsonObject messageBlock(Map<String, String> args) {
		int count = Integer.parseInt(args.getOrDefault("count", "100"));
		List<JsonObject> messages = line.getMessages();
		int from = 0;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).get("Id").getAsString().equals(args.get("cursor"))) {
				from = i + 1;
			}
		}
		JsonArray block = new JsonArray();
		String cursor = "";
		for (JsonObject m : messages.subList(from, messages.size())) {
			if (m.has("Deleted") && m.get("Deleted").getAsBoolean()) {
				continue;
			}
			if (block.size() == count) {
				cursor = block.get(count - 1).getAsJsonObject().get("Id").getAsString();
				break;
			}
			block.add(m);
		}
		JsonObject result = new JsonObject();
		result.addProperty("State", "v" + line.getVersion());
		result.addProperty("Cursor", cursor);
		result.add("Messages", block);
		return result;
	}

	private void longPoll(HttpExchange ex, String session, Map<String, String> query) throws IOException {
		long timeout = MAX_POLL_MS;
		try {
			timeout = Long.parseLong(query.get("timeout"));
		} catch (RuntimeException e) {
			// no or bad timeout: the longest hold
		}
		long version;
		try {
			version = line.awaitChange(session, Math.min(timeout, pollHoldMs));
		} catch (InterruptedException e) {
			version = -1;
		}
		JsonArray events = new JsonArray();
		if (version > 0) {
			JsonObject data = new JsonObject();
			data.addProperty("syncHint", "h" + version);
			JsonObject event = new JsonObject();
			event.addProperty("type", "SubscriberMessageCounts");
			event.add("data", data);
			events.add(event);
		}
		JsonObject root = new JsonObject();
		root.add("events", events);
		send(ex, 200, JSON, root.toString());
	}

	private void audio(HttpExchange ex, boolean post, String kind, String key) throws IOException {
		if (post) {
			byte[] body = readBody(ex);
			List<Part> parts = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
			line.putFile(kind + key, parts.isEmpty() ? body : parts.get(0).data);
			send(ex, 200, JSON, envelope(new JsonObject()));
			return;
		}
		if (kind.equals("greeting:")) {
			key = greetingFileName(key);
		}
		byte[] data = line.getFile(kind + key);
		if (data == null && kind.equals("voicemail:") && line.getMessage(key) != null) {
			data = silentAmr(1);
		}
		if (data == null) {
			send(ex, 404, "text/plain", "");
		} else {
			send(ex, 200, kind.equals("mms:") ? "application/octet-stream" : "audio/amr", data);
		}
	}

	/** The uploaded file that the greetings document names for a greeting type. */
	private String greetingFileName(String type) {
		JsonObject greetings = line.getGreetings();
		if (type != null && greetings.has("GreetingsList") && greetings.get("GreetingsList").isJsonArray()) {
			for (JsonElement e : greetings.getAsJsonArray("GreetingsList")) {
				JsonObject g = e.getAsJsonObject();
				if (g.has("GreetingType") && type.equals(g.get("GreetingType").getAsString())
						&& g.has("GreetingFilename")) {
					return g.get("GreetingFilename").getAsString();
				}
			}
		}
		return type;
	}

	/** An AMR file of the given seconds of NO_DATA frames (50 frames a second). */
	public static byte[] silentAmr(int seconds) {
		byte[] header = "#!AMR\n".getBytes();
		byte[] data = new byte[header.length + 50 * seconds];
		System.arraycopy(header, 0, data, 0, header.length);
		for (int i = header.length; i < data.length; i++) {
			data[i] = 0x7C;
		}
		return data;
	}
}
