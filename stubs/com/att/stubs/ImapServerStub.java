/*
 * ImapServerStub: a small stand-in for the visual voicemail IMAP server, for the tests and the
 * start command. It listens on 127.0.0.1 (a given or free port), holds one mailbox (INBOX) of
 * voicemails, each a multipart message with an AMR audio part (base64) and an optional
 * text/plain transcription, and mailbox metadata (RFC 5464) with the greeting settings, the
 * greeting recordings and the password limits. It answers the commands the app sends: CAPABILITY,
 * NOOP, LOGIN, LOGOUT, SELECT, UID FETCH (UID, FLAGS, INTERNALDATE, BODYSTRUCTURE, BODY[...] and
 * BODY.PEEK[...] with HEADER.FIELDS or a part number), UID STORE, EXPUNGE, GETMETADATA,
 * SETMETADATA (quoted, NIL or literal values; setting TUIPassword changes the password) and the
 * server's password exchange XCHANGE_TUI_PWD USER= PWD= OLD_PWD=.
 * Run alone: java com.att.stubs.ImapServerStub [port [user [password]]] serves two voicemails.
 */
package com.att.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class ImapServerStub implements Closeable {

	public static final String TUI_SKIPPED_FLAG = "$TUIskipped";
	public static final String METADATA_PREFIX = "/private/vendor/vendor.alu/messaging/";

	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes(StandardCharsets.US_ASCII);

	private final List<Voicemail> inbox = new ArrayList<Voicemail>();
	private final Map<String, byte[]> metadata = new LinkedHashMap<String, byte[]>();
	private final String user;
	private String password;
	private String invalidPasswordText = "Invalid password";
	private long nextUid = 1;
	private ServerSocket serverSocket;
	private final List<Socket> clients = new ArrayList<Socket>();

	/** One message of the INBOX. */
	private static final class Voicemail {
		long uid;
		final Set<String> flags = new LinkedHashSet<String>();
		long date;
		String from;
		final List<String[]> parts = new ArrayList<String[]>(); // type, subtype, file name, encoding
		final List<byte[]> contents = new ArrayList<byte[]>(); // encoded as sent
	}

	public ImapServerStub(String user, String password) {
		this.user = user;
		this.password = password;
		metadata("GreetingTypesAllowed", "StandardWithNumber,StandardWithName,Personal");
		metadata("ChangeableGreetings", "StandardWithNumber,StandardWithName,Personal");
		metadata("GreetingType", "StandardWithNumber");
		metadata("MaxGreetingLength", "60");
		metadata("MaxRecordedNameLength", "10");
		metadata("MinPasswordDigits", "4");
		metadata("MaxPasswordDigits", "15");
		metadata.put(METADATA_PREFIX + "Greetings/Personal", amr(20, 7));
	}

	private void metadata(String name, String value) {
		metadata.put(METADATA_PREFIX + name, value.getBytes(StandardCharsets.UTF_8));
	}

	/** Starts listening on 127.0.0.1; port 0 takes a free one. */
	public ImapServerStub start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "ImapServerStub");
		acceptor.setDaemon(true);
		acceptor.start();
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
		synchronized (clients) {
			for (Socket s : clients) {
				s.close();
			}
		}
	}

	/** The text the tagged NO of a LOGIN with a wrong password carries. */
	public synchronized void setInvalidPasswordText(String text) {
		invalidPasswordText = text;
	}

	public synchronized String getPassword() {
		return password;
	}

	/**
	 * Adds a voicemail with a transcription (if not null) and one audio part per AMR recording;
	 * returns its UID.
	 */
	public synchronized long addVoicemail(String from, long dateMillis, String transcription, byte[]... amrParts) {
		Voicemail vm = new Voicemail();
		vm.uid = nextUid++;
		vm.date = dateMillis;
		vm.from = from;
		if (transcription != null) {
			vm.parts.add(new String[] { "TEXT", "PLAIN", null, "7BIT" });
			vm.contents.add(transcription.getBytes(StandardCharsets.UTF_8));
		}
		for (byte[] amr : amrParts) {
			vm.parts.add(new String[] { "AUDIO", "AMR", "voicemail.amr", "BASE64" });
			vm.contents.add(Base64.getMimeEncoder().encode(amr));
		}
		inbox.add(vm);
		return vm.uid;
	}

	public synchronized List<Long> getUids() {
		List<Long> uids = new ArrayList<Long>();
		for (Voicemail vm : inbox) {
			uids.add(vm.uid);
		}
		return uids;
	}

	public synchronized Set<String> getFlags(long uid) {
		for (Voicemail vm : inbox) {
			if (vm.uid == uid) {
				return new LinkedHashSet<String>(vm.flags);
			}
		}
		return null;
	}

	public synchronized byte[] getMetadata(String path) {
		return metadata.get(path);
	}

	/** An AMR file of the given number of 12.2 kbit/s frames, their bytes drawn from the seed. */
	public static byte[] amr(int frames, int seed) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(AMR_HEADER, 0, AMR_HEADER.length);
		int x = seed;
		for (int f = 0; f < frames; f++) {
			out.write(0x3C);
			for (int i = 0; i < 31; i++) {
				x = x * 1103515245 + 12345;
				out.write((x >> 16) & 0xFF);
			}
		}
		return out.toByteArray();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket socket = serverSocket.accept();
				synchronized (clients) {
					clients.add(socket);
				}
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							new Session(socket).run();
						} catch (IOException e) {
							// the client went away
						} finally {
							try {
								socket.close();
							} catch (IOException e) {
								// closed already
							}
							synchronized (clients) {
								clients.remove(socket);
							}
						}
					}
				}, "ImapServerStub-session");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One client connection. */
	private final class Session {
		private final InputStream in;
		private final OutputStream out;
		private boolean authenticated;
		private boolean selected;

		Session(Socket socket) throws IOException {
			in = new BufferedInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		}

		void run() throws IOException {
			line("* OK IMAP4rev1 voicemail server ready");
			while (true) {
				List<Object> command = readCommand();
				if (command == null) {
					return;
				}
				if (command.size() < 2) {
					line((command.isEmpty() ? "*" : String.valueOf(command.get(0))) + " BAD missing command");
					continue;
				}
				String tag = String.valueOf(command.get(0));
				String name = String.valueOf(command.get(1)).toUpperCase(Locale.US);
				List<Object> args = command.subList(2, command.size());
				synchronized (ImapServerStub.this) {
					if (!execute(tag, name, args)) {
						return;
					}
				}
			}
		}

		private boolean execute(String tag, String name, List<Object> args) throws IOException {
			if (name.equals("CAPABILITY")) {
				line("* CAPABILITY IMAP4rev1 METADATA LITERAL+");
				line(tag + " OK CAPABILITY completed");
			} else if (name.equals("NOOP")) {
				line(tag + " OK NOOP completed");
			} else if (name.equals("LOGOUT")) {
				line("* BYE logging out");
				line(tag + " OK LOGOUT completed");
				return false;
			} else if (name.equals("LOGIN")) {
				if (args.size() == 2 && user.equals(text(args.get(0))) && password.equals(text(args.get(1)))) {
					authenticated = true;
					line(tag + " OK LOGIN completed");
				} else {
					line(tag + " NO [AUTHENTICATIONFAILED] " + invalidPasswordText);
				}
			} else if (name.equals("XCHANGE_TUI_PWD")) {
				xchangePassword(tag, args);
			} else if (name.equals("SETMETADATA") && !authenticated && args.size() == 2
					&& args.get(1) instanceof List && ((List<?>) args.get(1)).size() == 2
					&& (METADATA_PREFIX + "ClientID").equals(((List<?>) args.get(1)).get(0))) {
				setMetadata(tag, args);
			} else if (!authenticated) {
				line(tag + " NO not logged in");
			} else if (name.equals("SELECT")) {
				selected = args.size() == 1 && "INBOX".equalsIgnoreCase(text(args.get(0)));
				if (!selected) {
					line(tag + " NO no such mailbox");
					return true;
				}
				line("* FLAGS (\\Seen \\Deleted " + TUI_SKIPPED_FLAG + ")");
				line("* " + inbox.size() + " EXISTS");
				// The RECENT count is always 0 and UIDVALIDITY is always 1. A client therefore
				// never sees \Recent messages. IMAP sets \Recent on messages that arrived since
				// the last session.
				line("* 0 RECENT");
				line("* OK [UIDVALIDITY 1] UIDs valid");
				line("* OK [UIDNEXT " + nextUid + "] next UID");
				line(tag + " OK [READ-WRITE] SELECT completed");
			} else if (name.equals("GETMETADATA")) {
				getMetadata(tag, args);
			} else if (name.equals("SETMETADATA")) {
				setMetadata(tag, args);
			} else if (!selected) {
				line(tag + " NO no mailbox selected");
			} else if (name.equals("UID") && args.size() >= 2) {
				String sub = text(args.get(0)).toUpperCase(Locale.US);
				List<Voicemail> messages = messages(text(args.get(1)));
				if (sub.equals("FETCH") && args.size() == 3) {
					fetch(tag, messages, args.get(2));
				} else if (sub.equals("STORE") && args.size() == 4) {
					store(tag, messages, text(args.get(2)), args.get(3));
				} else {
					line(tag + " BAD bad UID command");
				}
			} else if (name.equals("EXPUNGE")) {
				for (int i = 0; i < inbox.size(); ) {
					if (inbox.get(i).flags.contains("\\Deleted")) {
						inbox.remove(i);
						line("* " + (i + 1) + " EXPUNGE");
					} else {
						i++;
					}
				}
				line(tag + " OK EXPUNGE completed");
			} else {
				line(tag + " BAD unknown command " + name);
			}
			return true;
		}

		private void xchangePassword(String tag, List<Object> args) throws IOException {
			Map<String, String> values = new LinkedHashMap<String, String>();
			for (Object arg : args) {
				String s = text(arg);
				int eq = s.indexOf('=');
				if (eq > 0) {
					values.put(s.substring(0, eq).toUpperCase(Locale.US), s.substring(eq + 1));
				}
			}
			String newPassword = values.get("PWD");
			if (!user.equals(values.get("USER")) || !password.equals(values.get("OLD_PWD"))) {
				line(tag + " NO password change refused: wrong user or old password");
			} else if (newPassword == null || !newPassword.matches("[0-9]{4,15}")) {
				line(tag + " NO password change refused: the new password must be 4 to 15 digits");
			} else {
				password = newPassword;
				line(tag + " OK password changed");
			}
		}

		private void getMetadata(String tag, List<Object> args) throws IOException {
			if (args.size() != 2 || !"INBOX".equalsIgnoreCase(text(args.get(0)))) {
				line(tag + " BAD GETMETADATA INBOX (entries) expected");
				return;
			}
			List<Object> paths = args.get(1) instanceof List ? list(args.get(1)) : args.subList(1, 2);
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			write(response, "* METADATA INBOX (");
			boolean first = true;
			for (Object p : paths) {
				byte[] value = metadata.get(text(p));
				if (value == null) {
					continue;
				}
				write(response, (first ? "" : " ") + text(p) + " {" + value.length + "}\r\n");
				response.write(value, 0, value.length);
				first = false;
			}
			write(response, ")\r\n");
			if (!first) {
				out.write(response.toByteArray());
			}
			line(tag + " OK GETMETADATA completed");
		}

		private void setMetadata(String tag, List<Object> args) throws IOException {
			if (args.size() != 2 || !(args.get(1) instanceof List) || list(args.get(1)).size() % 2 != 0) {
				line(tag + " BAD SETMETADATA INBOX (entry value) expected");
				return;
			}
			List<Object> entries = list(args.get(1));
			for (int i = 0; i < entries.size(); i += 2) {
				String path = text(entries.get(i));
				Object value = entries.get(i + 1);
				if ((METADATA_PREFIX + "TUIPassword").equals(path)) {
					String p = text(value);
					if (p == null || !p.matches("[0-9]{4,15}")) {
						line(tag + " NO the password must be 4 to 15 digits");
						return;
					}
					password = p;
				}
				if (value == null) {
					metadata.remove(path);
				} else {
					metadata.put(path, value instanceof byte[] ? (byte[]) value
							: text(value).getBytes(StandardCharsets.UTF_8));
				}
			}
			line(tag + " OK SETMETADATA completed");
		}

		private void store(String tag, List<Voicemail> messages, String mode, Object flagsArg) throws IOException {
			String m = mode.toUpperCase(Locale.US);
			boolean silent = m.endsWith(".SILENT");
			List<Object> flags = flagsArg instanceof List ? list(flagsArg) : java.util.Collections.singletonList(flagsArg);
			for (Voicemail vm : messages) {
				if (m.startsWith("FLAGS")) {
					vm.flags.clear();
				}
				for (Object f : flags) {
					if (m.startsWith("-")) {
						vm.flags.remove(text(f));
					} else {
						vm.flags.add(text(f));
					}
				}
				if (!silent) {
					line("* " + (inbox.indexOf(vm) + 1) + " FETCH (UID " + vm.uid + " FLAGS (" + join(vm.flags) + "))");
				}
			}
			line(tag + " OK STORE completed");
		}

		private void fetch(String tag, List<Voicemail> messages, Object itemsArg) throws IOException {
			List<Object> items = itemsArg instanceof List ? list(itemsArg) : java.util.Collections.singletonList(itemsArg);
			for (Voicemail vm : messages) {
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				write(response, "* " + (inbox.indexOf(vm) + 1) + " FETCH (UID " + vm.uid);
				boolean seen = false;
				// Only INTERNALDATE, BODYSTRUCTURE and BODY[...] or BODY.PEEK[...] items are
				// answered, plus FLAGS after the loop. Other items, such as ENVELOPE, RFC822.SIZE
				// or BODY without brackets, are left out of the answer without an error. IMAP
				// would return each item requested.
				for (Object itemObject : items) {
					String item = text(itemObject).toUpperCase(Locale.US);
					if (item.equals("FLAGS")) {
						continue; // written last, after a body fetch may have set \Seen
					} else if (item.equals("INTERNALDATE")) {
						write(response, " INTERNALDATE \"" + format("dd-MMM-yyyy HH:mm:ss Z", vm.date) + "\"");
					} else if (item.equals("BODYSTRUCTURE")) {
						write(response, " BODYSTRUCTURE " + bodyStructure(vm));
					} else if (item.startsWith("BODY[") || item.startsWith("BODY.PEEK[")) {
						// The section is the text between the first '[' and the last ']'. A
						// partial request such as BODY[1]<0.100> therefore sends the whole part,
						// labelled BODY[1] with no origin. IMAP would send only the octets asked
						// for.
						String section = item.substring(item.indexOf('[') + 1, item.lastIndexOf(']'));
						byte[] content = section(vm, section);
						write(response, " BODY[" + section + "] {" + content.length + "}\r\n");
						response.write(content, 0, content.length);
						seen |= item.startsWith("BODY[");
					}
				}
				if (seen) {
					vm.flags.add("\\Seen");
				}
				if (items.contains("FLAGS") || items.contains("flags") || seen) {
					write(response, " FLAGS (" + join(vm.flags) + ")");
				}
				write(response, ")\r\n");
				out.write(response.toByteArray());
			}
			line(tag + " OK FETCH completed");
		}

		private byte[] section(Voicemail vm, String section) {
			// This stub's messages have only four headers: Date, From, To and Subject.
			// HEADER.FIELDS.NOT also starts with "HEADER.FIELDS", so it returns the named fields.
			// IMAP would return every field except those named.
			if (section.startsWith("HEADER")) {
				StringBuilder header = new StringBuilder();
				boolean all = !section.startsWith("HEADER.FIELDS");
				String fields = all ? "" : section.substring(section.indexOf('(') + 1, section.indexOf(')'));
				for (String name : new String[] { "Date", "From", "To", "Subject" }) {
					if (all || (" " + fields + " ").contains(" " + name.toUpperCase(Locale.US) + " ")) {
						header.append(name).append(": ").append(headerValue(vm, name)).append("\r\n");
					}
				}
				return header.append("\r\n").toString().getBytes(StandardCharsets.UTF_8);
			}
			try {
				int part = Integer.parseInt(section);
				if (part >= 1 && part <= vm.contents.size()) {
					return vm.contents.get(part - 1);
				}
			} catch (NumberFormatException e) {
				// not a part number
			}
			// BODY[] (the whole message), BODY[TEXT], MIME or nested sections such as 1.MIME, and
			// part numbers past the last one all give an empty literal here. IMAP returns the full
			// message for BODY[] and the body text for TEXT.
			return new byte[0];
		}

		private String headerValue(Voicemail vm, String name) {
			if (name.equals("Date")) {
				return format("EEE, d MMM yyyy HH:mm:ss Z", vm.date);
			} else if (name.equals("From")) {
				return "<" + vm.from + "@vm.localhost>";
			} else if (name.equals("To")) {
				return "<" + user + "@vm.localhost>";
			}
			return "voice message from " + vm.from;
		}

		private String bodyStructure(Voicemail vm) {
			StringBuilder s = new StringBuilder("(");
			for (int i = 0; i < vm.parts.size(); i++) {
				String[] p = vm.parts.get(i);
				int size = vm.contents.get(i).length;
				s.append("(\"").append(p[0]).append("\" \"").append(p[1]).append("\" ");
				if (p[0].equals("TEXT")) {
					int lines = new String(vm.contents.get(i), StandardCharsets.UTF_8).split("\n", -1).length;
					s.append("(\"CHARSET\" \"UTF-8\") NIL NIL \"").append(p[3]).append("\" ").append(size)
							.append(' ').append(lines).append(" NIL NIL NIL)");
				} else {
					s.append("(\"NAME\" \"").append(p[2]).append("\") NIL NIL \"").append(p[3]).append("\" ")
							.append(size).append(" NIL (\"ATTACHMENT\" (\"FILENAME\" \"").append(p[2])
							.append("\")) NIL)");
				}
			}
			return s.append(" \"MIXED\" (\"BOUNDARY\" \"vm-").append(vm.uid).append("\") NIL NIL)").toString();
		}

		/** The messages whose UIDs are in the set, e.g. "1:*", "4", "2,5:7". */
		private List<Voicemail> messages(String set) {
			long max = inbox.isEmpty() ? 0 : inbox.get(inbox.size() - 1).uid;
			List<Voicemail> result = new ArrayList<Voicemail>();
			for (Voicemail vm : inbox) {
				for (String range : set.split(",")) {
					String[] ends = range.split(":");
					long a = ends[0].equals("*") ? max : Long.parseLong(ends[0]);
					long b = ends.length == 1 ? a : ends[1].equals("*") ? max : Long.parseLong(ends[1]);
					if (vm.uid >= Math.min(a, b) && vm.uid <= Math.max(a, b)) {
						result.add(vm);
						break;
					}
				}
			}
			return result;
		}

		// ------------------------------------------------------------ command reader

		/** Reads one command line, literals included; null at the end of the stream. */
		private List<Object> readCommand() throws IOException {
			List<Object> tokens = new ArrayList<Object>();
			while (true) {
				int c = peek();
				if (c < 0) {
					return null;
				}
				if (c == '\r' || c == '\n') {
					lineEnd();
					return tokens;
				}
				if (c == ' ') {
					in.read();
					continue;
				}
				tokens.add(token());
			}
		}

		private Object token() throws IOException {
			int c = peek();
			if (c == '(') {
				in.read();
				List<Object> l = new ArrayList<Object>();
				while ((c = peek()) != ')') {
					if (c < 0 || c == '\r' || c == '\n') {
						throw new IOException("line ends inside a list");
					}
					if (c == ' ') {
						in.read();
					} else {
						l.add(token());
					}
				}
				in.read();
				return l;
			}
			if (c == '"') {
				in.read();
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				while ((c = next()) != '"') {
					b.write(c == '\\' ? next() : c);
				}
				return new String(b.toByteArray(), StandardCharsets.UTF_8);
			}
			if (c == '{' || c == '~') {
				return literal();
			}
			StringBuilder atom = new StringBuilder();
			int depth = 0;
			while ((c = peek()) >= 0 && (depth > 0 || (c != ' ' && c != '(' && c != ')' && c != '\r' && c != '\n'))) {
				if (c == '\r' || c == '\n') {
					break;
				}
				depth += c == '[' ? 1 : c == ']' ? -1 : 0;
				atom.append((char) in.read());
			}
			if (atom.length() == 0 && c == ')') {
				// a ')' with no list open is read as an atom, so the line is still read to its end
				atom.append((char) in.read());
			}
			return atom.toString().equalsIgnoreCase("NIL") ? null : atom.toString();
		}

		private byte[] literal() throws IOException {
			if (next() == '~') {
				next();
			}
			StringBuilder count = new StringBuilder();
			boolean nonSync = false;
			int c;
			while ((c = next()) != '}') {
				if (c == '+') {
					nonSync = true;
				} else {
					count.append((char) c);
				}
			}
			lineEnd();
			if (!nonSync) {
				line("+ Ready for literal data");
			}
			byte[] data = new byte[Integer.parseInt(count.toString())];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					throw new IOException("end of stream inside a literal");
				}
				read += n;
			}
			return data;
		}

		private void lineEnd() throws IOException {
			if (next() == '\r') {
				next();
			}
		}

		private int peek() throws IOException {
			in.mark(1);
			int c = in.read();
			in.reset();
			return c;
		}

		private int next() throws IOException {
			int c = in.read();
			if (c < 0) {
				throw new IOException("end of stream");
			}
			return c;
		}

		private void line(String s) throws IOException {
			out.write((s + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Object> list(Object o) {
		return (List<Object>) o;
	}

	private static String text(Object o) {
		return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : (String) o;
	}

	private static String join(Set<String> flags) {
		return String.join(" ", flags);
	}

	private static void write(ByteArrayOutputStream out, String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		out.write(b, 0, b.length);
	}

	private static String format(String pattern, long millis) {
		SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		String user = args.length > 1 ? args[1] : "5551230000";
		String password = args.length > 2 ? args[2] : "1234";
		ImapServerStub server = new ImapServerStub(user, password);
		long now = System.currentTimeMillis();
		server.addVoicemail("+15555550101", now - 3600 * 1000L, "Hi, this is Ann, please call me back.", amr(50, 1));
		server.addVoicemail("+15555550102", now - 600 * 1000L, null, amr(75, 2), amr(25, 3));
		server.start(port);
		System.out.println("ImapServerStub listening on 127.0.0.1:" + server.getPort() + " user " + user);
		Thread.currentThread().join();
	}
}
