/*
 * Runs every account, login and push-registration request between client apps and the web-service
 * backend, and reports each outcome back as an Intent. One shared instance, from GetInstance,
 * holds a set of web-service proxies that all carry the same session cookie. Login picks the
 * fastest backend endpoints through RedirectService or reuses the current ones through
 * CheckServiceURL, then copies the new cookie into every proxy. Most public request methods check
 * their arguments, start a worker thread that logs in first, call one service and send the result
 * to the caller's PendingIntent. Failed register and unregister calls are handed to a WaitingQueue
 * to retry later.
 */
package com.melrolia.C2DMProxy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.melrolia.C2DMProxy.Services.DictionaryEntry;
import com.melrolia.C2DMProxy.Services.FileHandlerWebService;
import com.melrolia.C2DMProxy.Services.GeoInfoWebService;
import com.melrolia.C2DMProxy.Services.LogWebService;
import com.melrolia.C2DMProxy.Services.LoginWebService;
import com.melrolia.C2DMProxy.Services.PingWebService;
import com.melrolia.C2DMProxy.Services.ResourcesWebService;
import com.melrolia.C2DMProxy.Services.SWImageWebService;
import com.melrolia.C2DMProxy.Services.ServerPushWebService;
import com.melrolia.C2DMProxy.WebService.ServerProperty;
import com.melrolia.C2DMProxy.WebService.WebService;
import com.melrolia.C2DMProxy.XMPP.XMPPConnectionExtend;
import com.melrolia.C2DMProxy.XMPP.XMPPServerProperty;
import com.melrolia.C2DMProxy.XMPP.XMPPService;
import com.melrolia.C2DMProxy_Infocus.R;

import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;

/**
 * Handles login, registration and account requests against the push backend
 * and keeps the backend registration id in the application preferences.
 */
public class DeviceRegistrar implements OnAccountsUpdateListener {
    /**
     * Log tag shared by every message in this class, so the whole login and registration trace can
     * be filtered under one tag.
     */
    private static final String TAG = "C2DMProxy";

    /**
     * The single shared instance, created lazily by GetInstance and reused by every caller for the
     * life of the process.
     */
    private static DeviceRegistrar m_instance = null;
    /**
     * Retry queue for push IDs whose register or unregister call failed; built once from the first
     * context passed to GetInstance and never rebuilt.
     */
    private static WaitingQueue m_objQueue = null;
    /**
     * Static re-entry flag read by onNetworkChanged; it is true only while a network change is
     * being passed to the queue.
     */
    private static boolean m_blRunNetworkChanged = false;

    /**
     * Context of the most recent GetInstance caller; used to read resources and preferences, build
     * PendingIntents and send broadcasts.
     */
    private Context m_context;
    /**
     * Device details (IDs, model, versions, SIM codes) sent as headers during service discovery
     * and in the user-device log.
     */
    private DeviceInfo m_objDeviceInfo;
    /**
     * Login endpoint proxy; it is also the one that returns the service URL list, access rights
     * and profile or account operations.
     */
    private LoginWebService m_serviceLogin;
    /**
     * Used only to measure response times of candidate URLs; its URL is changed again and again
     * while endpoints are chosen, so it holds no lasting address.
     */
    private PingWebService m_servicePing;
    private ServerPushWebService m_serviceServerPush;
    private GeoInfoWebService m_serviceGeoInfo;
    private FileHandlerWebService m_serviceFileHandler;
    private LogWebService m_serviceLog;
    private SWImageWebService m_serviceSWImage;
    private ResourcesWebService m_serviceResources;
    /**
     * Device ID, or the serial number when the device ID is null or empty; refreshed on every
     * GetInstance call and used for the auto-login account.
     */
    private String m_strDeviceID;
	/**
	 * Session cookie from the latest successful SetAccount; copied into every service proxy so
	 * they all act under the same login.
	 */
	private String m_strCookieContainer;
	/**
	 * String resource ID describing the last failure; set before each step that can fail so
	 * callers can log m_context.getString(m_iLastErrorMessage) after a false or empty result.
	 */
	private int m_iLastErrorMessage;
    
    /**
     * Extra keys for the result Intents built by the Send*Result methods below.
     */
    public static final String EXTRA_RESULT_CODE = "RESULT_CODE";
    public static final String EXTRA_URL = "URL";
    public static final String EXTRA_SERVICE_NAME = "SERVICE_NAME";
    public static final String EXTRA_RETURN_VALUE = "RETURN_VALUE";
    public static final String EXTRA_RETURN_ID = "RETURN_ID";
    public static final String EXTRA_SESSION_ID = "SESSION_ID";
    public static final String EXTRA_CLIENT_COUNT = "CLIENT_COUNT";
    
    /**
     * Action strings set on result Intents; the account and profile actions are used by the
     * per-request SendResult overloads, and ACTION_RETRY is broadcast to restart registration.
     */
    public static final String ACTION_REGISTRATION = "com.melrolia.C2DMProxy.intent.REGISTRATION";
    public static final String ACTION_ACCOUNTADDED = "com.melrolia.C2DMProxy.intent.ACCOUNTADDED";
    public static final String ACTION_RETRY = "com.melrolia.C2DMProxy.intent.RETRY";
    public static final String ACTION_ACCOUNTCHECK = "com.melrolia.C2DMProxy.intent.ACCOUNTCHECK";
    public static final String ACTION_PWACCOUNTCHECK = "com.melrolia.C2DMProxy.intent.PWACCOUNTCHECK";
    public static final String ACTION_MODIFICATION = "com.melrolia.C2DMProxy.intent.MODIFICATION";
    public static final String ACTION_CREATION = "com.melrolia.C2DMProxy.intent.CREATION";
    public static final String ACTION_VERIFICATION = "com.melrolia.C2DMProxy.intent.VERIFICATION";
    public static final String ACTION_PASSWORDGET = "com.melrolia.C2DMProxy.intent.PASSWORDGET";
    public static final String ACTION_REGIONQUERY = "com.melrolia.C2DMProxy.intent.REGIONQUERY";
    public static final String ACTION_PROFILEQUERY = "com.melrolia.C2DMProxy.intent.PROFILEQUERY";
    public static final String ACTION_EMAILQUERY = "com.melrolia.C2DMProxy.intent.EMAILQUERY";
    public static final String ACTION_EMAILSAVE = "com.melrolia.C2DMProxy.intent.EMAILSAVE";
    public static final String ACTION_EMAILVERIFY = "com.melrolia.C2DMProxy.intent.EMAILVERIFY";
    public static final String ACTION_EMAILACTIVATE = "com.melrolia.C2DMProxy.intent.EMAILACTIVATE";
    
    /**
     * Private so GetInstance stays the only way to build the object; every proxy starts with an
     * empty cookie and no URL until Login or RedirectService assigns one.
     */
    private DeviceRegistrar() {
    	m_serviceLogin = new LoginWebService();
    	m_servicePing = new PingWebService();
    	m_serviceServerPush = new ServerPushWebService();
    	m_serviceGeoInfo = new GeoInfoWebService();
    	m_serviceFileHandler = new FileHandlerWebService();
    	m_serviceLog = new LogWebService();
    	m_serviceSWImage = new SWImageWebService();
    	m_serviceResources = new ResourcesWebService();
    	m_strCookieContainer = "";
    }
    
    /**
     * Synchronized so that two threads cannot both create the singleton or the queue. Each call
     * points the instance at the caller's context and reloads the device ID, so the latest
     * caller's context is the one used afterwards.
     */
    public static synchronized DeviceRegistrar GetInstance(Context context) {
        if (m_instance == null) {
            m_instance = new DeviceRegistrar();
        }
        if (m_objQueue == null) {
            m_objQueue = new WaitingQueue(context);
        }
        m_instance.m_context = context;
        m_instance.m_objDeviceInfo = DeviceInfo.GetInstance(context);
        m_instance.m_strDeviceID = m_instance.m_objDeviceInfo.GetDeviceID();
        // Falls back to the serial number when the device gives no ID; the same fallback is
        // repeated in RedirectService and SendUserDeviceLog.
        if (m_instance.m_strDeviceID == null || m_instance.m_strDeviceID.equals("")) {
        	m_instance.m_strDeviceID = m_instance.m_objDeviceInfo.GetSerialNumber();
        }
        return m_instance;
    }
    
