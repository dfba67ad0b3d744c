/*
 * Stand-in server (not part of the app): the sign-in server of the app's setting
 * "tguardServerUrl" (http://host:port), as TGuardController, SmsAuthenticator and SyncManager
 * post to it. It answers on any path and goes by the form field TG_OP:
 *   TG_OP=AuthZCode  ctnID, requestID       → "sends" a code by SMS to the line's number (kept in
 *                                             the line's SMS outbox) and answers "status=sent";
 *                                             another number gets "errorCode=201"
 *   TG_OP=TokenGen   userid, password       → "atsToken=<token>", or "errorCode=201" for a wrong
 *                                             user or password
 *   TG_OP=TokenGen   ctnID, authZCode       → "atsToken=<token>", or "errorCode=201.2" for a
 *                                             wrong code
 *   TG_OP=SessionGen atsToken, targetURL, errorURL → 302 to targetURL with the session cookie
 *                                             that the provisioning stand-in asks for, or 302 to
 *                                             errorURL?errorCode=202 for an unknown token
 */
package com.att.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SignInServer extends StubHttp {

	private static final String TEXT = "text/plain; charset=UTF-8";

	private final LineStore line;

	public SignInServer(LineStore line) {
		this.line = line;
	}

	/** http://host:port — the value of the app's setting "tguardServerUrl". */
	public String getUrlSetting() {
		return "http://" + getHostAndPort();
	}

	@Override
	protected void serve(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().add("Set-Cookie", "SERVERID=tg1; path=/");
		List<String[]> form = parseForm(new String(readBody(ex), StandardCharsets.UTF_8));
		String op = formValue(form, "TG_OP");
		if ("AuthZCode".equals(op)) {
			String ctn = formValue(form, "ctnID");
			if (line.number.equals(ctn)) {
				line.issueSmsCode(ctn, formValue(form, "requestID"));
				send(ex, 200, TEXT, "status=sent");
			} else {
				send(ex, 200, TEXT, "errorCode=201");
			}
		} else if ("TokenGen".equals(op)) {
			String code = formValue(form, "authZCode");
			boolean ok;
			String error;
			if (code != null) {
				ok = line.checkSmsCode(formValue(form, "ctnID"), code);
				error = "201.2";
			} else {
				ok = line.checkPassword(formValue(form, "userid"), formValue(form, "password"));
				error = "201";
			}
			send(ex, 200, TEXT, ok ? "atsToken=" + line.issueAtsToken() : "errorCode=" + error);
		} else if ("SessionGen".equals(op)) {
			String target = formValue(form, "targetURL");
			String error = formValue(form, "errorURL");
			if (line.isAtsToken(formValue(form, "atsToken")) && target != null) {
				ex.getResponseHeaders().add("Set-Cookie",
						NimbusServer.SESSION_COOKIE + "=" + line.issueSessionCookie() + "; path=/");
				ex.getResponseHeaders().set("Location", target);
			} else {
				ex.getResponseHeaders().set("Location", (error == null ? "" : error) + "?errorCode=202");
			}
			// the app reads the body of the redirect too, so it must not be empty
			send(ex, 302, TEXT, "Moved");
		} else {
			send(ex, 200, TEXT, "errorCode=900");
		}
	}
}
