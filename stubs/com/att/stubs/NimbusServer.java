/*
 * Stand-in server (not part of the app): the provisioning server of the app's setting
 * "nimbusUrl" (http://host:port), as NimbusProvisioningUtils and NimbusLogin call it. Every
 * request must carry the session cookie that the sign-in stand-in set; without it the answer is
 * a 302, which the app reads as an expired session.
 *   GET  /nimbus/services/messages/1/account?..    → {"AccountResponse":{"ResponseStatus":
 *        {"statusCode":0},"ProvStatus":{"FeatureInfo":{"Messages":{"AMG":..,"NCY":..}}}}}
 *   POST /nimbus/services/messages/1/account?..&serviceType=AMG&socConflictIndicator=..
 *        without tc-consent → statusCode 402 (terms needed); with tc-consent=Accept → provisions
 *        the line, statusCode 0
 *   GET  /encore/security/GetHUIMSToken?..         → "msToken='<message store session>' " when
 *        provisioned, else {"ERROR":[{"Code":"ENCOREESB.SECURITY-6014"}]} (not provisioned)
 *   POST /nimbus/services/messages/v0/userstatus?..&status=..  → 200 (install and activity reports)
 */
package com.att.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NimbusServer extends StubHttp {

	/** Name of the session cookie the sign-in stand-in sets and this server asks for. */
	public static final String SESSION_COOKIE = "PD-S-SESSION-ID";
	private static final String JSON = "application/json";

	private final LineStore line;
	private final List<String> reports = new ArrayList<String>();

	public NimbusServer(LineStore line) {
		this.line = line;
	}

	/** http://host:port — the value of the app's setting "nimbusUrl". */
	public String getUrlSetting() {
		return "http://" + getHostAndPort();
	}

	/** The status values the app reported to userstatus, in order. */
	public synchronized List<String> getReports() {
		return new ArrayList<String>(reports);
	}

	@Override
	protected void serve(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().add("Set-Cookie", "SERVERID=nimbus1; path=/");
		String path = ex.getRequestURI().getRawPath();
		Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
		boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
		readBody(ex);
		if (!hasSession(ex)) {
			ex.getResponseHeaders().set("Location", "/login");
			send(ex, 302, null, "");
			return;
		}
		if (path.equals("/nimbus/services/messages/1/account")) {
			if (post) {
				if ("Accept".equals(query.get("tc-consent"))) {
					line.provision(true);
					send(ex, 200, JSON, account(0, true).toString());
				} else {
					send(ex, 200, JSON, account(402, false).toString());
				}
			} else {
				send(ex, 200, JSON, account(0, line.isProvisioned()).toString());
			}
		} else if (path.equals("/encore/security/GetHUIMSToken")) {
			if (line.isProvisioned()) {
				send(ex, 200, "text/plain", "msToken='" + line.openEpSession() + "' ");
			} else {
				send(ex, 200, JSON, "{\"ERROR\":[{\"Code\":\"ENCOREESB.SECURITY-6014\"}]}");
			}
		} else if (path.equals("/nimbus/services/messages/v0/userstatus")) {
			synchronized (this) {
				reports.add(query.get("status"));
			}
			send(ex, 200, JSON, "{}");
		} else {
			send(ex, 404, "text/plain", "");
		}
	}

	private boolean hasSession(HttpExchange ex) {
		List<String> cookies = ex.getRequestHeaders().get("Cookie");
		if (cookies == null) {
			return false;
		}
		for (String header : cookies) {
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (c.startsWith(SESSION_COOKIE + "=") && line.isSessionCookie(c.substring(SESSION_COOKIE.length() + 1))) {
					return true;
				}
			}
		}
		return false;
	}

	private static JsonObject account(int statusCode, boolean provisioned) {
		JsonObject messages = new JsonObject();
		messages.addProperty("AMG", provisioned);
		if (provisioned) {
			messages.addProperty("NCY", "1");
		} else {
			messages.add("NCY", com.google.gson.JsonNull.INSTANCE);
		}
		JsonObject featureInfo = new JsonObject();
		featureInfo.add("Messages", messages);
		JsonObject provStatus = new JsonObject();
		provStatus.add("FeatureInfo", featureInfo);
		JsonObject status = new JsonObject();
		status.addProperty("statusCode", statusCode);
		JsonObject response = new JsonObject();
		response.add("ResponseStatus", status);
		response.add("ProvStatus", provStatus);
		JsonObject root = new JsonObject();
		root.add("AccountResponse", response);
		return root;
	}
}
