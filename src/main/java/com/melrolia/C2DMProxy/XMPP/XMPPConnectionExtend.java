/*
 * Extends the Smack XMPP connection with an alarm-driven whitespace heartbeat, reactions to
 * Android connectivity changes, and a server-time stamp taken at login. A broadcast receiver,
 * registered through RegisterReceiver, hands each connectivity, heartbeat-alarm or
 * heartbeat-failure intent to a fresh thread, which calls the matching handler. Several steps
 * reach private Smack members by reflection (packetWriter, packetReader, reader, writer). They use
 * these to read writer activity, to write a keepalive space, or to make the packet reader report a
 * connection error so Smack's normal failure path runs. The most recently constructed instance is
 * kept statically and is used whenever Smack announces a new connection.
 */
package com.melrolia.C2DMProxy.XMPP;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.jivesoftware.smackx.packet.Time;

public class XMPPConnectionExtend extends XMPPConnection {
	private static final String TAG = "C2DM";
	public static final String STORAGE_NAMESPACE = "http://melrolia.com";
	public static final String STORAGE_ELEMENT = "C2DM";
	public static final String STORAGE_TIMEOUT_TAG = "timeout";
	
	public static final String ALARM_HEARTBEAT_INTENT = "com.melrolia.C2DMProxy.c2dm.intent.ALARM_HEARTBEAT";
	public static final String FAIL_HEARTBEAT_INTENT = "com.melrolia.C2DMProxy.c2dm.intent.FAIL_HEARTBEAT";
	public static final String EXTRA_SEND_DIRECT = "direct";
	
	/**
	 * Heartbeat interval in milliseconds, compared against the packet writer's lastActive time. A
	 * value of zero or below, including the initial -1, stops the alarm from being rescheduled.
	 */
	private static int m_iHeartbeatInterval = -1;
	/**
	 * Every constructor call overwrites this, so it points at the newest connection; the static
	 * creation listener and GetInstance read it.
	 */
	private static XMPPConnectionExtend m_objInstance = null;
	private Context m_objContext = null;
	/**
	 * Static guard over connectivity handling: a receiver thread that reads it as set skips that
	 * broadcast rather than queuing it, while threads already waiting on the lock still run once
	 * it is cleared.
	 */
	private static boolean m_blRunNetworkChanged = false;
	/**
	 * Network that was active at the last connect. handleNetworkChanged tears the connection down
	 * only when the lost network has this type, or when no network is active.
	 */
	private NetworkInfo m_objUsingNetwork = null;
	private ConnectionListener m_objConnectionListener = null;
	private PingPacketListener m_objPingListener = null;
	/**
	 * Cleared while super.connect runs and set again once it returns; shutdown and loss of network
	 * also set it. handleNetworkChanged reconnects only when it is true, so a broadcast arriving
	 * mid-connect does not start a second connect.
	 */
	private boolean m_blShutdown = true;
	/**
	 * Server time fetched right after a successful login; null before login or when the time
	 * request got no RESULT reply.
	 */
	private Time m_objConnectedTime = null;
	
	public static XMPPConnectionExtend GetInstance() {
		return m_objInstance;
	}
	
	/**
	 * Each broadcast is handled on a new thread, so onReceive returns at once while connect and
	 * socket writes below may block. Nothing is done when XMPPService has no instance.
	 */
	private BroadcastReceiver m_objReceiver = new BroadcastReceiver() {
        public void onReceive(final Context context, final Intent intent) {
        	Thread t = new Thread( new Runnable() {
        		public void run() {
        			if (XMPPService.GetInstance() != null) {
        				String strAction = intent.getAction();
        				Log.d(TAG, "[XMPPConnectionExtend] onReceive() - strAction: " + strAction);
    		           if (strAction.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
    		        	   // Double-checked: the unlocked test skips cheaply, and the test
    		        	   // repeated under this connection's lock decides whether this thread
    		        	   // handles the change.
    		        	   if (!m_blRunNetworkChanged) {
    		        		   synchronized (XMPPConnectionExtend.this) {
    		        			   if (!m_blRunNetworkChanged) {
    		        				   m_blRunNetworkChanged = true;
    			        			   handleNetworkChanged(context, intent);
    			        			   m_blRunNetworkChanged = false;
    		        			   }
    		        		   }
    		        	   }
    	    		   } else {
    	    			   // This is the same object that connect locks first, so heartbeat writes
    	    			   // and forced failures wait for any connect in progress to finish.
    	    			   synchronized (XMPPService.GetInstance()) {
    	    				   if (strAction.equals(ALARM_HEARTBEAT_INTENT)) {
    	    					   handleAlarmHeartbeat(context, intent);
    	    				   } else if (strAction.equals(FAIL_HEARTBEAT_INTENT)) {
    	    					   handleFailHeartbeat(context, intent);
    	    				   }
    	    			   }
    	    		   }
        			}
        		}
        	}, "XMPPConnectionExtend.HandleAction");
        	t.start();
        }
    };
    
