/*
 * Sends REGISTER and UNREGISTER requests to Google's services package and stores what the replies
 * yield. register and unregister only start a request. The answer comes back as a broadcast
 * handled by C2DMBaseReceiver, which writes the registration id and retry backoff through the
 * package-private setters here. All values live in one private preferences file, written
 * synchronously with commit.
 */
package com.google.android.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * AC2DM registration through Google's service (package com.google.android.gsf), which answers
 * with a com.google.android.c2dm.intent.REGISTRATION broadcast. The registration id and the retry
 * backoff are kept in the "com.google.android.c2dm" preferences.
 */
public class C2DMessaging {
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String REQUEST_UNREGISTRATION_INTENT = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
	public static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final String PREFERENCE = "com.google.android.c2dm";
	private static final String REGISTRATION_ID = "dm_registration";
	private static final String BACKOFF = "backoff";
	private static final long DEFAULT_BACKOFF = 30000;

	/**
	 * The "app" PendingIntent tells Google's service which package asks.
	 */
	public static void register(Context context, String senderId) {
		Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
		registrationIntent.setPackage(GSF_PACKAGE);
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		// Only register names a sender; unregister identifies the app through the "app"
		// PendingIntent alone.
		registrationIntent.putExtra(EXTRA_SENDER, senderId);
		context.startService(registrationIntent);
	}

	public static void unregister(Context context) {
		Intent regIntent = new Intent(REQUEST_UNREGISTRATION_INTENT);
		regIntent.setPackage(GSF_PACKAGE);
		regIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(regIntent);
	}

	public static String getRegistrationId(Context context) {
		// Returns an empty string both when nothing was stored and after clearRegistrationId, so
		// callers test for emptiness rather than absence.
		return get(context).getString(REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		get(context).edit().putString(REGISTRATION_ID, registrationId).commit();
	}

	static void clearRegistrationId(Context context) {
		// Writes an empty id instead of removing the key.
		setRegistrationId(context, "");
	}

	static long getBackoff(Context context) {
		// Gives 30000 ms when nothing is stored, the same value the receiver resets to after a
		// success or an unregistration.
		return get(context).getLong(BACKOFF, DEFAULT_BACKOFF);
	}

	static void setBackoff(Context context, long backoff) {
		get(context).edit().putLong(BACKOFF, backoff).commit();
	}

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(PREFERENCE, Context.MODE_PRIVATE);
	}
}
