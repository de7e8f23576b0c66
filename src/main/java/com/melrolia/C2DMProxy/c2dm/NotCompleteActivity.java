/*
 * Shows an interruption notice by reusing the completion screen's layout with its title, detail
 * and button texts replaced, and its only action, OK, closes the activity. The other lifecycle
 * overrides only log and then defer to the superclass.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolia.C2DMProxy_Infocus.R;

public class NotCompleteActivity extends Activity {
    private final static String TAG = "C2DM";
    
    TextView m_txtTitle = null;
    TextView m_txtDetail = null;
    private Button m_btnOK;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate and setContentView so that the inflated
        // views pick it up.
        setTheme(ThemeControl.GetTheme(this));
        super.onCreate(savedInstanceState);
        
        Log.d(TAG, "NotCompleteActivity - onCreate()");
        setContentView(R.layout.authenticator_complete);
        
        // The layout is shared with the completion screen, so the texts set here replace whatever
        // that layout defines.
        m_txtTitle = (TextView)findViewById(R.id.text_complete_title);
        m_txtTitle.setText(R.string.header_interrupt);
        m_txtDetail = (TextView)findViewById(R.id.text_complete_detail);
        m_txtDetail.setText(R.string.interrupt_detail);
        
        m_btnOK = (Button)findViewById(R.id.button_complete);
        m_btnOK.setText(R.string.button_ok);
        m_btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the default result for any caller that
                // started this for a result.
                finish();
            }
        });
    }
    
    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
    	Log.d(TAG, "NotCompleteActivity - onRestoreInstanceState()");
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    protected void onPause() {
        Log.d(TAG, "NotCompleteActivity - onPause()");
        super.onPause(); 
    }
    
    @Override
    protected void onResume() {
        Log.d(TAG, "NotCompleteActivity - onResume()");
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        Log.d(TAG, "NotCompleteActivity - onDestroy()");
        super.onDestroy();
    }    
}
