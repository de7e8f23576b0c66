/*
 * Runs the account authenticator for the account system, handing its binder only to binds that
 * carry the authenticator action. Adding an account replies with an intent for
 * MelroliaAccountAuthenticatorActivity. Removing an account binds each installed IRemovalChecker
 * service in turn, waits up to two seconds for it, and asks whether removal may go ahead. The
 * removal answer goes back through the response object, and the AccountRemovalAllowed broadcast is
 * sent first if nothing refused. The other operations only log.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

public class AccountAuthenticatorService extends Service {
	private static final String TAG = "C2DM";
	
	/**
	 * Built on the first authenticator bind by GetAuthenticator and then reused, so every later
	 * bind gets the same binder.
	 */
	private MelroliaAccountAuthenticator m_objAccountAuthenticator = null;

	@Override
	public IBinder onBind(Intent intent) {
		IBinder objResult = null;
		
		String strAction = intent.getAction();
		Log.d(TAG, "[AccountAuthenticatorService] onBind() - strAction: " + strAction);
		// Binds with any other action get null, which gives the caller no interface.
		if (strAction.equals(AccountManager.ACTION_AUTHENTICATOR_INTENT)) {
			objResult = GetAuthenticator().getIBinder();
		}
		
		return objResult;
	}
	
	private MelroliaAccountAuthenticator GetAuthenticator() {
		if (m_objAccountAuthenticator == null) {
			m_objAccountAuthenticator = new MelroliaAccountAuthenticator(this);
		}
			
		return m_objAccountAuthenticator;
	}
	
	/**
	 * addAccount and getAccountRemovalAllowed are the only operations here that do work; the rest
	 * log and return null without calling the response.
	 */
	private static class MelroliaAccountAuthenticator extends AbstractAccountAuthenticator {
		private Context m_context;
		/**
		 * Proxy of the checker bound at the moment: set in onServiceConnected, cleared before each
		 * bind and on disconnect, and read after the wait in getAccountRemovalAllowed.
		 */
		private IRemovalChecker service = null;
		
		/**
		 * Serves as the bind callback and also as the monitor that getAccountRemovalAllowed waits
		 * on.
		 */
		private ServiceConnection svcConn = new ServiceConnection() {
		    public void onServiceConnected(ComponentName className, IBinder binder) {
		    	Log.d(TAG, "IRemovalChecker onServiceConnected()");
		    	// notify needs svcConn's monitor, and the caller's wait releases that monitor, so
		    	// this block can enter while the wait is still running and wake it.
		    	synchronized (svcConn) {
				      service = IRemovalChecker.Stub.asInterface(binder);				
					  svcConn.notify();
		    	}			  
		    }
		  
		    public void onServiceDisconnected(ComponentName className) {
		    	Log.d(TAG, "IRemovalChecker onServiceDisconnected()");
		    	service = null;
		    }
		  };

		public MelroliaAccountAuthenticator(Context context) {
			super(context);
			m_context = context;
		}
		
		@Override
		public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
			Log.d(TAG, "[AccountAuthenticatorService] addAccount()");
			 
			// The bundle holds only KEY_INTENT, so the account manager starts that activity, and
			// the response extra lets the activity report the outcome.
			final Bundle objReturn = new Bundle();
			Intent i = new Intent(m_context, MelroliaAccountAuthenticatorActivity.class);
			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			objReturn.putParcelable(AccountManager.KEY_INTENT, i);
			return objReturn;
		}

		@Override
		public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
			Log.d(TAG, "[AccountAuthenticatorService] confirmCredentials()");
			
			return null;
		}

		@Override
		public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {			
			Log.d(TAG, "[AccountAuthenticatorService] editProperties()");
			
			return null;
		}

		@Override
		public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
			Log.d(TAG, "[AccountAuthenticatorService] getAuthToken()");
			
			return null;
		}

		@Override
		public String getAuthTokenLabel(String authTokenType) {
			Log.d(TAG, "[AccountAuthenticatorService] getAuthTokenLabel()");
			
			return null;
		}

		@Override
		public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) throws NetworkErrorException {
			Log.d(TAG, "[AccountAuthenticatorService] hasFeatures()");
			
			return null;
		}

		@Override
		public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
			Log.d(TAG, "[AccountAuthenticatorService] updateCredentials()");
			
			return null;
		}
		
		@Override
		public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
			Log.d(TAG, "[AccountAuthenticatorService] getAccountRemovalAllowed()");
			
			// Asks every service that answers the IRemovalChecker action, one at a time. Any
			// checker that answers false ends the call, reporting that removal is not allowed.
			synchronized (svcConn) {
		        Intent intent = new Intent("com.melrolia.C2DMProxy.c2dm.intent.IRemovalChecker");
		        List<ResolveInfo> aryInfo = m_context.getPackageManager().queryIntentServices(intent,
		                                                                    PackageManager.GET_META_DATA);
		        
		        Log.i(TAG, "IRemovalChecker count: " + aryInfo.size());
		        for (int i = 0; i < aryInfo.size(); i++) {
		        	ServiceInfo objInfo = aryInfo.get(i).serviceInfo; 
		        	intent.setClassName(objInfo.packageName, objInfo.name);
		        	// Cleared before each bind so that a proxy left from the previous checker is
		        	// not taken as this checker's answer.
		        	service = null;
		        	m_context.bindService(intent, svcConn, Context.BIND_AUTO_CREATE);
		        	
		        	try {
		        		// Wait for the checker service to connect
					    svcConn.wait(2000);
					    Log.d(TAG, "after svcConn.wait()");
					    
					    if (service == null) {
					    	Log.e(TAG, "no service is bound");
					    	m_context.unbindService(svcConn);
					    	continue;
					    }
			
					    // A RemoteException from this call ends up in the catch below. The service
					    // is then unbound, and the loop moves on to the next checker.
					    if (!service.CanRemoveAccount()) {
						    Log.i(TAG, "Package: " + objInfo.packageName + ", Class: " + objInfo.name + " locks the account");
						    m_context.unbindService(svcConn);	    
						    final Bundle objRefused = new Bundle();
						    objRefused.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
						    response.onResult(objRefused);
						    // Returning null after response.onResult tells the account manager
						    // that the answer came through the response.
						    return null;
					    }
		        	} catch (Exception e) {
		        		e.printStackTrace();	        		
		        	}
		        	
		        	m_context.unbindService(svcConn);
		        }
			 
				// Reached when the list is empty or when no checker returned false. With zero
				// checkers installed, removal is allowed at once.
				Intent intentRemoval = new Intent("com.melrolia.C2DMProxy.c2dm.intent.AccountRemovalAllowed");
				m_context.sendBroadcast(intentRemoval);
				Log.i(TAG, "[AccountAuthenticatorService] Account removal allowed");
				
				final Bundle objResult = new Bundle();
				objResult.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);			
				response.onResult(objResult);
				
				return null;		
			}
		}
	}
}
