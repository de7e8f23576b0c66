/*
 * Abstract IntentService that processes intents forwarded by runIntentInService, one at a time
 * under a static lock, and releases the shared wake lock after each one. It dispatches on the
 * action: registration callbacks, messages, retry and overdue re-registration, clock changes, and
 * boot. Registration callbacks keep a retry alarm and a backoff stored through C2DMessaging. The
 * backoff doubles on each SERVICE_NOT_AVAILABLE error and resets to 30000 ms on success or
 * unregistration. Subclasses supply onMessage and onError, and may override the registered and
 * unregistered hooks.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.melrolia.C2DMProxy.CDAHandler;
import com.melrolia.C2DMProxy.Prefs;
import com.melrolia.C2DMProxy.XMPP.XMPPServerProperty;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public abstract class C2DMBaseReceiver extends IntentService {
	public static final String C2DM_INTENT = "com.melrolia.C2DMProxy.c2dm.intent.RECEIVE";

	public static final String C2DM_RETRY = "com.melrolia.C2DMProxy.c2dm.intent.RETRY";
	private static final String WAKELOCK_KEY = "C2DM_LIB";
	public static final String EXTRA_UNREGISTERED = "unregistered";
	public static final String EXTRA_ERROR = "error";

	public static final String EXTRA_REGISTRATION_ID = "registration_id";

	public static final String ERR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";
	public static final String ERR_ACCOUNT_MISSING = "ACCOUNT_MISSING";
	public static final String ERR_AUTHENTICATION_FAILED = "AUTHENTICATION_FAILED";
	public static final String ERR_TOO_MANY_REGISTRATIONS = "TOO_MANY_REGISTRATIONS";
	public static final String ERR_INVALID_PARAMETERS = "INVALID_PARAMETERS";
	public static final String ERR_INVALID_SENDER = "INVALID_SENDER";
	public static final String ERR_PHONE_REGISTRATION_ERROR = "PHONE_REGISTRATION_ERROR";	
	public static final String REGISTRATION_CALLBACK_INTENT = "com.melrolia.C2DMProxy.c2dm.intent.REGISTRATION";
	private static final String TAG = "C2DM";
	public static final String REG_OVER_DUE = "com.melrolia.C2DMProxy.c2dm.intent.OVERDUE";
	/**
	 * Wake locks count references by default. runIntentInService takes one acquire per intent and
	 * onHandleIntent gives one release per intent, so with two intents queued the count goes to 2
	 * and drops back after each is handled.
	 */
	private static PowerManager.WakeLock mWakeLock;
	/**
	 * Names the IntentService worker thread and is also the sender passed to every register call.
	 */
	private static final String senderId = "C2DM";
	/**
	 * Static, so intents are handled one at a time even across service instances.
	 */
	private static Object objMutexLock = new Object();
		
	public C2DMBaseReceiver() {
		super(senderId);
	}

	@Override
	public final void onHandleIntent(Intent intent) {
		
		synchronized(objMutexLock){
			try {
				Context context = getApplicationContext();
				if (intent.getAction().equals(REGISTRATION_CALLBACK_INTENT)) {
					handleRegistration(context, intent);
				} else if (intent.getAction().equals(C2DM_INTENT)) {
					onMessage(context, intent);
				} else if (intent.getAction().equals(C2DM_RETRY)) {
					C2DMessaging.register(context, senderId);
					
				} else if(intent.getAction().equals(REG_OVER_DUE)) {
					C2DMessaging.register(context, senderId);
					
				} else if(intent.getAction().equals(Intent.ACTION_TIME_CHANGED)) {
					handleTimeChanged(context, senderId);
					
				} else if(intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
					handleTimeChanged(context, senderId);
					
				} else if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) && 
						XMPPServerProperty.IsEnable(context)) {

					// See if we have an account....
			        AccountManager accountManager = AccountManager.get(context);
			        // At boot, registration happens only when XMPP is enabled and there is a
			        // com.melrolia.account account, the debug account, or a stored XMPP account.
			        Account[] accounts = accountManager.getAccountsByType("com.melrolia.account");
					
					if(accounts.length > 0 || CDAHandler.GetUseDebugAccount(context, false)
							|| Prefs.get(context).contains(Prefs.XMPP_ACCOUNT))
					{
						// Resets the stored backoff to 30 s and waits 5 s before registering.
						C2DMessaging.setBackoff(context, 30000L);
						
						try{
							Thread.sleep(5000);
						} catch(Exception e) {
							e.printStackTrace();
						}
	
						C2DMessaging.register(context, senderId);
					}
				}
			} finally {
				// Done in finally, so a handler that throws still returns the acquire taken in
				// runIntentInService.
				if (mWakeLock != null) {
					mWakeLock.release();
				}
			}
		}

	}

	/**
	 * Takes the wake lock before startService so the device stays awake until onHandleIntent
	 * releases it. The intent keeps its action and extras but is redirected to C2DMReceiver by
	 * class name.
	 */
	static void runIntentInService(Context context, Intent intent) {

		if (mWakeLock == null) {
			// This is called from BroadcastReceiver, there is no init.
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					WAKELOCK_KEY);
		}
		mWakeLock.acquire();

		String receiver = "com.melrolia.C2DMProxy.c2dm.C2DMReceiver";
		intent.setClassName(context, receiver);
		context.startService(intent);

	}

	private void handleRegistration(final Context context, Intent intent) {
		String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
		String error = intent.getStringExtra(EXTRA_ERROR);
		String removed = intent.getStringExtra(EXTRA_UNREGISTERED);

		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "dmControl: registrationId = " + registrationId
					+ ", error = " + error + ", removed = " + removed);
		}

		// Order decides the case: unregistered wins over error, and error wins over a new
		// registration id.
		if (removed != null) {
			// Remember we are unregistered
			Intent retryIntent = new Intent(C2DM_RETRY);
			// Uses the same action, requestCode and flags as the alarm set in the error branch, so
			// getBroadcast matches that PendingIntent and cancel removes any pending retry.
			PendingIntent retryPIntent = PendingIntent.getBroadcast(context,
					0 /* requestCode */, retryIntent, 0 /* flags */);
			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			am.cancel(retryPIntent);
			C2DMessaging.setBackoff(context, 30000);
			C2DMessaging.clearRegistrationId(context);
			onUnregistered(context);
			
		} else if (error != null) {
			// we are not registered, can try again
			C2DMessaging.clearRegistrationId(context);
			// Registration failed
			Log.e(TAG, "Registration error " + error);
			// Check if we should retry.
			// Retry based on backoff - the backoff is cancelled on success.

			if (ERR_SERVICE_NOT_AVAILABLE.equals(error)) {
				// Worked trace from 30000: the retry fires 30 s later and 60000 is stored, then
				// 120000, and so on. From 61,440,000 it doubles to 122,880,000, and the next error
				// stores 86,400,000.
				long backoff = C2DMessaging.getBackoff(context);
				Log.d(TAG, "Scheduling registration retry, backoff = "
						+ backoff);
				Intent retryIntent = new Intent(C2DM_RETRY);
				PendingIntent retryPIntent = PendingIntent.getBroadcast(
						context, 0 /* requestCode */, retryIntent, 0 /* flags */);
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// ELAPSED_REALTIME counts time since boot, so clock changes don't move this retry,
				// and it does not wake a sleeping device.
				am.set(AlarmManager.ELAPSED_REALTIME,
						SystemClock.elapsedRealtime() + backoff, retryPIntent);

				// Next retry should wait longer.
				if (backoff < 1000 * 60 * 60 * 24) {
					backoff *= 2;
				} else {
					backoff = 1000 * 60 * 60 * 24;
				}
				C2DMessaging.setBackoff(context, backoff);
			} else {
				// Errors other than SERVICE_NOT_AVAILABLE get no retry and go to the subclass.
				onError(context, error);
			}

		} else {
			try {
				// Runs before the id is stored. If it throws IOException, the id is not saved, the
				// backoff is not reset and the retry alarm stays set.
				onRegistrered(context, registrationId);
				C2DMessaging.setRegistrationId(context, registrationId);
				C2DMessaging.setBackoff(context,30000);
				Intent retryIntent = new Intent(C2DM_RETRY);
				PendingIntent retryPIntent = PendingIntent.getBroadcast(
						context, 0 /* requestCode */, retryIntent, 0 /* flags */);
				AlarmManager am = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				am.cancel(retryPIntent);
				
			} catch (IOException ex) {
				Log.e(TAG, "Registration error: " + ex.getMessage());
			}
		}
	}

	/**
	 * Default does nothing; C2DMReceiver overrides it.
	 */
	public void onRegistrered(Context context, String registrationId)
			throws IOException {
	}

	public void onUnregistered(Context context) {
	}

	public abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);
	/**
	 * Re-registers only when both preferences are set, at least REG_DUE_DURATION whole days remain
	 * until REG_DUR_ALARM, and a started XMPP service is found. For example, with the alarm 10
	 * days ahead and a duration of 7 it continues; with 3 days ahead it returns.
	 */
	private void handleTimeChanged(Context context, String strSender)
	{
		SharedPreferences	prefs			= Prefs.get(context);
		int					iAfterDay		= prefs.getInt(Prefs.REG_DUE_DURATION, 0);
		long				lAlarm			= prefs.getLong(Prefs.REG_DUR_ALARM, 0);
		
		// Not set yet, no need to check
		if (iAfterDay == 0 || lAlarm == 0)
		{
			return ;
		}
		
		// Check if it is time to renew
		Calendar objCurrent = Calendar.getInstance();
		// Integer division drops partial days, and an alarm time already past gives zero or a
		// negative count, which returns unless the stored duration is lower still.
		int iNewDuration = (int)((lAlarm - objCurrent.getTimeInMillis()) / (24 * 60 * 60 * 1000));
		
		if (iNewDuration < iAfterDay)
		{
			return ;
		}

		// Check if XMPP Service is running
		ActivityManager objAM = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> lRunningServices = objAM.getRunningServices(Integer.MAX_VALUE);
        boolean blWorking = false;
        
        // The first service whose process or short class name is ".XMPP.XMPPService" decides the
        // outcome; its started flag sets blWorking.
        for (int i=0; i<lRunningServices.size(); i++)
        {
        	ActivityManager.RunningServiceInfo objService = lRunningServices.get(i); 
        	
        	if (objService.process.compareTo(".XMPP.XMPPService") == 0 ||
        		objService.service.getShortClassName().compareTo(".XMPP.XMPPService") == 0)
        	{
        		if ( objService.started )
        		{
        			blWorking = true; 
        		}
        		
        		break;
        	}
        }
        
        // XMPP Service is not running
        if ( !blWorking )
        {
        	return ;
        }
        
        // If we need to re-gester, re-gester
        C2DMessaging.register(context, strSender);
	}
}
