package com.melrolia.C2DMProxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver which starts ProxyService and transmits the intent to
 * the new service.
 * 
 */
public class ProxyReceiver extends BroadcastReceiver {

	// User available actions
	/** Action prefix for proxy's intent actions. */
	public final static String ACTION_PREFIX = "com.melrolia.C2DMProxy.intent";

	/** Proxy intent action. */
	public final static String ACTION_REGISTER = ACTION_PREFIX + ".REGISTER";

	/** Proxy intent action. */
	public final static String ACTION_UNREGISTER = ACTION_PREFIX
			+ ".UNREGISTER";

	/** Proxy intent action. */
	public final static String ACTION_SEND = ACTION_PREFIX + ".SEND";

	/** Proxy intent action. */
	public final static String ACTION_CHECK_QUEUE = ACTION_PREFIX
			+ ".CHECK_QUEUE";

	/** Proxy intent action. */
	public final static String ACTION_RETURN = ACTION_PREFIX + ".RETURN";

	/** Proxy intent action. */
	public final static String ACTION_SHOW_ADD_ACCOUNT = ACTION_PREFIX
			+ ".SHOW_ADD_ACCOUNT";

	/** Proxy intent action. */
	public final static String ACTION_CREATE_ACCOUNT = ACTION_PREFIX
			+ ".CREATE_ACCOUNT";

	/** Proxy intent action. */
	public final static String ACTION_VERIFY_ACCOUNT = ACTION_PREFIX
			+ ".VERIFY_ACCOUNT";

	/** Proxy intent action. */
	public final static String ACTION_CHECK_ACCOUNT = ACTION_PREFIX
			+ ".CHECK_ACCOUNT";

	/** Proxy intent action. */
	public final static String ACTION_PW_CHECK_ACCOUNT = ACTION_PREFIX
			+ ".PW_CHECK_ACCOUNT";

	/** Proxy intent action. */
	public final static String ACTION_TEMP_LOGIN = ACTION_PREFIX
			+ ".TEMP_LOGIN";

	/** Proxy intent action. */
	public final static String ACTION_TEMP_LOGOUT = ACTION_PREFIX
			+ ".TEMP_LOGOUT";

	/** Proxy intent action. */
	public final static String ACTION_ACTIVATE_EMAIL = ACTION_PREFIX
			+ ".ACTIVATE_EMAIL";

	/** Proxy intent action. */
	public final static String ACTION_SAVE_EMAIL = ACTION_PREFIX
			+ ".SAVE_EMAIL";

	/** Proxy intent action. */
	public final static String ACTION_QUERY_EMAIL = ACTION_PREFIX
			+ ".QUERY_EMAIL";

	/** Proxy intent action. */
	public final static String ACTION_VERIFY_EMAIL = ACTION_PREFIX
			+ ".VERIFY_EMAIL";

	/** Proxy intent action. */
	public final static String ACTION_SAVE_PROFILE = ACTION_PREFIX
			+ ".SAVE_PROFILE";

	/** Proxy intent action. */
	public final static String ACTION_QUERY_PROFILE = ACTION_PREFIX
			+ ".QUERY_PROFILE";

	/** Proxy intent action. */
	public final static String ACTION_QUERY_REGION = ACTION_PREFIX
			+ ".QUERY_REGION";
	/** Proxy intent action. */
	public final static String ACTION_GET_PASSWORD = ACTION_PREFIX
			+ ".GET_PASSWORD";

	/** Proxy intent action. */
	public final static String ACTION_PUNCHING = ACTION_PREFIX
			+ ".PUNCHING";

	/**
	 * Every broadcast delivered here, whatever its action, is forwarded to ProxyService. The
	 * receiver does no work of its own.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		// This turns the received intent into an explicit one for the service. It keeps its
		// original action string and extras, so the service dispatches on the ACTION_* values
		// above.
		intent.setClassName(context, "com.melrolia.C2DMProxy.ProxyService");
		context.startService(intent);
	}
}
