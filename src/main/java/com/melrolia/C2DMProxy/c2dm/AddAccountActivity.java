/*
 * Starts adding an account through AccountManager, then turns the outcome into one of three result
 * codes and finishes: RESULT_OK if a bundle came back, RESULT_CANCELED if the user cancelled, and
 * 2 for any other failure.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Starts adding a com.melrolia.account account and finishes with a result code once AccountManager
 * answers.
 */
public class AddAccountActivity extends Activity {
	private final static String TAG = "C2DMProxy";
	/**
	 * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell a failure apart
	 * from a cancel.
	 */
	private final static int RESULT_ADD_ACCOUNT_FAIL = 2;
	
	public static final String ACTION_FILTER_SENDER = "SENDER";
	public static final String ACCOUNT_TYPE = "com.melrolia.account";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "AddAccountActivity onCreate()");
        // Once per screen, not on each return from the authenticator's screen.
        addAccount(ACCOUNT_TYPE);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "AddAccountActivity onResume()");
	}
	
	/**
	 * Passing this activity lets AccountManager start the authenticator's screen directly. The
	 * null handler means the callback runs on the main thread.
	 */
	private void addAccount(String accountType) {
		AccountManager.get(this).addAccount(
				accountType, 
				null, 
				null, 
				null, 
				this, 
				m_fnCallback, 
				null);
	}
	
    private AccountManagerCallback<Bundle> m_fnCallback = new AccountManagerCallback<Bundle>() {
        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                // getResult rethrows the outcome. A cancel arrives as OperationCanceledException,
                // and authenticator or I/O failures fall through to the general catch.
                Bundle bundle = future.getResult();
                Log.d(TAG, "AddAccountActivity account added: " + bundle);
                
                AddAccountActivity.this.setResult(RESULT_OK);
            } catch (OperationCanceledException e) {
                Log.d(TAG, "AddAccountActivity addAccount was canceled");
                AddAccountActivity.this.setResult(RESULT_CANCELED);
            } catch (Exception e) {
                Log.d(TAG, "AddAccountActivity addAccount failed: " + e);
                AddAccountActivity.this.setResult(RESULT_ADD_ACCOUNT_FAIL);
            } finally {  
            	// The result is set before finish in each branch, so the caller always gets a
            	// code.
            	AddAccountActivity.this.finish();
            }
        }
    };
}
