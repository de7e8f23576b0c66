/*
 * Answers which server and account the web-service client uses. The entry URL and its default flag
 * are kept in a private preferences file. Storing a URL through SetEnrtyServerURL also raises an
 * in-memory flag, which IsURLUpdated and ResetURLUpdated let a caller notice once.
 */
package com.melrolia.C2DMProxy.WebService;

import android.content.Context;
import android.content.SharedPreferences;

import com.melrolia.C2DMProxy.CDAHandler;

/**
 * Backend settings. The entry URL is the one stored from the settings dialog, else the configured
 * server followed by "Login.asmx". The app logs in with its own listener account first.
 */
public class ServerProperty
{
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String DEFAULT_USER_ID = "listener1";
	private static final String DEFAULT_PASSWORD = "listener1";
	private static final String DEFAULT_SERVER_URL = "http://localhost/";
	private static final String ENTRY_URL = "EntryServerURL";
	private static final String ENTRY_URL_IS_DEFAULT = "EntryServerURLIsDefault";
	private static final String LAST_LOGIN_URL = "LastLoginURL";
	
	/** Set when the entry URL changed or the service URLs failed, until the next login reads it. */
	private static boolean m_blURLUpdated = false;
	
	private static SharedPreferences GetStoredFile(Context context)
	{
		return context.getSharedPreferences("ServerProperty", Context.MODE_PRIVATE);
	}
	
	public static String GetNamespace()
	{
		return NAMESPACE;
	}
	
	public static String GetUserID()
	{
		return DEFAULT_USER_ID;
	}
	
	public static String GetPassword()
	{
		return DEFAULT_PASSWORD;
	}
	
	public static String GetDefaultEnrtyServerURL(Context context)
	{
		return CDAHandler.GetServerURL(context, DEFAULT_SERVER_URL) + "Login.asmx";
	}
	
	/**
	 * With blStored the stored URL is returned even when it was stored as the default (what the
	 * dialog shows); otherwise only a URL the user set overrides the current default.
	 */
	public static String GetEnrtyServerURL(Context context, boolean blStored)
	{
		// With nothing stored, the default is used. A URL stored by the user (flag false) is
		// returned either way. A URL stored as the default (flag true) is returned only with
		// blStored; otherwise a freshly built default is returned.
		if (IsServerURLSet(context) || (blStored && HasServerURL(context)))
		{
			return GetStoredFile(context).getString(ENTRY_URL, "");
		}
		return GetDefaultEnrtyServerURL(context);
	}
	
	public static void SetEnrtyServerURL(Context context, String strURL, boolean blDefault)
	{
		GetStoredFile(context).edit().putString(ENTRY_URL, strURL).putBoolean(ENTRY_URL_IS_DEFAULT, blDefault).commit();
		NeedURLUpdate();
	}
	
	/** True once any entry URL was stored, the default included. */
	public static boolean HasServerURL(Context context)
	{
		return GetStoredFile(context).contains(ENTRY_URL);
	}
	
	/** True when the stored entry URL was set by the user rather than reset to the default. */
	public static boolean IsServerURLSet(Context context)
	{
		// A missing flag reads as true, so with nothing stored this is false.
		return !GetStoredFile(context).getBoolean(ENTRY_URL_IS_DEFAULT, true);
	}
	
	public static void SetLastLoginURL(Context context, String strURL)
	{
		GetStoredFile(context).edit().putString(LAST_LOGIN_URL, strURL).commit();
	}
	
	public static boolean IsURLUpdated()
	{
		return m_blURLUpdated;
	}
	
	public static void NeedURLUpdate()
	{
		m_blURLUpdated = true;
	}
	
	public static void ResetURLUpdated()
	{
		m_blURLUpdated = false;
	}
}
