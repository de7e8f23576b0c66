package com.melrolia.C2DMProxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * Plays Android's part under Robolectric for the tests and the start: it hands each started
 * service intent to the service the manifest names (an IntentService runs onHandleIntent), binds
 * the declared services, lists the running ones, fires due alarms, sends Google's intents to
 * stubs/gsf and idles the main looper while background threads work.
 */
public final class AndroidHost
{
	/**
	 * UseServer sets this as the telephony device id.
	 */
	public static final String DEVICE_ID = "358240051111110";
	/** The app's static fields that hold what lives as long as its process. */
	private static final String[][] PROCESS_STATE = {
		{"com.melrolia.C2DMProxy.DeviceRegistrar", "m_instance", "m_objQueue", "m_blRunNetworkChanged"},
		{"com.melrolia.C2DMProxy.DeviceInfo", "m_Instance"},
		{"com.melrolia.C2DMProxy.WaitingQueue", "m_dbQueue", "m_thead"},
		{"com.melrolia.C2DMProxy.WebService.ServerProperty", "m_blURLUpdated"},
		{"com.melrolia.C2DMProxy.XMPP.XMPPServerProperty", "m_blEnable", "m_objUsingAccount"},
		{"com.melrolia.C2DMProxy.XMPP.XMPPConnectionExtend", "m_objInstance", "m_blRunNetworkChanged"},
		{"com.melrolia.C2DMProxy.c2dm.C2DMBaseReceiver", "mWakeLock"},
		{"com.google.android.c2dm.C2DMBaseReceiver", "mWakeLock"},
	};
	/**
	 * Keyed by service class name. A controller stays here from its first start or bind until a
	 * stop for that class or Reset, so repeated starts reach one instance.
	 */
	private static final Map<String, ServiceController<? extends Service>> m_mapRunning = new HashMap<>();
	/**
	 * Classes started through startService; a class that is only bound stays out, and ListRunning
	 * reports it as not started.
	 */
	private static final Set<String> m_setStarted = new HashSet<>();

	private AndroidHost()
	{
	}

