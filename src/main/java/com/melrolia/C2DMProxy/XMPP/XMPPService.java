/*
 * Android service that owns the XMPP connection delivering pushes and reports it as if it were
 * C2DM. Logins and failures are sent as REGISTRATION broadcasts, and incoming messages as RECEIVE
 * broadcasts. Each start runs Register on its own thread. Register and the disconnect in onDestroy
 * both hold the service object, so a registration and a teardown never overlap. The static
 * instance lets other classes find the running service, and UpdateTimeout keeps an OVERDUE alarm
 * for the registration's end.
 */
package com.melrolia.C2DMProxy.XMPP;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

import com.melrolia.C2DMProxy.Prefs;
import com.melrolia.C2DMProxy.c2dm.C2DMBaseReceiver;

/**
 * Keeps the XMPP connection that carries the pushes. Each start (re)registers: it logs in unless
 * already logged in, and answers with a REGISTRATION broadcast whose registration id is the JID.
 * The service object is also the lock that XMPPConnectionExtend takes.
 */
public class XMPPService extends Service {
	private static final String TAG = "C2DM";
	
	/**
	 * Set in onCreate and cleared only by the instance that set it, so a newer service keeps its
	 * own reference.
	 */
	private static XMPPService m_objInstance = null;
	private XMPPConnectionExtend m_objConnection = null;
	
	public static XMPPService GetInstance() {
		return m_objInstance;
	}
	
	public static boolean IsConnected() {
		// Read once into a local, so a concurrent clear cannot turn the later checks into a null
		// dereference.
		XMPPService objService = m_objInstance;
		return (objService != null && objService.m_objConnection != null && objService.m_objConnection.isConnected());
	}
	
	// Every message becomes a RECEIVE broadcast carrying its SP_* properties.
	private PacketListener m_objMessageListener = new PacketListener() {
		public void processPacket(Packet packet) {
			Intent objIntent = new Intent(C2DMBaseReceiver.C2DM_INTENT);
			// Limited to this app's package.
			objIntent.setPackage(getPackageName());
			for (String strName : packet.getPropertyNames()) {
				// Only SP_ properties are copied, each as text, so a null property becomes "null".
				if (strName.startsWith("SP_")) {
					objIntent.putExtra(strName, String.valueOf(packet.getProperty(strName)));
				}
			}
			Log.d(TAG, "[XMPPService] Message from " + packet.getFrom());
			sendBroadcast(objIntent);
		}
	};
	
