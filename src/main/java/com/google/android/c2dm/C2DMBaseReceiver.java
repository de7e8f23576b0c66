/*
 * Runs C2DM broadcasts on an IntentService worker. The broadcast receiver calls
 * runIntentInService, which takes a shared wake lock and restarts the intent at the C2DMReceiver
 * service. onHandleIntent then dispatches on the action and releases the lock. Registration
 * replies update the id and backoff kept by C2DMessaging and drive a RETRY alarm, whose broadcast
 * comes back here and registers again. Subclasses supply onMessage and onError and may override
 * the registration callbacks.
 */
package com.google.android.c2dm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;

/**
 * IntentService for Google's C2DM broadcasts (REGISTRATION, RECEIVE and our RETRY alarm). Each
 * intent is handled under one static lock, and the shared wake lock is released afterwards.
 */
public abstract class C2DMBaseReceiver extends IntentService {
	public static final String C2DM_INTENT = "com.google.android.c2dm.intent.RECEIVE";
	public static final String C2DM_RETRY = "com.google.android.c2dm.intent.RETRY";
	public static final String REGISTRATION_CALLBACK_INTENT = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String WAKELOCK_KEY = "C2DM_LIB";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	private static final String TAG = "C2DM";
	/**
	 * Static so the receiver, which has no service instance, and the service share one
	 * reference-counted lock; each acquire needs exactly one release.
	 */
	private static PowerManager.WakeLock mWakeLock;
	/**
	 * The sender that com.melrolia.C2DMProxy.C2DMessaging registers with.
	 */
	private static final String senderId = "push-sender@mail.example";
	/**
	 * Static, so intents are handled one at a time even across service instances.
	 */
	private static Object objMutexLock = new Object();

	public C2DMBaseReceiver() {
		super(senderId);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		synchronized (objMutexLock) {
			try {
				Context context = getApplicationContext();
				if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
					handleRegistration(context, intent);
				} else if (intent.getAction().equals(C2DM_INTENT)) {
					onMessage(context, intent);
				} else if (intent.getAction().equals(C2DM_RETRY)) {
					// A RETRY alarm registers again with the same sender; the answer arrives later
					// as a separate REGISTRATION broadcast.
					C2DMessaging.register(context, senderId);
				}
			} finally {
				// One release per intent, matching the acquire in runIntentInService.
				if (mWakeLock != null) {
					mWakeLock.release();
				}
			}
		}
	}

	/**
	 * Called from the broadcast receiver. The wake lock is taken before the service starts,
	 * and the intent is retargeted by class name with its action unchanged.
	 */
	static void runIntentInService(Context context, Intent intent) {
		// Created on the first broadcast and reused for every later one.
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		}
		// Acquired before startService so the device stays awake until the worker has handled the
		// intent and released it.
		mWakeLock.acquire();

		String receiver = "com.google.android.c2dm.C2DMReceiver";
		intent.setClassName(context, receiver);
		context.startService(intent);
	}

	private void handleRegistration(final Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

		Log.d(TAG, "dmControl: registrationId = " + registrationId
				+ ", error = " + error + ", removed = " + removed);

		// An unregister reply cancels any pending retry, resets the backoff to 30 seconds and
		// forgets the id before telling the subclass.
		if (removed != null) {
			Intent retryIntent = new Intent(C2DM_RETRY);
			// Request code 0 with the same RETRY action gives a PendingIntent equal to the one the
			// alarm was set with, so cancel matches it.
			PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(retryPIntent);
			C2DMessaging.setBackoff(context, 30000);
			C2DMessaging.clearRegistrationId(context);
			onUnregistered(context);

		} else if (error != null) {
			// Any error drops the stored id; only SERVICE_NOT_AVAILABLE schedules a retry, and
			// every other error goes to onError.
			C2DMessaging.clearRegistrationId(context);
			Log.e(TAG, "Registration error " + error);

			if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				long backoff = C2DMessaging.getBackoff(context);
				Log.d(TAG, "Scheduling registration retry, backoff = " + backoff);
				Intent retryIntent = new Intent(C2DM_RETRY);
				PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// The alarm uses the stored backoff, and the backoff then doubles for the next
				// failure: 30000, 60000, 120000 and so on.
				am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);

				// Doubling happens while the value is below a day, so 61,440,000 becomes
				// 122,880,000 and is used once before the next failure sets 86,400,000.
				if (backoff < 1000 * 60 * 60 * 24) {
					backoff *= 2;
				} else {
					backoff = 1000 * 60 * 60 * 24;
				}
				C2DMessaging.setBackoff(context, backoff);
			} else {
				onError(context, error);
			}

		} else {
			try {
				// The subclass is told first; if it throws IOException, the id is not stored and
				// the backoff and any pending retry stay as they were.
				onRegistrered(context, registrationId);
				C2DMessaging.setRegistrationId(context, registrationId);
				C2DMessaging.setBackoff(context, 30000);
				Intent retryIntent = new Intent(C2DM_RETRY);
				PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);
				AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				am.cancel(retryPIntent);
			} catch (IOException ex) {
				Log.e(TAG, "Registration error: " + ex.getMessage());
			}
		}
	}

	/**
	 * Does nothing by default; an override may throw IOException to keep the id from being stored.
	 */
	public void onRegistrered(Context context, String registrationId) throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);
}
