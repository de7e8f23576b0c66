/*
 * Registers and unregisters through XMPPService. register starts the service with the sender id.
 * unregister stops the service, cancels its REG_OVER_DUE alarm and broadcasts the same
 * REGISTRATION callback action with EXTRA_UNREGISTERED, so receivers handle both outcomes through
 * one action. The registration id and retry backoff sit in Prefs under fixed keys, and only code
 * in this package can write them.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.melrolia.C2DMProxy.Prefs;
import com.melrolia.C2DMProxy.XMPP.XMPPService;

/**
 * XC2DM registration: XMPPService does the work and answers with a REGISTRATION broadcast. The
 * registration id and the retry backoff are kept in Prefs.
 */
public class C2DMessaging {
	public static final String EXTRA_SENDER = "sender";
	private static final String REGISTRATION_ID = "dm_registration";
	private static final String BACKOFF = "backoff";
	private static final long DEFAULT_BACKOFF = 30000;

	public static void register(Context context, String senderId) {
		Intent registrationIntent = new Intent(context, XMPPService.class);
		registrationIntent.putExtra(EXTRA_SENDER, senderId);
		context.startService(registrationIntent);
	}

	/**
	 * Stops XMPPService and its renewal alarm, then answers as an unregistration does.
	 */
	public static void unregister(Context context) {
		context.stopService(new Intent(context, XMPPService.class));
		// cancel finds the alarm only if this PendingIntent matches the one it was set with: the
		// same action and request code 0.
		PendingIntent objOverDue = PendingIntent.getBroadcast(context, 0, new Intent(C2DMBaseReceiver.REG_OVER_DUE), 0);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(objOverDue);

		Intent unregIntent = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		// setPackage restricts delivery to this app's own receivers.
		unregIntent.setPackage(context.getPackageName());
		unregIntent.putExtra(C2DMBaseReceiver.EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(unregIntent);
	}

	public static String getRegistrationId(Context context) {
		// An empty string means no registration; clearRegistrationId writes that value and keeps
		// the key.
		return Prefs.get(context).getString(REGISTRATION_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		Prefs.get(context).edit().putString(REGISTRATION_ID, registrationId).commit();
	}

	static void clearRegistrationId(Context context) {
		setRegistrationId(context, "");
	}

	static long getBackoff(Context context) {
		// Falls back to 30000 ms, or 30 seconds, until setBackoff has stored a value.
		return Prefs.get(context).getLong(BACKOFF, DEFAULT_BACKOFF);
	}

	static void setBackoff(Context context, long backoff) {
		Prefs.get(context).edit().putLong(BACKOFF, backoff).commit();
	}
}
