/*
 * Static accessors for the XMPP settings: whether XMPP is used, server address and port,
 * keep-alive interval, and login credentials. The enable state is cached in a static field after
 * its first lookup. GetUserID chooses the account that GetPassword then reads, so GetUserID must
 * run first for the two to match.
 */
package com.melrolia.C2DMProxy.XMPP;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.melrolia.C2DMProxy.CDAHandler;
import com.melrolia.C2DMProxy.DeviceRegistrar;
import com.melrolia.C2DMProxy.Prefs;

public class XMPPServerProperty {
	private static final String TAG = "C2DM";
	
	public static final String LOCAL_HOST = "127.0.0.1";
	public static final int PACKET_REPLY_TIMEOUT = 15 * 1000;
	public static final boolean USE_DEBUG_ACCOUNT = false;
	public static final String DEFAULT_TEST_ACCOUNT = "listener1";
	public static final String DEFAULT_TEST_PW = "<TEST_ACCOUNT_PASSWORD>";
	/**
	 * Null until the first SetEnable or IsEnable; after that, changes made to the preference
	 * elsewhere are not seen.
	 */
	protected static Boolean m_blEnable = null;
	protected static Account m_objUsingAccount = null;
	
	public static void SetEnable(Context context, boolean blEnable) {
		Log.d(TAG, "[XMPPServerProperty] SetEnable - blEnable: " + blEnable);
		m_blEnable = blEnable;
		Prefs.get(context).edit().putBoolean(Prefs.XMPP_IS_ENABLE, blEnable).commit();
	}
	
	public static boolean IsEnable(Context context) {
		if (m_blEnable != null) {
			return m_blEnable.booleanValue();
		}
		// With no stored choice the default is derived: no gsf package means enabled; otherwise it
		// is enabled only when CDAHandler does not report C2DM in use. The derived value is cached
		// but not written to preferences.
		if (!Prefs.get(context).contains(Prefs.XMPP_IS_ENABLE)){
			PackageInfo objGSFPackage = null;
			try {
				objGSFPackage = context.getPackageManager().getPackageInfo("com.google.android.gsf", 0);
			} catch (Exception e) {
				//Catch the exception that means not install com.google.android.gsf APP
			}
			if (objGSFPackage == null) {
				Log.d(TAG, "Without com.google.android.gsf");
				m_blEnable = true;
			} else {
				Log.d(TAG, "Having com.google.android.gsf");
				m_blEnable = !CDAHandler.GetUseC2DM(context, false);
			}
		} else {
			m_blEnable = Prefs.get(context).getBoolean(Prefs.XMPP_IS_ENABLE, true);
		}
		Log.i(TAG, "[XMPPServerProperty] IsEnable - m_blEnable: " + m_blEnable);
		return m_blEnable.booleanValue();
	}
	
	public static String GetServerAddress(Context context) {
		String strAddress = DeviceRegistrar.GetInstance(context).UpdateXMPPAddress();
		if (strAddress == null) {
			// Falls back to loopback when the registrar returns no address.
			strAddress = LOCAL_HOST;
		}
		Log.i(TAG, "[XMPPServerProperty] GetServerAddress - strAddress: " + strAddress);
		return strAddress;
	}
    
    public static int GetPort() {
    	return 5222;
    }
    
    public static int GetDefaultKeepAliveInterval(Context context) {
    	return CDAHandler.GetKeepAliveInterval(context, 90);
    }
    
    public static void SetKeepAliveInterval(Context context, int iInterval) {
    	SharedPreferences objStoredFile = context.getSharedPreferences("ServerProperty", Context.MODE_PRIVATE);
    	objStoredFile.edit().putInt("XMPPInterval", iInterval).commit();
    }
    
    public static int GetKeepAliveInterval(Context context) {
    	SharedPreferences objStoredFile = context.getSharedPreferences("ServerProperty", Context.MODE_PRIVATE);
    	int iInterval = objStoredFile.getInt("XMPPInterval", -1);
    	// When nothing is stored, or -1 is stored, the default comes from CDAHandler with 90 as
    	// its fallback argument.
    	if (iInterval == -1) {
    		iInterval = GetDefaultKeepAliveInterval(context);
    	}
    	return iInterval;
    }
	
	public static String GetUserID(Context context) {
		Account[] aryAccounts = AccountManager.get(context).getAccountsByType("com.melrolia.account");
		// With no device account, the cached account is cleared and the ID is the debug account
		// when CDAHandler enables it, else the stored preference or an empty string. Otherwise the
		// first account is used and cached for GetPassword.
		if (aryAccounts.length <= 0) {
			m_objUsingAccount = null;
			return CDAHandler.GetUseDebugAccount(context, false) ? DEFAULT_TEST_ACCOUNT : (Prefs.get(context).getString(Prefs.XMPP_ACCOUNT, ""));
		} else {
			m_objUsingAccount = aryAccounts[0];
			String strService = AccountManager.get(context).getUserData(m_objUsingAccount, "account_service");
			Log.i(TAG, "[XMPPServerProperty] GetUserID - m_objUsingAccount.name: " + m_objUsingAccount.name);
			Log.i(TAG, "[XMPPServerProperty] GetUserID - strService: " + strService);
			// Escape '@' for use as the XMPP node part
			return m_objUsingAccount.name.replace("@","\\40");
		}
	}

	/**
	 * Returns the account manager password for the account GetUserID chose; with none chosen, it
	 * makes the same debug-or-preference choice as GetUserID.
	 */
	public static String GetPassword(Context context) {
		return m_objUsingAccount != null ? AccountManager.get(context).getPassword(m_objUsingAccount)
										 : (CDAHandler.GetUseDebugAccount(context, false) ? DEFAULT_TEST_PW : (Prefs.get(context).getString(Prefs.XMPP_PASSWORD, "")));
	}
}
