/*
 * Runs intent-driven commands one at a time on a background thread and stops itself once the
 * latest request has been handled. A subclass supplies the action for each intent and a factory
 * that turns the action into a command. onStartCommand looks up that command and posts it, with
 * the intent and the start ID, to a HandlerThread after a short delay. A single-instance command
 * is dropped while a message for the same action is still queued. Each handled message calls
 * stopSelf with its own start ID.
 */
package com.att.infra.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;

import com.att.logger.Log;
import com.att.mobile.android.forwardcapabilities.networkperformance.NetworkPerformanceEnhancer;
import com.att.uinbox.metaswitch.MetaSwitchSettings;

import java.io.Serializable;
import java.util.HashMap;
import java.util.UUID;

public abstract class EncoreIntentService extends Service {
    /**
     * Serializable because the command travels inside a message Bundle via putSerializable.
     */
    public interface EncoreServiceCommand extends Serializable {
        public abstract boolean isMultipleEnqueuesAllowed();

        public abstract void onHandleIntent(Intent intent, Context context);
    }

    /**
     * Generate and return the EncoreServiceCommand for the action that was specified in
     * the intent.
     * 
     */
    public interface EncoreServiceCommandFactory {
        /**
         * Returning null makes onStartCommand log the action and return START_NOT_STICKY without
         * queuing anything.
         */
        public abstract EncoreServiceCommand getCommandForAction(String intentAction);
    }

    public abstract static class EncoreServiceMultiInstanceCommand implements EncoreServiceCommand {
        private static final long serialVersionUID = 1798789970115874550L;

        @Override
        public final boolean isMultipleEnqueuesAllowed() {
            return true;
        }
    }

    public abstract static class EncoreServiceSingleInstanceCommand implements EncoreServiceCommand {
        private static final long serialVersionUID = -1075745909417465625L;

        @Override
        public final boolean isMultipleEnqueuesAllowed() {
            return false;
        }
    }

    private static final long MSG_POST_DELAY = 500L; // time window for sequential identical intents to be ignored
    private static final String ENCORE_SERVICE_COMMAND = "ENCORE_SERVICE_COMMAND";
    private static final String ENCORE_SERVICE_COMMAND_INTENT = "ENCORE_SERVICE_COMMAND_INTENT";
    private static final int ENCORE_SERVICE_MSG_WHAT = 0; // the only message type used by the service

    private static String TAG = EncoreIntentService.class.getSimpleName();

    private Handler _serviceHandler;
    private EncoreServiceCommandFactory _encoreServiceCommandFactory;
    /**
     * Holds one fixed token per action for the life of this service instance. A message queue's
     * hasMessages matches its object argument by reference, so the same UUID instance must be
     * reused for each action.
     */
    private final HashMap<String, UUID> _actionToStaticIdentifier = new HashMap<String, UUID>();

    /**
     * Runs on the HandlerThread. stopSelf with a start ID stops the service only if that ID is the
     * latest one received, so newer requests keep it alive.
     */
    private final Handler.Callback _callBackHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            EncoreServiceCommand esc = (EncoreServiceCommand) bundle.getSerializable(ENCORE_SERVICE_COMMAND);
            Log.i(TAG,
                    "callBackHandler - handleMessage = " + esc.getClass().getName()
                            + " start");
            Intent intent = bundle.getParcelable(ENCORE_SERVICE_COMMAND_INTENT);
            // The thread-to-component mapping happens only when the setting is true; a missing
            // setting counts as false.
            if (MetaSwitchSettings.INSTANCE.getBooleanFromSettings("isNetworkPerformanceEnabled", false)) {
                NetworkPerformanceEnhancer.mapTidToComponentName(
                        Thread.currentThread().getId(), esc.getClass().getSimpleName());
            }
            // Commands run synchronously on the single worker thread, so they execute strictly in
            // message order. If this call throws, the stopSelf below is not reached.
            esc.onHandleIntent(intent, EncoreIntentService.this);
            EncoreIntentService.this.stopSelf(msg.arg1); // stop using the startId of the handled request
            Log.i(TAG,
                    "callBackHandler - handleMessage = " + esc.getClass().getName()
                            + " end");
            return true;
        }
    };

    protected abstract EncoreServiceCommandFactory getCommandsFactory();

    protected abstract String extractActionFromIntent(Intent intent);

    @Override
    public final void onCreate() {
        super.onCreate();
        // One worker thread per service instance, named after the class.
        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        _serviceHandler = new Handler(ht.getLooper(), _callBackHandler);
        // The factory is fetched once per creation and reused for every start request.
        _encoreServiceCommandFactory = getCommandsFactory();
    }

    @Override
    public void onDestroy() {
        // Quitting the looper drops any messages still queued, so pending commands are not run.
        _serviceHandler.getLooper().quit();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        String action = extractActionFromIntent(intent);
        Log.i(TAG,
                "onStartCommand - intent action is = " + action + " start");
        EncoreServiceCommand esc = _encoreServiceCommandFactory.getCommandForAction(action);
        if (esc == null) {
            Log.e(TAG, "no command for action " + action);
            return START_NOT_STICKY;
        } else {
            UUID staticActionIdentifier = getStaticIdentifierForAction(action);
            // Multi-instance commands are always queued. A single-instance command is queued only
            // when no message with its action token is waiting. Example: two identical intents 200
            // ms apart give one queued message, and the second is ignored. A message already
            // dispatched no longer counts as waiting, so a later identical intent is queued again.
            if (esc.isMultipleEnqueuesAllowed() || !_serviceHandler.hasMessages(ENCORE_SERVICE_MSG_WHAT,
                    staticActionIdentifier)) {
                Message msg = _serviceHandler.obtainMessage(ENCORE_SERVICE_MSG_WHAT, staticActionIdentifier);
                msg.obj = staticActionIdentifier;
                msg.arg1 = startId; // keep the startId for later so we know exactly which call should be stopped after
                                    // each message is handled
                Bundle bundle = new Bundle();
                bundle.putSerializable(ENCORE_SERVICE_COMMAND, esc);
                bundle.putParcelable(ENCORE_SERVICE_COMMAND_INTENT, intent);
                msg.setData(bundle);
                _serviceHandler.sendMessageDelayed(msg, MSG_POST_DELAY);
                Log.i(TAG,
                        "onStartCommand - action " + action + " enqueued");
            } else {
                Log.i(TAG,
                        "onStartCommand - action " + action + " ignored (already enqueued)");
                // The queued message stops with its older startId, which no longer stops the service
                // once this request has come, so this request's startId is stopped right after it.
                _serviceHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Posted 500 ms after this request, so it lands after the earlier queued
                        // message on the same queue. The command therefore runs before this stop
                        // can end the service.
                        EncoreIntentService.this.stopSelf(startId);
                    }
                }, MSG_POST_DELAY);
            }
        }

        // If the process is killed, the system restarts the service and redelivers intents whose
        // start IDs have not been stopped.
        return START_REDELIVER_INTENT;

    }

    /**
     * Creates the token on first use of an action and returns the same instance afterwards. Only
     * onStartCommand calls it, on the main thread.
     */
    private UUID getStaticIdentifierForAction(String action) {
        UUID staticUID = _actionToStaticIdentifier.get(action);
        if (staticUID == null) {
            staticUID = UUID.randomUUID();
            _actionToStaticIdentifier.put(action, staticUID);
        }
        return staticUID;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null; // we don't support binding (only intents)
    }

    @Override
    public final void onStart(Intent intent, int startId) {
        // deprecated, we don't want to process these events, we use
        // onStartCommand
        super.onStart(intent, startId);
    }

}
