/*
 * Asks the platform account manager to add a "com.google" account and reports the outcome as this
 * activity's result. onCreate starts the request, and the callback maps a completed future to
 * RESULT_OK, cancellation to RESULT_CANCELED and any other exception to code 2, then finishes the
 * activity.
 */
package com.google.android.c2dm;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class AddAccountActivity extends Activity
{
  // Project constants
  private static final String TAG = "C2DMProxy";
  public static final String ACTION_FILTER_SENDER = "SENDER";
  /**
   * Custom result code for failures other than cancellation, kept apart from the platform's
   * RESULT_OK (-1) and RESULT_CANCELED (0).
   */
  private static final int RESULT_ADD_ACCOUNT_FAIL = 2;
  public static final String ACCOUNT_TYPE = "com.google";

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "AddAccountActivity onCreate()");
    // Once per screen: the account setup screen that the request opens comes back here when it
    // closes, and the callback finishes this activity.
    addAccount(ACCOUNT_TYPE);
  }

  @Override
  protected void onResume() 
  {
    super.onResume();
    Log.d(TAG, "AddAccountActivity onResume()");
  }

  private void addAccount(String type)
  {
    AccountManager aam = AccountManager.get(this);
    // Passing this activity lets the account manager launch the setup screen itself; with a null
    // handler the callback runs on the main thread.
    aam.addAccount(type, null, null, null, this, m_fnCallback, null);
  }
  
  private AccountManagerCallback<Bundle> m_fnCallback = new AccountManagerCallback<Bundle>()
  {
    @Override
    public void run(AccountManagerFuture<Bundle> future)
    {
      try
      {
        // Blocks until the request ends, throwing OperationCanceledException if the user backs
        // out.
        Bundle bundle = future.getResult();
        Log.d(TAG, "AddAccountActivity account added: " + bundle);
        setResult(Activity.RESULT_OK);
      }
      catch (OperationCanceledException e)
      {
        Log.d(TAG, "AddAccountActivity addAccount was canceled");
        setResult(Activity.RESULT_CANCELED);
      }
      catch (Exception e)
      {
        Log.d(TAG, "AddAccountActivity addAccount failed: " + e);
        setResult(RESULT_ADD_ACCOUNT_FAIL);
      }
      finally
      {
        // Runs on every path, so the caller always receives one of the three result codes.
        finish();
      }
    }
  };
}