	private ConnectionListener m_objConnectionListener = new ConnectionListener() {
		public void connectionClosed() {
			Log.d(TAG, "[XMPPService] connectionClosed");
		}
		
		public void connectionClosedOnError(Exception e) {
			Log.e(TAG, "[XMPPService] connectionClosedOnError: " + e.getMessage());
		}
		
		public void reconnectingIn(int seconds) {
		}
		
		public void reconnectionFailed(Exception e) {
			Log.e(TAG, "[XMPPService] reconnectionFailed: " + e.getMessage());
		}
		
		public void reconnectionSuccessful() {
			// The heartbeat alarm chain stops while the writer is down, so start it again.
			Log.d(TAG, "[XMPPService] reconnectionSuccessful");
			// The heartbeat is not restarted when the interval is 0 or less.
			if (XMPPConnectionExtend.GetHeartbeatInterval() > 0) {
				m_objConnection.StartAlarmHeartbeat(XMPPConnectionExtend.GetHeartbeatInterval(), false);
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		m_objInstance = this;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Register does network I/O and may wait on the lock, so it runs off the main thread;
		// START_STICKY asks the system to recreate the service after it is killed.
		new Thread(new Runnable() {
			public void run() {
				Register();
			}
		}, "XMPPService.Register").start();
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		new Thread(new Runnable() {
			public void run() {
				// Takes the same lock as Register, so a registration in progress finishes before
				// the connection is torn down.
				synchronized (XMPPService.this) {
					Disconnect();
				}
				if (m_objInstance == XMPPService.this) {
					m_objInstance = null;
				}
			}
		}, "XMPPService.Disconnect").start();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void Register() {
		synchronized (this) {
			// Already logged in: no new connection is made; the timeout is refreshed and the JID
			// sent again.
			if (m_objConnection != null && m_objConnection.isConnected() && m_objConnection.isAuthenticated()) {
				Log.d(TAG, "[XMPPService] Register - already logged in");
				UpdateTimeout(m_objConnection.GetTimeout());
				SendRegistration(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, m_objConnection.getUser());
				return;
			}
			
			// The connection listener is added only after a successful login, so its presence
			// marks a connection that logged in before and has since dropped.
			if (m_objConnection != null && m_objConnection.HasConnectionListener()) {
				// Logged in before: connect at once (Smack logs in again and the listener restarts
				// the heartbeat). The manager's countdown waits meanwhile and goes on if this fails.
				ReconnectionManager objManager = ReconnectionManager.FindManager(m_objConnection);
				if (objManager != null) {
					objManager.Suspend();
				}
				try {
					m_objConnection.connect();
				} catch (Exception e) {
					Log.e(TAG, "[XMPPService] Register - reconnect fail: " + e.getMessage());
				} finally {
					if (objManager != null) {
						objManager.Resume();
					}
				}
				if (m_objConnection.isConnected() && m_objConnection.isAuthenticated()) {
					UpdateTimeout(m_objConnection.GetTimeout());
					SendRegistration(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, m_objConnection.getUser());
				} else {
					SendRegistration(C2DMBaseReceiver.EXTRA_ERROR, C2DMBaseReceiver.ERR_SERVICE_NOT_AVAILABLE);
				}
				return;
			}
			// Anything left from an earlier failed attempt is torn down before a new connection is
			// built.
			Disconnect();
			
			// Stays SERVICE_NOT_AVAILABLE until connect succeeds and then becomes
			// ERR_AUTHENTICATION_FAILED, so a login failure is reported apart from a connection
			// failure.
			String strError = C2DMBaseReceiver.ERR_SERVICE_NOT_AVAILABLE;
			try {
				String strHost = XMPPServerProperty.GetServerAddress(this);
				// A stored account is user@domain: the domain names the XMPP service, the node logs in.
				String strUser = XMPPServerProperty.GetUserID(this);
				String strDomain = strHost;
				// For example, "node@domain" logs in as "node" on service "domain", and only the
				// last '@' splits; without '@', the host also serves as the service domain.
				int iAt = strUser.lastIndexOf('@');
				if (iAt >= 0) {
					strDomain = strUser.substring(iAt + 1);
					strUser = strUser.substring(0, iAt);
				}
				
				SmackConfiguration.setPacketReplyTimeout(XMPPServerProperty.PACKET_REPLY_TIMEOUT);
				ConnectionConfiguration objConfig = new ConnectionConfiguration(strHost, XMPPServerProperty.GetPort(), strDomain);
				ProviderManager.getInstance().addIQProvider("ping", "urn:xmpp:ping", new Ping.Provider());
				ReconnectionManager.SetContext(this);
				m_objConnection = new XMPPConnectionExtend(this, objConfig);
				m_objConnection.RegisterReceiver();
				// The stored interval is in seconds (300 becomes 300000 ms) and is set before
				// connect.
				XMPPConnectionExtend.SetHeartbeatInterval(XMPPServerProperty.GetKeepAliveInterval(this) * 1000);
				
				m_objConnection.connect();
				strError = C2DMBaseReceiver.ERR_AUTHENTICATION_FAILED;
				m_objConnection.login(strUser, XMPPServerProperty.GetPassword(this));
				// The listeners go on only after login has succeeded.
				m_objConnection.addPacketListener(m_objMessageListener, new PacketTypeFilter(Message.class));
				m_objConnection.AddConnectionListener(m_objConnectionListener);
				
				UpdateTimeout(m_objConnection.GetTimeout());
				Log.i(TAG, "[XMPPService] Register - JID: " + m_objConnection.getUser());
				SendRegistration(C2DMBaseReceiver.EXTRA_REGISTRATION_ID, m_objConnection.getUser());
				return;
			} catch (XMPPException e) {
				Log.e(TAG, "[XMPPService] Register - " + strError + ": " + e.getMessage());
			} catch (Exception e) {
				Log.e(TAG, "[XMPPService] Register - exception");
				e.printStackTrace();
			}
			// On failure, the half-made connection is dropped, the error is reported and the
			// service stops itself.
			Disconnect();
			SendRegistration(C2DMBaseReceiver.EXTRA_ERROR, strError);
			stopSelf();
		}
	}
	
	private void Disconnect() {
		if (m_objConnection != null) {
			// The reconnection manager is ended first so it does not reconnect what is about to
			// close; afterwards m_objConnection is null, and a second call does nothing.
			ReconnectionManager objManager = ReconnectionManager.FindManager(m_objConnection);
			if (objManager != null) {
				objManager.Done();
			}
			m_objConnection.RemoveConnectionListener();
			m_objConnection.removePacketListener(m_objMessageListener);
			m_objConnection.UnregisterReceiver();
			m_objConnection.disconnect();
			m_objConnection = null;
		}
	}
	
	/**
	 * The server keeps the registration's lifetime in days as private data. It is kept in Prefs
	 * and an OVERDUE alarm is set for its end, which registers again.
	 */
	private void UpdateTimeout(String strTimeout) {
		Log.d(TAG, "[XMPPService] UpdateTimeout - strTimeout: " + strTimeout);
		if (strTimeout == null) {
			return;
		}
		try {
			// For example, "7" puts the due time seven days from now; both the day count and the
			// due time in milliseconds are saved.
			int iDays = Integer.parseInt(strTimeout.trim());
			Calendar objDue = Calendar.getInstance();
			objDue.add(Calendar.DAY_OF_YEAR, iDays);
			Prefs.get(this).edit()
				.putInt(Prefs.REG_DUE_DURATION, iDays)
				.putLong(Prefs.REG_DUR_ALARM, objDue.getTimeInMillis())
				.commit();
			
			PendingIntent objOverDue = PendingIntent.getBroadcast(this, 0, new Intent(C2DMBaseReceiver.REG_OVER_DUE), 0);
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// The same action and request code 0 give an equal PendingIntent, so cancel drops the
			// earlier alarm before the new one is set. RTC does not wake the device, so the alarm
			// fires at the first wake after the due time.
			am.cancel(objOverDue);
			am.set(AlarmManager.RTC, objDue.getTimeInMillis(), objOverDue);
		} catch (NumberFormatException e) {
			Log.e(TAG, "[XMPPService] UpdateTimeout - not a number");
		}
	}
	
	/**
	 * Carries exactly one extra, the id or the error, as a C2DM REGISTRATION reply does.
	 */
	private void SendRegistration(String strExtra, String strValue) {
		Intent objIntent = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT);
		objIntent.setPackage(getPackageName());
		objIntent.putExtra(strExtra, strValue);
		sendBroadcast(objIntent);
	}
}
