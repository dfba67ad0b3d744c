package com.att.uinbox.protocol.alu.protocol;

import android.content.Context;

import com.att.http.TLSSocketFactory;
import com.att.logger.Log;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.alu.model.ImapMessage;
import com.att.uinbox.protocol.alu.protocol.response.FetchBodiesStructureResponse;
import com.att.uinbox.protocol.alu.protocol.response.FetchHeadersResponse;
import com.att.uinbox.protocol.alu.protocol.response.ImapResponse;
import com.att.uinbox.protocol.alu.protocol.response.StoreResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Owns the socket to the voicemail IMAP server. It connects to the host and port of the settings
 * (TLS on the SSL port when one is set), sends the tagged commands of the operations and reads
 * the responses up to the tagged status line, parsing the untagged ones into the response type of
 * the transaction.
 */
public class ImapHandler {

	private static final String TAG = "ImapHandler";

	/**
	 * The keyword the server keeps on messages whose notification the phone's TUI should skip.
	 */
	public static final String TUI_SKIPPED_FLAG = "$TUIskipped";

	private static final String IMAP_TAG = "ATT_VVM__";
	private static final int DEFAULT_PORT = 143;
	private static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000;
	private static final int READ_TIMEOUT_MILLIS = 60 * 1000;

	private static ImapHandler instance;

	private Socket socket;
	private InputStream in;
	private OutputStream out;

	private ImapHandler() {
	}

	public static synchronized ImapHandler getInstance(Context context) {
		if (instance == null) {
			instance = new ImapHandler();
		}
		return instance;
	}

	/**
	 * Opens the connection and reads the server greeting. TLS is used on the SSL port when the
	 * settings hold one, else the plain port, then the alternative port. On failure the handler
	 * stays disconnected.
	 */
	public synchronized boolean connect() {
		close();
		String host = MetaSwitchSettings.INSTANCE.getStringFromSettings("aluHostPref", null);
		if (host == null) {
			Log.e(TAG, "connect() no host in settings");
			return false;
		}
		int sslPort = parsePort(MetaSwitchSettings.INSTANCE.getStringFromSettings("aluSslPortPref", null));
		int port = parsePort(MetaSwitchSettings.INSTANCE.getStringFromSettings("aluPortPref", null));
		int altPort = parsePort(MetaSwitchSettings.INSTANCE.getStringFromSettings("aluAltPort", null));
		if (sslPort > 0 && open(host, sslPort, true)) {
			return true;
		}
		if (open(host, port > 0 ? port : DEFAULT_PORT, false)) {
			return true;
		}
		return altPort > 0 && open(host, altPort, false);
	}

	private boolean open(String host, int port, boolean tls) {
		Log.d(TAG, "connect() " + host + ":" + port + (tls ? " TLS" : ""));
		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
			s.setSoTimeout(READ_TIMEOUT_MILLIS);
			if (tls) {
				s = new TLSSocketFactory().createSocket(s, host, port, true);
			}
			socket = s;
			in = new BufferedInputStream(s.getInputStream());
			out = s.getOutputStream();
			List<Object> greeting = readResponse();
			if (greeting.size() >= 2 && "*".equals(greeting.get(0))
					&& ("OK".equalsIgnoreCase(String.valueOf(greeting.get(1)))
					|| "PREAUTH".equalsIgnoreCase(String.valueOf(greeting.get(1))))) {
				return true;
			}
			Log.e(TAG, "connect() server refused: " + greeting);
		} catch (Exception e) {
			Log.e(TAG, "connect() failed", e);
		}
		try {
			s.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
		socket = null;
		return false;
	}