    protected String EncryptPassword(String strPassword, String strPasswordSeed) {
    	String strResult = strPassword;
    	String strSeed = strPasswordSeed.substring(1);
    	int iShift = Integer.parseInt(strPasswordSeed.substring(0, 1));
    	// Puts the first half of the seed before the password and the second half after it; with
    	// an odd length the extra character goes to the second half, for example seed "abc" gives
    	// "a" + password + "bc".
    	strPassword = strSeed.substring(0, strSeed.length() / 2) + strPassword + strSeed.substring(strSeed.length() / 2, strSeed.length());
    	try {
			byte[] aryPassword = strPassword.getBytes("US-ASCII");
			for (int i = 0; i < aryPassword.length; i++) {
				// Rotates right by iShift within the byte for ASCII values: 'a' is 01100001, and
				// with shift 3 it becomes 00101100. Shift 0 leaves each byte unchanged, because
				// the left-shifted copy is cut off by the byte cast.
				aryPassword[i] = (byte)((aryPassword[i] >> iShift) | (aryPassword[i] << (8 - iShift)));
			}
			// If encoding fails, the exception is printed and the plain password is returned,
			// because strResult still holds its first value.
			strResult = Base64.encodeToString(aryPassword, Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return strResult;
    }
    
    /**
     * Logs in with the stored default account and needs the "Listen" right. The current cookie is
     * passed in so a still-valid session can be kept. Returns true only when a non-empty cookie
     * comes back, and the result replaces m_strCookieContainer.
     */
    protected synchronized boolean Login(final PendingIntent objPending,
    		boolean blNeedXMPP) {
    	if (objPending != null) {
    		Log.i(TAG, "Login from " + objPending.getTargetPackage());
    	}
    	// The inner Login may already have set m_strCookieContainer itself; this assignment
    	// overwrites it with the return value, which can be "" or null on failure.
    	m_strCookieContainer = Login(ServerProperty.GetUserID(),
    			ServerProperty.GetPassword(), "Listen", m_strCookieContainer,
    			blNeedXMPP);
    	return (m_strCookieContainer != null && !m_strCookieContainer.equals(""));
    }
    
    /**
     * Logs strUser into the backend and returns its cookie. It always logs in the default account
     * first, because RedirectService needs that session to fetch service URLs, and only then
     * strUser if different. Returns the given cookie when the current URLs and rights still hold,
     * "" on most failures, and null only when the second SetAccount returns null; CreateAccount
     * and VerifyAccount turn that null into an AUTH_ISSUE result. strRight null skips the rights
     * check.
     */
    public synchronized String Login(String strUser, String strPassword,
    		String strRight, String strCookieContainer, boolean blNeedXMPP) {
    	Log.d(TAG,"[DeviceRegistrar] Login() start!! - strUser: " + strUser);
    	String[] aryRight;
    	// Preset so that any early return leaves a login failure message unless a later step sets
    	// a more specific one.
    	m_iLastErrorMessage = R.string.login_fail;
    	String strDefaultID;
		String strDefaultPassword;
		
		// Save default account
		strDefaultID = ServerProperty.GetUserID();
		strDefaultPassword = ServerProperty.GetPassword();
		
    	// Fast path: the entry URL has not changed and a login URL already exists, so the current
    	// endpoints may still be reusable with the caller's cookie.
    	if (!ServerProperty.IsURLUpdated() && m_serviceLogin.GetURL() != "") {
    		// Keep the given cookie if the service URLs are still usable
    		m_serviceLogin.SetCookieContainer(strCookieContainer);
    		// CheckServiceURL pings the current endpoints; if that fails, RedirectService tries a
    		// fresh discovery under the existing cookie. Either one must succeed before the saved
    		// rights are trusted.
    		if (CheckServiceURL(strCookieContainer, blNeedXMPP)
    				|| RedirectService(strDefaultID, strDefaultPassword, blNeedXMPP, strUser)) {
    			aryRight = m_serviceLogin.GetAccessRight();
    			if (aryRight != null && CheckAccessRight(strRight, aryRight)) {
    				Log.d(TAG,"[DeviceRegistrar] Already login");
    				// Returns the caller's cookie unchanged, so no new session is made and the
    				// proxies keep the cookie CheckServiceURL gave them.
    				return strCookieContainer;
    			}
    		}
    		// Reset m_serviceLogin.URL
    		m_serviceLogin.SetURL(ServerProperty.GetEnrtyServerURL(m_context, false));
    		ServerProperty.SetLastLoginURL(m_context, m_serviceLogin.GetURL());
    		Log.d(TAG,"[DeviceRegistrar] Reset m_serviceLogin URL to " + m_serviceLogin.GetURL());
        } else {
        	// Refresh m_serviceLogin.URL, if m_serviceLogin.URL is empty or server url updated
    		m_serviceLogin.SetURL(ServerProperty.GetEnrtyServerURL(m_context, false));
			ServerProperty.SetLastLoginURL(m_context, m_serviceLogin.GetURL());
			Log.d(TAG,"[DeviceRegistrar] m_serviceLogin.GetURL() " + m_serviceLogin.GetURL());
			// Clears the updated flag only here, after the new entry URL is applied, so the next
			// call can take the fast path again.
			ServerProperty.ResetURLUpdated();
    	}
    	
		// Assign empty cookie
		m_serviceLogin.SetCookieContainer("");
		
    	// SetAccount gives a three-way result: null and false are both treated as a failed default
    	// login here and return "".
    	Boolean blResult = m_serviceLogin.SetAccount(strDefaultID, strDefaultPassword);
    	// Login default account
    	if (blResult == null) {
    		Log.e(TAG,"[DeviceRegistrar] SetAccount fail in Login() - strDefaultID: " + strDefaultID);
    		m_iLastErrorMessage = R.string.login_fail;
    		return "";
    	} else if (!blResult) {
    		Log.e(TAG,"[DeviceRegistrar] SetAccount fail in Login() - strDefaultID: " + strDefaultID);
    		m_iLastErrorMessage = R.string.login_fail;
    		return "";
    	}
    	
    	// Assign new cookie
    	m_strCookieContainer = m_serviceLogin.GetCookieContainer();
		Log.d(TAG,"[DeviceRegistrar] m_strCookieContainer(1) assigned");
    	m_servicePing.SetCookieContainer(m_strCookieContainer);
    	m_serviceServerPush.SetCookieContainer(m_strCookieContainer);
    	m_serviceGeoInfo.SetCookieContainer(m_strCookieContainer);
    	m_serviceFileHandler.SetCookieContainer(m_strCookieContainer);
    	m_serviceLog.SetCookieContainer(m_strCookieContainer);
    	m_serviceSWImage.SetCookieContainer(m_strCookieContainer);
    	m_serviceResources.SetCookieContainer(m_strCookieContainer);
    	
    	// Service discovery runs as the default account but sends strUser in the headers, so the
    	// backend can choose endpoints for the real user.
    	if (!RedirectService(strDefaultID, strDefaultPassword, blNeedXMPP, strUser)) {
    		Log.e(TAG,"[DeviceRegistrar] RedirectService fail in Login() - strDefaultID: " + strDefaultID);
    		// Trigger re-generate URLs before login, next time
    		ServerProperty.NeedURLUpdate();
    		m_iLastErrorMessage = R.string.login_fail;
    		return m_strCookieContainer;
    	}
    	
    	// A second login is needed only when the requested user is not the default account; the
    	// endpoints found above are kept.
    	if (!strDefaultID.equals(strUser)) {
	    	// Assign empty cookie
			m_serviceLogin.SetCookieContainer("");
	    	
	    	blResult = m_serviceLogin.SetAccount(strUser, strPassword);
	    	// Login assigned user
	    	if (blResult == null) {
	    		Log.e(TAG,"[DeviceRegistrar] SetAccount fail - strUser: " + strUser);
	    		m_iLastErrorMessage = R.string.login_fail;
	    		// Returns null rather than "", so callers can tell a null SetAccount result apart
	    		// from a plain rejection.
	    		return null;
	    	} else if (!blResult) {
	    		Log.e(TAG,"[DeviceRegistrar] SetAccount fail - strUser: " + strUser);
	    		m_iLastErrorMessage = R.string.login_fail;
	    		return "";
	    	}
	    	
	    	// Assign new cookie (override to latest cookie)
	    	m_strCookieContainer = m_serviceLogin.GetCookieContainer();
			Log.d(TAG,"[DeviceRegistrar] m_strCookieContainer(2) assigned");
	    	m_servicePing.SetCookieContainer(m_strCookieContainer);
	    	m_serviceServerPush.SetCookieContainer(m_strCookieContainer);
	    	m_serviceGeoInfo.SetCookieContainer(m_strCookieContainer);
	    	m_serviceFileHandler.SetCookieContainer(m_strCookieContainer);
	    	m_serviceLog.SetCookieContainer(m_strCookieContainer);
	    	m_serviceSWImage.SetCookieContainer(m_strCookieContainer);
	    	m_serviceResources.SetCookieContainer(m_strCookieContainer);
    	}
    	
    	// Rights are read for whoever logged in last; a null array means the rights query failed
    	// and is reported with its own message.
    	aryRight = m_serviceLogin.GetAccessRight();
    	if (aryRight == null) {
    		m_iLastErrorMessage = R.string.get_access_right_fail;
    		return "";
    	}
    	// CheckAccessRight sets m_iLastErrorMessage itself when the right is missing.
    	if (!CheckAccessRight(strRight, aryRight)) {
    		return "";
    	}
    	Log.d(TAG,"[DeviceRegistrar] Login() complete!!");
		Log.d(TAG, "[DeviceRegistrar] m_strCookieContainer(3) assigned");
    	return m_strCookieContainer;
	}

    /**
     * Asks the login service for the list of (name, URL) pairs and points each proxy at the
     * fastest URL for its name. The pair list comes from a request carrying device and user
     * headers. Each candidate is pinged and kept when its time is less than or equal to the best
     * so far. A "_Redirect_" entry, honoured only when no server URL is set, moves login to
     * another host, logs in again and recurses. Returns false when the list cannot be fetched or
     * the redirected login fails.
     */
    protected synchronized Boolean RedirectService(String strUser,
			String strPassword, boolean blNeedXMPP, String strRedirectUser) {
		long lLoginResponse;
		long lServerPushResponse;
		long lGeoInfoResponse;
		long lFileHandlerResponse;
		long lLogResponse;
		long lSWImageResponse;
		long lResourcesResponse;
		long lNew;
		DictionaryEntry<String, String>[] aryURL;

		Log.d(TAG, "[DeviceRegistrar] RedirectService() start!!");
		// These headers apply only to the GetServiceURL request; they are cleared right after it
		// so later login calls do not send them.
		m_serviceLogin.AddHeader("GetServiceURL_UserID", strRedirectUser);
		m_serviceLogin.AddHeader("GetServiceURL_InternalModel",
				m_objDeviceInfo.GetInternalModel());
		m_serviceLogin.AddHeader("GetServiceURL_ImageID",
				m_objDeviceInfo.GetImageID());
		m_serviceLogin.AddHeader("GetServiceURL_Version",
				m_objDeviceInfo.GetVersionWithoutCDA());
		m_serviceLogin.AddHeader("GetServiceURL_SubVersion",
				m_objDeviceInfo.GetSubVersion());
		m_serviceLogin.AddHeader("GetServiceURL_CDAVersion",
				m_objDeviceInfo.GetCDAVersion());
		m_serviceLogin.AddHeader("GetServiceURL_MCC",
				m_objDeviceInfo.GetSimMCC());
		m_serviceLogin.AddHeader("GetServiceURL_MNC",
				m_objDeviceInfo.GetSimMNC());
		String strDeviceID = m_objDeviceInfo.GetDeviceID();
		if (strDeviceID == null || strDeviceID.equals("")) {
			strDeviceID = m_objDeviceInfo.GetSerialNumber();
		}
		// The DeviceID header is left out entirely when neither the device ID nor the serial
		// number is available.
		if (strDeviceID != null && !strDeviceID.equals("")) {
			m_serviceLogin.AddHeader("GetServiceURL_DeviceID", strDeviceID);
		}
		aryURL = m_serviceLogin.GetServiceURL();
		m_serviceLogin.ClearHeader();
		if (aryURL != null) {
			// Every best time starts at Long.MAX_VALUE, the value Ping returns on failure, so an
			// endpoint that cannot be reached is still taken when it is the only candidate for its
			// name.
			lLoginResponse = Long.MAX_VALUE;
			lServerPushResponse = Long.MAX_VALUE;
			lGeoInfoResponse = Long.MAX_VALUE;
			lFileHandlerResponse = Long.MAX_VALUE;
			lLogResponse = Long.MAX_VALUE;
			lSWImageResponse = Long.MAX_VALUE;
			lResourcesResponse = Long.MAX_VALUE;
			for (int i = 0; i < aryURL.length; i++) {
				String strKey = aryURL[i].GetKey();
				String strURL = aryURL[i].GetValue();
				// When a server URL is configured, a "_Redirect_" key falls into this branch,
				// matches no name below and is ignored, so only non-redirect entries are ranked.
				if (ServerProperty.IsServerURLSet(m_context)
						|| strKey.compareTo("_Redirect_") != 0) {
					if (strKey.compareTo("Login") == 0) {
						m_servicePing.SetURL(strURL);
	            		lNew = m_servicePing.Ping();
	            		// Using <= means that with equal times the later entry in the list wins;
	            		// the chosen login URL is also saved as the last login URL.
	            		if (lNew <= lLoginResponse) {
	            			m_serviceLogin.SetURL(strURL);
	    					ServerProperty.SetLastLoginURL(m_context,
									m_serviceLogin.GetURL());
	            			lLoginResponse = lNew;
	            		}
	            	} else if (strKey.compareTo("ServerPush") == 0) {
	            		m_servicePing.SetURL(strURL);
	            		// Reuse the login response when ServerPush shares the login base URL
	            		lNew = lLoginResponse;
            			if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "")
								.equals(strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
			            	lNew = m_servicePing.Ping();
            			}
	            		if (lNew<=lServerPushResponse) {
	            			// When XMPP is needed, each faster ServerPush host must also accept a
	            			// short XMPP connect and disconnect on the XMPP port; any exception
	            			// skips this candidate with continue and keeps the previous choice.
	            			if (blNeedXMPP) {
								try {
									// Sets Smack's global reply timeout to 15 seconds, so a host
									// that does not answer fails the probe instead of blocking for
									// the library default.
									SmackConfiguration.setPacketReplyTimeout(15 * 1000);
	            					URL objServer = new URL(strURL);
									ConnectionConfiguration objConfig = new ConnectionConfiguration(
											objServer.getHost(),
											XMPPServerProperty.GetPort());
									// Roster, presence, reconnection and debugger are turned off
									// because the connection is only opened to prove the host
									// accepts XMPP and is closed at once.
									objConfig.setRosterLoadedAtLogin(false);
									objConfig.setSendPresence(false);
		            				objConfig.setReconnectionAllowed(false);
		            				objConfig.setDebuggerEnabled(false);
		            				XMPPConnectionExtend objXMPPConnection = new XMPPConnectionExtend(
											m_context, objConfig);
									objXMPPConnection.connect();
									objXMPPConnection.disconnect();
	            				} catch (Exception e) {
									e.printStackTrace();
	            					continue;
	            				}
	            			}
	            			m_serviceServerPush.SetURL(strURL);
	            			lServerPushResponse = lNew;
	            		}
	            	} else if (strKey.compareTo("GeoInfo") == 0) {
	            		m_servicePing.SetURL(strURL);
	            		// Reuse the login response when GeoInfo shares the login base URL
	            		lNew = lLoginResponse;
            			if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "")
								.equals(strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
			            	lNew = m_servicePing.Ping();
            			}
	            		if (lNew <= lGeoInfoResponse) {
	            			m_serviceGeoInfo.SetURL(strURL);
	            			lGeoInfoResponse = lNew;
	            		}
	            	} else if (strKey.compareTo("FileHandler") == 0) {
	            		m_servicePing.SetURL(strURL);
	            		// Reuse the login response when FileHandler shares the login base URL
	            		lNew = lLoginResponse;
            			if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "")
								.equals(strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
			            	lNew = m_servicePing.Ping();
            			}
	            		if (lNew <= lFileHandlerResponse) {
	            			m_serviceFileHandler.SetURL(strURL);
	            			lFileHandlerResponse = lNew;
	            		}
	            	} else if (strKey.compareTo("Log") == 0) {
	            		m_servicePing.SetURL(strURL);
	            		// Reuse the login response when Log shares the login base URL
	            		lNew = lLoginResponse;
            			if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "")
								.equals(strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
			            	lNew = m_servicePing.Ping();
            			}
	            		if (lNew <= lLogResponse) {
	            			m_serviceLog.SetURL(strURL);
	            			lLogResponse = lNew;
	            		}
	            	} else if (strKey.compareTo("SWImage") == 0) {
	            		m_servicePing.SetURL(strURL);
	            		// Reuse the login response when SWImage shares the login base URL
	            		lNew = lLoginResponse;
            			if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "")
								.equals(strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
			            	lNew = m_servicePing.Ping();
            			}
	            		if (lNew <= lSWImageResponse) {
	            			m_serviceSWImage.SetURL(strURL);
	            			lSWImageResponse = lNew;
	            		}
	            	} else if (strKey.compareTo("Resources") == 0) {
	            		m_servicePing.SetURL(strURL);
	            		// Reuse the login response when Resources shares the login base URL
	            		lNew = lLoginResponse;
            			if (!m_serviceLogin.GetURL().toLowerCase().replace("login.asmx", "")
								.equals(strURL.toLowerCase().replace(strKey.toLowerCase() + ".asmx", ""))) {
			            	lNew = m_servicePing.Ping();
            			}
	            		if (lNew <= lResourcesResponse) {
	            			m_serviceResources.SetURL(strURL);
	            			lResourcesResponse = lNew;
	            		}
	            	}
				} else {
					m_serviceLogin.SetURL(strURL.replace("_Redirect_", "Login"));
					ServerProperty.SetLastLoginURL(m_context,
							m_serviceLogin.GetURL());
					Log.d(TAG, "[DeviceRegistrar] m_serviceLogin.GetURL() "
							+ "(Redirect) " + m_serviceLogin.GetURL());
					// Assign default cookie
					m_strCookieContainer = "";
					m_serviceLogin.SetCookieContainer(m_strCookieContainer);
					// Logs in with strUser here, which Login passes as the default account; a null
					// or false result ends discovery with a login failure.
					Boolean blResult = m_serviceLogin.SetAccount(strUser, strPassword);
					if (blResult == null) {
						Log.e(TAG, "[DeviceRegistrar] SetAccount fail in RedirectService() - strUser: "
								+ strUser);
						m_iLastErrorMessage = R.string.login_fail;
						return false;
					} else if (!blResult) {
						Log.e(TAG, "[DeviceRegistrar] SetAccount fail in RedirectService() - strUser: "
								+ strUser);
						m_iLastErrorMessage = R.string.login_fail;
						return false;
					}
					Log.d(TAG, "[DeviceRegistrar] m_strCookieContainer(Redirect1) reset");
					// Assign new cookie (override to latest cookie)
					m_strCookieContainer = m_serviceLogin.GetCookieContainer();
					Log.d(TAG, "[DeviceRegistrar] m_strCookieContainer(Redirect2) assigned");
					// The redirected session's cookie is spread to all proxies before recursing,
					// because the recursive GetServiceURL call must run under it.
					m_servicePing.SetCookieContainer(m_strCookieContainer);
					m_serviceServerPush.SetCookieContainer(m_strCookieContainer);
					m_serviceGeoInfo.SetCookieContainer(m_strCookieContainer);
					m_serviceFileHandler.SetCookieContainer(m_strCookieContainer);
					m_serviceLog.SetCookieContainer(m_strCookieContainer);
					m_serviceSWImage.SetCookieContainer(m_strCookieContainer);
					m_serviceResources.SetCookieContainer(m_strCookieContainer);
					// Recursion repeats discovery against the new login host; it keeps going until
					// a list without an honoured "_Redirect_" entry comes back.
					if (!RedirectService(strUser, strPassword, blNeedXMPP,
							strRedirectUser)) {
						return false;
					}
					// Stops the loop because the recursive call has already set every endpoint
					// from the redirected host's list.
					break;
				}
			}
		} else {
			// A null URL list is the only case where this method sets the service-URL failure
			// message itself.
			m_iLastErrorMessage = R.string.get_service_url_fail;
			return false;
		}
		return true;
	}

    /**
     * Decides whether the existing endpoints can be reused with strCookieContainer. It needs
     * login, ServerPush and GeoInfo URLs to be set and reachable. A ServerPush or GeoInfo host
     * that is the same as the login host is not pinged again. With blNeedXMPP, it returns true at
     * once when XMPPService is already connected, otherwise it tries a test XMPP connect.
     */
    protected synchronized boolean CheckServiceURL (String strCookieContainer, boolean blNeedXMPP) {
    	Log.d(TAG,"[DeviceRegistrar] CheckServiceURL() start!!");
    	if (m_serviceLogin.GetURL() == "" ||
    		m_serviceServerPush.GetURL() == "" ||
    		m_serviceGeoInfo.GetURL() == "" ) {
    		return false;
		}
    	//Assume all the service are under same cookie
    	m_serviceLogin.SetCookieContainer(strCookieContainer);
    	m_serviceServerPush.SetCookieContainer(strCookieContainer);
    	m_serviceGeoInfo.SetCookieContainer(strCookieContainer);
    	m_serviceFileHandler.SetCookieContainer(strCookieContainer);
    	m_serviceLog.SetCookieContainer(strCookieContainer);
    	m_serviceSWImage.SetCookieContainer(strCookieContainer);
    	m_serviceResources.SetCookieContainer(strCookieContainer);
    	//Check URL of LoginWebService
    	m_servicePing.SetURL(m_serviceLogin.GetURL());
    	// Ping returns Long.MAX_VALUE for an unreachable URL, and that is treated as failure.
    	if (m_servicePing.Ping()==Long.MAX_VALUE) {
    		return false;
    	}
    	m_servicePing.SetURL(m_serviceServerPush.GetURL());
    	// Compares hosts only, ignoring the path, so a second service on the same host as a
    	// reachable login URL is assumed reachable too.
    	if (!SameTwoHosts(m_serviceLogin.GetURL(),m_servicePing.GetURL())) {
	    	if (m_servicePing.Ping()==Long.MAX_VALUE) {
	    		return false;
	    	}
    	}
    	m_servicePing.SetURL(m_serviceGeoInfo.GetURL());
    	if (!SameTwoHosts(m_serviceLogin.GetURL(),m_servicePing.GetURL())) {
	    	if (m_servicePing.Ping()==Long.MAX_VALUE) {
	    		return false;
	    	}
    	}
    	if (blNeedXMPP) {
    		// A live XMPP connection already proves the ServerPush host works, so the probe
    		// connection is skipped.
    		if (XMPPService.IsConnected()) {
    			return true;
    		}
    		try {
    			SmackConfiguration.setPacketReplyTimeout(15*1000);
				URL objServer = new URL(m_serviceServerPush.GetURL());
				ConnectionConfiguration objConfig = new ConnectionConfiguration(objServer.getHost(),XMPPServerProperty.GetPort());
				objConfig.setRosterLoadedAtLogin(false);
				objConfig.setSendPresence(false);
				objConfig.setReconnectionAllowed(false);
				objConfig.setDebuggerEnabled(false);
				XMPPConnectionExtend objXMPPConnection = new XMPPConnectionExtend(m_context, objConfig);
				objXMPPConnection.connect();
				objXMPPConnection.disconnect();
			} catch (Exception e) {
				// Unlike RedirectService, a failed probe here is not printed; it simply sends
				// Login down the full rediscovery path.
				return false;
			}
    	}
    	return true;
    }
    
    protected boolean SameTwoHosts (String strURL1, String strURL2) {
    	try {
			URL objURL1 = new URL(strURL1);
			URL objURL2 = new URL(strURL2);
			if (objURL1.getHost().toLowerCase().equals(objURL2.getHost()
					.toLowerCase())) {
				return true;
			}
		} catch (Exception e) {
		}
    	return false;
    }
    
    /**
     * Returns true when strTarget is null, which skips the check, or when it is one of the granted
     * rights, matched exactly and case-sensitively. A missing right sets the matching message and
     * returns false. aryRight must not be null when strTarget is set.
     */
    protected synchronized boolean CheckAccessRight (String strTarget, String[] aryRight) {
    	if (strTarget != null) {
    		boolean blHasRight = false;
    		for(int i=0; i<aryRight.length; i++){
    			if (aryRight[i].compareTo(strTarget)==0) {
    				blHasRight = true;
    				break;
    			}
    		}
    		if (!blHasRight) {
        		m_iLastErrorMessage = R.string.without_access_right;
        		return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Logs in with the default account and an XMPP probe, then returns the host name of the chosen
     * ServerPush URL. Returns null if login fails or that URL cannot be parsed.
     */
    public synchronized String UpdateXMPPAddress() {
    	String strHost;
    	
    	Log.d(TAG,"UpdateXMPPAddress");
    	strHost = null;
    	if (!Login(null, true)) {
    		Log.d(TAG,m_context.getString(m_iLastErrorMessage));
    	} else {
    		try {
    			strHost = (new URL(m_serviceServerPush.GetURL())).getHost();
    		} catch (Exception e) {
    		}
    	}
    	return strHost;
    }
    
    /**
     * Returns the login URL currently in use, which may be the entry URL or one picked by
     * RedirectService; null is returned only if reading it throws.
     */
    public synchronized String GetLoginAddress() {
    	String strURL;
    	
    	Log.d(TAG,"GetLoginAddress");
    	strURL = null;
    	try {
    		strURL = m_serviceLogin.GetURL();
    	} catch (Exception e) {
    	}
    	return strURL;
    }
    
    /**
     * Finds the proxy field by name through reflection: "GeoInfo" reads m_serviceGeoInfo. Any
     * unknown name or failed cast is printed and null is returned, so callers must pass the field
     * suffix exactly as declared.
     */
    public synchronized String GetServiceAddress(String strServiceName) {
    	String strURL;
    	
    	Log.d(TAG,"GetServiceAddress");
    	strURL = null;
    	try {
	    	Field objTargetField = getClass().getDeclaredField("m_service" + strServiceName);
	    	WebService objTargetService = (WebService) objTargetField.get(this);
	    	strURL = objTargetService.GetURL();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return strURL;
    }
    
    /**
     * Reads one profile field with a throwaway LoginWebService bound to the caller's URL and
     * session, so the shared proxies and cookie are left untouched. Returns the value of the first
     * entry whose key matches strField, or null when the query fails or the field is missing.
     */
    public synchronized Object GetUserProfile (String strURL, String strSessionID, String strField) {
    	DictionaryEntry<String, Object>[] aryProfile;
    	ArrayList<String> aryFields;
    	String[] aryStringFields;
    	LoginWebService serviceLogin;
    	
    	aryFields = new ArrayList<String>();
    	aryFields.add(strField);
    	// The array only sets the element type for toArray; with one field, toArray fills it as
    	// is.
    	aryStringFields = new String[aryFields.size()];
    	serviceLogin = new LoginWebService();
    	serviceLogin.SetURL(strURL);
    	serviceLogin.SetCookieContainer(strSessionID);
		aryProfile = serviceLogin.QueryProfile(aryFields.toArray(aryStringFields));
		if (aryProfile != null) {
	    	for (int i=0; i<aryProfile.length; i++) {
				if (aryProfile[i].GetKey().equals(strField)) {
					return (aryProfile[i].GetValue());
				}
			}
		}
    	return null;
    }
    
    /**
     * Registers strPushID for push delivery on this device and reports REGISTER_SUCCESS with the
     * ServerPush URL. When no account of the required type exists, it either reports
     * ACCOUNT_MISSING or, if auto login is allowed, starts VerifyAccount with a password made from
     * the device ID. When there is no backend registration ID yet, it asks C2DMessaging to
     * register instead. Otherwise a worker thread logs in and calls AddToListen.
     */
    public synchronized void Register(final String strPushID,final DictionaryEntry<String, String>[] objDeviceInfo,final PendingIntent objPending) {
    	if (strPushID == null || strPushID.equals("") || objPending == null || objDeviceInfo == null) {
    		Log.e(TAG,"Register - Parameter is not correct");
    		// With a null objPending this SendResult overload returns without sending anything, so
    		// bad arguments from such a caller are only logged.
    		SendResult(ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	String strAccountType = C2DMessaging.GetAccountType(m_context);
    	Account[] aryAccounts = AccountManager.get(m_context).getAccountsByType(strAccountType);
    	if (aryAccounts.length <= 0) {
    		// Missing accounts are only tolerated for the "com.melrolia.account" type; any other
    		// type reports ACCOUNT_MISSING through a plain broadcast, without the caller's
    		// PendingIntent.
    		if (!strAccountType.equals("com.melrolia.account")) {
        		Log.i(TAG,"Register - Without account & not com.melrolia");
        		SendResult(ResultCode.ACCOUNT_MISSING);
        		return;
    		} else if (!CDAHandler.GetUseDebugAccount(m_context, false)&& !Prefs.get(m_context).contains(Prefs.XMPP_ACCOUNT)) {
    			if (!CDAHandler.GetNoNeedAccount(m_context, true)) {
            		Log.i(TAG,"Register - Without account & not auto login");
            		SendResult(ResultCode.ACCOUNT_MISSING);
            		return;
    			} else {
    	    		Log.i(TAG,"Register - Without account & use auto login");
    				// Generate password
    				String strPassword = m_strDeviceID;
    				try {
    					byte[] aryRegID = m_strDeviceID.getBytes("US-ASCII");
    					for (int i = 0; i < aryRegID.length; i++) {
    						aryRegID[i] = (byte)((aryRegID[i] << 6) | (aryRegID[i] >> 2));
    					}
    					strPassword = Base64.encodeToString(aryRegID, Base64.NO_WRAP);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    	    		// Registration stops here; a successful VerifyAccount stores the XMPP account
    	    		// and broadcasts ACTION_RETRY, which starts registration again. The empty
    	    		// broadcast PendingIntent only satisfies VerifyAccount's non-null check.
    	    		VerifyAccount(m_strDeviceID, strPassword, true, PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
    	    		return;
    			}
    		}
    	}
    	final String strRegID = C2DMessaging.getRegistrationId(m_context);
		if (strRegID == null || strRegID.equals("")) {
			Log.i(TAG,"Register - strRegID is empty");
			// Registration finishes later: the new registration ID comes back through
			// registerWithServer, which broadcasts ACTION_RETRY.
			C2DMessaging.register(m_context);
		} else {
			Log.d(TAG,"Register - strPushID: " + strPushID + ", strRegID: " + strRegID);
			// The worker runs after this synchronized method returns and takes the lock again only
			// inside Login and AddToListen, so other requests may run between those two calls.
			new Thread(new Runnable() {
				public void run() {
					if (!Login(objPending, false)) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						// Failed logins are queued with true (register) so WaitingQueue can retry
						// when conditions change.
						m_objQueue.AddToQueue(strPushID, objPending, true);
						return;
					}
					final Boolean blResult = m_serviceServerPush.AddToListen(strRegID, strPushID, objDeviceInfo, C2DMessaging.GetClientType(m_context));
					// A null AddToListen result is final and reported as REGISTER_FAIL, while
					// false is treated as temporary and queued for retry.
					if (blResult == null) {
						Log.i(TAG,"AddToListen fail");
						SendResult(ResultCode.REGISTER_FAIL, objPending);
						return;
					} else if (!blResult) {
						Log.i(TAG,"AddToListen fail");
						m_objQueue.AddToQueue(strPushID, objPending, true);
						return;
					}
					SendResult(ResultCode.REGISTER_SUCCESS, m_serviceServerPush.GetURL(), objPending);
				}
			}).start();
		}
    }
    
    /**
     * Removes strPushID from push delivery on a worker thread. With no registration ID nothing can
     * be listening, so success is reported at once. Login or RemoveFromListen failures are queued
     * with false (unregister) for retry.
     */
    public synchronized void Unregister(final String strPushID, final PendingIntent objPending) {
    	if (strPushID == null || strPushID.equals("") || objPending == null) {
    		Log.e(TAG,"Unregister - Parameter is not correct");
    		SendResult(ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	final String strRegID = C2DMessaging.getRegistrationId(m_context);
		if (strRegID == null || strRegID.equals("")) {
			Log.d(TAG,"Unregister - strRegID is empty");
			SendResult(ResultCode.UNREGISTER_SUCCESS, objPending);
		} else {
			Log.d(TAG,"Unregister - strPushID: " + strPushID + ", strRegID: " + strRegID);
			new Thread(new Runnable() {
				public void run() {
					if (!Login(objPending, false)) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						m_objQueue.AddToQueue(strPushID, objPending, false);
						return;
					}
					if (!m_serviceServerPush.RemoveFromListen(strRegID, strPushID)) {
						Log.i(TAG,"RemoveFromListen fail");
						m_objQueue.AddToQueue(strPushID, objPending, false);
						return;
					}
					SendResult(ResultCode.UNREGISTER_SUCCESS, objPending);
				}
			}).start();
		}
    }
    
    /**
     * Creates a backend account and its XMPP account, then reports the XMPP service name. The
     * default account always logs in first. For a manual request, AccountRegister creates the user
     * and a login as that user checks it. With blAutoLogin, the account is assumed to exist and
     * only the XMPP account is created. The credentials are then saved and ACTION_RETRY restarts
     * registration.
     */
    public synchronized void CreateAccount (final String strUser, final String strPassword, final boolean blAutoLogin, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strPassword == null || objPending == null) {
    		Log.e(TAG,"CreateAccount - Parameter is not correct");
    		SendResult(ACTION_CREATION,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"CreateAccount - strUser: " + strUser);
    	new Thread(new Runnable() {
			public void run() {
				if (!Login(null, false)) {
					Log.d(TAG,m_context.getString(m_iLastErrorMessage));
					if (blAutoLogin) {
						// Auto-login failures are queued under the "AutoLogin" key so the queue
						// can try again, while manual requests get an immediate failure.
						m_objQueue.AddToQueue("AutoLogin", objPending, true);
					} else {
						SendResult(ACTION_CREATION,ResultCode.CREATE_ACCOUNT_FAIL, objPending);
					}
					return;
				}
				if (!blAutoLogin) {
					// AccountRegister's null result is reported as an auth issue, and false as a
					// plain failure.
					Boolean blResult = m_serviceLogin.AccountRegister (strUser, strPassword);
					if (blResult == null) {
						Log.d(TAG,"CreateAccount - CREATE_ACCOUNT_AUTH_ISSUE");
						SendResult(ACTION_CREATION,ResultCode.CREATE_ACCOUNT_AUTH_ISSUE, objPending);
						return;
					} else if (!blResult) {
						SendResult(ACTION_CREATION,ResultCode.CREATE_ACCOUNT_FAIL, objPending);
						return;
					}
					// A null right skips the rights check, because a new user only has to be able
					// to log in. The "" cookie forces a fresh session for this user.
					String strSessionID = Login(strUser, strPassword, null, "", false);
					if (strSessionID == null) {
						Log.d(TAG,"CreateAccount - CREATE_ACCOUNT_AUTH_ISSUE");
						SendResult(ACTION_CREATION,ResultCode.CREATE_ACCOUNT_AUTH_ISSUE, objPending);
						return;
					}	else if (strSessionID.equals("")){
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						if (blAutoLogin) {
							m_objQueue.AddToQueue("AutoLogin", objPending, true);
						} else {
							SendResult(ACTION_CREATION,ResultCode.CREATE_ACCOUNT_FAIL, objPending);
						}
						return;
					}
				} 
				Log.i(TAG,"CreateAccount - Create XMPP Account");
				// The returned XMPP service name decides the outcome: null means failure, "" means
				// an auth issue, and anything else is the domain used to build the stored account
				// name.
				final String strService = m_serviceServerPush.CreateAccount (strUser, strPassword);
				if (strService == null) {
					SendResult(ACTION_CREATION,ResultCode.CREATE_ACCOUNT_FAIL, objPending);
				} else if (strService.equals("")) {
					Log.d(TAG,"CreateAccount - Create XMPP Account - CREATE_ACCOUNT_AUTH_ISSUE");
					SendResult(ACTION_CREATION,ResultCode.CREATE_ACCOUNT_AUTH_ISSUE, objPending);
				} else {
					// Sent before the result, so the device log reaches the log service while this
					// user's session is still active.
					SendUserDeviceLog(strUser);
					SendAccountResult(ACTION_CREATION,ResultCode.CREATE_ACCOUNT_SUCCESS, objPending, strService);
					if (blAutoLogin) {
						Prefs.get(m_context).edit()
						.putString(Prefs.XMPP_ACCOUNT, strUser.toLowerCase() + "@" + strService)
						.putString(Prefs.XMPP_PASSWORD, strPassword)
						.commit();
						Log.i(TAG,"Retry because account auto added");
						Intent intentRetry = new Intent(ACTION_RETRY);
						// FLAG_INCLUDE_STOPPED_PACKAGES together with setPackage sends the retry
						// only to this app, and reaches it even if it is in the stopped state.
						intentRetry.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						intentRetry.setPackage(m_context.getPackageName());
						m_context.sendBroadcast(intentRetry);
					}
				}
			}
    	}).start();
    }
    
    /**
     * Checks that an existing user can use the push service and reports the XMPP service name.
     * Auto login relies on the default account session, while a manual request logs in as the
     * user. If ServerPush's VerifyAccount gives "" the XMPP account is created on the spot. With
     * blAutoLogin, success stores the credentials and broadcasts ACTION_RETRY, as CreateAccount
     * does.
     */
    public synchronized void VerifyAccount (final String strUser, final String strPassword, final boolean blAutoLogin, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strPassword == null || objPending == null) {
    		Log.e(TAG,"VerifyAccount - Parameter is not correct");
    		SendResult(ACTION_VERIFICATION,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"VerifyAccount - strUser: " + strUser);
    	new Thread(new Runnable() {
			public void run() {
				if (blAutoLogin) {
					if (!Login(null, false)) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						m_objQueue.AddToQueue("AutoLogin", objPending, true);
						return;
					}
				} else {
					// Here a null login result means the user's own SetAccount returned null and
					// is reported as an auth issue, and "" is a plain verification failure.
					String strSessionID = Login(strUser, strPassword, null, "", false);
					if (strSessionID == null) {
						Log.d(TAG,"VerifyAccount - VERIFY_ACCOUNT_AUTH_ISSUE");
						SendResult(ACTION_VERIFICATION,ResultCode.VERIFY_ACCOUNT_AUTH_ISSUE, objPending);
						return;
					} 	else if (strSessionID.equals("")){
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_VERIFICATION,ResultCode.VERIFY_ACCOUNT_FAIL, objPending);
						return;
					}
				}
				String strService = m_serviceServerPush.VerifyAccount (strUser, strPassword);
				if (strService == null) {
					SendResult(ACTION_VERIFICATION,ResultCode.VERIFY_ACCOUNT_FAIL, objPending);
				} else if (strService.equals("")) {
					Log.i(TAG,"VerifyAccount - Create XMPP Account");
					strService = m_serviceServerPush.CreateAccount (strUser, strPassword);
					if (strService == null) {
						SendResult(ACTION_VERIFICATION,ResultCode.VERIFY_ACCOUNT_FAIL, objPending);
					} else if (strService.equals("")) {
						Log.d(TAG,"VerifyAccount - Create XMPP Account - VERIFY_ACCOUNT_AUTH_ISSUE");
						SendResult(ACTION_VERIFICATION,ResultCode.VERIFY_ACCOUNT_AUTH_ISSUE, objPending);
					} else {
						SendUserDeviceLog(strUser);
						SendAccountResult(ACTION_VERIFICATION,ResultCode.VERIFY_ACCOUNT_SUCCESS, objPending, strService);
						if (blAutoLogin) {
				   			Prefs.get(m_context).edit()
							.putString(Prefs.XMPP_ACCOUNT, strUser.toLowerCase() + "@" + strService)
							.putString(Prefs.XMPP_PASSWORD, strPassword)
							.commit();
				   			Log.i(TAG,"Retry because XMPP account auto added");
							Intent intentRetry = new Intent(ACTION_RETRY);
							intentRetry.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
							intentRetry.setPackage(m_context.getPackageName());
							m_context.sendBroadcast(intentRetry);
						}
					}
				} else {
					SendUserDeviceLog(strUser);
					SendAccountResult(ACTION_VERIFICATION,ResultCode.VERIFY_ACCOUNT_SUCCESS, objPending, strService);
					if (blAutoLogin) {
			   			Prefs.get(m_context).edit()
						.putString(Prefs.XMPP_ACCOUNT, strUser.toLowerCase() + "@" + strService)
						.putString(Prefs.XMPP_PASSWORD, strPassword)
						.commit();
			   			Log.i(TAG,"Retry because account auto verified");
						Intent intentRetry = new Intent(ACTION_RETRY);
						intentRetry.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						intentRetry.setPackage(m_context.getPackageName());
						m_context.sendBroadcast(intentRetry);
					}
				}
			}
    	}).start();
    }
    
    /**
     * Logs in as strUser on a fresh session and sends objProfile to ModifyProfile, reporting only
     * success or failure. The worker holds the registrar lock for the whole run, so the login and
     * the update cannot be split by another request.
     */
    public synchronized void SaveProfile (final String strUser, final String strPassword, final DictionaryEntry<String, String>[] objProfile, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strPassword == null || objProfile == null || objPending == null) {
    		Log.e(TAG,"SaveProfile - Parameter is not correct");
    		SendResult(ACTION_MODIFICATION,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"SaveProfile - strUser: " + strUser);
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					String strSessionID = Login(strUser, strPassword, null, "", false);
					if (strSessionID == null || strSessionID.equals("")) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_MODIFICATION,ResultCode.MODIFY_PROFILE_FAIL, objPending);
						return;
					}
					if (!m_serviceLogin.ModifyProfile (objProfile)) {
						SendResult(ACTION_MODIFICATION,ResultCode.MODIFY_PROFILE_FAIL, objPending);
					} else {
						SendResult(ACTION_MODIFICATION,ResultCode.MODIFY_PROFILE_SUCCESS, objPending);
					}
				}
			}
    	}).start();
    }
    
    /**
     * Queries regions for iAdminLevel and strAdminName through GeoInfo after logging in as
     * strUser. It passes the current shared cookie, not "", so Login may reuse an open session
     * instead of creating one.
     */
    public synchronized void QueryRegion (final String strUser, final String strPassword, final int iAdminLevel, final String strAdminName, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strPassword == null || objPending == null) {
    		Log.e(TAG,"QueryRegion - Parameter is not correct");
    		SendResult(ACTION_REGIONQUERY,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"QueryRegion");
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					String strSessionID = Login(strUser, strPassword, null, m_strCookieContainer, false);
					if (strSessionID == null || strSessionID.equals("")) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_REGIONQUERY,ResultCode.QUERY_REGION_FAIL, objPending);
						return;
					}
					// Regions come back as key/value pairs that SendRegionResult packs into a
					// Bundle; a null array is the only failure case.
					DictionaryEntry<String, String>[] aryRegion = m_serviceGeoInfo.GetRegionList(iAdminLevel, strAdminName);
					if (aryRegion == null) {
						SendResult(ACTION_REGIONQUERY,ResultCode.QUERY_REGION_FAIL, objPending);
					} else {
						SendRegionResult(ACTION_REGIONQUERY,ResultCode.QUERY_REGION_SUCCESS, objPending, aryRegion);
					}
				}
			}
    	}).start();
    }
    
    /**
     * Logs in as strUser and reads a fixed set of six profile fields, returned as a Bundle of
     * strings through SendProfileResult.
     */
    public synchronized void QueryProfile (final String strUser, final String strPassword, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strPassword == null || objPending == null) {
    		Log.e(TAG,"QueryProfile - Parameter is not correct");
    		SendResult(ACTION_PROFILEQUERY,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"QueryProfile");
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					String strSessionID = Login(strUser, strPassword, null, "", false);
					if (strSessionID == null || strSessionID.equals("")) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_PROFILEQUERY,ResultCode.QUERY_PROFILE_FAIL, objPending);
						return;
					}
					ArrayList<String> aryFields = new ArrayList<String>();
					aryFields.add("DisplayName");
					aryFields.add("Birth");
					aryFields.add("Sex");
					aryFields.add("Region");
					aryFields.add("EMail");
					aryFields.add("EMailValidated");
					String[] aryStringFields = new String[aryFields.size()];
			    	DictionaryEntry<String, Object>[] aryProfile = m_serviceLogin.QueryProfile (aryFields.toArray(aryStringFields));
					if (aryProfile == null) {
						SendResult(ACTION_PROFILEQUERY,ResultCode.QUERY_PROFILE_FAIL, objPending);
					} else {
						SendProfileResult(ACTION_PROFILEQUERY,ResultCode.QUERY_PROFILE_SUCCESS, objPending, aryProfile);
					}
				}
			}
    	}).start();
    }
    
    /**
     * Same flow as QueryProfile but reads only the e-mail address and its validation state, and
     * reports under ACTION_EMAILQUERY.
     */
    public synchronized void QueryEmail (final String strUser, final String strPassword, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strPassword == null || objPending == null) {
    		Log.e(TAG,"QueryEmail - Parameter is not correct");
    		SendResult(ACTION_EMAILQUERY,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"QueryEmail");
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					String strSessionID = Login(strUser, strPassword, null, "", false);
					if (strSessionID == null || strSessionID.equals("")) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_EMAILQUERY,ResultCode.QUERY_EMAIL_FAIL, objPending);
						return;
					}
					ArrayList<String> aryFields = new ArrayList<String>();
					aryFields.add("EMail");
					aryFields.add("EMailValidated");
					String[] aryStringFields = new String[aryFields.size()];
			    	DictionaryEntry<String, Object>[] aryProfile = m_serviceLogin.QueryProfile (aryFields.toArray(aryStringFields));
					if (aryProfile == null) {
						SendResult(ACTION_EMAILQUERY,ResultCode.QUERY_EMAIL_FAIL, objPending);
					} else {
						SendProfileResult(ACTION_EMAILQUERY,ResultCode.QUERY_EMAIL_SUCCESS, objPending, aryProfile);
					}
				}
			}
    	}).start();
    }
    
    /**
     * Saves profile fields for strUser and, on success, returns the "EMail" value that was
     * submitted, not one read back from the server.
     */
    public synchronized void SaveEmail (final String strUser, final String strPassword, final DictionaryEntry<String, String>[] objProfile, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strPassword == null || objProfile == null || objPending == null) {
    		Log.e(TAG,"SaveEmail - Parameter is not correct");
    		SendResult(ACTION_EMAILSAVE,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"SaveEmail - strUser: " + strUser);
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					String strSessionID = Login(strUser, strPassword, null, "", false);
					if (strSessionID == null || strSessionID.equals("")) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_EMAILSAVE,ResultCode.SAVE_EMAIL_FAIL, objPending);
						return;
					}
					if (!m_serviceLogin.ModifyProfile (objProfile)) {
						SendResult(ACTION_EMAILSAVE,ResultCode.SAVE_EMAIL_FAIL, objPending);
					} else {
						// Stays "" when objProfile has no "EMail" entry, so the caller still gets
						// a success result with an empty address.
						String strEMail = "";
						for (int i=0; i<objProfile.length; i++) {
							if (objProfile[i].GetKey().equals("EMail")) {
								strEMail = objProfile[i].GetValue();
								break;
							}
						}
						SendSaveEMailResult(ACTION_EMAILSAVE,ResultCode.SAVE_EMAIL_SUCCESS, objPending, strEMail);
					}
				}
			}
    	}).start();    	
    }
    
    /**
     * Logs in as strUser and asks the login service to mail an activation message whose subject
     * and body parts come from string resources.
     */
    public synchronized void VerifyEmail (final String strUser, final String strPassword, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strPassword == null || objPending == null) {
    		Log.e(TAG,"VerifyEmail - Parameter is not correct");
    		SendResult(ACTION_EMAILVERIFY,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"VerifyEmail - strUser: " + strUser);
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					String strSessionID = Login(strUser, strPassword, null, "", false);
					if (strSessionID == null || strSessionID.equals("")) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_EMAILVERIFY,ResultCode.VERIFY_EMAIL_FAIL, objPending);
						return;
					}
					if (!m_serviceLogin.SendActivateToMail(m_context.getString(R.string.verify_email_subject), m_context.getString(R.string.verify_email_body_pre_new), m_context.getString(R.string.verify_email_body_post))) {
						SendResult(ACTION_EMAILVERIFY,ResultCode.VERIFY_EMAIL_FAIL, objPending);
					} else {
						SendResult(ACTION_EMAILVERIFY,ResultCode.VERIFY_EMAIL_SUCCESS, objPending);
					}
				}
			}
    	}).start();    		
    }
    
    /**
     * Logs in as strUser and reports success only when the login service says the account is
     * already activated.
     */
    public synchronized void ActivateEmail (final String strUser, final String strPassword, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strPassword == null || objPending == null) {
    		Log.e(TAG,"ActivateEmail - Parameter is not correct");
    		SendResult(ACTION_EMAILACTIVATE,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"ActivateEmail - strUser: " + strUser);
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					String strSessionID = Login(strUser, strPassword, null, "", false);
					if (strSessionID == null || strSessionID.equals("")) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_EMAILACTIVATE,ResultCode.ACTIVATE_EMAIL_FAIL, objPending);
						return;
					}
					if (!m_serviceLogin.IsActivated()) {
						SendResult(ACTION_EMAILACTIVATE,ResultCode.ACTIVATE_EMAIL_FAIL, objPending);
					} else {
						SendResult(ACTION_EMAILACTIVATE,ResultCode.ACTIVATE_EMAIL_SUCCESS, objPending);					
					}
				}
			}
    	}).start();
    }
    
    /**
     * Logs in with the default account, since the user cannot log in without the password, and
     * asks the service to mail strUser's password to strEMail. A null result is reported as an
     * auth issue and false as a failure.
     */
    public synchronized void GetPassword(final String strUser, final String strEMail, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || strEMail == null || objPending == null) {
    		Log.e(TAG,"GetPassword - Parameter is not correct");
    		SendResult(ACTION_PASSWORDGET,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"GetPassword - strUser: " + strUser);
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					if (!Login(null, false)) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_PASSWORDGET,ResultCode.GET_PASSWORD_FAIL, objPending);
						return;
					}
					Boolean blResult = m_serviceLogin.SendPasswordToMail(strUser, strEMail, m_context.getString(R.string.get_password_subject), m_context.getString(R.string.get_password_body_pre), m_context.getString(R.string.get_password_body_post));
					if (blResult == null) {
						Log.d(TAG,"GetPassword - GET_PASSWORD_AUTH_ISSUE");
						SendResult(ACTION_PASSWORDGET,ResultCode.GET_PASSWORD_AUTH_ISSUE, objPending);
					} else if (!blResult) {
						SendResult(ACTION_PASSWORDGET,ResultCode.GET_PASSWORD_FAIL, objPending);
					} else {
						SendResult(ACTION_PASSWORDGET,ResultCode.GET_PASSWORD_SUCCESS, objPending);
					}
				}
			}
    	}).start();
    }
    
    /**
     * Checks whether strUser is free to register, using the default session.
     * CheckAccountAvailability gives three results: null is reported as CHECK_ACCOUNT_EXIST, false
     * as CHECK_ACCOUNT_FAIL, and true as CHECK_ACCOUNT_SUCCESS.
     */
    public synchronized void CheckAccount(final String strUser, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || objPending == null) {
    		Log.e(TAG,"CheckAccount - Parameter is not correct");
    		SendResult(ACTION_ACCOUNTCHECK,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"CheckAccount - strUser: " + strUser);
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					if (!Login(null, false)) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_ACCOUNTCHECK,ResultCode.CHECK_ACCOUNT_FAIL, objPending);
						return;
					}
					Boolean blResult = m_serviceLogin.CheckAccountAvailability(strUser);
					if (blResult == null) {
						Log.d(TAG,"CheckAccount - CHECK_ACCOUNT_EXIST");
						SendResult(ACTION_ACCOUNTCHECK,ResultCode.CHECK_ACCOUNT_EXIST, objPending);
					} else if (!blResult) {
						SendResult(ACTION_ACCOUNTCHECK,ResultCode.CHECK_ACCOUNT_FAIL, objPending);						
					} else {
						SendResult(ACTION_ACCOUNTCHECK,ResultCode.CHECK_ACCOUNT_SUCCESS, objPending);						
					}
				}
			}
    	}).start();    	
    }
    
    /**
     * Same availability call as CheckAccount, read from the password-recovery side: only the null
     * result, meaning the name is taken, reports CHECK_ACCOUNT_SUCCESS, and both false and true
     * report failure.
     */
    public synchronized void PWCheckAccount(final String strUser, final PendingIntent objPending) {
    	if (strUser == null || strUser.equals("") || objPending == null) {
    		Log.e(TAG,"PWCheckAccount - Parameter is not correct");
    		SendResult(ACTION_PWACCOUNTCHECK,ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	Log.d(TAG,"PWCheckAccount - strUser: " + strUser);
    	new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					if (!Login(null, false)) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendResult(ACTION_PWACCOUNTCHECK,ResultCode.CHECK_ACCOUNT_FAIL, objPending);
						return;
					}
					Boolean blResult = m_serviceLogin.CheckAccountAvailability(strUser);
					if (blResult == null) {
						Log.d(TAG,"PWCheckAccount - CHECK_ACCOUNT_EXIST");
						SendResult(ACTION_PWACCOUNTCHECK,ResultCode.CHECK_ACCOUNT_SUCCESS, objPending);
					} else if (!blResult) {
						SendResult(ACTION_PWACCOUNTCHECK,ResultCode.CHECK_ACCOUNT_FAIL, objPending);						
					} else {
						SendResult(ACTION_PWACCOUNTCHECK,ResultCode.CHECK_ACCOUNT_FAIL, objPending);						
					}
				}
			}
    	}).start();    	    
    }
    
    /**
     * Sends a "HolePunching" push to the clients matching objConditions, carrying this device's
     * public IP:PORT and registration ID. It logs in as the push user with the "Push" right,
     * reusing strCookieContainer when it is still valid. The session ID and the number of clients
     * reached are returned through SendPushResult.
     */
    public synchronized void HolePunching(final String strCookieContainer, final String strPushID, final DictionaryEntry<String, String>[] objConditions, final String strPushUser, final String strPushPassword, final PendingIntent objPending) {
    	if (strPushID == null || strPushID.equals("") || objPending == null || objConditions == null || strPushUser == null || strPushUser.equals("") || strPushPassword == null || strPushPassword.equals("")) {
    		Log.e(TAG,"HolePunching - Parameter is not correct");
    		SendPushResult(ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
    	final String strRegID = C2DMessaging.getRegistrationId(m_context);
		if (strRegID == null || strRegID.equals("")) {
			Log.d(TAG,"HolePunching - strRegID is empty");
			// This early failure goes through the registration-action SendResult, while every
			// other outcome of this method uses the client action of SendPushResult.
			SendResult(ResultCode.PUNCHING_FAIL, objPending);
		} else {
			Log.d(TAG,"HolePunching - strPushID: " + strPushID);
			new Thread(new Runnable() {
				public void run() {
					synchronized (DeviceRegistrar.this) {
						String strSessionID = Login(strPushUser, strPushPassword, "Push", strCookieContainer, false);
						if (strSessionID == null || strSessionID.equals("")) {
							Log.d(TAG,m_context.getString(m_iLastErrorMessage));
							SendPushResult(ResultCode.PUNCHING_FAIL, objPending);
						} else {
					    	DictionaryEntry<String, String>[] objContent = new DictionaryEntry[2];
							objContent[0] = new DictionaryEntry<String, String>();
							objContent[0].SetKey("IP:PORT");
							// GetRemoteIP on the ServerPush proxy provides the address as the
							// server sees it, which is what the receiving clients are sent.
							objContent[0].SetValue(m_serviceServerPush.GetRemoteIP());
							objContent[1] = new DictionaryEntry<String, String>();
							objContent[1].SetKey("REG_ID");
							objContent[1].SetValue(strRegID);
							int iCount = m_serviceServerPush.SendByConditions(strPushID, "HolePunching", objConditions, objContent);
							SendPushResult(ResultCode.PUNCHING_SUCCESS, objPending, strSessionID, iCount);
						}
					}
				}
			}).start();
		}
    }
      
	/**
	 * Posts a return value for strReturnID through ServerPush, after a default-account login. A
	 * missing registration ID is only logged and the send still goes ahead. The outcome, with the
	 * ID and value echoed back, goes to the caller's PendingIntent.
	 */
	public synchronized void SendReturn(final String strReturnID, final String strReturnValue, final boolean blRunOnce, final PendingIntent objPending) {
    	if (objPending == null || strReturnID == null || strReturnID.equals("") || strReturnValue == null) {
    		Log.e(TAG,"SendReturn - Parameter is not correct");
    		SendReturnResult(ResultCode.PARAMETER_INCORRECT, objPending, strReturnID, strReturnValue);
    		return;
    	}
    	final String strRegID = C2DMessaging.getRegistrationId(m_context);
		if (strRegID == null || strRegID.equals("")) {
			Log.d(TAG,"SendReturn - strRegID is empty");
		}
		Log.d(TAG,"SendReturn - strReturnID: " + strReturnID + ", strReturnValue: " + strReturnValue);
		new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					if (!Login(objPending, false)) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendReturnResult(ResultCode.SEND_RETURN_FAIL, objPending, strReturnID, strReturnValue);
						return;
					}
	            	// blRunOnce is passed through unchanged to the server call; a false result is
	            	// reported as SEND_RETURN_FAIL.
	            	Boolean blResult = m_serviceServerPush.SendResult(strReturnValue, strReturnID, blRunOnce);
					if (!blResult) {
						Log.i(TAG,"SendResult fail");
						SendReturnResult(ResultCode.SEND_RETURN_FAIL, objPending, strReturnID, strReturnValue);
						return;
					}
					SendReturnResult(ResultCode.SEND_RETURN_SUCCESS, objPending, strReturnID, strReturnValue);
				}
			}
		}).start();
    }

    /**
     * Sends an arbitrary push command with objContent to the clients matching objConditions. The
     * push user must hold the "Push" right, and the caller's cookie is reused when still valid.
     * Login failure reports PUSH_FAIL with session "" and count 0.
     */
    public synchronized void Send (final String strCookieContainer, final String strPushID, final DictionaryEntry<String, String>[] objConditions, final String strPushUser, final String strPushPassword, final String strPushCmd, final DictionaryEntry<String, String>[] objContent, final PendingIntent objPending) {
    	if (strPushID == null || strPushID.equals("") || objPending == null || objConditions == null || strPushUser == null || strPushUser.equals("") || strPushPassword == null || strPushPassword.equals("") || strPushCmd == null || strPushCmd.equals("") || objContent == null) {
    		Log.e(TAG,"Send - Parameter is not correct");
    		SendPushResult(ResultCode.PARAMETER_INCORRECT, objPending);
    		return;
    	}
		Log.d(TAG,"Send - strPushID: " + strPushID + ", strPushCmd: " + strPushCmd);
		new Thread(new Runnable() {
			public void run() {
				synchronized (DeviceRegistrar.this) {
					String strSessionID = Login(strPushUser, strPushPassword, "Push", strCookieContainer, false);
					if (strSessionID == null || strSessionID.equals("")) {
						Log.d(TAG,m_context.getString(m_iLastErrorMessage));
						SendPushResult(ResultCode.PUSH_FAIL, objPending);
					} else {
						int iCount = m_serviceServerPush.SendByConditions(strPushID, strPushCmd, objConditions, objContent);
						SendPushResult(ResultCode.PUSH_SUCCESS, objPending, strSessionID, iCount);
					}
				}
			}
		}).start();
    }
    
    /**
     * Handles a new backend registration ID. After a default login, if the ID differs from the one
     * saved in Prefs, every listen entry under the old ID is removed and the new ID is saved. In
     * both cases ACTION_RETRY is broadcast, so pending registrations are sent again under the
     * current ID.
     */
    public void registerWithServer(final String strRegID) {
    	Log.d(TAG,"registerWithServer - strRegID: " + strRegID);
	    if (strRegID == null || strRegID.equals("")) {
	    	Log.d(TAG,"registerWithServer - strRegID is empty");
			SendResult(ResultCode.PARAMETER_INCORRECT);
	    } else {
			new Thread(new Runnable() {
				public void run() {
					synchronized (DeviceRegistrar.this) {
						if (!Login(null, false)) {
							Log.d(TAG,m_context.getString(m_iLastErrorMessage));
							SendResult(ResultCode.REGISTER_FAIL);
							return;
						}
						SharedPreferences prefs = Prefs.get(m_context);
						String deviceRegistrationID = prefs.getString(Prefs.REG_ID, null);
						// When the ID has not changed nothing is removed or saved, and the retry
						// broadcast below still runs.
						if (!strRegID.equals(deviceRegistrationID)) {
				            // remove all push actions and listen for a new registration id
			   				if (deviceRegistrationID != null) {
								// The old listen entries must be removed before the new ID is
								// saved; if removal fails, the old ID stays in Prefs so a later
								// call can try again.
								if (!m_serviceServerPush.RemoveAllFromListen(deviceRegistrationID)) {
			       					Log.i(TAG,"RemoveAllFromListen fail");
			       					SendResult(ResultCode.REGISTER_FAIL);
			       					return;
			       				}
			   				}
							// Save C2DM registration ID
	   			   			prefs.edit()
	   			   				.putString(Prefs.REG_ID, strRegID)
	   			   				.commit();
						}
				   		Log.i(TAG,"Retry to AddToListen");
						Intent intent = new Intent(ACTION_RETRY);
						intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						m_context.sendBroadcast(intent);
					}
				}
			}).start();
	    }
    }
    
    /**
     * Removes all listen entries for strRegID after a default login, then clears the saved
     * registration ID and the stored XMPP credentials. An empty ID is reported as success at once,
     * because nothing can be registered under it.
     */
    public void unregisterWithServer(final String strRegID) {
	    if (strRegID == null || strRegID.equals("")) {
	    	Log.d(TAG,"unregisterWithServer - strRegID is empty");
			SendResult(ResultCode.UNREGISTER_SUCCESS);
	    } else {
	    	Log.d(TAG,"unregisterWithServer - strRegID: " + strRegID);
			new Thread(new Runnable() {
				public void run() {
					synchronized (DeviceRegistrar.this) {
						if (!Login(null, false)) {
							Log.d(TAG,m_context.getString(m_iLastErrorMessage));
							SendResult(ResultCode.UNREGISTER_FAIL);
							return;
						}
						if (!m_serviceServerPush.RemoveAllFromListen(strRegID)) {
	       					Log.i(TAG,"RemoveAllFromListen fail");
	       					SendResult(ResultCode.UNREGISTER_FAIL);
	       					return;
	       				}
						SharedPreferences prefs = Prefs.get(m_context);
						// Prefs are cleared only after the server removal succeeds, so a failed
						// attempt keeps the ID for a retry.
						prefs.edit().remove(Prefs.REG_ID).commit();
						prefs.edit().remove(Prefs.XMPP_ACCOUNT).remove(Prefs.XMPP_PASSWORD).commit();
						SendResult(ResultCode.UNREGISTER_SUCCESS);
					}
				}
			}).start();
		}
    }
    
    /**
     * Sends a registration result with the service URL to objPending, limited to the app that
     * created it. objPending must not be null here, since it is read for logging before any check.
     */
    public void SendResult(ResultCode objCode, String strURL, PendingIntent objPending) {
    	Log.d(TAG,"SendResult - objCode: " + objCode.toString() + ", TargetPackage: " + objPending.getTargetPackage());
    	Intent intent = new Intent(ACTION_REGISTRATION);
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
    	intent.putExtra(EXTRA_URL, strURL);
    	intent.setPackage(objPending.getTargetPackage());
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Same as the overload above without a URL, and it does nothing when objPending is null.
     */
    public void SendResult(ResultCode objCode, PendingIntent objPending) {
    	Log.d(TAG,"SendResult - objCode: " + objCode.toString() + ", TargetPackage: " + (objPending == null ? null : objPending.getTargetPackage()));
    	if (objPending == null) {
    		return;
    	}
    	Intent intent = new Intent(ACTION_REGISTRATION);
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
    	intent.setPackage(objPending.getTargetPackage());
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
			e.printStackTrace();
		}
    }

    /**
     * Broadcasts a registration result to any receiver, for cases with no caller PendingIntent
     * such as registerWithServer and unregisterWithServer.
     */
    public void SendResult(ResultCode objCode) {
    	Log.d(TAG,"SendResult - objCode: " + objCode.toString());
    	Intent intent = new Intent(ACTION_REGISTRATION);
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
    	m_context.sendBroadcast(intent);
    }

    /**
     * Broadcasts a raw error string as the result code instead of a ResultCode name.
     */
    public void SendResult(String errorId) {
    	Log.d(TAG,"SendResult - errorId: " + errorId);
    	Intent intent = new Intent(ACTION_REGISTRATION);
    	intent.putExtra(EXTRA_RESULT_CODE, errorId);
    	m_context.sendBroadcast(intent);
    }
    
    /**
     * Result for a named account or profile action; unlike the registration overloads it does not
     * call setPackage, so delivery depends only on the PendingIntent. A null objPending sends
     * nothing.
     */
    public void SendResult(String strAction, ResultCode objCode, PendingIntent objPending) {
    	Log.d(TAG,"SendResult - strAction: " + strAction + ", objCode: " + objCode.toString() + ", TargetPackage: " + (objPending == null ? null : objPending.getTargetPackage()));
    	if (objPending == null) {
    		return;
    	}
    	Intent intent = new Intent(strAction);
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Adds the XMPP service name to the result; objPending must be non-null, which the callers'
     * argument checks ensure.
     */
    public void SendAccountResult(String strAction, ResultCode objCode, PendingIntent objPending, String strService) {
    	Log.d(TAG,"SendAccountResult - strAction: " + strAction + ", objCode: " + objCode.toString() + ", TargetPackage: " + objPending.getTargetPackage());
    	Intent intent = new Intent(strAction);
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
    	intent.putExtra(EXTRA_SERVICE_NAME, strService);
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Each region pair becomes a Bundle entry; a duplicate key keeps only the last value, because
     * putString replaces earlier values.
     */
    public void SendRegionResult(String strAction, ResultCode objCode, PendingIntent objPending, DictionaryEntry<String, String>[] aryRegion) {
    	Log.d(TAG,"SendRegionResult - strAction: " + strAction + ", objCode: " + objCode.toString() + ", TargetPackage: " + objPending.getTargetPackage());
    	Intent intent = new Intent(strAction);
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
    	Bundle objRegion = new Bundle();
    	for (int i=0; i<aryRegion.length; i++) {
    		objRegion.putString(aryRegion[i].GetKey(), aryRegion[i].GetValue());
    	}
		intent.putExtra(EXTRA_RETURN_VALUE, objRegion);
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}

    /**
     * Null profile values are left out of the Bundle and all others are sent as their toString
     * text, so the receiver gets strings only.
     */
    public void SendProfileResult(String strAction, ResultCode objCode, PendingIntent objPending, DictionaryEntry<String, Object>[] aryProfile) {
    	Log.d(TAG,"SendProfileResult - strAction: " + strAction + ", objCode: " + objCode.toString() + ", TargetPackage: " + objPending.getTargetPackage());
    	Intent intent = new Intent(strAction);
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
    	Bundle objProfile = new Bundle();
    	for (int i=0; i<aryProfile.length; i++) {
    		if (aryProfile[i].GetValue() != null) {
    			objProfile.putString(aryProfile[i].GetKey(), aryProfile[i].GetValue().toString());
    		}
    	}
		intent.putExtra(EXTRA_RETURN_VALUE, objProfile);
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
    
    public void SendSaveEMailResult(String strAction, ResultCode objCode, PendingIntent objPending, String strEMail) {
    	Log.d(TAG,"SendSaveEMailResult - strAction: " + strAction + ", objCode: " + objCode.toString() + ", TargetPackage: " + objPending.getTargetPackage());
    	Intent intent = new Intent(strAction);
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
		intent.putExtra(EXTRA_RETURN_VALUE, strEMail);
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Failure form of the push result: session ID "" and a client count of 0.
     */
    public void SendPushResult(ResultCode objCode, PendingIntent objPending) {
    	SendPushResult(objCode, objPending, "", 0);
    }
    
    /**
     * The client count is sent as a decimal string under EXTRA_CLIENT_COUNT, so receivers must
     * parse it. A null objPending sends nothing.
     */
    public void SendPushResult(ResultCode objCode, PendingIntent objPending, String strSessionID, int iCount) {
    	Log.d(TAG,"SendPushResult - objCode: " + objCode.toString() + ", TargetPackage: " 
    	+ (objPending == null ? null : objPending.getTargetPackage()) + ", iCount: " + iCount);
    	if (objPending == null) {
    		return;
    	}
    	Intent intent = new Intent("com.melrolia.C2DMProxy.intent.CLIENT");
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
    	intent.putExtra(EXTRA_SESSION_ID, strSessionID);
    	intent.putExtra(EXTRA_CLIENT_COUNT, Integer.toString(iCount));
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Echoes the return ID and value back under the "RETURN_RESULT" action; a null objPending is
     * only logged.
     */
    public void SendReturnResult(ResultCode objCode, PendingIntent objPending, String strReturnID, String strReturnValue) {
    	Log.d(TAG,"SendReturnResult - objCode: " + objCode.toString() + ", TargetPackage: " 
    	+ (objPending == null ? null : objPending.getTargetPackage()) + ", strReturnValue: " + strReturnValue
    	+ ", strReturnID: " + strReturnID);
    	if (objPending == null) {
    		return;
    	}
    	Intent intent = new Intent("com.melrolia.C2DMProxy.intent.RETURN_RESULT");
    	intent.putExtra(EXTRA_RESULT_CODE, objCode.toString());
    	intent.putExtra(EXTRA_RETURN_ID, strReturnID);
    	intent.putExtra(EXTRA_RETURN_VALUE, strReturnValue);
		try {
			objPending.send(m_context, 0, intent);
		} catch (CanceledException e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Reports which user signed in on which device, with model, image, versions and this app's
	 * version name, to the log service. Nothing is sent when the internal model is unknown. The
	 * app version stays null if the package lookup throws.
	 */
	protected void SendUserDeviceLog (String strUserID) {
		// Send user device log
		String strInternalModel;
		String strDeviceID;
		DictionaryEntry<String, String>[] objID;
		DictionaryEntry<String, Object>[] objData;
		
		strInternalModel = m_objDeviceInfo.GetInternalModel();
		if (strInternalModel == null || strInternalModel.equals("")) {
			return;
		}
		strDeviceID = m_objDeviceInfo.GetDeviceID();
		if (strDeviceID == null || strDeviceID.equals("")) {
			strDeviceID = m_objDeviceInfo.GetSerialNumber();
		}
		String strAPKVersion = null;
		try {
			PackageInfo objInfo = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
			strAPKVersion = objInfo.versionName;
			Log.i(TAG,"SendUserDeviceLog() - strAPKVersion:" + strAPKVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The ID pair (user, device) identifies the log record, and the six data entries describe
		// the device; the final true argument is passed on to ReportLog unchanged.
		objID = new DictionaryEntry[2];
		objID[0] = new DictionaryEntry<String, String>();
		objID[0].SetKey("UserID");
		objID[0].SetValue(strUserID);
		objID[1] = new DictionaryEntry<String, String>();
		objID[1].SetKey("DeviceID");
		objID[1].SetValue(strDeviceID);
		objData = new DictionaryEntry[6];
		objData[0] = new DictionaryEntry<String, Object>();
		objData[0].SetKey("BuildModel");
		objData[0].SetValue(Build.MODEL);
		objData[1] = new DictionaryEntry<String, Object>();
		objData[1].SetKey("InternalModel");
		objData[1].SetValue(strInternalModel);
		objData[2] = new DictionaryEntry<String, Object>();
		objData[2].SetKey("ImageID");
		objData[2].SetValue(m_objDeviceInfo.GetImageID());
		objData[3] = new DictionaryEntry<String, Object>();
		objData[3].SetKey("Version");
		objData[3].SetValue(m_objDeviceInfo.GetVersionWithoutCDA());
		objData[4] = new DictionaryEntry<String, Object>();
		objData[4].SetKey("SubVersion");
		objData[4].SetValue(m_objDeviceInfo.GetSubVersion());
		objData[5] = new DictionaryEntry<String, Object>();
		objData[5].SetKey("C2DMAPKVersion");
		objData[5].SetValue(strAPKVersion);
		m_serviceLog.ReportLog(LogWebService.LogType.UserDevice, objID, objData, true);
	}
	
	/**
	 * Called with the current account list; only an empty list triggers work. It clears the
	 * notification, unregisters from the push service, waits five seconds on the calling thread,
	 * removes the stored XMPP credentials and broadcasts ACTION_RETRY, so registration can fall
	 * back to auto login.
	 */
	public void onAccountsUpdated(Account[] accounts) {
		if (accounts.length <= 0) {
	        NotificationManager mNM = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // Cancels the notification with ID 1 that this app posts elsewhere.
	        mNM.cancel(1);
			C2DMessaging.unregister(m_context);
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
			Log.i(TAG,"Retry to use auto login because account removed");
			Prefs.get(m_context).edit()
			.remove(Prefs.XMPP_ACCOUNT)
			.remove(Prefs.XMPP_PASSWORD)
			.commit();		
			Intent intentRetry = new Intent(ACTION_RETRY);
			intentRetry.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			intentRetry.setPackage(m_context.getPackageName());
			m_context.sendBroadcast(intentRetry);
		}
	}

	/**
	 * Opens the account activity named by C2DMessaging; FLAG_ACTIVITY_NEW_TASK is needed because
	 * m_context may not be an Activity.
	 */
	public synchronized void LaunchAddAccount() {
		// Launch add account activity
		Intent i = new Intent(m_context,
				C2DMessaging.GetAccountActivity(m_context));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_context.startActivity(i);
	}

	/**
	 * Passes a network change to the retry queue. The flag is checked before and after taking the
	 * lock, so a call that arrives while another is being handled returns without waiting. The
	 * lock is the same one used by the synchronized methods, so this waits for any running Login.
	 */
	public void onNetworkChanged(NetworkInfo info) {
		if (!m_blRunNetworkChanged) {
			synchronized (this) {
				if (!m_blRunNetworkChanged) {
					m_blRunNetworkChanged = true;
					m_objQueue.handleNetworkChanged(info);
					m_blRunNetworkChanged = false;
				}
			}
		}
	}

	/**
	 * Asks the retry queue to check its pending entries; it takes no lock of its own here.
	 */
	public void onCheckQueue() {
		m_objQueue.handleCheckQueue();
	}
}
