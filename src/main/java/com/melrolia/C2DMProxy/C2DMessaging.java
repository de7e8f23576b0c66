/*
 * Chooses between two push backends on every call. When XMPPServerProperty.IsEnable reports true,
 * requests go to the com.melrolia.C2DMProxy.c2dm implementation; otherwise they go to
 * com.google.android.c2dm. Client type, account type, registration ID, register, unregister and
 * the add-account activity all follow the same test, so callers never pick a backend themselves.
 */
package com.melrolia.C2DMProxy;

import android.content.Context;

import com.melrolia.C2DMProxy.XMPP.XMPPServerProperty;

public class C2DMessaging {
    public static String GetClientType(Context c) {
        if(XMPPServerProperty.IsEnable(c)) {
            return "XC2DM";
        } else {
            return "AC2DM";
        }
    }
    
    public static String GetAccountType(Context c) {
        if(XMPPServerProperty.IsEnable(c)) {
            return "com.melrolia.account";
        } else {
            return "com.google";
        }
    }
    
    public static String getRegistrationId(Context context) {
        if(XMPPServerProperty.IsEnable(context)) {
            return com.melrolia.C2DMProxy.c2dm.C2DMessaging.getRegistrationId(context);
        } else {
            return com.google.android.c2dm.C2DMessaging.getRegistrationId(context);
        }
    }
    
    public static void register(Context context) {
        if(XMPPServerProperty.IsEnable(context)) {
            // The property is read again on each call, so if it changes between register and
            // unregister, the unregister goes to the other backend.
            com.melrolia.C2DMProxy.c2dm.C2DMessaging.register(context, "C2DM");
        } else {
            com.google.android.c2dm.C2DMessaging.register(context, "push-sender@mail.example");
        }
    }
    
    public static void unregister(Context context) {
        if(XMPPServerProperty.IsEnable(context)) {
            com.melrolia.C2DMProxy.c2dm.C2DMessaging.unregister(context);
        } else {
            com.google.android.c2dm.C2DMessaging.unregister(context);
        }
    }
    
    public static Class<?> GetAccountActivity(Context context) {
        if(XMPPServerProperty.IsEnable(context)) {
            return com.melrolia.C2DMProxy.c2dm.AddAccountActivity.class;
        } else {
            return com.google.android.c2dm.AddAccountActivity.class;
        }
    }
}
