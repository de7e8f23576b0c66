/*
 * Runs as an IntentService that takes system broadcasts and app-defined request intents and turns
 * each one into a call on the DeviceRegistrar singleton, the account manager, shared Prefs or the
 * notification manager. onHandleIntent picks one handler by exact action string. Each request
 * handler reads its extras by the ACTION_FILTER_* keys and flattens any nested Bundle into a
 * DictionaryEntry array through BundleToDictionaryEntry. It then forwards those values, together
 * with the caller's PendingIntent from the SENDER extra. Boot, account-change, connectivity and
 * queue-check actions carry no request data; they instead reset the retry backoff, refresh
 * registration state or re-register the XMPPService path. Temporary login and logout store or
 * remove XMPP credentials in Prefs, but only while no account of the app's type is present.
 */
package com.melrolia.C2DMProxy;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.C2DMProxy.Services.DictionaryEntry;
import com.melrolia.C2DMProxy.Test.TestRegistrar;
import com.melrolia.C2DMProxy.c2dm.MelroliaAccountAuthenticatorActivity;
import com.melrolia.C2DMProxy_Infocus.R;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Being an IntentService, queued intents are handled one at a time on a single worker thread, so
 * the handlers below run one after another and off the main thread.
 */
public class ProxyService extends IntentService 
{
	/**
	 * Used both as the log tag and, through the constructor, as the name of the worker thread.
	 */
	private static final String TAG = "C2DMProxy";

	/**
	 * Keys of the extras read from request intents. SENDER must hold a PendingIntent, which every
	 * request handler casts and passes on to DeviceRegistrar. PUSH_CONDITION holds a nested Bundle
	 * that is converted to key/value pairs.
	 */
	public static final String ACTION_FILTER_SENDER = "SENDER";
	public static final String ACTION_FILTER_PUSH_ID = "PUSH_ID";
	public static final String ACTION_FILTER_SESSION_ID = "SESSION_ID";
	public static final String ACTION_FILTER_PUSH_CONDITION = "PUSH_CONDITION";

	/**
	 * Read only by the SEND action, and by PUNCHING for the user and password. PUSH_MESSAGE is a
	 * nested Bundle flattened the same way as PUSH_CONDITION.
	 */
	public static final String ACTION_FILTER_PUSH_USER = "PUSH_USER";
	public static final String ACTION_FILTER_PUSH_PASSWORD = "PUSH_PASSWORD";
	public static final String ACTION_FILTER_PUSH_CMD = "PUSH_CMD";
	public static final String ACTION_FILTER_PUSH_MESSAGE = "PUSH_MESSAGE";
	
	/**
	 * USER_ID and USER_PASSWORD are shared by the account, profile, region and email requests.
	 */
	public static final String ACTION_FILTER_USER_ID = "USER_ID";
	public static final String ACTION_FILTER_USER_PASSWORD = "USER_PASSWORD";
	public static final String ACTION_FILTER_ACTIVATION_CODE = "ACTIVATION_CODE";
	/**
	 * Read only by the RETURN action. RUN_ONCE is read with getBoolean, so an intent without it
	 * means false.
	 */
	public static final String ACTION_FILTER_RETURN_ID = "RETURN_ID";
	public static final String ACTION_FILTER_RETURN_VALUE = "RETURN_VALUE";
	public static final String ACTION_FILTER_RETURN_RUN_ONCE = "RUN_ONCE";

	/**
	 * USER_PROFILE is a nested Bundle used by SAVE_PROFILE and SAVE_EMAIL. The two admin keys are
	 * read only by QUERY_REGION.
	 */
	public static final String ACTION_FILTER_USER_PROFILE = "USER_PROFILE";
	public static final String ACTION_FILTER_ADMIN_LEVEL = "ADMIN_LEVEL";
	public static final String ACTION_FILTER_ADMIN_NAME = "ADMIN_NAME";
	
	/**
	 * Takes no arguments, so the service can be created by the platform from its manifest entry.
	 */
	public ProxyService()
	{
		super(TAG);
	}
	
