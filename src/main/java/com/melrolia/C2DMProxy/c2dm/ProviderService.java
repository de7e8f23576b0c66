/*
 * Bound service that hands cookie strings, tokens, server addresses, profile fields and the stored
 * account password to other apps through the IAccountProvider binder. Every binder method
 * delegates to a private *Internal method. Those methods read the first account of one type from
 * AccountManager and call DeviceRegistrar to log in or query the server. The two login methods are
 * synchronized on the service, so concurrent binder calls run their logins one at a time and never
 * interleave their writes to the shared cookie fields. Password and UserPW access is gated by the
 * GET_PASSWORD permission, checked against the calling process.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.melrolia.C2DMProxy.DeviceRegistrar;
import com.melrolia.C2DMProxy.WebService.ServerProperty;
import com.melrolia.C2DMProxy_Infocus.R;

public class ProviderService extends Service {
    private final static String TAG = "C2DM";

    /**
     * Set in onCreate, which the service lifecycle runs before any bind, so every *Internal method
     * can use it.
     */
    private AccountManager m_objAM = null;

    /**
     * Last cookie strings from the default and user logins, overwritten on each call and written
     * only inside the synchronized methods.
     */
    private String m_strDefaultCookieContainer = "";
    private String m_strUserCookieContainer = "";
    /**
     * Created while the service is constructed on the main thread, so posted runnables run on the
     * main looper and not on a binder thread.
     */
    private Handler m_objHandler = new Handler();

    @Override
    public void onCreate() {
        Log.d(TAG, "[ProviderService] - onCreate()");
        m_objAM = AccountManager.get(this);
    }

    @Override
    public IBinder onBind(Intent objIntent) {
        Log.d(TAG, "[ProviderService] - onBind()");
        // The same stub instance is returned for every bind.
        return m_objBinder;
    }

    @Override
    public boolean onUnbind(Intent objIntent) {
        Log.d(TAG, "[ProviderService] - onUnbind()");
        return super.onUnbind(objIntent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "[ProviderService] - onDestroy()");
        super.onDestroy();
    }

    /**
     * Logs in with the credentials from ServerProperty, not from the device account, and returns
     * whatever Login returns, including null or an empty string.
     */
    private synchronized String GetDefaultCookieContainerInternal() {
        Log.d(TAG, "[ProviderService] - GetDefaultCookieContainerInternal()");

        String strUserID = "";
        String strPassword = "";
        m_strDefaultCookieContainer = "";
        strUserID = ServerProperty.GetUserID();
        strPassword = ServerProperty.GetPassword();

        m_strDefaultCookieContainer = DeviceRegistrar.GetInstance(this).Login(strUserID, strPassword, null, m_strDefaultCookieContainer, false);

        return m_strDefaultCookieContainer;
    }

    /**
     * Returns null when there is no account, when Login returns null (the account is removed), or
     * when the email is unvalidated. Returns "" when login or the validation query fails, and
     * returns the cookie string otherwise.
     */
    private synchronized String GetUserCookieContainerInternal() {
        Log.d(TAG, "[ProviderService] - GetUserCookieContainerInternal()");

        String strUserID = "";
        String strPassword = "";
        boolean blActivated = false;
        String strReturnCookieContainer = null;

        // Only the first account of this type is used, here and in every other method.
        Account[] aryAccounts = m_objAM.getAccountsByType("com.melrolia.account");

        if (aryAccounts.length > 0) {
            strUserID = aryAccounts[0].name;
            strPassword = m_objAM.getPassword(aryAccounts[0]);
            blActivated = Boolean.parseBoolean(m_objAM.getUserData(aryAccounts[0], "account_activated"));
        } else {
            Log.e(TAG, "Without account");
            return strReturnCookieContainer;
        }

        m_strUserCookieContainer = "";
        // Clearing the field first means Login always receives an empty container, so no stale
        // cookie is carried into the new login.
        m_strUserCookieContainer = DeviceRegistrar.GetInstance(this).Login(strUserID, strPassword, null, m_strUserCookieContainer, false);

        // account is removed
        if (m_strUserCookieContainer == null) {
            Log.w(TAG, "Account removed");

            // Removal is requested asynchronously, with no callback and no handler.
            m_objAM.removeAccount(aryAccounts[0], null, null);
            
            // A Toast needs a looper thread, and binder threads have none, so the toast is posted
            // through the main-thread handler.
            m_objHandler.postDelayed(new Runnable() {
                public void run() {
                    Toast toast = Toast.makeText(ProviderService.this, R.string.account_removed, Toast.LENGTH_LONG);
                    toast.show();
                }
            }, 100);

            return strReturnCookieContainer;
        }

        // Login fail
        if (m_strUserCookieContainer.equals("")) {
            Log.e(TAG, "Login fail");

            return "";
        }

        // confirm email if needed
        if (!blActivated) {
            String strServerURL = DeviceRegistrar.GetInstance(this).GetLoginAddress();
            // The check runs only while the stored flag is false, so a server round trip happens
            // only until validation is first seen as true.
            Object objResult = DeviceRegistrar.GetInstance(this).GetUserProfile(strServerURL, m_strUserCookieContainer, "EMailValidated");
            if (objResult == null || objResult.toString().equals("")) {
                Log.e(TAG, "Get EMailValidated fail");
                return "";
            }
            
            // A reply other than true or false stores nothing and falls through, so the cookie is
            // still returned.
            if (objResult.toString().toLowerCase().equals("true")) {
	            m_objAM.setUserData(aryAccounts[0], "account_activated", Boolean.toString(true));
            } else if (objResult.toString().toLowerCase().equals("false")) {
            	Log.e(TAG, "Account is not activated");
            	
            	Intent objIntent = new Intent();
    	        objIntent.setClass(this, MelroliaAccountAuthenticatorActivity.class);
    	        objIntent.setAction("com.melrolia.C2DMProxy.c2dm.intent.VERIFY_EMAIL");
    	        objIntent.putExtra("login_account", strUserID);
    	        objIntent.putExtra("login_account_pw", strPassword);
    	        objIntent.putExtra("email", strUserID);
    	        objIntent.putExtra("creating", false);
    	        // Required because this is a service context, which cannot start an activity
    	        // without a new task.
    	        objIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        startActivity(objIntent);
    	
            	return strReturnCookieContainer;
            }
        }
        
        // clear account alarm
        NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Reached only once the account is activated, or when the validation reply was neither
        // true nor false, and then the notification with id 1 is cleared.
        nm.cancel(1);

        strReturnCookieContainer = m_strUserCookieContainer;
        
        return strReturnCookieContainer;
    }

    /**
     * Extracts the value of the session cookie by a case-insensitive search. For example, "a=1;
     * ASP.NET_SessionId=abc; b=2" gives a start of 5, so the value runs from 5+18=23 up to the ';'
     * at 26, and the result is "abc".
     */
    private String GetAccessTokenInternal(String strCookieContainer) {
        Log.d(TAG, "[ProviderService] - GetAccessTokenInternal()");

        String strAccessToken = null;

        if (strCookieContainer != null && !strCookieContainer.equals("")) {
            String strTokenKey = "ASP.NET_SessionId=";
            int iTokenStart = strCookieContainer.toLowerCase().indexOf(strTokenKey.toLowerCase());
            // When the key is missing, the start is -1, and the guard below rejects the result.
            // When the key is the last cookie with no trailing ';', the end is -1 and null is
            // returned.
            int iTokenEnd = strCookieContainer.toLowerCase().indexOf(";", iTokenStart);

            if (iTokenStart != -1 && iTokenEnd != -1) {
                strAccessToken = strCookieContainer.substring(iTokenStart + strTokenKey.length(), iTokenEnd);
            } else {
                Log.e(TAG, "strCookieContainer incorrect");
            }
        } else {
            Log.e(TAG, "strCookieContainer is invalid");
        }

        return strAccessToken;
    }

    /**
     * The cookie only gates the call, and the returned address does not depend on its contents.
     */
    private String GetEntryURLInternal(String strCookieContainer) {
        Log.d(TAG, "[ProviderService] - GetEntryURLInternal()");

        String strEntryURL = null;

        if (strCookieContainer != null && !strCookieContainer.equals("")) {
            strEntryURL = DeviceRegistrar.GetInstance(this).GetLoginAddress();
        } else {
            Log.e(TAG, "strCookieContainer is invalid");
        }

        return strEntryURL;
    }

    private String GetProfileInternal(String strServerURL, String strCookieContainer, String strField) {
        Log.d(TAG, "[ProviderService] - GetProfileInternal() strField: " + strField);

        String strValue = null;

        // Only the UserPW field needs the permission. checkCallingOrSelfPermission tests the
        // binder caller, or this app itself when the call is local.
        if (strField.equals("UserPW")) {
            if (checkCallingOrSelfPermission("com.melrolia.C2DMProxy.permission.GET_PASSWORD") != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permission " + "com.melrolia.C2DMProxy.permission.GET_PASSWORD" + " is required");
                return null;
            }
        }

        // The caller supplies the server address here, unlike GetUserProfileInternal.
        Object objProfile = DeviceRegistrar.GetInstance(this).GetUserProfile(strServerURL, strCookieContainer, strField);

        if (objProfile != null) {
            strValue = objProfile.toString();
        } else {
            Log.e(TAG, "Query profile error");
        }

        return strValue;
    }

    /**
     * Returns null when the permission is missing or when there is no account.
     */
    private String GetUserPasswordInternal() {
        Log.d(TAG, "[ProviderService] - GetUserPasswordInternal()");

        String strPassword = null;

        if (checkCallingOrSelfPermission("com.melrolia.C2DMProxy.permission.GET_PASSWORD") != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Permission " + "com.melrolia.C2DMProxy.permission.GET_PASSWORD" + " is required");
            return strPassword;
        }

        Account[] aryAccounts = m_objAM.getAccountsByType("com.melrolia.account");

        if (aryAccounts.length > 0) {
            strPassword = m_objAM.getPassword(aryAccounts[0]);
        } else {
            Log.d(TAG, "Without user account");
        }

        return strPassword;
    }

    /**
     * The permission that guards the password read also guards this write. With no account, the
     * call does nothing.
     */
    private void UpdateUserPasswordInternal(String strUserPW) {
        Log.d(TAG, "[ProviderService] - UpdateUserPasswordInternal()");

        if (checkCallingOrSelfPermission("com.melrolia.C2DMProxy.permission.GET_PASSWORD") != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "Permission " + "com.melrolia.C2DMProxy.permission.GET_PASSWORD" + " is required");
            return;
        }

        Account[] aryAccounts = m_objAM.getAccountsByType("com.melrolia.account");

        if (aryAccounts.length > 0) {
            m_objAM.setPassword(aryAccounts[0], strUserPW);
        } else {
            Log.d(TAG, "Without user account");
        }
    }

    /**
     * As in GetEntryURLInternal, the cookie only gates the lookup of the address for the named
     * service.
     */
    private String GetServerURLInternal(String strCookieContainer, String strServiceName) {
        Log.d(TAG, "[ProviderService] - GetServerURLInternal()");

        String strServerURL = null;

        if (strCookieContainer != null && !strCookieContainer.equals("")) {
            strServerURL = DeviceRegistrar.GetInstance(this).GetServiceAddress(strServiceName);
        } else {
            Log.e(TAG, "strCookieContainer is invalid");
        }

        return strServerURL;
    }

    /**
     * Reads only the locally stored flag with no server call, and clears notification 1 as a side
     * effect when the flag is true.
     */
    private boolean IsUserActivatedInternal() {
        Log.d(TAG, "[ProviderService] - IsUserActivatedInternal()");

        boolean blActivated = false;

        Account[] aryAccounts = m_objAM.getAccountsByType("com.melrolia.account");

        if (aryAccounts.length > 0) {
            blActivated = Boolean.parseBoolean(m_objAM.getUserData(aryAccounts[0], "account_activated"));
        }

        if (blActivated) {
            // clear account alarm
            NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(1);
        }
        
        return blActivated;
    }

    /**
     * Same permission rule as GetProfileInternal, but the server address is always the login
     * address.
     */
    private String GetUserProfileInternal(String strCookieContainer, String strField) {
        Log.d(TAG, "[ProviderService] - GetUserProfileInternal()");

        String strValue = null;

        if (strField.equals("UserPW")) {
            if (checkCallingOrSelfPermission("com.melrolia.C2DMProxy.permission.GET_PASSWORD") != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Permission " + "com.melrolia.C2DMProxy.permission.GET_PASSWORD" + " is required");
                return null;
            }
        }

        String strServerURL = DeviceRegistrar.GetInstance(this).GetLoginAddress();
        Object objProfile = DeviceRegistrar.GetInstance(this).GetUserProfile(strServerURL, strCookieContainer, strField);

        if (objProfile != null) {
            strValue = objProfile.toString();
        } else {
            Log.e(TAG, "Query profile error");
        }

        return strValue;
    }

    /**
     * These methods run on binder threads. Each SessionID method and its CookieContainer
     * counterpart route to the same internal call, so both return the full cookie string.
     */
    private final IAccountProvider.Stub m_objBinder = new IAccountProvider.Stub() {
        @Override
        public String GetDefaultSessionID() {
            return GetDefaultCookieContainerInternal();
        }

        @Override
        public String GetDefaultCookieContainer() {
            return GetDefaultCookieContainerInternal();
        }

        @Override
        public String GetUserSessionID() {
            return GetUserCookieContainerInternal();
        }

        @Override
        public String GetUserCookieContainer() {
            return GetUserCookieContainerInternal();
        }

        @Override
        public String GetAccessToken(String strCookieContainer) {
            return GetAccessTokenInternal(strCookieContainer);
        }

        @Override
        public String GetEntryURL(String strCookieContainer) {
            return GetEntryURLInternal(strCookieContainer);
        }

        @Override
        public String GetProfile(String strServerURL, String strCookieContainer, String strField) {
            return GetProfileInternal(strServerURL, strCookieContainer, strField);
        }

        @Override
        public String GetUserPassword() {
            return GetUserPasswordInternal();
        }

        @Override
        public void UpdateUserPassword(String strUserPW) {
            UpdateUserPasswordInternal(strUserPW);
        }

        @Override
        public String GetServerURL(String strCookieContainer, String strServiceName) {
            return GetServerURLInternal(strCookieContainer, strServiceName);
        }

        @Override
        public boolean IsUserActivated() {
            return IsUserActivatedInternal();
        }

        @Override
        public String GetUserProfile(String strCookieContainer, String strField) {
            return GetUserProfileInternal(strCookieContainer, strField);
        }
    };
}
