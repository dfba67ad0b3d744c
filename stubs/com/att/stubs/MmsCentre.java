/*
 * Stand-in for the carrier's MMS centre (MMSC), for the tests and the start command: an HTTP
 * server on this machine (127.0.0.1, a given or free port). A posted m-send-req is stored and
 * answered with an m-send-conf (status OK, a new message id); as a carrier's centre does, it puts
 * the sending phone's number in From of the stored message (the number the carrier's gateway adds
 * in the header X-MSISDN, else the number set with setNumber: the phone of this line).
 * GET <url>/<id> serves the stored message as an m-retrieve-conf; the other posted PDUs (notify response, acknowledge, read
 * report) are answered with an empty 200. notification(id) makes the m-notification-ind that
 * tells a phone where to fetch a stored message (what the carrier sends by WAP push).
 * The app reaches it through the MMSC of its MMS APN (TransactionSettings).
 */
package com.att.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MmsCentre {

	// MMS encapsulation header fields and values (OMA-MMS-ENC, WSP encoding)
	private static final int BCC = 0x81;
	private static final int CONTENT_LOCATION = 0x83;
	private static final int CONTENT_TYPE = 0x84;
	private static final int DATE = 0x85;
	private static final int EXPIRY = 0x88;
	private static final int FROM = 0x89;
	private static final int MESSAGE_CLASS = 0x8A;
	private static final int MESSAGE_ID = 0x8B;
	private static final int MESSAGE_TYPE = 0x8C;
	private static final int MMS_VERSION = 0x8D;
	private static final int MESSAGE_SIZE = 0x8E;
	private static final int RESPONSE_STATUS = 0x92;
	private static final int TRANSACTION_ID = 0x98;

	private static final int M_SEND_REQ = 0x80;
	private static final int M_SEND_CONF = 0x81;
	private static final int M_NOTIFICATION_IND = 0x82;
	private static final int M_RETRIEVE_CONF = 0x84;
	private static final int VERSION_1_2 = 0x92;
	private static final int RESPONSE_OK = 0x80;
	private static final int CLASS_PERSONAL = 0x80;
	private static final int RELATIVE_TOKEN = 0x81;
	private static final int ADDRESS_PRESENT_TOKEN = 0x80;
	/** How long a stored message waits to be fetched, in seconds. */
	private static final long EXPIRY_SECONDS = 7 * 24 * 3600;

	private final HttpServer mServer;
	private final Map<String, byte[]> mMessages = new ConcurrentHashMap<String, byte[]>();
	private final List<String> mIds = new ArrayList<String>();
	private final AtomicInteger mNextId = new AtomicInteger(1);
	private volatile String mNumber;

	private MmsCentre(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/mms", this::handle);
		mServer.start();
	}

	/** Starts the centre on the port (0: any free port). */
	public static MmsCentre start(int port) throws IOException {
		return new MmsCentre(port);
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The number of the phone whose posts carry no X-MSISDN header. */
	public MmsCentre setNumber(String number) {
		mNumber = number;
		return this;
	}

	/** The MMSC URL to put in the MMS APN. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/mms";
	}

	/** The ids of the stored messages, oldest first. */
	public synchronized List<String> messageIds() {
		return new ArrayList<String>(mIds);
	}

	/** The m-notification-ind announcing the stored message (null when there is none). */
	public byte[] notification(String id) {
		byte[] message = mMessages.get(id);
		if (message == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(MESSAGE_TYPE);
		out.write(M_NOTIFICATION_IND);
		out.write(TRANSACTION_ID);
		writeText(out, "T" + id);
		out.write(MMS_VERSION);
		out.write(VERSION_1_2);
		out.write(MESSAGE_CLASS);
		out.write(CLASS_PERSONAL);
		out.write(MESSAGE_SIZE);
		writeLongInteger(out, message.length);
		out.write(EXPIRY);
		byte[] delta = longInteger(EXPIRY_SECONDS);
		out.write(delta.length + 2);
		out.write(RELATIVE_TOKEN);
		out.write(delta.length);
		out.write(delta, 0, delta.length);
		out.write(CONTENT_LOCATION);
		writeText(out, getUrl() + "/" + id);
		return out.toByteArray();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("GET".equals(exchange.getRequestMethod())) {
				byte[] message = mMessages.get(path.substring(path.lastIndexOf('/') + 1));
				if (message == null) {
					reply(exchange, 404, new byte[0]);
				} else {
					reply(exchange, 200, message);
				}
			} else if ("POST".equals(exchange.getRequestMethod())) {
				byte[] pdu = readAll(exchange.getRequestBody());
				if (pdu.length < 2 || (pdu[0] & 0xff) != MESSAGE_TYPE) {
					reply(exchange, 400, new byte[0]);
				} else if ((pdu[1] & 0xff) == M_SEND_REQ) {
					String from = exchange.getRequestHeaders().getFirst("X-MSISDN");
					reply(exchange, 200, store(pdu, from != null ? from : mNumber));
				} else {
					reply(exchange, 200, new byte[0]);
				}
			} else {
				reply(exchange, 405, new byte[0]);
			}
		} catch (IllegalArgumentException e) {
			reply(exchange, 400, new byte[0]);
		}
	}

	/**
	 * Keeps the sent message as the m-retrieve-conf a recipient will fetch (the send request's
	 * headers with the type changed, Bcc dropped, From the sender's number (when known), the
	 * message id and, if missing, the date added; the body as it is) and returns the m-send-conf.
	 */
	private byte[] store(byte[] sendReq, String sender) {
		String id = String.valueOf(mNextId.getAndIncrement());
		String messageId = "msg-" + id;
		ByteArrayOutputStream conf = new ByteArrayOutputStream();
		ByteArrayOutputStream headers = new ByteArrayOutputStream();
		byte[] transactionId = null;
		boolean hasDate = false;
		int pos = 0;
		while (pos < sendReq.length) {
			int field = sendReq[pos] & 0xff;
			if (field < 0x80) {
				throw new IllegalArgumentException("not a well-known header at " + pos);
			}
			int end = skipValue(sendReq, pos + 1);
			if (field == TRANSACTION_ID) {
				transactionId = copy(sendReq, pos + 1, end);
			} else if (field == DATE) {
				hasDate = true;
			}
			if (field == CONTENT_TYPE) {
				// The last header: add the message id and date before it, then the body follows.
				headers.write(MESSAGE_ID);
				writeText(headers, messageId);
				if (!hasDate) {
					headers.write(DATE);
					writeLongInteger(headers, System.currentTimeMillis() / 1000L);
				}
				headers.write(sendReq, pos, sendReq.length - pos);
				break;
			}
			if (field == FROM && sender != null) {
				byte[] address = (sender + "/TYPE=PLMN").getBytes(StandardCharsets.US_ASCII);
				headers.write(FROM);
				headers.write(address.length + 2);
				headers.write(ADDRESS_PRESENT_TOKEN);
				headers.write(address, 0, address.length);
				headers.write(0);
			} else if (field != MESSAGE_TYPE && field != BCC) {
				headers.write(sendReq, pos, end - pos);
			}
			pos = end;
		}
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		message.write(MESSAGE_TYPE);
		message.write(M_RETRIEVE_CONF);
		byte[] rest = headers.toByteArray();
		message.write(rest, 0, rest.length);
		mMessages.put(id, message.toByteArray());
		synchronized (this) {
			mIds.add(id);
		}

		conf.write(MESSAGE_TYPE);
		conf.write(M_SEND_CONF);
		conf.write(TRANSACTION_ID);
		if (transactionId != null) {
			conf.write(transactionId, 0, transactionId.length);
		} else {
			writeText(conf, "T" + id);
		}
		conf.write(MMS_VERSION);
		conf.write(VERSION_1_2);
		conf.write(RESPONSE_STATUS);
		conf.write(RESPONSE_OK);
		conf.write(MESSAGE_ID);
		writeText(conf, messageId);
		return conf.toByteArray();
	}

	/**
	 * The end of the WSP value starting at pos: a short integer (one octet from 0x80), a value
	 * length (0-30, or 31 and a uintvar) followed by that many octets, or a text ended by NUL.
	 */
	private static int skipValue(byte[] pdu, int pos) {
		if (pos >= pdu.length) {
			throw new IllegalArgumentException("truncated header");
		}
		int first = pdu[pos] & 0xff;
		if (first >= 0x80) {
			return pos + 1;
		}
		if (first <= 30) {
			return pos + 1 + first;
		}
		if (first == 31) {
			long length = 0;
			int p = pos + 1;
			int b;
			do {
				if (p >= pdu.length) {
					throw new IllegalArgumentException("truncated length");
				}
				b = pdu[p++] & 0xff;
				length = (length << 7) | (b & 0x7f);
			} while ((b & 0x80) != 0);
			return p + (int) length;
		}
		int p = pos;
		while (p < pdu.length && pdu[p] != 0) {
			p++;
		}
		return p + 1;
	}

	private static byte[] copy(byte[] data, int from, int to) {
		byte[] part = new byte[to - from];
		System.arraycopy(data, from, part, 0, part.length);
		return part;
	}

	private static void writeText(ByteArrayOutputStream out, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		out.write(bytes, 0, bytes.length);
		out.write(0);
	}

	private static byte[] longInteger(long value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean started = false;
		for (int shift = 56; shift >= 0; shift -= 8) {
			int b = (int) (value >>> shift) & 0xff;
			if (b != 0 || started || shift == 0) {
				out.write(b);
				started = true;
			}
		}
		return out.toByteArray();
	}

	private static void writeLongInteger(ByteArrayOutputStream out, long value) {
		byte[] bytes = longInteger(value);
		out.write(bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.wap.mms-message");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
	}

	/** Runs the centre on the port given (default: a free one) until the process ends. */
	public static void main(String[] args) throws IOException {
		MmsCentre centre = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("MMS centre at " + centre.getUrl());
	}
}