    public static void SetHeartbeatInterval(int iInterval) {
    	m_iHeartbeatInterval = iInterval;
    }
    
    public static int GetHeartbeatInterval() {
    	return m_iHeartbeatInterval;
    }
	
	static {
		// Runs once per class load and fires for every Smack connection created. When an instance
		// exists and heartbeats are enabled, it schedules an alarm 15000 ms out with send-direct
		// set, so the first space is written regardless of lastActive.
		Connection.addConnectionCreationListener(new ConnectionCreationListener() {
			public void connectionCreated(final Connection connection) {
				if (m_objInstance != null && m_iHeartbeatInterval > 0) {
					m_objInstance.StartAlarmHeartbeat(15000, true);
				}
			}
		});
	}
	
	public XMPPConnectionExtend(Context objContext, ConnectionConfiguration config) {
		super(config);
		// Construction replaces the static instance; the context is kept for receiver
		// registration, network lookups and alarms.
		m_objInstance = this;
		m_objContext = objContext;
	}
	
    /**
     * Holds the XMPPService lock and then this connection's lock for the whole connect, so
     * heartbeat and failure handling cannot interleave with it.
     */
    public void connect() throws XMPPException  {
    	synchronized (XMPPService.GetInstance()) {
	    	synchronized (this) {
	    		// Smack's reconnection manager and ours may both have waited here for the same drop.
	    		if (isConnected()) {
	    			return;
	    		}
	    		m_blShutdown = false;
		    	// The ping listener is replaced on every connect so repeated connects leave
		    	// exactly one registered, and it is added before super.connect so it is in place
		    	// before packets are read.
		    	if (m_objPingListener != null) {
		    		removePacketListener(m_objPingListener);
		    	}
		    	m_objPingListener = new PingPacketListener(this);
		    	addPacketListener(m_objPingListener, new PacketTypeFilter(Ping.class));
		    	try {
		    		super.connect();
		    		m_blShutdown = true;
		    		// Hook the packet writer thread so an uncaught failure is reported as a connection error
		    		Field objField = XMPPConnection.class.getDeclaredField("packetWriter");
		    		objField.setAccessible(true);
		    		Object objPacketWriter = objField.get(this);
		    		// The writer thread is reached through the PacketWriter's own private
		    		// writerThread field; a missing field throws, and the generic catch below only
		    		// prints it, leaving the connect in place.
		    		objField = objField.getType().getDeclaredField("writerThread");
		    		objField.setAccessible(true);
		    		Thread writerThread = (Thread) objField.get(objPacketWriter);
		    		writerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		    			public void uncaughtException(Thread thread, Throwable ex) {
		    				ex.printStackTrace();
		    				Log.e(TAG, "[XMPPConnectionExtend] writerThread - uncaughtException");
		    				try {
			    				Field objField = XMPPConnection.class.getDeclaredField("packetReader");
			    				objField.setAccessible(true);
			    				Object objReader = objField.get(XMPPConnectionExtend.this);
			    				// With no packet reader the failure is only logged and no
			    				// connection error is raised.
			    				if (objReader == null) {
			    					Log.d(TAG, "[XMPPConnectionExtend] writerThread - objReader == null");
			    				} else {
			    					Method objMethod = objField.getType().getDeclaredMethod("notifyConnectionError", new Class[] {Exception.class});
			    					objMethod.setAccessible(true);
			    					objMethod.invoke(objReader, new Exception("Caused by uncaughtException()"));
			    				}
		    				} catch (Exception e1) {
		    					e1.printStackTrace();
		    				}
		    			}
		    		});
		    	} catch (XMPPException e) {
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
				}
		    	// Records the active network type so later connectivity broadcasts can be matched
		    	// against it.
		    	m_objUsingNetwork = GetCurrentNetwork();
		    	Log.i(TAG, "[XMPPConnectionExtend] m_objUsingNetwork: " + m_objUsingNetwork.getTypeName());
		    	Log.d(TAG, "[XMPPConnectionExtend] Finish connect()");
	    	}
    	}
    }
    
    /**
     * Removes the ping listener before Smack tears down the stream, and swallows any exception so
     * callers can disconnect unconditionally.
     */
    public void disconnect() {
    	synchronized (this) {
			if (m_objPingListener != null) {
				removePacketListener(m_objPingListener);
			}
			try {
				super.disconnect();
			} catch (Exception e) {
				Log.e(TAG, "[XMPPConnectionExtend] super.disconnect() exception");
				e.printStackTrace();
			}
		}
    }
    
    /**
     * Same as disconnect() but passes the given presence through to Smack's disconnect.
     */
    public void disconnect(Presence arg0) {
    	synchronized (this) {
    		if (m_objPingListener != null) {
    			removePacketListener(m_objPingListener);
    		}
    		try {
    			super.disconnect(arg0);
    		} catch (Exception e) {
    			Log.e(TAG, "[XMPPConnectionExtend] super.disconnect(arg0) exception");
    			e.printStackTrace();
    		}
    	}
    }
    
    /**
     * After a successful login, asks the server for its time; this blocks for up to Smack's packet
     * reply timeout.
     */
    public synchronized void login(String arg0, String arg1) throws XMPPException {
    	super.login(arg0, arg1);
    	if (isAuthenticated()) {
    		m_objConnectedTime = GetServerTime();
    	}
    	Log.d(TAG, "[XMPPConnectionExtend] Finish login()");
    }
    
    /**
     * Same as the two-argument login, with a resource passed through to Smack.
     */
    public synchronized void login(String arg0, String arg1, String arg2) throws XMPPException {
    	super.login(arg0, arg1, arg2);
    	if (isAuthenticated()) {
    		m_objConnectedTime = GetServerTime();
    	}
    	Log.d(TAG, "[XMPPConnectionExtend] Finish login()");
    }
    
    public Time GetConnectedTime() {
    	return m_objConnectedTime;
    }
    
    /**
     * Sends a Time IQ and waits on a collector filtered by that packet's ID, created before
     * sending so the reply cannot be missed. Only a RESULT reply is returned; an error reply or a
     * timeout gives null. The collector is cancelled on both branches so it stops collecting
     * packets.
     */
    private Time GetServerTime() {
    	IQ objResult = null;
    	Time objTimeRequest = new Time();
    	PacketCollector objCollector = createPacketCollector(new PacketIDFilter(objTimeRequest.getPacketID()));
    	sendPacket(objTimeRequest);
    	objResult = (IQ) objCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		if ((objResult != null) && (objResult.getType() == IQ.Type.RESULT)) {
			objCollector.cancel();
		} else {
			objCollector.cancel();
			objResult = null;
		}
		return (Time) objResult;
    }
    
    /**
     * Stores the string as the timeout value of the C2DM element in the namespace above, using the
     * server's private data storage for the logged-in account; any failure is only printed.
     */
    public void SetTimeout(String strTimeout) {
    	try {
	    	PrivateDataManager objPrivate = new PrivateDataManager(this);
			DefaultPrivateData objStoredTimeout = new DefaultPrivateData(STORAGE_ELEMENT, STORAGE_NAMESPACE);
			objStoredTimeout.setValue(STORAGE_TIMEOUT_TAG, strTimeout);
			objPrivate.setPrivateData(objStoredTimeout);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Reads back what SetTimeout stored; gives null when nothing is stored, the value is absent,
     * or the request fails.
     */
    public String GetTimeout() {
    	String strTimeout = null;
    	try {
			PrivateDataManager objPrivate = new PrivateDataManager(this);
			DefaultPrivateData objStoredTimeout = (DefaultPrivateData) objPrivate.getPrivateData(STORAGE_ELEMENT, STORAGE_NAMESPACE);
			if (objStoredTimeout != null) {
				strTimeout = objStoredTimeout.getValue(STORAGE_TIMEOUT_TAG);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return strTimeout;
    }
    
    /**
     * Until this is called, connectivity changes and heartbeat alarms have no effect on the
     * connection.
     */
    public void RegisterReceiver() {
    	IntentFilter objFilter = new IntentFilter();
    	objFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    	objFilter.addAction(ALARM_HEARTBEAT_INTENT);
    	objFilter.addAction(FAIL_HEARTBEAT_INTENT);
        m_objContext.registerReceiver(m_objReceiver, objFilter);
    }
    
    /**
     * Exceptions, such as unregistering a receiver that was never registered, are printed and
     * ignored.
     */
    public void UnregisterReceiver() {
    	try {
    		m_objContext.unregisterReceiver(m_objReceiver);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Only one listener is tracked: AddConnectionListener overwrites the reference without
     * removing the earlier one from Smack, and RemoveConnectionListener removes just the last one
     * added. handleNetworkChanged uses this to choose between connecting itself and sending RETRY.
     */
    public boolean HasConnectionListener() {
    	return (m_objConnectionListener != null);
    }
    
    public void AddConnectionListener(ConnectionListener listener) {
    	addConnectionListener(listener);
    	m_objConnectionListener = listener;
    }
    
    public void RemoveConnectionListener() {
    	if (m_objConnectionListener != null) {
    		removeConnectionListener(m_objConnectionListener);
    		m_objConnectionListener = null;
    	}
    }
    
    /**
     * Null when no network is active.
     */
    protected NetworkInfo GetCurrentNetwork() {
    	 ConnectivityManager connManager = (ConnectivityManager) m_objContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	 return connManager.getActiveNetworkInfo();
    }
	
	/**
	 * Three outcomes. First, a usable network while the connection is down and no connect is
	 * running leads to a reconnect, or to a RETRY broadcast when no listener is set or connect
	 * fails with a non-XMPP exception. Second, an unusable or missing network of the type
	 * connected on tears the stream down. Third, anything else is ignored.
	 */
	private void handleNetworkChanged(Context context, Intent intent) {
		synchronized (this) {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			if (info == null) {
	            Log.i(TAG, "[XMPPConnectionExtend] info == null");
			} else {
				Log.i(TAG, "[XMPPConnectionExtend] " + info.getTypeName() + ", " + info.getState().toString());
			}
			
			// A usable network while already connected, or while a connect is running, falls
			// through to the final log and is ignored.
			if (info != null && info.isConnected() && info.isAvailable()) {
				 if (!isConnected() && m_blShutdown) {
					 Log.d(TAG, "[XMPPConnectionExtend] handleNetworkChanged() - connect");
					 if (m_objConnectionListener == null) {
						 Intent i = new Intent("com.melrolia.C2DMProxy.c2dm.intent.RETRY");
						 context.sendBroadcast(i);
					 } else {
						 try {
							 connect();
						 } catch (XMPPException e) {
							 // On XMPPException, a ReconnectionManager registered for this
							 // connection takes over if one exists; otherwise RETRY is broadcast.
							 ReconnectionManager rm = ReconnectionManager.FindManager(this);
							 if (rm == null) {
								 Intent i = new Intent("com.melrolia.C2DMProxy.c2dm.intent.RETRY");
								 context.sendBroadcast(i);
							 } else {
								 rm.Reconnect();
							 }
						 } catch (Exception e) {
							 Intent i = new Intent("com.melrolia.C2DMProxy.c2dm.intent.RETRY");
			            	 context.sendBroadcast(i);
						 }
					 }
					 return;
				 }
			} else {
				// Marks the connection as not connecting, so the next usable network triggers a
				// reconnect.
				m_blShutdown = true;
				// Example: connected over Wi-Fi, then the active network reported is mobile and
				// still CONNECTING. The types differ, so the change is ignored. If Wi-Fi itself
				// goes down or no network is active, the connection is torn down.
				if (m_objUsingNetwork != null && (info == null || m_objUsingNetwork.getType() == info.getType())) {
					if (isConnected()) {
						Log.d(TAG, "[XMPPConnectionExtend] handleNetworkChanged() - disconnect");
						try {
							// Drop the stream references and let the packet reader report the connection error
				            Field objFieldReader = Connection.class.getDeclaredField("reader");
							objFieldReader.setAccessible(true);
				            objFieldReader.set(this, null);
				            Field objFieldWriter = Connection.class.getDeclaredField("writer");
				            objFieldWriter.setAccessible(true);
				            objFieldWriter.set(this, null);
				            
				            // Invoking the packet reader's notifyConnectionError reports the drop
				            // through its connection-error path, as if the stream had failed.
				            Field objField = XMPPConnection.class.getDeclaredField("packetReader");
							objField.setAccessible(true);
							Method objMethod = objField.getType().getDeclaredMethod("notifyConnectionError", new Class[] {Exception.class});
							objMethod.setAccessible(true);
							if (info == null) {
								objMethod.invoke(objField.get(this), new Exception("Caused by handleNetworkChanged() - info == null"));
							} else {
								objMethod.invoke(objField.get(this), new Exception("Caused by handleNetworkChanged() - " + info.getTypeName() + ", " + info.getState().toString()));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
				} else {
					Log.d(TAG, "[XMPPConnectionExtend] Ignore network changed because type not match");
					return;
				}
			}
			Log.d(TAG, "[XMPPConnectionExtend] Ignore network changed");
		}
	}
	
	/**
	 * Reads the writer's done flag and lastActive by reflection; if reflection fails, done stays
	 * true and nothing is sent or rescheduled. Example with interval 300000: activity 200000 ms
	 * ago skips the write unless send-direct is set, while 300000 ms or more ago writes one space,
	 * which XMPP ignores between stanzas. Then the next alarm is set interval ms out.
	 */
	private void handleAlarmHeartbeat(Context context, Intent intent) {
		boolean blDone = true;
		long lLastActive = 0;
		try {
			Field objField = XMPPConnection.class.getDeclaredField("packetWriter");
			objField.setAccessible(true);
			Object objPacketWriter = objField.get(this);

			Field objDoneField = objField.getType().getDeclaredField("done");
			objDoneField.setAccessible(true);
			blDone = objDoneField.getBoolean(objPacketWriter);
			Field objLastField = objField.getType().getDeclaredField("lastActive");
			objLastField.setAccessible(true);
			lLastActive = objLastField.getLong(objPacketWriter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (blDone || writer == null) {
			return;
		} else {
			boolean blSendDirect = intent.getBooleanExtra(EXTRA_SEND_DIRECT, false);
			// Serializes with any other code that writes to writer under the same lock, so the
			// space is not written in the middle of another write.
			synchronized (writer) {
				if (blSendDirect || ((System.currentTimeMillis() - lLastActive) >= m_iHeartbeatInterval)) {
					try {
						writer.write(" ");
						writer.flush();
					} catch (IOException ioe) {
						Log.e(TAG, "[XMPPConnectionExtend] handleAlarmHeartbeat() IOException");
						ioe.printStackTrace();
						// A failed write becomes a FAIL_HEARTBEAT broadcast, handled on another
						// receiver thread; the next alarm is still scheduled below.
						Intent i = new Intent(FAIL_HEARTBEAT_INTENT);
						context.sendBroadcast(i);
					} catch (Exception e) {
						Log.e(TAG, "[XMPPConnectionExtend] Fail to alarm heartbeat");
						e.printStackTrace();
					}
				}
			}
			if (m_iHeartbeatInterval > 0) {
				StartAlarmHeartbeat(m_iHeartbeatInterval, false);
			}
		}
	}
	
	/**
	 * Marks the packet writer done so later heartbeats stop writing, then has the packet reader
	 * report a connection error.
	 */
	private void handleFailHeartbeat(Context context, Intent intent) {
		try {
			Field objFieldWriter = XMPPConnection.class.getDeclaredField("packetWriter");
			objFieldWriter.setAccessible(true);
			Object objWriter = objFieldWriter.get(this);
			if (objWriter != null) {
				Field objDoneField = objFieldWriter.getType().getDeclaredField("done");
				objDoneField.setAccessible(true);
				objDoneField.setBoolean(objWriter, true);
			}
			
			Field objField = XMPPConnection.class.getDeclaredField("packetReader");
	    	objField.setAccessible(true);
	    	Object objReader = objField.get(this);
			if (objReader == null) {
				Log.d(TAG, "[XMPPConnectionExtend] writerThread - objReader == null");
			} else {
				Method objMethod = objField.getType().getDeclaredMethod("notifyConnectionError", new Class[] {Exception.class});
				objMethod.setAccessible(true);
				objMethod.invoke(objReader, new Exception("Caused by handleFailHeartbeat()"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the flag before Smack shuts down, so a later usable-network broadcast may reconnect.
	 */
	protected void shutdown(Presence arg0) {
		m_blShutdown = true;
		super.shutdown(arg0);
	}
	
	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT makes all heartbeat alarms share one PendingIntent.
	 * Cancel then set leaves only the newest schedule, with the newest send-direct extra.
	 * ELAPSED_REALTIME does not wake the device, so an alarm that falls due during sleep fires on
	 * the next wake.
	 */
	public void StartAlarmHeartbeat(int iDelay, boolean blSendDirect) {
		Intent i = new Intent(ALARM_HEARTBEAT_INTENT);
		i.putExtra(EXTRA_SEND_DIRECT, blSendDirect);
		PendingIntent objContentIntent = PendingIntent.getBroadcast(m_objContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) m_objContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(objContentIntent);
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + iDelay, objContentIntent);
        Log.d(TAG, "[XMPPConnectionExtend] Heartbeat after " + iDelay + " ms");
	}
}