	/**
	 * Compares the action with each known string in turn and runs exactly one handler. An action
	 * that matches none of them is logged and otherwise dropped.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		//Dispatch the work by intent action
		String strAction = intent.getAction();
		Log.d(TAG, "[ProxyService] onHandleIntent - strAction: " + strAction);
		if (strAction.equals(Intent.ACTION_BOOT_COMPLETED))
		{
			handleBootCompleted(this, intent);
		} 
		else if (strAction.equals("android.accounts.LOGIN_ACCOUNTS_CHANGED"))
		{
			handleAccountChanged(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.CHECK_QUEUE"))
		{
			handleCheckQueue(this, intent);
		} 
		else if (strAction.equals("android.net.conn.CONNECTIVITY_CHANGE"))
		{
			handleConnectivityChanged(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.TEMP_LOGIN"))
		{
			handleTempLogin(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.TEMP_LOGOUT"))
		{
			handleTempLogout(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.REGISTER"))
		{
			handleRegistration(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.UNREGISTER"))
		{
			handleUnRegistration(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.CREATE_ACCOUNT"))
		{
			handleCreateAccount(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.VERIFY_ACCOUNT"))
		{
			handleVerifyAccount(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.SAVE_PROFILE"))
		{
			handleSaveProfile(this, intent);
		}		
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.QUERY_REGION"))
		{
			handleQueryRegion(this, intent);	
		}
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.QUERY_PROFILE"))
		{
			handleQueryProfile(this, intent);	
		}
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.QUERY_EMAIL"))
		{
			handleQueryEmail(this, intent);	
		}		
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.VERIFY_EMAIL"))
		{
			handleVerifyEmail(this, intent);	
		}
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.SAVE_EMAIL"))
		{
			handleSaveEmail(this, intent);	
		}
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.ACTIVATE_EMAIL"))
		{
			handleActivateEmail(this, intent);	
		}
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.GET_PASSWORD"))
		{
			handleGetPassword(this, intent);	
		}		
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.CHECK_ACCOUNT"))
		{
			handleCheckAccount(this, intent);	
		}		
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.SEND"))
		{
			handleSendMessage(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.PUNCHING"))
		{
			handleHolePunching(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.RETURN"))
		{
			handleSendReturn(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.SHOW_ADD_ACCOUNT"))
		{
			handleShowAddAccount(this, intent);
		} 
		else if (strAction.equals("com.melrolia.C2DMProxy.intent.PW_CHECK_ACCOUNT"))
		{
			handlePWCheckAccount(this, intent);
		}
	}
    /**
     * Builds an array with one key/value entry per key, in the order the key set iterates. A null
     * Bundle and an empty Bundle both give null rather than an empty array. Values are read with
     * getString, so a key whose value is not a String gets a null value. For example, a Bundle
     * holding a→"1" and b→2 gives two entries: a→"1" and b→null.
     */
    protected DictionaryEntry<String, String>[] BundleToDictionaryEntry(Bundle objSource)
    {
		DictionaryEntry<String, String>[] objDeviceInfo = null;
		if (objSource == null)
		{
			return objDeviceInfo;
		}
		Set<String> objKeys = objSource.keySet();
		Iterator<String> objCurrent = objKeys.iterator();
		if (objKeys.size() > 0)
		{
			// The array is sized from the key set, and the loop visits every key once, so iIndex
			// ends equal to the array length and no slot is left null.
			objDeviceInfo = new DictionaryEntry[objKeys.size()];
			int iIndex = 0;
			while(objCurrent.hasNext())
			{
				String strKey = objCurrent.next();
				objDeviceInfo[iIndex] = new DictionaryEntry<String, String>();
				objDeviceInfo[iIndex].SetKey(strKey);
				objDeviceInfo[iIndex].SetValue(objSource.getString(strKey));
				iIndex++;
			}
		}
		return objDeviceInfo;
    }
	
