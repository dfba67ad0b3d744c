package com.att.uinbox.syncmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.att.android.mobile.attmessages.R;
import com.att.start.HostApplication;
import com.att.start.ServiceHost;
import com.att.stubs.EpServer;
import com.att.stubs.StandIns;
import com.att.ui.screen.ConversationListScreen;
import com.att.ui.tc.LoginAuthenticationScreen;
import com.att.ui.tc.TCCongratulationsScreen;
import com.att.ui.tc.TCTermConditionScreen;
import com.att.uinbox.db.MBox;
import com.att.uinbox.messagetypes.IUMessage;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CloudSyncProbeTest {
	private StandIns standIns;
	private Application app;
	private ServiceHost services;

	@Before
	public void up() throws Exception {
		standIns = new StandIns().start();
		standIns.ep.setPollHoldMs(500);
		app = RuntimeEnvironment.getApplication();
		services = ((HostApplication) app).getServiceHost();
		for (Map.Entry<String, Object> e : standIns.appSettings().entrySet()) {
			if (e.getValue() instanceof Boolean) {
				MetaSwitchSettings.INSTANCE.saveInSettings(e.getKey(), (Boolean) e.getValue(), true);
			} else {
				MetaSwitchSettings.INSTANCE.saveInSettings(e.getKey(), (String) e.getValue(), true);
			}
		}
	}

	@After
	public void down() {
		standIns.stop();
	}

	private Activity reach(Class<? extends Activity> target) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			services.runStarted();
			Intent next = shadowOf(app).getNextStartedActivity();
			if (next == null || next.getComponent() == null) {
				Thread.sleep(50);
				continue;
			}
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(cls, next).setup().get();
			if (cls == target) {
				return activity;
			}
		}
		throw new AssertionError("never reached " + target.getSimpleName());
	}

	@Test
	public void probe() throws Exception {
		shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number(StandIns.NUMBER);
		MetaSwitchSettings.INSTANCE.saveInSettings("forceMediaId", true, true);
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
		standIns.market.setListed(app.getPackageName(), true);
		Robolectric.buildActivity(ConversationListScreen.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
		reach(TCTermConditionScreen.class).findViewById(R.id.register).performClick();
		Activity s = reach(LoginAuthenticationScreen.class);
		((EditText) s.findViewById(R.id.userName)).setText(StandIns.USER);
		((EditText) s.findViewById(R.id.password)).setText(StandIns.PASSWORD);
		s.findViewById(R.id.SignIn).performClick();
		reach(TCCongratulationsScreen.class);
		System.out.println("PROBE signed in; comet alive " + CometManager.isCometAlive());
		com.att.logger.Log.IS_LOGGER_ON = true;
		ShadowLog.stream = System.out;
		MetaSwitchSettings.INSTANCE.saveInSettings("CPM_SHORT_TIME_TO_WAIT_BEFORE_DOWNLOAD", 1000L, true);
		String vm = standIns.line.leaveVoicemail("+12065550111", 2, "Call me", EpServer.silentAmr(2));
		JsonObject text = new JsonObject();
		text.addProperty("From", "+12065550122");
		JsonArray to = new JsonArray();
		to.add("+1" + StandIns.NUMBER);
		text.add("To", to);
		text.addProperty("TextPayload", "Lunch at noon?");
		JsonObject m = new JsonObject();
		m.addProperty("Type", "TEXT");
		m.addProperty("Direction", "IN");
		m.addProperty("DateInUTC", com.att.stubs.LineStore.utcNow());
		m.add("Text", text);
		String tid = standIns.line.addMessage(m);
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			services.runStarted();
			Thread.sleep(100);
			if (MBox.getInstance().getMessageByBackendId(tid) != null) break;
		}
		IUMessage v = MBox.getInstance().getMessageByBackendId(vm);
		IUMessage t = MBox.getInstance().getMessageByBackendId(tid);
		System.out.println("PROBE vm=" + v + " text=" + t);
		if (v != null) System.out.println("PROBE vm att " + MBox.getInstance().getAllAttachmentUrls(v.getId()));
		System.out.println("PROBE alarms " + shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms());
	}
}