	private static int parsePort(String value) {
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				Log.e(TAG, "bad port " + value);
			}
		}
		return -1;
	}

	public synchronized boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed();
	}

	public synchronized void close() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() failed", e);
			}
			socket = null;
			in = null;
			out = null;
		}
	}

	/**
	 * Sends one command and reads up to its tagged status line (for the greeting upload request,
	 * up to the server's continuation). Result 0 is OK (or the continuation), 1 is NO or BAD with
	 * the text after the status as description, 2 is a network error, after which the connection
	 * is closed.
	 */
	public synchronized ImapResponse executeImapCommand(byte transaction, byte[] command) {
		ImapResponse response = createResponse(transaction);
		if (!isConnected()) {
			Log.e(TAG, "executeImapCommand() not connected, transaction " + transaction);
			return response;
		}
		try {
			Log.d(TAG, "executeImapCommand() transaction " + transaction
					+ (hidesSecret(transaction) ? "" : ": " + new String(command, StandardCharsets.UTF_8).trim()));
			out.write(command);
			out.flush();
			while (true) {
				List<Object> line = readResponse();
				if (line.isEmpty()) {
					continue;
				}
				Object first = line.get(0);
				if ("+".equals(first)) {
					if (transaction == 10) {
						response.setResult(0);
						response.setDescription(line.size() > 1 ? (String) line.get(1) : null);
						return response;
					}
					continue;
				}
				if (IMAP_TAG.equals(first)) {
					String status = line.size() > 1 ? String.valueOf(line.get(1)) : "";
					response.setResult("OK".equalsIgnoreCase(status) ? 0 : 1);
					response.setDescription(line.size() > 2 ? (String) line.get(2) : null);
					Log.d(TAG, "executeImapCommand() transaction " + transaction + " " + status + " "
							+ response.getDescription());
					return response;
				}
				response.getUntaggedResponses().add(line);
				parseUntagged(response, line);
			}
		} catch (IOException e) {
			Log.e(TAG, "executeImapCommand() network error, transaction " + transaction, e);
			close();
			response = createResponse(transaction);
			response.setResult(2);
			return response;
		}
	}

	// LOGIN, the greeting data, metadata values (the password among them) and the password
	// exchange are not written to the log.
	private static boolean hidesSecret(byte transaction) {
		return transaction == 0 || transaction == 11 || transaction == 12 || transaction == 15;
	}

	private static ImapResponse createResponse(byte transaction) {
		switch (transaction) {
		case 3:
		case 7:
		case 14:
			return new StoreResponse(2);
		case 6:
			return new FetchHeadersResponse(2);
		case 18:
			return new FetchBodiesStructureResponse(2);
		default:
			return new ImapResponse(2);
		}
	}

	/**
	 * Fills the typed responses from an untagged "* n FETCH (...)".
	 */
	private static void parseUntagged(ImapResponse response, List<Object> line) {
		if (line.size() < 4 || !"FETCH".equalsIgnoreCase(String.valueOf(line.get(2)))
				|| !(line.get(3) instanceof List)) {
			return;
		}
		List<?> items = (List<?>) line.get(3);
		Object uidValue = fetchItem(items, "UID");
		if (uidValue == null) {
			return;
		}
		long uid = Long.parseLong(String.valueOf(uidValue));
		List<?> flags = fetchItem(items, "FLAGS") instanceof List ? (List<?>) fetchItem(items, "FLAGS") : null;
		if (response instanceof StoreResponse && flags != null) {
			if (containsIgnoreCase(flags, "\\Deleted")) {
				((StoreResponse) response).addDeleted(uid);
			}
			if (containsIgnoreCase(flags, TUI_SKIPPED_FLAG)) {
				((StoreResponse) response).addSkipped(uid);
			}
		} else if (response instanceof FetchHeadersResponse) {
			ImapMessage message = new ImapMessage();
			message.setUid(uid);
			message.setRead(flags != null && containsIgnoreCase(flags, "\\Seen"));
			message.setTuiskipped(flags != null && containsIgnoreCase(flags, TUI_SKIPPED_FLAG));
			Object internalDate = fetchItem(items, "INTERNALDATE");
			if (internalDate instanceof String) {
				message.setDateMillis(parseDate((String) internalDate, "dd-MMM-yyyy HH:mm:ss Z"));
			}
			Object header = fetchItem(items, "BODY[HEADER");
			if (header instanceof byte[]) {
				parseHeader(message, new String((byte[]) header, StandardCharsets.UTF_8));
			}
			((FetchHeadersResponse) response).addMessage(message);
		} else if (response instanceof FetchBodiesStructureResponse) {
			Object structure = fetchItem(items, "BODYSTRUCTURE");
			if (structure instanceof List) {
				addBodyParts(((FetchBodiesStructureResponse) response).getBodyStructureList(),
						(List<?>) structure, "");
			}
		}
	}

	/**
	 * The value after the item whose name starts with the given one, e.g. "BODY[" finds the value
	 * of "BODY[2]".
	 */
	private static Object fetchItem(List<?> items, String name) {
		for (int i = 0; i + 1 < items.size(); i += 2) {
			Object key = items.get(i);
			if (key instanceof String && ((String) key).toUpperCase(Locale.US).startsWith(name)) {
				return items.get(i + 1);
			}
		}
		return null;
	}

	private static boolean containsIgnoreCase(List<?> values, String value) {
		for (Object v : values) {
			if (v instanceof String && ((String) v).equalsIgnoreCase(value)) {
				return true;
			}
		}
		return false;
	}

	private static void parseHeader(ImapMessage message, String header) {
		// Unfold continuation lines, then take Date and From.
		String[] lines = header.replaceAll("\r?\n[ \t]+", " ").split("\r?\n");
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon <= 0) {
				continue;
			}
			String name = line.substring(0, colon).trim();
			String value = line.substring(colon + 1).trim();
			if (name.equalsIgnoreCase("Date")) {
				long date = parseDate(value.replaceAll("\\s*\\(.*\\)$", ""), "EEE, d MMM yyyy HH:mm:ss Z");
				if (date == 0) {
					date = parseDate(value, "d MMM yyyy HH:mm:ss Z");
				}
				if (date != 0) {
					message.setDateMillis(date);
				}
			} else if (name.equalsIgnoreCase("From")) {
				message.setSenderPhoneNumber(senderOf(value));
			}
		}
	}

	/**
	 * The local part of the address: "Caller <+15551234567@vm.example>" gives "+15551234567".
	 */
	private static String senderOf(String from) {
		String address = from;
		int lt = from.indexOf('<');
		int gt = from.indexOf('>', lt + 1);
		if (lt >= 0 && gt > lt) {
			address = from.substring(lt + 1, gt);
		}
		int at = address.indexOf('@');
		return (at >= 0 ? address.substring(0, at) : address).trim();
	}

	private static long parseDate(String value, String pattern) {
		try {
			return new SimpleDateFormat(pattern, Locale.US).parse(value.trim()).getTime();
		} catch (ParseException e) {
			return 0;
		}
	}

	/**
	 * Adds the leaf parts of a BODYSTRUCTURE, numbering them as FETCH BODY[part] does.
	 */
	private static void addBodyParts(List<BodyStructure> parts, List<?> body, String prefix) {
		if (!body.isEmpty() && body.get(0) instanceof List) {
			int index = 1;
			for (Object child : body) {
				if (!(child instanceof List)) {
					break;
				}
				addBodyParts(parts, (List<?>) child, prefix + index + ".");
				index++;
			}
			return;
		}
		if (body.size() < 7) {
			return;
		}
		String part = prefix.isEmpty() ? "1" : prefix.substring(0, prefix.length() - 1);
		String type = lower(body.get(0));
		String subtype = lower(body.get(1));
		String encoding = lower(body.get(5));
		String fileName = null;
		if (body.get(2) instanceof List) {
			fileName = parameter((List<?>) body.get(2), "NAME");
		}
		// The disposition, a (type (params)) pair, follows the fixed fields.
		for (int i = 7; fileName == null && i < body.size(); i++) {
			Object field = body.get(i);
			if (field instanceof List && ((List<?>) field).size() == 2 && ((List<?>) field).get(1) instanceof List) {
				fileName = parameter((List<?>) ((List<?>) field).get(1), "FILENAME");
			}
		}
		parts.add(new BodyStructure(part, type, subtype, encoding, fileName));
	}

	private static String lower(Object value) {
		return value instanceof String ? ((String) value).toLowerCase(Locale.US) : null;
	}

	private static String parameter(List<?> params, String name) {
		for (int i = 0; i + 1 < params.size(); i += 2) {
			if (name.equalsIgnoreCase(String.valueOf(params.get(i))) && params.get(i + 1) instanceof String) {
				return (String) params.get(i + 1);
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ response reader

	/**
	 * Reads one response line, literals included, as tokens: atoms and quoted strings as String,
	 * NIL as null, literals as byte[], parenthesized lists as List. After a status word (OK, NO,
	 * BAD, BYE, PREAUTH) or a continuation "+", the rest of the line is one String.
	 */
	private List<Object> readResponse() throws IOException {
		List<Object> tokens = new ArrayList<Object>();
		while (true) {
			int c = peek();
			if (c == '\r' || c == '\n') {
				readLineEnd();
				return tokens;
			}
			if (c == ' ') {
				in.read();
				continue;
			}
			if (isStatusLine(tokens)) {
				tokens.add(readRestOfLine());
				return tokens;
			}
			tokens.add(readToken());
		}
	}

	private static boolean isStatusLine(List<Object> tokens) {
		if (tokens.size() == 1 && "+".equals(tokens.get(0))) {
			return true;
		}
		if (tokens.size() != 2 || !(tokens.get(1) instanceof String)) {
			return false;
		}
		String word = ((String) tokens.get(1)).toUpperCase(Locale.US);
		return word.equals("OK") || word.equals("NO") || word.equals("BAD") || word.equals("BYE")
				|| word.equals("PREAUTH");
	}

	private Object readToken() throws IOException {
		int c = peek();
		if (c == '(') {
			in.read();
			List<Object> list = new ArrayList<Object>();
			while (true) {
				c = peek();
				if (c == ')') {
					in.read();
					return list;
				}
				if (c == ' ') {
					in.read();
					continue;
				}
				if (c == '\r' || c == '\n') {
					throw new IOException("line ends inside a list");
				}
				list.add(readToken());
			}
		}
		if (c == '"') {
			in.read();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			while ((c = next()) != '"') {
				if (c == '\\') {
					c = next();
				}
				buffer.write(c);
			}
			return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
		}
		if (c == '{' || c == '~') {
			return readLiteral();
		}
		String atom = readAtom();
		return atom.equalsIgnoreCase("NIL") ? null : atom;
	}

	private byte[] readLiteral() throws IOException {
		if (next() == '~') {
			next();
		}
		StringBuilder count = new StringBuilder();
		int c;
		while ((c = next()) != '}') {
			if (c != '+') {
				count.append((char) c);
			}
		}
		readLineEnd();
		int length = Integer.parseInt(count.toString());
		byte[] data = new byte[length];
		int read = 0;
		while (read < length) {
			int n = in.read(data, read, length - read);
			if (n < 0) {
				throw new IOException("connection closed inside a literal");
			}
			read += n;
		}
		return data;
	}

	// An atom may hold a bracketed section with spaces and parentheses, e.g.
	// BODY[HEADER.FIELDS (DATE FROM)] or BODY[2]<0>.
	private String readAtom() throws IOException {
		StringBuilder atom = new StringBuilder();
		int depth = 0;
		while (true) {
			int c = peek();
			if (c < 0) {
				throw new IOException("connection closed");
			}
			if (depth == 0 && (c == ' ' || c == '(' || c == ')' || c == '\r' || c == '\n')) {
				return atom.toString();
			}
			if (c == '\r' || c == '\n') {
				throw new IOException("line ends inside a section");
			}
			if (c == '[') {
				depth++;
			} else if (c == ']') {
				depth--;
			}
			atom.append((char) in.read());
		}
	}

	private String readRestOfLine() throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int c;
		while ((c = peek()) != '\r' && c != '\n') {
			buffer.write(next());
		}
		readLineEnd();
		return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
	}

	private void readLineEnd() throws IOException {
		if (next() == '\r') {
			if (next() != '\n') {
				throw new IOException("CR without LF");
			}
		}
	}

	private int peek() throws IOException {
		in.mark(1);
		int c = in.read();
		if (c < 0) {
			throw new IOException("connection closed by the server");
		}
		in.reset();
		return c;
	}

	private int next() throws IOException {
		int c = in.read();
		if (c < 0) {
			throw new IOException("connection closed by the server");
		}
		return c;
	}
}
