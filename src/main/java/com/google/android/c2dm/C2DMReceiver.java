/*
 * Forwards each C2DM event raised through the base receiver to the matching static handler in
 * C2DMReceiverBase, passing the context and registration id, error id or message intent on
 * unchanged; the constructor only calls the base constructor.
 */
package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;

import com.melrolia.C2DMProxy.C2DMReceiverBase;

public class C2DMReceiver extends C2DMBaseReceiver {
   public C2DMReceiver() 
   {
      super();
   }

   public void onRegistrered(Context context, String registrationId)
   {
      C2DMReceiverBase.onRegistrered(context, registrationId);
   }

   public void onUnregistered(Context context)
   {
      C2DMReceiverBase.onUnregistered(context);
   }

   public void onError(Context context, String errorId)
   { 
      C2DMReceiverBase.onError(context, errorId);
   }
    
   public void onMessage(Context context, Intent intent)
   {
      C2DMReceiverBase.onMessage(context, intent);
   }   
}
