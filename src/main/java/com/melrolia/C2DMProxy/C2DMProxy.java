/*
 * Keeps the application context in a static field when the app starts, so static helpers can reach
 * a Context through GetContext.
 */
package com.melrolia.C2DMProxy;

import android.app.Application;
import android.content.Context;

public class C2DMProxy extends Application {
    
    private static Context m_objContext;
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        m_objContext = this.getApplicationContext();
    }
    
    /**
     * Returns null until onCreate has run.
     */
    public static Context GetContext() {
        return m_objContext;
    }
}
