/*
 * Keeps pending push registration and unregistration requests in an SQLite table and replays them
 * once the network is usable. AddToQueue stores a request, replacing any earlier row with the same
 * push ID. DelayCheck then either schedules a CHECK_QUEUE broadcast alarm with exponential backoff
 * or, with no network, resets the backoff. handleNetworkChanged and handleCheckQueue start a
 * CheckingThread, which walks every stored row under the queue lock, re-sends each registration or
 * asks DeviceRegistrar to unregister, and deletes each handled row. The database helper, the
 * thread reference and the package map are static, so every instance shares them and synchronizes
 * on m_dbQueue.
 */
package com.melrolia.C2DMProxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;

public class WaitingQueue 
{
	private static final String TAG = "C2DMProxy";
	/**
	 * The first alarm delay, and the value the backoff is reset to whenever there is no network or
	 * the queue empties.
	 */
	public static final long DEFAULT_BACKOFF = 30 * 1000; // millisecond
	public static final long MAX_BACKOFF = 24 * 60 * 60 * 1000;
	/**
	 * Shared by all instances and used as the lock object for every queue access.
	 */
	protected static RegUnits m_dbQueue = null;
	/**
	 * Non-null while a checking pass is running or in its closing 30-second wait; it is only
	 * tested and changed under the m_dbQueue lock.
	 */
	protected static CheckingThread m_thead = null;
	/** The client package of each PendingIntent that RegUnits.get rebuilt from a stored row. */
	protected static HashMap<PendingIntent, String> m_mapPackage = new HashMap<PendingIntent, String>();

	private Context m_context;
	/**
	 * Per instance, unlike the static state, so a different WaitingQueue object can schedule its
	 * own alarm while this one's flag is set.
	 */
	protected boolean m_blAlarmSet = false;

	public WaitingQueue(Context context)
	{	
		m_context = context;
		// Only the first instance creates the helper, and it keeps that first context; later
		// instances reuse it.
		if(m_dbQueue == null)
			m_dbQueue = new RegUnits(m_context);
	}

	public void AddToQueue(String strPushID, PendingIntent objPending, boolean blIsReg)
	{
		synchronized(m_dbQueue)
		{
			// Make sure only one entry exists.
			m_dbQueue.remove(strPushID);
			m_dbQueue.add(new RegUnit(strPushID, objPending, blIsReg));
			
			Log.i(TAG, "[WaitingQueue] AddToQueue() - strPushID: " + strPushID + ", getTargetPackage(): " + objPending.getTargetPackage() + ", blIsReg: " + blIsReg);
	
			DelayCheck();
		}
	}

