/*
 * Boots the application process and holds app-wide state behind static getters. onCreate starts
 * the inbox service when READ_PHONE_STATE is granted, installs a crash-file writer in debuggable
 * builds, and runs a one-time settings migration when the installed version code exceeds the
 * stored "current_version". It then sets up singletons, binds UinboxService, registers receivers
 * and creates the wake lock. Callers reach the bound service through getUinBoxService, which
 * queues listeners until the connection callback delivers it. Audio and wake-lock methods work in
 * pairs: setPlayerAudioMode saves device audio state and restoreDeviceAudioMode puts it back,
 * while acquireWakeLock and releaseWakeLock bracket playback.
 */
package com.att.android.mobile.attmessages;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.ContactsContract;

import com.android.mms.MmsConfig;
import com.android.mms.layout.LayoutManager;
import com.android.mms.transaction.TransactionService;
import com.android.mms.transaction.TransactionServiceL;
import com.att.appservices.EncoreDefaultServicesProvider;
import com.att.encore.ApplicationSettings;
import com.att.encore.EncoreActivity;
import com.att.encore.ui.receiver.BusinessLogicReceiver;
import com.att.encore.ui.receiver.ScreenStateBroadcastReceiver;
import com.att.infra.appservices.EncoreServicesProvider;
import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.ApplicationUtils;
import com.att.ui.screen.SaveMediaCommand;
import com.att.ui.utils.AccessibilityUtils;
import com.att.ui.utils.ContactUtils;
import com.att.ui.utils.Utils;
import com.att.uinbox.db.ContactResolver;
import com.att.uinbox.db.MBox;
import com.att.uinbox.eol.EolManager;
import com.att.uinbox.login.LoginNotificationsController;
import com.att.uinbox.metaswitch.LoginController;
import com.att.uinbox.metaswitch.MetaSwitchSettings;
import com.att.uinbox.protocol.AluUtils;
import com.att.uinbox.protocol.VvmUtils;
import com.att.uinbox.protocol.alu.control.ImapOperationsQueue;
import com.att.uinbox.provisioning.NimbusProvisioningUtils;
import com.att.uinbox.sim.SimManager;
import com.att.uinbox.syncmanager.CometManager;
import com.att.uinbox.syncmanager.DynamicSmsReceiver;
import com.att.uinbox.syncmanager.IncomingCallMonitor;
import com.att.uinbox.syncmanager.SyncManager;
import com.att.uinbox.syncmanager.SyncManagerRefresh;
import com.att.uinbox.syncmanager.UinBoxServiceListener;
import com.att.uinbox.syncmanager.UinboxService;
import com.att.utils.BluetoothRouter;
import com.att.video.VideoConsts;
import com.att.video.VideoUtils;
import com.att.widget.EncoreWidgetHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class EncoreApplication extends Application implements EncoreServicesProvider {	
	private static final String TAG = "EncoreApplication";
	
	/**
	 * Version-code thresholds that onCreate's upgrade branch compares against the stored previous
	 * version code. For example, a stored 1000 is below MU12_2_101_VC, and a stored 3625 still
	 * counts as at most MU17.
	 */
	private static final long MU12_2_101_VC = 1093;
	private static final long MU13_6_1_VC = 1148;
	private static final long MU13_7_3_VC = 1158;
	private static final long MU13_8_26_VC = 1201;
	private static final long MU17 = 3625;
	
	/**
	 * Lower bound that isToShowAnualTC compares against the stored provisioning timestamp.
	 */
	private static final long MU_CUTOFF_DATE = 1377489600000L;
	private static EncoreApplication instance = null;
	/**
	 * First set in attachBaseContext to the base context, then replaced in onCreate by the
	 * application context, so getContext() returns non-null from attachBaseContext onward.
	 */
	private static Context appContext;
	public static final int AUDIO_SESSION_START = 1;
	public static final int AUDIO_SESSION_END = 2;

	/**
	 * Set by the visible screen and null when none is showing; contactChanged, the audio methods
	 * and toggleSpeakerState all check for null before using it.
	 */
	private EncoreActivity currentActivity;
  	private static boolean isDebuggable = false;
	public static void setInstance(EncoreApplication instance) {
		EncoreApplication.instance = instance;
	}

	public static boolean isDebuggable() {
		return isDebuggable;
	}

	public static void setDebuggable(boolean isDebuggable) {
		EncoreApplication.isDebuggable = isDebuggable;
	}
	
	/**
	 * A null value means the contacts observer is not registered; the register and unregister
	 * methods use this null check to avoid double registration.
	 */
	protected volatile ContactsContentObserver contentObserver;
	
	/**
	 * Guards wakeLockLocked, but only in the non-proximity path of acquireWakeLock and
	 * releaseWakeLock.
	 */
	private static final Object WAKE_LOCK = new Object();
	private PowerManager.WakeLock wakeLock = null;
    /**
     * True between an acquire and a release in non-proximity mode. Platform wake locks are
     * reference-counted by default, so this flag keeps repeated acquireWakeLock calls from
     * stacking acquires that one release would not undo.
     */
    private boolean wakeLockLocked = false;
	/**
	 * Level passed to newWakeLock in proximity mode. initWakeLock overwrites it with the reflected
	 * PowerManager constant when that lookup succeeds and leaves this starting value otherwise.
	 */
	private int field = 0x00000020;
	private SensorManager mSensorManager;
	private Sensor mProximity;		
	private volatile static boolean isCometEnabled = false;
	/**
	 * True while a sensor-triggered acquire is outstanding. It allows one acquire per near reading
	 * and makes release happen only when that acquire took place.
	 */
	private boolean isProximityHeld = false;
	/**
	 * Set by acquireWakeLock and cleared by releaseWakeLock in proximity mode, so near readings
	 * outside playback never take the lock.
	 */
	private boolean isPlaying = false;

	/**
	 * A reading of 0 (an object at the sensor) takes the wake lock during playback, and any other
	 * reading drops it. For example, readings 0, 0, 5 during playback acquire once, ignore the
	 * second 0 because isProximityHeld is already set, then release and clear the flag.
	 */
	private SensorEventListener mSensorEventListener = new SensorEventListener(){

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
		
	    @Override
	    public void onSensorChanged(SensorEvent event) {
			if(event.values[0] == 0) {
				if(!isProximityHeld && isPlaying) {
					Log.d(TAG, "onSensorChanged event.values[0] == 0");
					isProximityHeld = true; 
				    Log.d(TAG, "onSensorChanged  hidden field PROXIMITY_SCREEN_OFF_WAKE_LOCK field = " + field + "current activity = " + currentActivity);
					wakeLock.acquire();	
				}	
			} else {
				Log.d(TAG, "onSensorChanged event.values[0] != 0");
				releaseWakeLockIfProximityHeld();
			}
	    }
	};

	private static String packageName;

	/**
	 * Callers waiting for the bound service. notifyService removes each entry as it hands the
	 * service over, so a listener is told only once per registration.
	 */
	private static final Vector<UinBoxServiceListener> uInboxServiceListeners = new Vector<UinBoxServiceListener>();

	public static void setPackageName(String packageName) {
		EncoreApplication.packageName = packageName;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		setAppContext(base);
	}

	@Override
	public void onCreate() { 
		super.onCreate();
		
		EolManager.init();
		
		// The inbox service is started only when checkPhoneStatePermission reports
		// READ_PHONE_STATE as granted.
		if (checkPhoneStatePermission())
			startUinboxService();
				
		// The debuggable flag comes from the manifest's application flags; the crash handler below
		// is installed only when that flag is set.
		setDebuggable((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)));
		if (isDebuggable) {

			// The previous default handler is kept so that every crash is still passed on after
			// the report is written, and the process ends the usual way.
			final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

			// setup handler for uncaught exception
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable e) {
					Log.i(TAG, "uncaughtException : " + e.getMessage());
					e.printStackTrace();
					try {
						// The directory is resolved lazily. A null result sends the exception
						// straight to the previous handler without writing a file.
						File dir = getCrashDirectory();
						if (dir == null) {
							mDefaultHandler.uncaughtException(thread, e);
							return;
						}
						
						// createTempFile gives each crash a unique file name with the "crash"
						// prefix and a .txt suffix, so a new report never overwrites an older one.
						OutputStreamWriter writer = new OutputStreamWriter(
							new FileOutputStream(File.createTempFile(CRASH_PREFIX, ".txt", dir)), "UTF-8");
				
						writer.write("\n\n");
						
						StringWriter sw = new StringWriter();
						PrintWriter pw = new PrintWriter(sw);
						e.printStackTrace(pw);
						String stackTrace = sw.getBuffer().toString(); // stack trace
						writer.write(stackTrace);
						writer.write("\n");
				
						writer.close();

						Log.e("", stackTrace);
					} catch (Exception ex) {
						Log.i(TAG, "Error write crash report : " + ex.toString());
					}
					// Reached after the report is written and also after a failed write, because
					// the catch above only logs the error.
					mDefaultHandler.uncaughtException(thread, e);
				}
			});
		}
		
		// The instance, context and package name are set before the rest of onCreate so that
		// getInstance(), getContext() and isAppInForeground work from here on.
		setInstance(this);
		setAppContext(getApplicationContext());
		setPackageName(appContext.getPackageName());
		
		// A stored value of 0 (nothing saved yet) is below any real version code, so the upgrade
		// branch also runs on first launch. For example, a stored 1150 with an installed 1201
		// enters the branch, and fixNotificationOptionsOnUpgrade remaps the choices because 1150
		// is at most 1201.
		long curVersion = MetaSwitchSettings.INSTANCE.getLongFromSettings("current_version", 0); 
		
		int verCode = MetaSwitchSettings.getVersionCode();
		
		Log.d(TAG,"curVersion="+curVersion+" verCode="+verCode);

		Log.d(TAG,"IsTcAccepted="+ MetaSwitchSettings.INSTANCE.getBooleanFromSettings("IsTcAccepted", false));
		
		if (verCode > curVersion)//compare version of install and version of the saved data
		{
			fixNotificationOptionsOnUpgrade(curVersion);
						
			MetaSwitchSettings.INSTANCE.saveInSettings("application_updated", true, false);
			
			// An internal state of 200 is treated below as logged in.
			long internalStatus = LoginController.INSTANCE.getInternalLoginState();
			// a logged in user upgrading from an old version without a recorded T&C version gets 1.0
			if(internalStatus==200L && curVersion<MU12_2_101_VC 
					&& MetaSwitchSettings.INSTANCE.getStringFromSettings("tcAcceptedInVersion", null)==null)
			{

				Log.d(TAG,"ATTM Upgraded while User is logged in. TC_ACCEPTED_IN_VERSION is going to be set to 1.0");
				
				MetaSwitchSettings.INSTANCE.saveInSettings("tcAcceptedInVersion", "1.0", false);
				MetaSwitchSettings.INSTANCE.saveInSettings("IsTcAccepted", true, true);
			}
			

			// For example, a logged-in user coming from 3625 gets the "show_tc_update_to_18" flag,
			// while one coming from 3626 does not.
			if(internalStatus==200L && curVersion<=MU17) 
				MetaSwitchSettings.INSTANCE.saveInSettings("show_tc_update_to_18", true, true);
			
			LoginController.INSTANCE.setLoginStatus(internalStatus);
			
			// Decides between forcing T&C re-acceptance and reporting the install status; see
			// routeApplicationAccordingToProvisioingAndVersion.
			routeApplicationAccordingToProvisioingAndVersion(curVersion);
			
			boolean isProvisioned = NimbusProvisioningUtils.isProvisioned();
			if (LoginController.INSTANCE.isExternalStatusLoginOk() && !isProvisioned) {
				//logged in but not provisioned: reset all first login data to start with a fresh environment
				LoginController.INSTANCE.resetStateToFirstLogin();
				MetaSwitchSettings.INSTANCE.saveInSettings("Token", null,
						false);
				MetaSwitchSettings.INSTANCE.saveInSettings("sessionId", null,
						false);

			}
			
			AluUtils.VmAluSetupState vmSetupState = AluUtils.getVmAluSetupState();
			// A failed voicemail setup is moved back to QUERY_VVM on upgrade, so setup starts
			// again from querying.
			if(vmSetupState== AluUtils.VmAluSetupState.SETUP_FAILED)
			{
				Log.d(TAG, "vmSetupState before upgrade= " +vmSetupState.toString());
				AluUtils.setVmAluSetupState(AluUtils.VmAluSetupState.QUERY_VVM);
				vmSetupState = AluUtils.getVmAluSetupState();
				Log.d(TAG, "vmSetupState after upgrade= " +vmSetupState.toString());
			}
						
			//update the current_version saved in preferences with verCode
			MetaSwitchSettings.INSTANCE.saveInSettings("current_version", verCode, false);
			
			MetaSwitchSettings.INSTANCE.finish();
		}

		// The bind completes asynchronously: mConnection fills mBoundService later and then drains
		// any waiting listeners.
		doBindService();
		// Check if headset is connected or not
		headsetPlugged = ((AudioManager) getSystemService(AUDIO_SERVICE)).isWiredHeadsetOn();
				
		Log.i(TAG, "onCreate");
		
		MmsConfig.init(this);
		LayoutManager.init(this);
		SimManager.getInstance(this);
		ContactResolver.createInstance(this); // singleton
		MBox.createInstance(appContext);
		CometManager.getInstance(); 
		VvmUtils.initVvmService();
		LoginNotificationsController.INSTANCE.bindToLoginService(this);
		
		// if needed, start Alu operations queue
		if (ApplicationSettings.isAluVoicemailCos())
			startAluOperationsQueue();
		
		MetaSwitchSettings.INSTANCE.saveInSettings("isUdhEnable", true, true);
		
		MetaSwitchSettings.INSTANCE.initSMSAuthEnviroment();
		initWakeLock();
		
		BluetoothRouter.INSTANCE.loadConnectedDevices(this);

		// An absent or false flag means the folder cleanup has not run. The flag is set true
		// before deleteEncoreFolder, so the cleanup runs at most once per settings store even if
		// some deletions fail.
		if(MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNeedToDeleteFolders", false) == false)
		{
			MetaSwitchSettings.INSTANCE.saveInSettings("isNeedToDeleteFolders", true, false);
			deleteEncoreFolder();
		}
		MetaSwitchSettings.INSTANCE.finish();
		
		Intent callService = new Intent(appContext, IncomingCallMonitor.class);
		appContext.startService(callService);
		// The media move is tried only while the stored trial count is below 3. For example, a
		// count of 2 runs the move and a count of 3 skips it. The count itself is not changed
		// here.
		if (MetaSwitchSettings.INSTANCE.getLongFromSettings("move_media_num_trials", 0) < 3)
		{
			SaveMediaCommand.moveFilesToPhone();
		}
		
		makeOldEncoreFolderMediaInvisible();
		EncoreWidgetHelper.initiateWidgetInstalled();
		
		// Screen on/off, user-present and headset-plug broadcasts go to one
		// ScreenStateBroadcastReceiver. The platform delivers screen on/off only to receivers
		// registered at runtime, which is why this is done in code.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		BroadcastReceiver mReceiver = new ScreenStateBroadcastReceiver();
		registerReceiver(mReceiver, intentFilter);
		dynamicRegisterSmsReceiver();

		// reset not-ready state
		MetaSwitchSettings.INSTANCE.saveInSettings("isNotReadyYet", false, true);
		// On KitKat and above, a stored false for "txtnotif" is forced back to true. A stored
		// true, or a missing key, is left as is.
		if (ApplicationUtils.isKitKatAndAbove() && !MetaSwitchSettings.INSTANCE.getBooleanFromSettings("txtnotif", true))
		{
			MetaSwitchSettings.INSTANCE.saveInSettings("txtnotif", true, true);
		}
	
	}

	/**
	 * Synchronized and cached, so the "crash" folder under Utils.getEncoreFolder(-1) is built once
	 * per process. The result of mkdirs is only logged, and the cached File is returned in either
	 * case.
	 */
	private static synchronized File getCrashDirectory()
	{
		Log.i(TAG, "getCrashDirectory");
		
		if (crashDir == null)
		{
			crashDir = new File(Utils.getEncoreFolder(-1), CRASH_PREFIX);
			if (!crashDir.exists())
			{
				boolean created = crashDir.mkdirs();
				Log.i(TAG, "Create Application Crash directory : " + created + " is directory " + crashDir.isDirectory());
			}
		}
		return crashDir;
	}

	/**
	 * One DynamicSmsReceiver instance is registered for both SMS_RECEIVED and GSM_SMS_RECEIVED at
	 * the highest priority. The receiver gets these broadcasts only from senders holding
	 * BROADCAST_SMS.
	 */
	private void dynamicRegisterSmsReceiver()
	{
		Log.i(TAG, "dynamicRegisterSmsReceiver");
		IntentFilter intentfilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		intentfilter.setPriority(Integer.MAX_VALUE);
		intentfilter.addCategory(Intent.CATEGORY_DEFAULT);
		DynamicSmsReceiver smsReciever = new DynamicSmsReceiver();
		registerReceiver( smsReciever, intentfilter, "android.permission.BROADCAST_SMS", null);
		IntentFilter intentfilter2 = new IntentFilter("android.provider.Telephony.GSM_SMS_RECEIVED");
		intentfilter2.setPriority(Integer.MAX_VALUE);
		intentfilter2.addCategory(Intent.CATEGORY_DEFAULT);
		registerReceiver( smsReciever, intentfilter2, "android.permission.BROADCAST_SMS", null);
	}

	/**
	 * Remaps the stored "whenvibr" choice for users upgrading from MU13_8_26_VC or earlier. For
	 * example, coming from 1201, a choice of 1 becomes 0, 2 becomes 1, and any other value is
	 * kept. Coming from 1202, nothing changes.
	 */
	private void fixNotificationOptionsOnUpgrade(long previousVersionCode) {
		
		if(previousVersionCode<=MU13_8_26_VC){
			final MetaSwitchSettings mss = 	MetaSwitchSettings.INSTANCE;
			long choice=  mss.getLongFromSettings("whenvibr", 0);
			//map the old vibrate choices onto the current ones
			if(choice==1)
			{
				mss.saveInSettings("whenvibr", 0l, true);	
			}
			else if(choice==2)
			{
				mss.saveInSettings("whenvibr", 1l, true);	
			}
		}
		

	}
	
	private void startUinboxService() {
		Intent srvInt = new Intent(this, UinboxService.class);
 
		// The action string marks that this start came from application startup.
		srvInt.setAction( "From EncoreApplication" );
		
		startService(srvInt);
	}
	
	/**
	 * Three exclusive outcomes, checked in order. If the annual T&C case applies, acceptance is
	 * cleared and a correction is flagged. Otherwise, if an upgrade report is due, status 1 is
	 * reported with renewed cookies. In every other case, status 2 is reported without renewed
	 * cookies.
	 */
	private void routeApplicationAccordingToProvisioingAndVersion(long curVersion) {
		
		final long nimbusProvisioningTime = MetaSwitchSettings.INSTANCE.getLongFromSettings("nimbusProvisionTimeStamp", 0);
		
		if(isToShowAnualTC(nimbusProvisioningTime, curVersion)) 
		{
			MetaSwitchSettings.INSTANCE.saveInSettings("isNeedCorrection", true, false);
			MetaSwitchSettings.INSTANCE.saveInSettings("IsTcAccepted", false, true);
		}
		else
		if(isReportUpgradeToNimbus(nimbusProvisioningTime, curVersion))
		{
			reportToNimbus(appContext, 1, true);
		}
		else
		{
			reportToNimbus(getContext(), 2, false);
		}
		
		
	}

	/**
	 * Hands the report to the SyncManager service as intent extras: the action key, the status
	 * value and the cookie-renewal flag. The intent is built with getContext() but started through
	 * the context passed in.
	 */
	public static void reportToNimbus(Context context, int status, boolean needFreshCookies) {
		Log.i(TAG, "Report to NIMBUS, value = " + NimbusProvisioningUtils.getApplicationInstallStatusFor(status));
		Intent recintent = new Intent(EncoreApplication.getContext(), SyncManager.class );
		recintent.putExtra("synmanager-action", "REPORT_STATUS_TO_NIMBUS");
		recintent.putExtra("reportToNimbusValue", status);
		recintent.putExtra("reportToNimbusForceRenewCookies", needFreshCookies);
		context.startService(recintent);
	}
	
	/**
	 * For example, a provisioning timestamp of 0 with a stored session ID and "reportToNimbus"
	 * unset returns true. Once "reportToNimbus" is stored as true, it returns false whatever the
	 * timestamp or session.
	 */
	private boolean isReportUpgradeToNimbus(long nimbusProvisioningTime, long curVersion) {
		// report when provisioned or holding a session, and not yet reported
		boolean res = false;
		final String session = MetaSwitchSettings.INSTANCE.getStringFromSettings("sessionId", null);
		if((nimbusProvisioningTime > 0 || session != null) && !MetaSwitchSettings.INSTANCE.getBooleanFromSettings("reportToNimbus", false))
		{
			res = true;
		}
		
		Log.v(TAG, "isReportUpgradeToNimbus returned = " + res);
		return res;
	}
	
	/**
	 * For example, a timestamp at or after MU_CUTOFF_DATE with a stored version of 1150 (between
	 * 1148 and 1158 inclusive) returns true. A stored version of 1159, or an earlier timestamp,
	 * returns false.
	 */
	private boolean isToShowAnualTC(long nimbusProvisioningTime, long curVersion) {
		boolean res = false;
		if(nimbusProvisioningTime >= MU_CUTOFF_DATE && curVersion >= MU13_6_1_VC && curVersion <= MU13_7_3_VC)
		{
			res = true;
		}
		Log.v(TAG, "isToShowAnualTC returned = " + res);
		return res;
	}

	/**
	 * Must run before acquireWakeLock or releaseWakeLock, which use wakeLock directly; onCreate
	 * calls it. In proximity mode it also sets up mSensorManager and mProximity, which those
	 * methods use when the same switch reads true.
	 */
	public void initWakeLock(){
		final PowerManager mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if(MetaSwitchSettings.INSTANCE.getProximitySwitcher()){
			//Proximity is enabled
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
			try {
				// The constant is a static field, so it is read with a null receiver. If the
				// lookup throws, field keeps its current value.
				field = PowerManager.class.getField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
				Log.d(TAG, "initWakeLock  hidden field PROXIMITY_SCREEN_OFF_WAKE_LOCK = " + field);

			} 
			catch (Throwable ignored) {
				Log.e(TAG, "initWakeLock Exception while getting hidden field PROXIMITY_SCREEN_OFF_WAKE_LOCK");
			}								
			wakeLock = mPowerManager.newWakeLock(field, "Proximity");
		}
		else{
			//Proximity is disabled
			wakeLock = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Flashlight");
		}
	}

	public void initVideo(){

		final long videoStatus = MetaSwitchSettings.INSTANCE.getLongFromSettings("VIDEO_STATUS");
		// A stored status equal to the NOT_INSTALLED ordinal marks video as deprovisioned; any
		// other status leaves it alone.
		if(videoStatus == VideoConsts.VideoStatus.NOT_INSTALLED.ordinal()){
			VideoUtils.setDeprovisioned();
		}
	}
	public static void setAppContext(Context appcontext) {
		appContext = appcontext;

	}

	/**
	 * Deletes two levels under the external "Encore" folder: the files inside each subfolder, then
	 * each subfolder, then the folder itself. File.delete removes a directory only when it is
	 * empty, so anything nested deeper keeps its parent folders in place. Nothing happens when
	 * external storage is not mounted.
	 */
	private void deleteEncoreFolder() {
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCardDirectory = Environment.getExternalStorageDirectory();
			File threadDirectory=new File(sdCardDirectory,"Encore/");
			if(threadDirectory!=null && threadDirectory.exists())
			{
				File[] threadFolders = threadDirectory.listFiles();
				if(threadFolders!=null)
				{
					for(File threadFolder : threadFolders)
					{
						File[] attachArr = threadFolder.listFiles();
						if(attachArr!=null)
						{
							for(File attachFile : attachArr)
							{
								if(attachFile.delete())
								{
									Log.i( TAG, "attachFile deleted" );
								}
							}
						}
						threadFolder.delete();

					}
					threadDirectory.delete();

				}

			}		
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Log.i(TAG, "onTerminate");

	}

	/**
	 * Null until onCreate calls setInstance.
	 */
	public static final EncoreApplication getInstance() { return instance; }

	public static Context getContext() {
		return appContext;
	}


	/**
	 * Picks the transaction service class by platform level: TransactionService before Lollipop
	 * and TransactionServiceL from Lollipop on. getTransactionServiceSendAction makes the same
	 * split for the matching action.
	 */
	public static Class<?> getTransactionServiceClass() {
		return Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
				? TransactionService.class
				: TransactionServiceL.class;
	}

	public static String getTransactionServiceSendAction() {
		return Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP
				? "android.intent.action.ACTION_SEND_UMESSAGE"
				: "android.intent.action.ACTION_ENABLE_AUTO_RETRIEVE";
	}

	/**
	 * Used both as the crash folder name and as the prefix of each crash file.
	 */
	private static String CRASH_PREFIX = "crash";
	private static File crashDir;
	private static UinboxService mBoundService;
	
	/**
	 * If the service is not bound yet, this starts a bind and returns null; listeners added
	 * through the overload receive the service later in onServiceConnected. If it is bound,
	 * pending listeners are served now and the service is returned.
	 */
	public static UinboxService getUinBoxService() {
		if (mBoundService == null) {
			doBindService();
		} else {
			notifyService(mBoundService);
		}
		return mBoundService;
	}

	/**
	 * Walks the queue from last to first and removes each listener before calling it. Synchronized
	 * on the class so the connection callback and getUinBoxService cannot drain the queue at the
	 * same time.
	 */
	private static synchronized void notifyService(UinboxService mBoundService) {
		int size = uInboxServiceListeners.size();
		for (int idx = size-1; idx >= 0; idx--) {
			UinBoxServiceListener listener = uInboxServiceListeners.remove(idx);
			listener.uInboxServiceInstantiated(mBoundService);
		}
	}

	public static UinboxService getUinBoxService(UinBoxServiceListener serviceListener) {
		// A listener already waiting is not added a second time, so it is notified once.
		if (!uInboxServiceListeners.contains(serviceListener)) {
			uInboxServiceListeners.add(serviceListener);
		}
		return getUinBoxService();
	}
	
	static private boolean isBound=false;
	/**
	 * Only a UinboxService.LocalBinder is accepted. On disconnect the cached service is cleared,
	 * so the next getUinBoxService call binds again; isBound is left unchanged.
	 */
	private static ServiceConnection mConnection = new ServiceConnection() {
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        if (service instanceof UinboxService.LocalBinder)
	        {
	        	mBoundService = ((UinboxService.LocalBinder)service).getService();
	    		notifyService(mBoundService);
	        }
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	        mBoundService = null;
	    }
	};

	static void doBindService() {
	    // Records whether bindService succeeded, so doUnbindService unbinds only after a
	    // successful bind.
	    isBound = getContext().bindService(new Intent(getContext(), UinboxService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	public static void doUnbindService() {
	    if (isBound) {
	    	getContext().unbindService(mConnection);
	        isBound = false;
	    }
	}

	/**
	 * In proximity mode no lock is taken here: the sensor listener is registered at the fastest
	 * rate and the lock follows near readings. Otherwise the lock is acquired at most once until
	 * releaseWakeLock.
	 */
	public void acquireWakeLock(){
		if(MetaSwitchSettings.INSTANCE.getProximitySwitcher()){
			//Proximity is enabled

			isPlaying = true;
			mSensorManager.registerListener(mSensorEventListener, mProximity, SensorManager.SENSOR_DELAY_FASTEST);

			
		}
		else{
			//Proximity is disabled
			synchronized(WAKE_LOCK) {
				if(!wakeLockLocked) {
					wakeLock.acquire();
					wakeLockLocked = true;
				}
			}
		}
	}

	/**
	 * In proximity mode the listener is unregistered first so no new near reading can re-acquire,
	 * then any sensor-held lock is dropped. Otherwise the flag is cleared only when a held lock
	 * was actually released.
	 */
	public void releaseWakeLock(){
		if(MetaSwitchSettings.INSTANCE.getProximitySwitcher()){
			//Proximity is enabled
			mSensorManager.unregisterListener(mSensorEventListener);
			isPlaying = false;
			releaseWakeLockIfProximityHeld();

		}
		else{
			//Proximity is disabled
			synchronized(WAKE_LOCK) {
				if(wakeLockLocked) {
					if(wakeLock.isHeld()) {
						wakeLock.release();
						wakeLockLocked = false;
					}
				}
			}
		}
	}
	public EncoreActivity getCurrentActivity()
	{
		return currentActivity;
	}

	public void setCurrentActivity( EncoreActivity currentActivity )
	{
		this.currentActivity = currentActivity;
	}

	/**
	 * The widget is refreshed only while the app's task is not on top.
	 */
	public static void upDateVisibleWidget() {
		if (!isAppInForeground()) {
			EncoreWidgetHelper.updateWidget(appContext);
		}
	}
	/**
	 * Each screen calls this with true when it appears and false when it leaves. For example, two
	 * visible screens give 2; after one leaves the count is 1 and the UI still counts as in the
	 * foreground.
	 */
	public static void setIsAppUIInForeground( boolean isAppUIInForeground ) { uiInForegroundRefCount += ( isAppUIInForeground ? +1 : -1 ); }
	public static boolean isAppUIInForeground(){ return( uiInForegroundRefCount > 0 ); }
	private static int uiInForegroundRefCount = 0; // reference count for multiple screens

	
	/**
	 * getRunningTasks(1) returns at most the top task. A null or empty list gives false; otherwise
	 * the result says whether the top activity's package equals this app's package.
	 */
	public static boolean isAppInForeground() {
		final ActivityManager activityManager = (ActivityManager) appContext.getSystemService(ACTIVITY_SERVICE);
		final List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
		return runningTaskInfo == null || runningTaskInfo.isEmpty() ? false 
				: runningTaskInfo.get(0).topActivity.getPackageName().equals(packageName);
	}
	
	
	/**
	 * Runs while "should_check_old_encore_folder" is true. It adds a .nomedia file to each
	 * existing "Encore" folder on every memory path and broadcasts MEDIA_MOUNTED so media is
	 * rescanned. The flag is cleared after the loop even when a file could not be created, so this
	 * runs once.
	 */
	private void makeOldEncoreFolderMediaInvisible() {
		boolean shouldCheck = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("should_check_old_encore_folder",true);
		if(shouldCheck){
			final ArrayList<String> paths = Utils.getMemoryPaths();
			for(String path : paths)
			{
				File encoreFolder = new File(path, "Encore/");
				if(encoreFolder!=null && encoreFolder.exists())
				{
					File noMedia = new File(encoreFolder+"/"+".nomedia");
					if(!noMedia.exists())
					{
						try{
							if(noMedia.createNewFile())
								Log.i( TAG, "file created" );
							Intent mediaScannerIntent = new Intent( Intent.ACTION_MEDIA_MOUNTED, Uri.parse( "file://" + Environment.getExternalStorageDirectory() ) );
							sendBroadcast( mediaScannerIntent );
						}catch (IOException e) {
							Log.e(TAG, "Failed to create .nomedia file: " + e.getMessage());
						}catch (SecurityException e) {
							Log.e(TAG, "Failed to request media rescan: " + e.getMessage());
						}
					}
				}
			}
			MetaSwitchSettings.INSTANCE.saveInSettings("should_check_old_encore_folder", false, true);
		}

	}

	public static void setCometEnabled(boolean shouldTurnComet) {
		isCometEnabled = shouldTurnComet;
	}
	
	public static boolean isCometEnabled() {
		return isCometEnabled;
	}
	
	public void unregisterContentObserver() {
		if(contentObserver != null)
		{
			appContext.getContentResolver().unregisterContentObserver(contentObserver);
			// Cleared so that registerContentObserver can register a fresh observer later.
			contentObserver = null;
		}
	}

	/**
	 * One observer watches both the Contacts and Data URIs, including descendant URIs.
	 * Synchronized with registerContentObserverIfChanged so concurrent callers register only once.
	 */
	public synchronized void registerContentObserver() {
		if (contentObserver == null) {//means still not registered.
			contentObserver = new ContactsContentObserver();
			appContext.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
			appContext.getContentResolver().registerContentObserver(ContactsContract.Data.CONTENT_URI, true, contentObserver);
		}
	}
	public synchronized void registerContentObserverIfChanged() {
		if (contentObserver == null) {//means still not registered.
			// A change recorded while no screen was showing is replayed through contactChanged
			// before observing resumes.
			boolean hasChanged = MetaSwitchSettings.INSTANCE.getBooleanFromSettings("has_contact_changed", false);

			if(hasChanged)
			{
				contactChanged();
			}
			registerContentObserver();
		}
	}

	public synchronized void setAppServicesEnabledSetting(boolean flag) {
		Log.i(TAG, "Enable SMSScreen Alias " + flag);
		String toEnableClass = "com.att.ui.screen.SmsScreenAlias";

		final PackageManager pm = appContext.getPackageManager();
		final int componmentState = flag ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
			PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		// Enables or disables the SmsScreenAlias component without killing the app.
		pm.setComponentEnabledSetting(new ComponentName(appContext, toEnableClass), componmentState, PackageManager.DONT_KILL_APP);

	}

	private class ContactsContentObserver extends ContentObserver
	{
		public ContactsContentObserver()
		{
			// No Handler is given, so onChange is not posted to a looper.
			super(null);

		}
		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			contactChanged();
		}
	}
	/**
	 * There are three outcomes. With no screen showing, the change is stored in
	 * "has_contact_changed" and observing stops until registerContentObserverIfChanged replays it.
	 * With a screen that has its observer on, a running server sync gets the change deferred to
	 * SyncManagerRefresh; otherwise the contacts are refreshed now and the stored flag is cleared.
	 * A screen with its observer off ignores the change.
	 */
	private void contactChanged()
	{
		EncoreActivity encAct = EncoreApplication.getInstance().getCurrentActivity();

		if(encAct==null)
		{
			//no activity is showing: remember the change for later
			MetaSwitchSettings.INSTANCE.saveInSettings("has_contact_changed", true, true);
			unregisterContentObserver();
		}
		else
		if(encAct.isContactObserverOn())
		{
			if(SyncManagerRefresh.isSyncFromServerOn())
			{
				Log.d(TAG, "onContactchange ignored");
				SyncManagerRefresh.contactChangedWhileSyncWasOn();
			}
			else
			{
				Log.d(TAG, "onContactchange letsRunIT");
				ContactUtils.contactChanged();
				MetaSwitchSettings.INSTANCE.saveInSettings("has_contact_changed", false, true);
			}
		}
	}


	public void setPlayerAudioMode(boolean turnSpeakerOn) {
		// Returns early when app audio mode is already set, so the saved device state is never
		// overwritten by the app's own settings.
		if(isCurrentlyApplicationAudioMode)
			return;
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE); //store system audio mode
		deviceAudioMode = audioManager.getMode();
		isDeviceSpeakerOn = audioManager.isSpeakerphoneOn();
		EncoreActivity enact = getCurrentActivity();
		if (enact != null) {
			deviceVolumeControlStream = enact.getVolumeControlStream();
		}
		
		Log.d(TAG, "EncoreApplication.setPlayerAudioMode() - device's audio mode is :" + deviceAudioMode);
		Log.d(TAG, "EncoreApplication.setPlayerAudioMode() - device's speaker is " + (isDeviceSpeakerOn?"ON":"OFF"));

		// A saved music volume of -1 means music was not playing, and restoreDeviceAudioMode then
		// leaves the music volume untouched.
		if(audioManager.isMusicActive()) {
			deviceMusicVolume=audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			Log.d(TAG, "EncoreApplication.setPlayerAudioMode() - music turned OFF");
		}
		else
			deviceMusicVolume=-1;
		// The audio mode depends on the platform level. For example, SDK 16 reads
		// MODE_IN_COMMUNICATION by reflection, SDK 17 uses MODE_IN_CALL, and SDK 10 uses
		// MODE_NORMAL. A failed reflection only logs, leaving the mode unchanged.
		if (android.os.Build.VERSION.SDK_INT > 10 && android.os.Build.VERSION.SDK_INT <= 16) {
			try {
				Class<?> c = AudioManager.class;
				Field field = c.getField("MODE_IN_COMMUNICATION");
				int mode = field.getInt(audioManager);
				Log.d(TAG, "EncoreApplication.setPlayerAudioMode() - going to set audio mode " + mode);
				audioManager.setMode(mode);
			} catch (Exception e) {
				Log.e(TAG, "EncoreApplication.setPlayerAudioMode() Error setting MODE_IN_COMMUNICATION", e);
			}
		} else if (android.os.Build.VERSION.SDK_INT > 16) {
			audioManager.setMode(AudioManager.MODE_IN_CALL);
			Log.d(TAG, "EncoreApplication.setPlayerAudioMode() - going to set audio mode IN_CALL");
		} else{ 	
			audioManager.setMode(AudioManager.MODE_NORMAL);
			Log.d(TAG, "EncoreApplication.setPlayerAudioMode() - going to set audio mode NORMAL");	
		}
		
		
		if(!AccessibilityUtils.isAccessibilityActivated())
		{
			//skipped when accessibility is on
			audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
			// Remembers that solo was applied, so restoreDeviceAudioMode undoes only what was done
			// here.
			setSolo=true;
		}
		if (enact != null) {
			enact.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		} 
		
		isCurrentlyApplicationAudioMode = true;

		// A wired headset always forces the speaker off. A false request falls back to the last
		// app speaker state, and a true request is kept. For example, with no headset, a false
		// request and a last state of on, the speaker turns on.
		if (audioManager.isWiredHeadsetOn()) {
			turnSpeakerOn = false;
		} else if (!turnSpeakerOn) {
			turnSpeakerOn = isApplicationSpeakerOn;
		}
	
		setIsApplicationSpeakerOn(turnSpeakerOn);
		Log.d(TAG, "EncoreApplication.setPlayerAudioMode() - application's audio mode is set (including last speaker state)");
	}
	
	//Audio manager set speaker on or off
	public void setIsApplicationSpeakerOn (boolean turnSpeakerOn)
	{
		if (turnSpeakerOn) {
			Log.d(TAG, "EncoreApplication.setIsApplicationSpeakerOn() - going to set application speaker state to ON");
		} else {
			Log.d(TAG, "EncoreApplication.setIsApplicationSpeakerOn() - going to set application speaker state to OFF");
		}
		// The choice is stored even outside app audio mode, so a later setPlayerAudioMode reuses
		// it. The device speaker changes only while app audio mode is active; turning the speaker
		// off there starts Bluetooth routing, and turning it on stops it.
		isApplicationSpeakerOn = turnSpeakerOn;

		if (turnSpeakerOn) {
			Log.d(TAG, "EncoreApplication.setIsApplicationSpeakerOn() - going to stopRouteAudioToBluetooth");
            BluetoothRouter.INSTANCE.stopRouteAudioToBluetooth(this);
			if (getCurrentActivity()!=null) {
				getCurrentActivity().setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			}
		}

		Log.d(TAG, "EncoreApplication.setIsApplicationSpeakerOn() isCurrentlyApplicationAudioMode = " + isCurrentlyApplicationAudioMode);
		if(isCurrentlyApplicationAudioMode) {
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if(Build.VERSION.SDK_INT >= 17)
			{
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
			audioManager.setSpeakerphoneOn(turnSpeakerOn);
			if (turnSpeakerOn) {
				Log.d(TAG, "EncoreApplication.setIsApplicationSpeakerOn() - device speaker state was set ON");
			} else {
				Log.d(TAG, "EncoreApplication.setIsApplicationSpeakerOn() - device speaker state was set OFF");
			}
			if (!turnSpeakerOn) {
				Log.d(TAG, "EncoreApplication.setIsApplicationSpeakerOn() - going to startRouteAudioToBluetooth");
				BluetoothRouter.INSTANCE.startRouteAudioToBluetooth(this);
			}
		}
	}
	
	public void resetApplicationSpeaker() {
		// Acts only when the app speaker is on. On SDK 17 and above it sets MODE_IN_CALL before
		// turning the speakerphone off.
		if (isApplicationSpeakerOn) {
			isApplicationSpeakerOn = false;
			AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
			if(Build.VERSION.SDK_INT >= 17)
			{
				audioManager.setMode(AudioManager.MODE_IN_CALL);
			}
			audioManager.setSpeakerphoneOn(isApplicationSpeakerOn);
		}
	}
	
	public boolean isApplicationSpeakerOn() {
		return isApplicationSpeakerOn;
	}
	
	/**
	 * Delegates to the current screen's swapAudioSource and does nothing when no screen is set.
	 */
	public synchronized void toggleSpeakerState() {
		EncoreActivity activity = EncoreApplication.getInstance().getCurrentActivity();
		if( activity != null ) {
			activity.swapAudioSource();
		}
	}

	public void restoreDeviceAudioMode() {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Only undoes what setPlayerAudioMode changed: the solo stream when setSolo is set, the
		// saved mode and speaker, and the music volume unless -1 was saved. It also stops
		// Bluetooth routing.
		if(isCurrentlyApplicationAudioMode){
			if(!AccessibilityUtils.isAccessibilityActivated()
					&& setSolo)
			{
				//skipped when accessibility is on
				audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
				setSolo = false;
			}
			audioManager.setMode(deviceAudioMode); 
			audioManager.setSpeakerphoneOn(isDeviceSpeakerOn);
			if(deviceMusicVolume!=-1)
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, deviceMusicVolume, 0);
			Log.d(TAG, "EncoreApplication.restoreDeviceAudioMode() isBluetoothScoOn = " + audioManager.isBluetoothScoOn() + "  deviceAudioMode = " + deviceAudioMode + " isDeviceSpeakerOn = " + isDeviceSpeakerOn);
			BluetoothRouter.INSTANCE.stopRouteAudioToBluetooth(this);
		}
		EncoreActivity encact = getCurrentActivity();
		if (encact != null) {
			// A saved stream of -1 means no screen was present in setPlayerAudioMode, so the
			// voice-call stream is used instead.
			if (deviceVolumeControlStream >= 0) {
				encact.setVolumeControlStream(deviceVolumeControlStream);
			} else {
				encact.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			}
		}
		// Runs whether or not app audio mode was active, so the device leaves this method in
		// MODE_NORMAL.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		Log.i(TAG, "restoreDeviceAudioMode() - device's audio mode state restored"); 
		isCurrentlyApplicationAudioMode = false;
	}

	public void setHeadsetState(boolean state) {
		headsetPlugged = state;
	}

	public boolean getHeadsetState() {
		return headsetPlugged;
	}

	public boolean getIsInitialSync() {
		final String initialSyncState = 
				MetaSwitchSettings.INSTANCE.getStringFromSettings(BusinessLogicReceiver.InitialSyncBarStates.INITIAL_SYNC_KEY.name(), null);
		// Returns true only when a sync-bar state is stored and it is not SYNC_OVER; a missing key
		// returns false.
		return (initialSyncState != null && !initialSyncState.equals(BusinessLogicReceiver.InitialSyncBarStates.SYNC_OVER.name()));
	}
	
	public static void startAluOperationsQueue() {
		// onCreate calls this only when ApplicationSettings.isAluVoicemailCos() is true.
		ImapOperationsQueue.createInstance(EncoreApplication.getContext());
	}
	@Override
	public <T> T getAppService(Class<T> key) {

		// App services are looked up through the default provider's INSTANCE.
		return EncoreDefaultServicesProvider.INSTANCE.getAppService(key);

	}

	/**
	 * The audio fields below are saved by setPlayerAudioMode and read back by
	 * restoreDeviceAudioMode; -1 means the value was not captured.
	 */
	private boolean isCurrentlyApplicationAudioMode = false;

	private int deviceAudioMode = -1;
	private int deviceMusicVolume= -1;
	private boolean isDeviceSpeakerOn;
	private int deviceVolumeControlStream = -1;
	private boolean isApplicationSpeakerOn = false;
	private boolean headsetPlugged = false;

	private boolean setSolo=false;

	public boolean isCurrentlyApplicationAudioMode() {
		return isCurrentlyApplicationAudioMode;
	}

	private boolean checkPhoneStatePermission() {
		String permission = "android.permission.READ_PHONE_STATE";

		// At startup this checks the app's own permission, because no other caller is involved.
		int res = checkCallingOrSelfPermission(permission);
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	private void releaseWakeLockIfProximityHeld()
	{
		// Releases only a lock the sensor path took. The isHeld check and the catch keep a release
		// on an unheld lock from throwing out of the sensor callback or releaseWakeLock.
		if(isProximityHeld) {
			isProximityHeld = false;
			try{
				 if (wakeLock.isHeld())
					 wakeLock.release();
			}catch (Exception e) {
				Log.e(TAG, "releaseWakeLockIfProximityHeld() release exception e =", e );
			}                    
        }
	}
	

	
	public boolean isProximityHeld(){ return isProximityHeld; }
	
}
