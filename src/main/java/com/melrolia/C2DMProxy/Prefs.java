package com.melrolia.C2DMProxy;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Class for managing preferences of Proxy.
 * 
 *
 */
public final class Prefs {
	// Preference names.
	/** Preference key.*/
	public static String REG_ID = "deviceRegistrationID";

	/** Preference key.*/
	public static String REG_DUE = "registrationDueDate";

	/** Preference key.*/
	public static String REG_DUR_ALARM = "registrationDueAleam";

	/** Preference key.*/
	public static String REG_DUE_DURATION = "registrationDueDuration";

	/** Preference key.*/
	public static String XMPP_IS_ENABLE = "xmppIsEnable";

	/** Preference key.*/
	public static String XMPP_ACCOUNT = "xmppAccount";

	/** Preference key.*/
	public static String XMPP_PASSWORD = "xmppRegID";

	/** Preference key.*/
	public static String REG_QUEUE_BACKOFF = "regQueueBackoff";

	/**
	 * Get preference.
	 * 
	 * @param context
	 * 			  Context
	 */
	public static SharedPreferences get(Context context) {
		// Every key above is stored in the same "Common" file, which is readable only by this app.
		// Renaming the file or a key string drops values already saved.
		return context.getSharedPreferences("Common", Context.MODE_PRIVATE);
	}
}