	/**
	 * On boot, restores the default registration backoff and registers through TestRegistrar when
	 * no XMPP account is stored. It then posts one of two notifications: a debug-build notice, or
	 * a prompt to activate the first account.
	 */
	private void handleBootCompleted(Context context, Intent intent) 
	{
		//reset the registration retry backoff
		Prefs.get(context).edit().putLong(Prefs.REG_QUEUE_BACKOFF, WaitingQueue.DEFAULT_BACKOFF).commit();
		
		// XMPP_ACCOUNT is written by temporary login and removed by temporary logout, so this
		// registers again after a logout.
		if (!Prefs.get(context).contains(Prefs.XMPP_ACCOUNT))
		{
			TestRegistrar.Register(context);
		}
		
		// When the debug account is in use, only the debug notice is shown and the activation
		// check below is skipped.
		if (CDAHandler.GetUseDebugAccount(context, false))
		{
			//Debug帳號已登入
			
			NotificationManager nm = (NotificationManager) context.getSystemService(
					Context.NOTIFICATION_SERVICE);

			Notification nc = new Notification();
			nc.icon = R.drawable.bug;
			nc.flags |= Notification.FLAG_AUTO_CANCEL;
	
			// This Intent names no component, so the PendingIntent built from it targets no
			// particular activity.
			Intent i = new Intent();
			
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, 0);
			CharSequence contentTitle = context.getText(R.string.debug_version);
			CharSequence contentText = context.getText(R.string.remove_from_user);
			Notification.Builder.recoverBuilder(context, nc).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
		
			// Id 0 is kept apart from the id 1 used for the activation prompt, so the two can
			// never replace each other.
			nm.notify(0, nc);
		}
		else
		{
			//檢查帳號是否已啟用
			
			AccountManager objAM = AccountManager.get(this);	
			// Uses a literal account type, and only the first account returned is checked.
			Account[] aryAccounts = objAM.getAccountsByType("com.melrolia.account");
			String strUserID;
			String strPassword;
			boolean blActivated;
			if (aryAccounts.length > 0)
			{
				strUserID = aryAccounts[0].name;
				strPassword = objAM.getPassword(aryAccounts[0]);
				// parseBoolean gives true only for the text "true" in any case. Missing user data
				// (null) therefore counts as not activated.
				blActivated = Boolean.parseBoolean(objAM.getUserData(aryAccounts[0], "account_activated"));
				if (blActivated == false)
				{
					//帳號沒有啟用
					NotificationManager nm = (NotificationManager) getSystemService(
							Context.NOTIFICATION_SERVICE);
				
					Notification nc = new Notification();
					nc.icon = R.drawable.icon;
					// Ongoing, so the user cannot swipe it away, unlike the auto-cancelling debug
					// notice.
					nc.flags |= Notification.FLAG_ONGOING_EVENT;
					Intent i = new Intent();
					i.setClass(this, MelroliaAccountAuthenticatorActivity.class);
					// Opens the authenticator activity at its email pre-verification step. The
					// account name is sent both as the login and as the email, along with the
					// stored password, and creating is false so no new account is started.
					i.setAction("com.melrolia.C2DMProxy.c2dm.intent.PRE_VERIFY_EMAIL");
					i.putExtra("login_account", strUserID);
					i.putExtra("login_account_pw", strPassword);
					i.putExtra("email", strUserID);
					i.putExtra("creating", false);
					// The activity is launched from outside any activity context, which needs a
					// new task.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    // With request code 0 and flags 0, a later call with an equivalent intent gets
				    // the existing PendingIntent back and keeps its original extras.
				    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
					CharSequence contentTitle = this.getText(R.string.account_type_name);
				    CharSequence contentText = this.getText(R.string.activate_fail);
				    Notification.Builder.recoverBuilder(this, nc).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
				    // A later boot with the account still inactive reuses id 1 and replaces this
				    // notification rather than adding a second one.
				    nm.notify(1, nc);
				}
			}
		}
	}

	/**
	 * 處理帳號發生新增或刪除時的動作
	 * @param context
	 * @param intent
	 */
	private void handleAccountChanged(Context context, Intent intent) 
	{
		// Reads the full current list of accounts of the app's type, possibly empty, so
		// DeviceRegistrar receives the state after the change rather than the change itself.
		AccountManager objAM = AccountManager.get(context);

		Account[] accounts = objAM.getAccountsByType(C2DMessaging.GetAccountType(context));
		DeviceRegistrar.GetInstance(context).onAccountsUpdated(accounts);
	}

	/**
	 * 處理網路狀況改變
	 * @param context
	 * @param intent
	 */
	private void handleConnectivityChanged(Context context, Intent intent) 
	{
		// Acts only when there is an active network that is both connected and available;
		// otherwise it just logs the state.
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info != null && info.isConnected() && info.isAvailable()) 
		{
			Log.i(TAG, "[ProxyService] " + info.getTypeName() + ", " + info.getState().toString());
			// DeviceRegistrar is told about the network before the XMPPService check, and whatever
			// that check decides.
			DeviceRegistrar.GetInstance(context).onNetworkChanged(info);
			
			// Starts as true. It becomes false only when a registration ID exists and a started
			// XMPPService is found, or when there is no registration ID at all.
			boolean blRestartXMPPService = true;
			
            String strRegID = com.melrolia.C2DMProxy.c2dm.C2DMessaging.getRegistrationId(context);
			// A null or empty registration ID means the device is not registered through this
			// path, so there is nothing to restart.
			if ((strRegID != null) && (strRegID.equals("") == false))
			{
				//如果device還有註冊過C2DM need check XMPPService is running?
	            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
	            // Scans every running service. A match on either the process name or the short
	            // class name counts.
	            List<ActivityManager.RunningServiceInfo> lRunningServices = activityManager.getRunningServices(Integer.MAX_VALUE);
				for (int i = 0; i < lRunningServices.size(); i++) 
				{
					ActivityManager.RunningServiceInfo objService = lRunningServices.get(i);
					// The first match ends the scan. If that service is not started, the flag
					// stays true, so a found but stopped service is restarted just like a missing
					// one.
					if ((objService.process.compareTo(".XMPP.XMPPService") == 0) 
							|| (objService.service.getShortClassName().compareTo(".XMPP.XMPPService") == 0))
					{
						if (objService.started == true)
						{
							blRestartXMPPService = false;
						}
						break;
					}
				}
			}
			else 
			{
				//If not use new C2DM, no need to check XMPPService
				blRestartXMPPService = false;
			}
			
			if (blRestartXMPPService == true)
			{
				Log.i(TAG, "handleConnectivityChanged - Restart XMPPService");
				// Registering again with the sender "C2DM" is the only restart step taken here.
				com.melrolia.C2DMProxy.c2dm.C2DMessaging.register(context, "C2DM");
			}
		} 
		else 
		{
			//There is no network
			Log.d(TAG, "Skip because no network is available");		
			// Info can be null when no network is active at all, so it is only logged when
			// present.
			if (info != null)
			{
				Log.i(TAG, "[ProxyService] " + info.getTypeName() + ", " + info.getState().toString());			
			}
		}
	}

	/**
	 * 處理重送動作
	 * @param intent
	 */
	private void handleCheckQueue(Context context, Intent intent) 
	{
		// Ignores the intent's contents entirely; all queue work is left to
		// DeviceRegistrar.onCheckQueue.
		DeviceRegistrar.GetInstance(context).onCheckQueue();
	}

	/**
	 * 處理暫時性登入test
	 * @param intent
	 */
	private void handleTempLogin(Context context, Intent intent) 
	{
		// An intent without extras is ignored.
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
			
			Log.i(TAG, "Switch on temporary C2DM");

			String strAccountType = C2DMessaging.GetAccountType(context);
			AccountManager objAM = AccountManager.get(context);	
			Account[] aryAccounts = objAM.getAccountsByType(strAccountType);
			// A real account of the app's type takes precedence: while one exists, temporary
			// credentials are neither stored nor registered.
			if (aryAccounts.length > 0)
			{
				Log.w(TAG, "Account has already existed - " + aryAccounts[0].name);
				//帳號已存在
			}
			else
			{
				// commit writes synchronously, so the credentials are already in Prefs when
				// TestRegistrar.Register runs.
				Prefs.get(context)
				.edit()
				.putString(Prefs.XMPP_ACCOUNT, strUser)
				.putString(Prefs.XMPP_PASSWORD, strPassword)
				.commit();
				
				TestRegistrar.Register(context);
			}
		}
	}

	/**
	 * 處理暫時性登出test
	 * @param intent
	 */
	private void handleTempLogout(Context context, Intent intent) 
	{
		Log.i(TAG, "Switch off temporary C2DM");
		
		String strAccountType = C2DMessaging.GetAccountType(context);
		AccountManager objAM = AccountManager.get(context);	
		Account[] aryAccounts = objAM.getAccountsByType(strAccountType);
		// Same guard as temporary login: while a real account exists, nothing is unregistered or
		// cleared.
		if (aryAccounts.length > 0)
		{
			Log.w(TAG, "Account exists - " + aryAccounts[0].name);
			//帳號存在
		}
		else
		{
			// Unregisters first and then drops the stored credentials. With XMPP_ACCOUNT gone, the
			// next boot will call TestRegistrar.Register again.
			C2DMessaging.unregister(context);
			Prefs.get(context)
				.edit()
				.remove(Prefs.XMPP_ACCOUNT)
				.remove(Prefs.XMPP_PASSWORD)
				.commit();			
		}
	}

	/**
	 * 處理手機註冊
	 * @param intent
	 */
	private void handleRegistration(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// SENDER is cast to PendingIntent, so a value of another type throws
			// ClassCastException here. An absent SENDER is passed on as null.
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strPushID = extras.getString(ACTION_FILTER_PUSH_ID); 
			Bundle objCondition = extras.getBundle(ACTION_FILTER_PUSH_CONDITION);

			// A missing or empty condition Bundle arrives at Register as null.
			DictionaryEntry<String, String>[] objDeviceInfo = BundleToDictionaryEntry(objCondition);
			
			//Register
			DeviceRegistrar.GetInstance(context).Register(strPushID, objDeviceInfo, objPending);
		}
	}

	/**
	 * 處理手機註銷
	 * @param intent
	 */
	private void handleUnRegistration(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			// Unregistration needs only the push ID and the sender, not the condition Bundle.
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strPushID = extras.getString(ACTION_FILTER_PUSH_ID);
		
			//UnRegister
			DeviceRegistrar.GetInstance(context).Unregister(strPushID, objPending);
		}
	}

	/**
	 * 處理建立Account
	 * @param intent
	 */
	private void handleCreateAccount(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
			
			//CreateAccount
			DeviceRegistrar.GetInstance(context).CreateAccount(strUser, strPassword, false, objPending);
		}
	}

	/**
	 * 處理驗證Account
	 * @param intent
	 */
	private void handleVerifyAccount(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
					
			//VerifyAccount
			DeviceRegistrar.GetInstance(context).VerifyAccount(strUser, strPassword, false, objPending);
		}
	}
	
	/**
	 * 處理修改用戶設定
	 * @param intent
	 */
	private void handleSaveProfile(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
			Bundle objProfile = extras.getBundle(ACTION_FILTER_USER_PROFILE);
					
			// A missing or empty profile Bundle is passed as null.
			DictionaryEntry<String, String>[] aryProfile = BundleToDictionaryEntry(objProfile);
			
			//SaveProfile
			DeviceRegistrar.GetInstance(context).SaveProfile(strUser, strPassword, aryProfile, objPending);
		}
	}
	
	private void handleQueryRegion(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
			// getInt gives 0 when ADMIN_LEVEL is absent, so that level is sent whenever the caller
			// leaves it out.
			int iAdminLevel = extras.getInt(ACTION_FILTER_ADMIN_LEVEL);
			String strAdminName = extras.getString(ACTION_FILTER_ADMIN_NAME);
			
			//QueryRegion
			DeviceRegistrar.GetInstance(context).QueryRegion(strUser, strPassword, iAdminLevel, strAdminName, objPending);
		}
	}

	private void handleQueryProfile(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
			
			//QueryProfile
			DeviceRegistrar.GetInstance(context).QueryProfile(strUser, strPassword, objPending);
		}
	}
	
	private void handleQueryEmail(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
			
			//QueryEmail
			DeviceRegistrar.GetInstance(context).QueryEmail(strUser, strPassword, objPending);
		}
	}

	private void handleSaveEmail(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
			Bundle objProfile = extras.getBundle(ACTION_FILTER_USER_PROFILE);
					
			// Shares USER_PROFILE with SAVE_PROFILE, flattened the same way, but is routed to
			// SaveEmail.
			DictionaryEntry<String, String>[] aryProfile = BundleToDictionaryEntry(objProfile);
			
			//SaveEmail
			DeviceRegistrar.GetInstance(context).SaveEmail(strUser, strPassword, aryProfile, objPending);
		}
	}
	
	private void handleVerifyEmail(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
			
			//VerifyEmail
			DeviceRegistrar.GetInstance(context).VerifyEmail(strUser, strPassword, objPending);
		}
	}

	private void handleActivateEmail(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strPassword = extras.getString(ACTION_FILTER_USER_PASSWORD);
			
			//ActivateEmail
			DeviceRegistrar.GetInstance(context).ActivateEmail(strUser, strPassword, objPending);
		}
	}
	
	private void handleGetPassword(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			String strEMail = extras.getString(ACTION_FILTER_USER_PASSWORD);
			
			//GetPassword
			DeviceRegistrar.GetInstance(context).GetPassword(strUser, strEMail, objPending);
		}
	}

	private void handleCheckAccount(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			// CheckAccount is given only the user ID, without a password.
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			
			//CheckAccount
			DeviceRegistrar.GetInstance(context).CheckAccount(strUser, objPending);
		}
	}

	private void handleSendMessage(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strPushID = extras.getString(ACTION_FILTER_PUSH_ID); 
			Bundle objCondition = extras.getBundle(ACTION_FILTER_PUSH_CONDITION);
			String strSessionID = extras.getString(ACTION_FILTER_SESSION_ID);
			String strPushUser = extras.getString(ACTION_FILTER_PUSH_USER);
			String strPushPassword = extras.getString(ACTION_FILTER_PUSH_PASSWORD);
			String strPushCmd = extras.getString(ACTION_FILTER_PUSH_CMD);
			Bundle objMessage = extras.getBundle(ACTION_FILTER_PUSH_MESSAGE);
			
			// The condition and message Bundles are flattened separately, and either may arrive as
			// null.
			DictionaryEntry<String, String>[] objDeviceInfo = BundleToDictionaryEntry(objCondition);
			DictionaryEntry<String, String>[] objContent = BundleToDictionaryEntry(objMessage);

			// The session ID comes first here, although it is read after the push ID and
			// condition.
			DeviceRegistrar.GetInstance(context).Send(strSessionID, 
					strPushID, 
					objDeviceInfo, 
					strPushUser, 
					strPushPassword, 
					strPushCmd, 
					objContent, 
					objPending);
		}
	}

	private void handleHolePunching(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strPushID = extras.getString(ACTION_FILTER_PUSH_ID); 
			Bundle objCondition = extras.getBundle(ACTION_FILTER_PUSH_CONDITION);
			String strSessionID = extras.getString(ACTION_FILTER_SESSION_ID);
			String strPushUser = extras.getString(ACTION_FILTER_PUSH_USER);
			String strPushPassword = extras.getString(ACTION_FILTER_PUSH_PASSWORD);
			
			// Same extras as SEND apart from the command and message, which hole punching does not
			// take.
			DictionaryEntry<String, String>[] objDeviceInfo = BundleToDictionaryEntry(objCondition);

			DeviceRegistrar.GetInstance(context).HolePunching(strSessionID, 
					strPushID, 
					objDeviceInfo, 
					strPushUser, 
					strPushPassword, 
					objPending);
		}
	}

	private void handleSendReturn(Context context, Intent intent) 
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strReturnID = extras.getString(ACTION_FILTER_RETURN_ID);
			String strReturnValue = extras.getString(ACTION_FILTER_RETURN_VALUE);
			// An absent RUN_ONCE reads as false.
			boolean blRunOnce = extras.getBoolean(ACTION_FILTER_RETURN_RUN_ONCE);

			DeviceRegistrar.GetInstance(context).SendReturn(strReturnID, 
					strReturnValue,
					blRunOnce,
					objPending);
		}
	}

	private void handleShowAddAccount(Context context, Intent intent)
	{
		// Reads no extras; the intent's contents are ignored.
		DeviceRegistrar.GetInstance(context).LaunchAddAccount();
	}
	
	private void handlePWCheckAccount(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			PendingIntent objPending = (PendingIntent)extras.get(ACTION_FILTER_SENDER);
			String strUser = extras.getString(ACTION_FILTER_USER_ID);
			// Like CHECK_ACCOUNT, only the user ID and sender are forwarded.
			DeviceRegistrar.GetInstance(context).PWCheckAccount(strUser, objPending);
		}
	}
}
