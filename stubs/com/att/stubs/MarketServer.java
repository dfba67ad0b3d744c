/*
 * Stand-in server (not part of the app): the app market's details page, reached through the
 * app's setting "marketUrl" (http://host:port/details?id=, the package name is appended) by the
 * market check of ConversationListScreen. GET /details?id=<package> answers 200 with a small
 * page for a listed package and 404 for any other.
 */
package com.att.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class MarketServer extends StubHttp {

	private final Set<String> listed = new HashSet<String>();

	/** http://host:port/details?id= — the value of the app's setting "marketUrl". */
	public String getUrlSetting() {
		return "http://" + getHostAndPort() + "/details?id=";
	}

	public synchronized void setListed(String packageName, boolean isListed) {
		if (isListed) {
			listed.add(packageName);
		} else {
			listed.remove(packageName);
		}
	}

	@Override
	protected void serve(HttpExchange ex) throws IOException {
		String id = parseQuery(ex.getRequestURI().getRawQuery()).get("id");
		boolean found;
		synchronized (this) {
			found = ex.getRequestURI().getPath().equals("/details") && id != null && listed.contains(id);
		}
		if (found) {
			send(ex, 200, "text/html; charset=UTF-8", "<html><body><h1>" + id + "</h1></body></html>");
		} else {
			send(ex, 404, "text/html; charset=UTF-8", "<html><body>Not found</body></html>");
		}
	}
}
