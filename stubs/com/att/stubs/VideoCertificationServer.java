/*
 * Stand-in server (not part of the app): the video device-certification server that
 * VideoParametersSynchronizer asks for a device model's plug-in metadata, reached through the
 * app's setting "DeviceSURL" (http://host:port/provisioning/v1/devices/plguinMetaData/model/, to
 * which the app appends "<model>/version/Android <release>"). GET answers, for a model of its small
 * table, the header X-ATT-Video-Service-Response-Code ("200 OK" for a certified model, "123
 * Incapable Device" for an incapable one) and, for a certified one, the JSON of its video
 * experience parameters; any other model gets "124 Device Not Certified" and an empty object.
 */
package com.att.stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class VideoCertificationServer extends StubHttp {

	public static final String PATH = "/provisioning/v1/devices/plguinMetaData/model/";
	public static final String CODE_HEADER = "X-ATT-Video-Service-Response-Code";

	private final Map<String, JsonObject> certified = new HashMap<String, JsonObject>();
	private final Map<String, Boolean> incapable = new HashMap<String, Boolean>();

	/** The value of the app's setting "DeviceSURL". */
	public String getUrlSetting() {
		return "http://" + getHostAndPort() + PATH;
	}

	/** Lists the model as certified, with its video experience parameters. */
	public synchronized void setCertified(String model, int daysCount, int reminderDaysCount, int sessionCount,
			int reminderSessionCount, int dontShowMeAgainCount) {
		JsonObject parameters = new JsonObject();
		parameters.addProperty("DaysCount", daysCount);
		parameters.addProperty("ReminderDaysCount", reminderDaysCount);
		parameters.addProperty("SessionCount", sessionCount);
		parameters.addProperty("ReminderSessionCount", reminderSessionCount);
		parameters.addProperty("DontShowMeAgainCount", dontShowMeAgainCount);
		certified.put(model, parameters);
		incapable.remove(model);
	}

	/** Lists the model as a device that cannot run video. */
	public synchronized void setIncapable(String model) {
		certified.remove(model);
		incapable.put(model, Boolean.TRUE);
	}

	@Override
	protected void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int version = path.lastIndexOf("/version/");
		if (!"GET".equals(ex.getRequestMethod()) || !path.startsWith(PATH) || version < PATH.length()) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		String model = path.substring(PATH.length(), version);
		String code;
		JsonObject body;
		synchronized (this) {
			body = certified.get(model);
			code = body != null ? "200 OK" : incapable.containsKey(model) ? "123 Incapable Device" : "124 Device Not Certified";
		}
		ex.getResponseHeaders().set(CODE_HEADER, code);
		send(ex, 200, "application/json", body != null ? body.toString() : "{}");
	}
}