	/**
	 * Schedules at most one retry alarm per instance. It uses the stored backoff for this alarm
	 * and stores the doubled value for the next one.
	 */
	protected void DelayCheck()
	{
		// Checked network status
		try
		{
			ConnectivityManager cm = (ConnectivityManager)m_context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm.getActiveNetworkInfo();

			// If the network(mobile) is not ready at first measurement, wait for a while then redo the test again
			if(info == null)
			{
				Thread.sleep((long)3 * 1000);
				info = cm.getActiveNetworkInfo();
			}

			// Without a usable network no alarm is set and the backoff goes back to
			// DEFAULT_BACKOFF, leaving handleNetworkChanged to restart the work later.
			if(info == null || !info.isConnected() || !info.isAvailable())
			{
				Log.d(TAG, "No network connection. Wait for network changed...");
				Prefs.get(m_context).edit().putLong(Prefs.REG_QUEUE_BACKOFF, DEFAULT_BACKOFF).commit();

				return;
			}
		}catch(Exception ex)
		{
			// Any failure here, including an interrupted sleep, skips scheduling entirely.
			ex.printStackTrace();
			return;
		}

		if(!m_blAlarmSet)
		{
			// Stays true until handleNetworkChanged or handleCheckQueue clears it, so repeated
			// AddToQueue calls do not reschedule or keep doubling the backoff.
			m_blAlarmSet = true;

			// Exponential backoff, capped at MAX_BACKOFF
			SharedPreferences sp = Prefs.get(m_context);
			long backoff = sp.getLong(Prefs.REG_QUEUE_BACKOFF, DEFAULT_BACKOFF);
			Log.d(TAG, "Scheduling WaitingQueue retry, backoff = " + backoff);

			Intent retryIntent = new Intent("com.melrolia.C2DMProxy.intent.CHECK_QUEUE");
			// Request code 0 and the same action give the same PendingIntent each time, which lets
			// the cancel below replace any earlier alarm.
			PendingIntent retryPIntent = PendingIntent
					.getBroadcast(m_context, 0 /* requestCode */, retryIntent, 0 /* flags */);
			
			AlarmManager am = (AlarmManager) m_context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(retryPIntent);
			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + backoff, retryPIntent);
			
			// Worked example: the stored value goes 30000, 60000, 120000 and so on; once it
			// reaches 61440000, min(122880000, 86400000) stores 86400000, where it stays.
			if (backoff < MAX_BACKOFF)
				backoff = Math.min(backoff * 2, MAX_BACKOFF);
			else
				backoff = MAX_BACKOFF;

			sp.edit().putLong(Prefs.REG_QUEUE_BACKOFF, backoff).commit();
		}
	}

	/**
	 * Does nothing for a null info or an empty queue; on a connected network it cancels any
	 * pending retry alarm and starts a checking thread instead.
	 */
	public void handleNetworkChanged(NetworkInfo info)
	{
		synchronized(m_dbQueue)
		{
			// Nothing to do when the queue is empty.
			boolean blIsEmpty = m_dbQueue.isEmpty();
			Log.d(TAG, "[WaitingQueue] handleNetworkChanged() - blIsEmpty: " + blIsEmpty);
		
			if(info == null || blIsEmpty)
				return;
		}
		// The lock was released above, so the queue may change before the thread starts; the
		// thread reads the table fresh anyway.
		Log.i(TAG, "[WaitingQueue] " +info.getTypeName() + ", " + info.getState().toString());

		if(info.isConnected() && info.isAvailable())
		{
			Intent retryIntent = new Intent("com.melrolia.C2DMProxy.intent.CHECK_QUEUE");
			PendingIntent retryPIntent = PendingIntent
					.getBroadcast(m_context, 0 /* requestCode */, retryIntent, 0 /* flags */);
			
			AlarmManager am = (AlarmManager)m_context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(retryPIntent);	
			m_blAlarmSet = false;
			
			synchronized(m_dbQueue)
			{
				if(m_thead == null)
				{
					m_thead = new CheckingThread();
					m_thead.StartCheck();
				}
			}
		}
	}

	/**
	 * Clears the alarm flag first, so the next AddToQueue may schedule again, then starts a pass
	 * unless one is already running.
	 */
	public void handleCheckQueue()
	{
		m_blAlarmSet = false;
		synchronized(m_dbQueue)
		{
			if(m_thead == null)
			{
				m_thead = new CheckingThread();
				m_thead.StartCheck();
			}
		}
	}
	
	public class CheckingThread extends Thread
	{
		public void StartCheck()
		{
			setName("WaitingQueue.CheckingThread");
			// Start is skipped for a live thread; the shown callers always pass a new
			// CheckingThread.
			if(isAlive() == false)
			{
				Log.d(TAG, "[WaitingQueue] StartCheck() ");
				start();
			}
		}
	
		@Override
		public void run()
		{
			synchronized(this)
			{
				Log.d(TAG, "[WaitingQueue] run()");
				// The queue lock is held for the whole pass, including the 3-second pauses, so
				// AddToQueue and the handlers block until it ends.
				synchronized(m_dbQueue)
				{
					SQLiteDatabase objDB = null;
					Cursor objCursor = null;
					try
					{
						// Column order from SELECT * matches the schema, which is what
						// RegUnits.get relies on: 1 PushID, 2 IsReg, 3 Package.
						objDB = m_dbQueue.getReadableDatabase();
						objCursor = objDB.rawQuery("SELECT * FROM RegUnits", null);
	
						for(int iIndex = 0; iIndex < objCursor.getCount(); iIndex++)
						{
							// Check if we wait for next item
							if(iIndex != 0)
							{
								try
								{
									Log.d(TAG, "[WaitingQueue] run() - wait 3 seconds for next item");
									Thread.sleep((long)3 * 1000);
								}
								catch(Exception ex)
								{
								}
							}

							// Get the item
							RegUnit objCurrent = m_dbQueue.get(m_context, objCursor, iIndex);
							Log.i(TAG, "[WaitingQueue] run() - m_strPushID: " + objCurrent.m_strPushID + ", m_blReg: " + objCurrent.m_blReg);
							
							// Do trigger
							if(objCurrent.m_blReg)
							{
								try
								{	
									// For a registration, the stored PendingIntent is sent with a
									// RETRY intent filled in. The intent is limited to the client
									// package and includes stopped packages.
									Intent intent = new Intent("com.melrolia.C2DMProxy.intent.RETRY");
									intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
									intent.setPackage(objCurrent.m_strPackage);
									objCurrent.m_objPending.send(m_context, 0, intent);
								}catch(Exception ex)
								{
									ex.printStackTrace();
								}
							}
							else
							{
								DeviceRegistrar.GetInstance(m_context).Unregister(objCurrent.m_strPushID, objCurrent.m_objPending);
							}

							// Remove the item
							m_dbQueue.remove(objCurrent.m_strPushID);
						}
					}
					catch(RuntimeException ex)
					{
						// Rows not yet sent stay queued for the next check.
						ex.printStackTrace();
					}
					finally
					{
						if(objCursor != null)
							objCursor.close();
						if(objDB != null)
							objDB.close();
					}
				}

				// Wait for possible new item add in
				Log.d(TAG, "[WaitingQueue] run() wait for AddToListen: " + Thread.currentThread().getId());
				// This wait happens outside the queue lock, so new requests can be added while
				// m_thead still blocks a second pass.
				try{ Thread.sleep((long)30 * 1000); }catch(Exception ex) {}
				synchronized(m_dbQueue)
				{
					// The backoff resets only if every row is gone by now; otherwise the next
					// schedule keeps its grown delay.
					if(m_dbQueue.isEmpty())
						Prefs.get(m_context).edit().putLong(Prefs.REG_QUEUE_BACKOFF, DEFAULT_BACKOFF).commit();

					// Clearing the reference lets the next handleCheckQueue or network change
					// start a new pass.
					m_thead = null;
				}
				Log.d(TAG, "[WaitingQueue] run() complete: " + Thread.currentThread().getId());
			}
		}
	}
	
	/**
	 * One queued request: its push ID, whether it is a registration (true) or an unregistration,
	 * the PendingIntent to reply through, and the client package.
	 */
	protected class RegUnit
	{
		private boolean m_blReg;
		protected String m_strPushID;
		protected PendingIntent m_objPending;
		protected String m_strPackage;

		protected RegUnit(String strPushID, PendingIntent objPending, boolean blIsReg)
		{
			m_blReg = blIsReg;
			m_strPushID = strPushID;
			m_objPending = objPending;
			// A PendingIntent that get() rebuilt reports the proxy's own package, not its client's.
			m_strPackage = m_mapPackage.containsKey(objPending) ? m_mapPackage.get(objPending) : objPending.getTargetPackage();
		}
	};
	
	/**
	 * The SQLite table behind the queue. PushID has no unique constraint; AddToQueue's
	 * remove-then-add keeps one row per push ID.
	 */
	protected class RegUnits extends SQLiteOpenHelper
	{
		private static final String DATABASE_NAME = "Common.db";
		private static final int DATABASE_VERSION = 1;
		private static final String DATABASE_CREATE_TABLE = "CREATE TABLE RegUnits (_ID INTEGER PRIMARY KEY, PushID TEXT, IsReg INTEGER, Package TEXT);";

		public RegUnits(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// An upgrade discards all queued requests rather than migrating them.
			db.execSQL("DROP TABLE IF EXISTS RegUnits");
			onCreate(db);
		}
		
		public boolean isEmpty()
		{
			int iCount = 0;	
			SQLiteDatabase objDB = null;
			Cursor objCursor = null;
			try
			{
				objDB = this.getReadableDatabase();
				objCursor = objDB.query("RegUnits", new String[]{"COUNT(*)"}, null, null, null, null, null);
				if(objCursor.moveToFirst())
					iCount = objCursor.getInt(0);
			}
			finally
			{
				if(objCursor != null)
					objCursor.close();
				
				if(objDB != null)
					objDB.close();
			}
			// Opens and closes its own database for each call, like add and remove do.
			return iCount == 0;
		}

		/**
		 * Only the package name is stored, so a new broadcast PendingIntent (request code 0, no
		 * flags) is built for that package, and m_mapPackage keeps the package for it.
		 */
		public RegUnit get(Context context, Cursor objCursor, int iIndex)
		{
			objCursor.moveToPosition(iIndex);
			
			Intent objIntent = new Intent();
			objIntent.setPackage(objCursor.getString(3));
			PendingIntent objPending = PendingIntent.getBroadcast(context, 0, objIntent, 0);
			m_mapPackage.put(objPending, objCursor.getString(3));
			return new RegUnit(objCursor.getString(1), objPending, objCursor.getInt(2) == 1);
		}
		
		public long add(RegUnit objUnit)
		{
			ContentValues objValues = new ContentValues();
			objValues.put("PushID", objUnit.m_strPushID);
			// The Boolean goes in as 1 or 0, which get reads back with getInt(2) == 1.
			objValues.put("IsReg", Boolean.valueOf(objUnit.m_blReg));
			objValues.put("Package", objUnit.m_strPackage);
			
			SQLiteDatabase objDB = this.getWritableDatabase();
			// insert returns the new row ID, or -1 on error, not a count.
			long lCount = objDB.insert("RegUnits", null, objValues);
			objDB.close();
			
			Log.d(TAG, "[WaitingQueue] add() - lCount: " + lCount);
			return lCount;
		}

		public void remove(String strPushID)
		{
			SQLiteDatabase objDB = this.getWritableDatabase();
			// String.valueOf turns a null push ID into the text "null", so a null ID matches only
			// rows stored with that text.
			int iCount = objDB.delete("RegUnits", "PushID = ?", new String[]{String.valueOf(strPushID)});
			objDB.close();
			
			Log.d(TAG, "[WaitingQueue] remove() - iCount: " + iCount);
		}
	}
}
