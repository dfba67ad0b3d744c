/*
 * Stand-in server (not part of the app): the speech-to-text service of WatsonHandler, reached
 * through the app's settings "watsonTokenUrl" (http://host:port/oauth/token) and "watsonUrl"
 * (http://host:port/speech/v3/speechToText), plain HTTP. POST /oauth/token takes a
 * client-credentials form with scope SPEECH and answers a bearer token; POST /speech/v3/speechToText
 * takes the audio/amr body with that token and the X-SpeechContext header and answers the
 * Recognition JSON. No served library turns AMR speech into text, so the stand-in does not
 * recognise speech: it answers from a small table of texts keyed by the SHA-256 digest of the audio,
 * which the caller fills (setText); audio not in the table is answered with no result (an empty
 * NBest list), and a body that is not AMR (no "#!AMR" header) is refused.
 */
package com.att.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SpeechServer extends StubHttp {

	public static final String TOKEN_PATH = "/oauth/token";
	public static final String SPEECH_PATH = "/speech/v3/speechToText";
	/** The header of an AMR file; a body without it is refused as not audio/amr. */
	private static final String AMR_MAGIC = "#!AMR\n";

	private final Map<String, String> texts = new HashMap<String, String>();
	private final Set<String> tokens = new HashSet<String>();

	/** The value of the app's setting "watsonTokenUrl". */
	public String getTokenUrlSetting() {
		return "http://" + getHostAndPort() + TOKEN_PATH;
	}

	/** The value of the app's setting "watsonUrl". */
	public String getUrlSetting() {
		return "http://" + getHostAndPort() + SPEECH_PATH;
	}

	/** The text the service recognises in the given audio. */
	public synchronized void setText(byte[] audio, String text) {
		texts.put(digest(audio), text);
	}

	@Override
	protected void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, "text/plain", "POST only");
		} else if (TOKEN_PATH.equals(path)) {
			serveToken(ex);
		} else if (SPEECH_PATH.equals(path)) {
			serveSpeech(ex);
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}

	private void serveToken(HttpExchange ex) throws IOException {
		List<String[]> form = parseForm(new String(readBody(ex), StandardCharsets.UTF_8));
		if (!"client_credentials".equals(formValue(form, "grant_type")) || !"SPEECH".equals(formValue(form, "scope"))
				|| formValue(form, "client_id") == null || formValue(form, "client_secret") == null) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		synchronized (this) {
			tokens.add(token);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("access_token", token);
		answer.addProperty("token_type", "bearer");
		answer.addProperty("expires_in", 7200);
		send(ex, 200, "application/json", answer.toString());
	}

	private void serveSpeech(HttpExchange ex) throws IOException {
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
		synchronized (this) {
			if (token == null || !tokens.contains(token)) {
				send(ex, 401, "application/json", "{\"error\":\"invalid_token\"}");
				return;
			}
		}
		String type = ex.getRequestHeaders().getFirst("Content-type");
		byte[] audio = readBody(ex);
		if (type == null || !type.startsWith("audio/amr") || ex.getRequestHeaders().getFirst("X-SpeechContext") == null
				|| !new String(audio, 0, Math.min(6, audio.length), StandardCharsets.ISO_8859_1).equals(AMR_MAGIC)) {
			send(ex, 400, "application/json", "{\"error\":\"invalid_request\"}");
			return;
		}
		String text;
		synchronized (this) {
			text = texts.get(digest(audio));
		}
		JsonArray nBest = new JsonArray();
		if (text != null) {
			JsonObject best = new JsonObject();
			best.addProperty("Confidence", 0.9);
			best.addProperty("ResultText", text);
			nBest.add(best);
		}
		JsonObject recognition = new JsonObject();
		recognition.addProperty("Status", text != null ? "OK" : "No Speech");
		recognition.addProperty("ResponseId", UUID.randomUUID().toString());
		recognition.add("NBest", nBest);
		JsonObject answer = new JsonObject();
		answer.add("Recognition", recognition);
		send(ex, 200, "application/json", answer.toString());
	}

	private static String digest(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
