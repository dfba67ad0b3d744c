/*
 * Stand-in launcher (not part of the app): starts the stand-in servers of com.att.stubs on
 * 127.0.0.1 (free ports) around one subscriber line, and gives the app's settings that point the
 * app at them ("Uri", "nimbusUrl", "tguardServerUrl", "marketUrl", "watsonTokenUrl", "watsonUrl",
 * "DeviceSURL", plain HTTP). Used by the tests and by the start command (src/test/java
 * com.att.start.StartApp).
 */
package com.att.stubs;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandIns {

	/** The line the stand-ins serve by default: sign-in user, password and number. */
	public static final String USER = "user@example.com";
	public static final String PASSWORD = "secret1";
	public static final String NUMBER = "2065550100";

	public final LineStore line;
	public final EpServer ep;
	public final NimbusServer nimbus;
	public final SignInServer signIn;
	public final MarketServer market;
	public final SpeechServer speech;
	public final VideoCertificationServer video;

	public StandIns() {
		this(new LineStore(USER, PASSWORD, NUMBER));
	}

	public StandIns(LineStore line) {
		this.line = line;
		ep = new EpServer(line);
		nimbus = new NimbusServer(line);
		signIn = new SignInServer(line);
		market = new MarketServer();
		speech = new SpeechServer();
		video = new VideoCertificationServer();
	}

	public StandIns start() throws IOException {
		ep.start(0);
		nimbus.start(0);
		signIn.start(0);
		market.start(0);
		speech.start(0);
		video.start(0);
		return this;
	}

	public void stop() {
		ep.stop();
		nimbus.stop();
		signIn.stop();
		market.stop();
		speech.stop();
		video.stop();
	}

	/**
	 * The app's settings (keys of MetaSwitchSettings) that point it at the stand-ins: flags are
	 * Boolean, the rest String. They are written after the application has started, since its
	 * first start stores the production addresses; "forceHttpDisableHttps" makes the app speak
	 * plain HTTP, which the stand-ins serve.
	 */
	public Map<String, Object> appSettings() {
		Map<String, Object> settings = new LinkedHashMap<String, Object>();
		settings.put("Uri", ep.getUriSetting());
		settings.put("nimbusUrl", nimbus.getUrlSetting());
		settings.put("tguardServerUrl", signIn.getUrlSetting());
		settings.put("marketUrl", market.getUrlSetting());
		settings.put("watsonTokenUrl", speech.getTokenUrlSetting());
		settings.put("watsonUrl", speech.getUrlSetting());
		settings.put("DeviceSURL", video.getUrlSetting());
		settings.put("forceHttpDisableHttps", Boolean.TRUE);
		return settings;
	}

	/** Runs the stand-ins alone until the process is stopped, printing the settings. */
	public static void main(String[] args) throws Exception {
		StandIns standIns = new StandIns().start();
		for (Map.Entry<String, Object> e : standIns.appSettings().entrySet()) {
			System.out.println(e.getKey() + "=" + e.getValue());
		}
		Thread.currentThread().join();
	}
}
