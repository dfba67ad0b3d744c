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
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.att.stubs.StandIns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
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
 * start.follow screens (default 3). Other properties: start.defaultSms=false leaves the app out of
 * the default SMS app role, start.log=true prints the app's log, start.out=<dir> moves the pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		if (Boolean.getBoolean("start.log")) {
			ShadowLog.stream = System.out;
		}
		StandIns standIns = new StandIns().start();
		try {
			Application app = RuntimeEnvironment.getApplication();
			writeSettings(app, standIns.appSettings());
			if (!"false".equals(System.getProperty("start.defaultSms"))) {
				ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
			}
			System.out.println("[start] stand-ins: " + standIns.appSettings());
			System.out.println("[start] sign-in user " + StandIns.USER + ", password " + StandIns.PASSWORD);

			Intent intent = firstIntent(app);
			int follow = Integer.getInteger("start.follow", 3);
			for (int screen = 0; intent != null && screen <= follow; screen++) {
				System.out.println("[start] launching " + intent);
				Activity activity = launch(intent);
				show(activity, screen);
				intent = shadowOf(app).getNextStartedActivity();
			}
			if (intent != null) {
				System.out.println("[start] next screen (not followed): " + intent);
			}
		} finally {
			standIns.stop();
		}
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
	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		settle(Long.getLong("start.wait", 2000L));
		return controller.get();
	}

	/** Lets background work (network answers, tasks) reach the main thread. */
	private static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void show(Activity activity, int screen) throws Exception {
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
