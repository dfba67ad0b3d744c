package com.att.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.att.stubs.ApnTable;
import com.att.stubs.EpServer;
import com.att.stubs.MmsCentre;
import com.att.stubs.SmsCentre;
import com.att.stubs.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephony;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The start command (not a test; the normal test run leaves it out):
 *
 *     mvn -B test -Dtest=StartApp [-Dstart.activity=<class>] [-Dstart.follow=<n>] [-Dstart.wait=<ms>]
 *
 * It starts the stand-in servers of stubs/ (com.att.stubs.StandIns), points the app's settings at
 * them, launches the manifest's launcher intent (or the named activity) under Robolectric, prints
 * the text of the screen it shows (its view tree, and a dialog if one is showing) and saves a
 * picture of it under target/start/. Each screen that one starts is followed the same way, up to
 * start.follow screens (default 3), each after start.wait ms (default 3000). Meanwhile it runs the
 * services the app starts and delivers the SMS code the sign-in stand-in sends. Other properties:
 * start.type=<id>=<text>,... and start.click=<id>,... type into and click the views of those ids
 * on each screen that shows them; start.settings=name=value,... sets more app settings (e.g.
 * forceMediaId=true: the sign-in screen instead of the SMS code); start.number=<n> is the phone's
 * number (default: the stand-in line's; "" for none); start.defaultSms=false leaves the app out of
 * the default SMS app role; start.market=false takes the app out of the market stand-in;
 * start.log=true prints the app's log; start.out=<dir> moves pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi", application = HostApplication.class)
public class StartApp {

	/** The number the sign-in code SMS comes from. */
	private static final String SMS_CODE_SENDER = "1111";

	private StandIns standIns;
	private MmsCentre mmsCentre;
	private Application app;
	private ServiceHost services;
	private int smsDelivered;

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("start.log")) {
			com.att.logger.Log.IS_LOGGER_ON = true;
			ShadowLog.stream = System.out;
		}
		standIns = new StandIns().start();
		// the MMS centre, reached through the MMSC of the phone's APN
		mmsCentre = MmsCentre.start(0);
		ApnTable.setMmsc(mmsCentre.getUrl());
		// the line has one voicemail waiting, for the inbox to show once signed in
		standIns.line.leaveVoicemail("2065550111", 3, "Hi, it's Sam. Call me back when you can.", EpServer.silentAmr(3));
		try {
			app = RuntimeEnvironment.getApplication();
			// the app is in the market (-Dstart.market=false: it is not)
			standIns.market.setListed(app.getPackageName(), !"false".equals(System.getProperty("start.market")));
			services = ((HostApplication) app).getServiceHost();
			Map<String, Object> settings = standIns.appSettings();
			// -Dstart.settings=name=value,... adds app settings, e.g. forceMediaId=true for the
			// sign-in screen instead of the SMS code; true/false are stored as flags.
			for (String pair : System.getProperty("start.settings", "").split(",")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					String value = pair.substring(eq + 1);
					settings.put(pair.substring(0, eq), value.equals("true") || value.equals("false")
							? Boolean.valueOf(value) : value);
				}
			}
			writeSettings(app, settings);
			if (!"false".equals(System.getProperty("start.defaultSms"))) {
				ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
			}
			// the phone is the stand-in line's phone unless start.number says otherwise ("" for none)
			String number = System.getProperty("start.number", StandIns.NUMBER);
			if (!number.isEmpty()) {
				shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(number);
				mmsCentre.setNumber(number);
			}
			shadowOf(app).grantPermissions("android.permission.BROADCAST_SMS");
			System.out.println("[start] settings: " + settings + ", phone number " + number);
			System.out.println("[start] sign-in user " + StandIns.USER + ", password " + StandIns.PASSWORD);

			Intent intent = firstIntent(app);
			int follow = Integer.getInteger("start.follow", 3);
			for (int screen = 0; intent != null && screen <= follow; screen++) {
				System.out.println("[start] launching " + intent);
				Activity activity = launch(intent);
				show(activity, screen);
				act(activity);
				intent = nextScreen();
			}
			if (intent != null) {
				System.out.println("[start] next screen (not followed): " + intent);
			}
		} finally {
			standIns.stop();
			mmsCentre.stop();
		}
	}

	/**
	 * The screen the user sees next: the last activity of the app started since the last call
	 * (the top of the stack); the others are listed.
	 */
	private Intent nextScreen() {
		Intent next = null;
		// Robolectric hands out the started activities newest first
		for (Intent started = shadowOf(app).getNextStartedActivity(); started != null;
				started = shadowOf(app).getNextStartedActivity()) {
			if (started.getComponent() == null) {
				// e.g. the market page or the browser: outside the app
				System.out.println("[start] opens outside the app: " + started);
			} else if (next == null) {
				next = started;
			} else {
				System.out.println("[start] also started, below it: " + started);
			}
		}
		return next;
	}

	/**
	 * Types into and clicks the views the properties name that the screen shows:
	 * -Dstart.type=<id>=<text>,... and -Dstart.click=<id>,... (ids by resource name).
	 */
	private void act(Activity activity) throws Exception {
		boolean acted = false;
		for (String pair : System.getProperty("start.type", "").split(",")) {
			int eq = pair.indexOf('=');
			View view = eq > 0 ? find(activity, pair.substring(0, eq)) : null;
			if (view instanceof TextView && view.isShown()) {
				((TextView) view).setText(pair.substring(eq + 1));
				System.out.println("[start] typed into #" + pair.substring(0, eq));
				acted = true;
			}
		}
		for (String id : System.getProperty("start.click", "").split(",")) {
			View view = id.isEmpty() ? null : find(activity, id);
			if (view != null && view.isShown() && view.isEnabled()) {
				view.performClick();
				System.out.println("[start] clicked #" + id);
				acted = true;
			}
		}
		if (acted) {
			settle(Long.getLong("start.wait", 3000L));
		}
	}

	private static View find(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		return id == 0 ? null : activity.findViewById(id);
	}

	private static void writeSettings(Context context, Map<String, Object> settings) {
		// MetaSwitchSettings keeps its values in the preferences file "UIBox".
		SharedPreferences.Editor editor = context.getSharedPreferences("UIBox", Context.MODE_PRIVATE).edit();
		for (Map.Entry<String, Object> e : settings.entrySet()) {
			Object v = e.getValue();
			if (v instanceof Boolean) {
				editor.putBoolean(e.getKey(), (Boolean) v);
			} else if (v instanceof Long) {
				editor.putLong(e.getKey(), (Long) v);
			} else {
				editor.putString(e.getKey(), String.valueOf(v));
			}
		}
		editor.commit();
	}

	private static Intent firstIntent(Application app) throws Exception {
		String name = System.getProperty("start.activity");
		if (name != null && !name.isEmpty()) {
			return new Intent(app, Class.forName(name));
		}
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		if (launcher != null) {
			return launcher;
		}
		// Read the launcher from the manifest itself.
		Document manifest = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/AndroidManifest.xml"));
		NodeList filters = manifest.getElementsByTagName("intent-filter");
		for (int i = 0; i < filters.getLength(); i++) {
			Element filter = (Element) filters.item(i);
			if (hasName(filter, "action", Intent.ACTION_MAIN) && hasName(filter, "category", Intent.CATEGORY_LAUNCHER)) {
				Element activity = (Element) filter.getParentNode();
				String cls = activity.hasAttribute("android:targetActivity")
						? activity.getAttribute("android:targetActivity") : activity.getAttribute("android:name");
				if (cls.startsWith(".")) {
					cls = app.getPackageName() + cls;
				}
				return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setClassName(app.getPackageName(), cls);
			}
		}
		throw new IllegalStateException("the manifest names no launcher activity");
	}

	private static boolean hasName(Element filter, String tag, String name) {
		NodeList nodes = filter.getElementsByTagName(tag);
		for (int i = 0; i < nodes.getLength(); i++) {
			if (name.equals(((Element) nodes.item(i)).getAttribute("android:name"))) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	private Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		settle(Long.getLong("start.wait", 3000L));
		return controller.get();
	}

	/**
	 * Lets the app work for a while as on a phone: main-thread messages, the services it starts,
	 * network answers, and the SMS the sign-in stand-in sends.
	 */
	private void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			// the app's clock runs twice as fast as the wall clock, so its delays pass sooner
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			services.runStarted();
			deliverSms();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Delivers the sign-in codes the stand-in has "sent" since the last call, as the SMS the app
	 * waits for: the app's own template, then "<request id>-<code>".
	 */
	private void deliverSms() throws Exception {
		List<String[]> outbox = standIns.line.getSmsOutbox();
		for (; smsDelivered < outbox.size(); smsDelivered++) {
			String[] sms = outbox.get(smsDelivered);
			String text = smsCodeTemplate() + sms[1] + "-" + sms[2];
			Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
			intent.putExtra("pdus", new Object[] {SmsCentre.deliverPdu(SMS_CODE_SENDER, text)});
			intent.putExtra("format", "3gpp");
			app.sendOrderedBroadcast(intent, null);
			System.out.println("[start] SMS to " + sms[0] + ": sign-in code for request " + sms[1]);
		}
	}

	/** The text before the request id in the code SMS, as the app's SmsAuthenticator knows it. */
	private static String smsCodeTemplate() throws Exception {
		Class<?> cls = Class.forName("com.att.uinbox.smsauthentication.SmsAuthenticator");
		Object instance = cls.getField("INSTANCE").get(null);
		for (String field : new String[] {"AUTH_SMS_TXT_TMPLT", "AUTHENTICATION_SMS_TXT"}) {
			try {
				return (String) cls.getField(field).get(instance);
			} catch (NoSuchFieldException e) {
				// try the next name
			}
		}
		throw new IllegalStateException("SmsAuthenticator has no SMS template");
	}

	private void show(Activity activity, int screen) throws Exception {
		String name = activity.getClass().getSimpleName();
		System.out.println("[start] ===== screen " + screen + ": " + activity.getClass().getName()
				+ (activity.isFinishing() ? " (finishing)" : ""));
		View root = activity.getWindow().getDecorView();
		printTree(root, 0);
		picture(root, activity, screen + "-" + name);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == activity) {
			System.out.println("[start] ----- dialog " + dialog.getClass().getName());
			View dialogRoot = dialog.getWindow().getDecorView();
			printTree(dialogRoot, 0);
			picture(dialogRoot, activity, screen + "-" + name + "-dialog");
		}
	}

	private static void printTree(View view, int depth) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < depth; i++) {
			line.append("  ");
		}
		line.append(view.getClass().getSimpleName());
		if (view.getId() != View.NO_ID) {
			try {
				line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
			} catch (RuntimeException e) {
				line.append(" #").append(view.getId());
			}
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				line.append(" \"").append(text.getText()).append('"');
			} else if (text.getHint() != null) {
				line.append(" hint \"").append(text.getHint()).append('"');
			}
		}
		if (view.getContentDescription() != null) {
			line.append(" [").append(view.getContentDescription()).append(']');
		}
		System.out.println(line);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTree(group.getChildAt(i), depth + 1);
			}
		}
	}

	private static void picture(View root, Activity activity, String name) throws Exception {
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		if (root.getWidth() == 0 || root.getHeight() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST));
			root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		File dir = new File(System.getProperty("start.out", "target/start"));
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("[start] picture: " + file.getAbsolutePath());
	}
}