	/**
	 * Gives the device the identity a phone has (its IMEI, and an ANDROID_ID of its own for each
	 * test, so that no listener another test left on the backend matches it) and points the proxy at the
	 * backend stand-in that stubs/run started, if its URL is given.
	 */
	public static void UseServer()
	{
		shadowOf(App().getSystemService(TelephonyManager.class)).setDeviceId(DEVICE_ID);
		// A random 64-bit value in hex, so each test has a different ClientID.
		Settings.Secure.putString(App().getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new java.util.Random().nextLong()));
		// The system property wins, with the environment variable as its default; if neither is
		// set, ro.c2dm.server.url keeps its value.
		String strURL = System.getProperty("c2dm.server.url", System.getenv("C2DM_SERVER_URL"));
		if (strURL != null && !strURL.isEmpty())
		{
			ShadowSystemProperties.override("ro.c2dm.server.url", strURL);
		}
	}

	/** The device ID the test screens show and send to: ANDROID_ID upper-cased. */
	public static String ClientID()
	{
		return Settings.Secure.getString(App().getContentResolver(), Settings.Secure.ANDROID_ID).toUpperCase();
	}

	public static Application App()
	{
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Sends a broadcast as Android or another app would, then lets everything it starts run. As on
	 * Android, each receiver gets its own copy of the intent: each manifest receiver by its name,
	 * then the receivers registered at run time.
	 */
	public static void Broadcast(Intent intent)
	{
		List<String> lsDeclared = new ArrayList<>();
		// Each matching manifest receiver is built anew through its no-argument constructor, so
		// these receivers keep no fields between broadcasts.
		for (ResolveInfo objInfo : App().getPackageManager().queryBroadcastReceivers(intent, 0))
		{
			lsDeclared.add(objInfo.activityInfo.name);
			try
			{
				((BroadcastReceiver) Class.forName(objInfo.activityInfo.name).getConstructor().newInstance()).onReceive(App(), new Intent(intent));
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		}
		for (ShadowApplication.Wrapper objWrapper : new ArrayList<>(shadowOf(App()).getRegisteredReceivers()))
		{
			// A registered receiver whose class is also in the manifest is skipped so it doesn't
			// get the broadcast twice; match returns a negative code when the filter does not
			// match.
			if (!lsDeclared.contains(objWrapper.broadcastReceiver.getClass().getName())
					&& objWrapper.intentFilter.match(App().getContentResolver(), intent, false, "") >= 0)
			{
				objWrapper.broadcastReceiver.onReceive(objWrapper.context, new Intent(intent));
			}
		}
		// Services that receivers started run only after every receiver has had the intent.
		Run();
	}

	/** Runs the main looper, started and stopped services and due alarms until nothing is left. */
	public static void Run()
	{
		ShadowApplication objShadow = shadowOf(App());
		boolean blWork = true;
		while (blWork)
		{
			// Idling first lets posted work start or stop services. Any stop, start or alarm sets
			// blWork, and another pass follows because that work may post more.
			shadowOf(Looper.getMainLooper()).idle();
			blWork = false;
			Intent intent;
			// Stops are drained before starts, so a service stopped and started again within one
			// pass is destroyed and then built anew.
			while ((intent = objShadow.getNextStoppedService()) != null)
			{
				// remove gives null for a class never built here, so only existing controllers are
				// destroyed.
				ServiceController<? extends Service> objController = m_mapRunning.remove(intent.getComponent().getClassName());
				m_setStarted.remove(intent.getComponent().getClassName());
				if (objController != null)
				{
					objController.destroy();
				}
				blWork = true;
			}
			while ((intent = objShadow.getNextStartedService()) != null)
			{
				StartService(intent);
				blWork = true;
			}
			// Republished every pass so that checks through ActivityManager see the current set.
			ListRunning();
			// |= keeps blWork true when a stop or start already set it.
			blWork |= FireDueAlarms();
		}
	}

	/** Lists the running services as ActivityManager.getRunningServices does: component, process and whether started. */
	private static void ListRunning()
	{
		List<ActivityManager.RunningServiceInfo> lsRunning = new ArrayList<>();
		for (String strClass : m_mapRunning.keySet())
		{
			ActivityManager.RunningServiceInfo objInfo = new ActivityManager.RunningServiceInfo();
			objInfo.service = new ComponentName(App(), strClass);
			objInfo.process = App().getPackageName();
			objInfo.started = m_setStarted.contains(strClass);
			lsRunning.add(objInfo);
		}
		shadowOf(App().getSystemService(ActivityManager.class)).setServices(lsRunning);
	}

	/** Lets time pass: the main looper's clock moves on, then what falls due runs. */
	public static void AdvanceBy(long lMillis)
	{
		// idleFor runs the main looper tasks due within lMillis; Run then also fires the alarms
		// that have come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lMillis));
		Run();
	}

	/** Waits, running the main looper, until the condition holds or the time is up. */
	public static boolean WaitFor(java.util.function.BooleanSupplier objCondition, long lTimeoutMillis)
	{
		// The timeout uses wall-clock time because the threads being waited on run in real time;
		// the 50 ms sleep gives them time between passes.
		long lEnd = System.currentTimeMillis() + lTimeoutMillis;
		while (!objCondition.getAsBoolean())
		{
			if (System.currentTimeMillis() > lEnd)
			{
				return false;
			}
			Run();
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
				// An interrupt counts as a timeout.
				return false;
			}
		}
		return true;
	}

	/** Binds the service that the manifest declares for this intent, as Android does on bindService. */
	public static IBinder BindDeclared(Intent intent) throws Exception
	{
		List<ResolveInfo> lsInfo = App().getPackageManager().queryIntentServices(intent, 0);
		// Only the first match is used; an intent that matches no service throws
		// IndexOutOfBoundsException here.
		ComponentName objName = new ComponentName(lsInfo.get(0).serviceInfo.packageName, lsInfo.get(0).serviceInfo.name);
		// A service that was already started is reused, so binding and starting share one
		// instance.
		ServiceController<? extends Service> objController = Running(objName.getClassName(), intent);
		IBinder objBinder = objController.get().onBind(intent);
		// Later bindService calls with this intent receive the same binder.
		shadowOf(App()).setComponentNameAndServiceForBindServiceForIntent(intent, objName, objBinder);
		return objBinder;
	}

	private static void StartService(Intent intent)
	{
		// Intents for Google's services package never reach a service class; C2DMService.Handle
		// answers them in process.
		if (com.google.android.gsf.C2DMService.PACKAGE.equals(intent.getPackage()))
		{
			com.google.android.gsf.C2DMService.Handle(App(), intent);
			return;
		}
		try
		{
			String strClass = intent.getComponent().getClassName();
			Class<?> objClass = Class.forName(strClass);
			// An IntentService is created, given the intent on this thread and destroyed straight
			// away, never entering m_mapRunning; calling onHandleIntent reflectively bypasses its
			// worker thread.
			if (IntentService.class.isAssignableFrom(objClass))
			{
				ServiceController<? extends Service> objController = Robolectric.buildService(objClass.asSubclass(Service.class), intent).create();
				// The search climbs the superclass chain because the method may be declared in a
				// parent, and the first one-parameter method with that name wins.
				Method objMethod = FindMethod(objClass, "onHandleIntent");
				objMethod.setAccessible(true);
				objMethod.invoke(objController.get(), intent);
				objController.destroy();
			}
			else
			{
				// Each start calls onStartCommand with flags 0 and start id 1.
				Running(strClass, intent).withIntent(intent).startCommand(0, 1);
				m_setStarted.add(strClass);
			}
		}
		catch (java.lang.reflect.InvocationTargetException e)
		{
			// Unwraps the reflective wrapper so the test sees the service's own exception.
			throw new RuntimeException(e.getCause());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static ServiceController<? extends Service> Running(String strClass, Intent intent) throws Exception
	{
		ServiceController<? extends Service> objController = m_mapRunning.get(strClass);
		if (objController == null)
		{
			objController = Robolectric.buildService(Class.forName(strClass).asSubclass(Service.class), intent).create();
			m_mapRunning.put(strClass, objController);
		}
		return objController;
	}

	private static Method FindMethod(Class<?> objClass, String strName) throws NoSuchMethodException
	{
		for (Class<?> c = objClass; c != null; c = c.getSuperclass())
		{
			for (Method m : c.getDeclaredMethods())
			{
				if (m.getName().equals(strName) && m.getParameterCount() == 1)
				{
					return m;
				}
			}
		}
		throw new NoSuchMethodException(strName);
	}

	private static boolean FireDueAlarms()
	{
		ShadowAlarmManager objAlarms = shadowOf((AlarmManager) App().getSystemService(Context.ALARM_SERVICE));
		boolean blFired = false;
		for (ShadowAlarmManager.ScheduledAlarm objAlarm : objAlarms.getScheduledAlarms())
		{
			// RTC alarms are compared with wall-clock time and ELAPSED_REALTIME alarms with
			// elapsedRealtime.
			boolean blElapsed = objAlarm.type == AlarmManager.ELAPSED_REALTIME || objAlarm.type == AlarmManager.ELAPSED_REALTIME_WAKEUP;
			long lNow = blElapsed ? SystemClock.elapsedRealtime() : System.currentTimeMillis();
			if (objAlarm.triggerAtTime <= lNow)
			{
				objAlarms.fireAlarm(objAlarm);
				blFired = true;
			}
		}
		return blFired;
	}

	/**
	 * Ends the app's process as Android would: the running services are destroyed and the static
	 * state that lives as long as the process is dropped, so that the next test starts clean.
	 */
	public static void Reset()
	{
		for (ServiceController<? extends Service> objController : m_mapRunning.values())
		{
			// Services are destroyed before the static fields are cleared, so onDestroy still
			// finds the state it may use.
			objController.destroy();
		}
		m_mapRunning.clear();
		m_setStarted.clear();
		// Publishes the now-empty list so ActivityManager reports no running service.
		ListRunning();
		// The app's own threads get time to finish what they were doing before the process goes.
		for (Map.Entry<Thread, StackTraceElement[]> objEntry : Thread.getAllStackTraces().entrySet())
		{
			// Waits only on non-daemon threads, other than this one, that have a frame of the app
			// or of Google's C2DM classes on their stack.
			if (objEntry.getKey() != Thread.currentThread() && !objEntry.getKey().isDaemon() && Arrays.stream(objEntry.getValue()).anyMatch(
					objFrame -> objFrame.getClassName().startsWith("com.melrolia.") || objFrame.getClassName().startsWith("com.google.android.c2dm.")))
			{
				try
				{
					// A thread still waiting by then is ended as the process's end would end it.
					objEntry.getKey().join(10000);
					// A thread gets up to 10 s to end on its own, then an interrupt and another 10
					// s; one still alive after that keeps running.
					objEntry.getKey().interrupt();
					objEntry.getKey().join(10000);
				}
				catch (InterruptedException e)
				{
					throw new RuntimeException(e);
				}
			}
		}
		for (String[] aryFields : PROCESS_STATE)
		{
			try
			{
				for (int i = 1; i < aryFields.length; i++)
				{
					Field objField = Class.forName(aryFields[0]).getDeclaredField(aryFields[i]);
					objField.setAccessible(true);
					// Boolean fields go back to false and every other field to null, so
					// PROCESS_STATE may list only boolean and reference fields; any other
					// primitive would make set throw.
					objField.set(null, objField.getType() == boolean.class ? Boolean.FALSE : null);
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new RuntimeException(e);
			}
		}
	}
}
