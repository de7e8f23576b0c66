/*
 * Reconnects a dropped Smack connection, checks Android network state first, and can be paused. A
 * static initializer attaches a new instance to every Connection created after this class loads.
 * connectionClosedOnError then starts a daemon thread that loops: wait while paused, count down a
 * growing delay while telling listeners each second, then call connect. The loop ends once
 * isReconnectionAllowed is false: after Done or connectionClosed, once connected, or when the
 * connection or network disallows it. Private Smack members are reached by reflection, and
 * SetContext supplies the Context for network checks.
 */
package com.melrolia.C2DMProxy.XMPP;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

public class ReconnectionManager implements ConnectionListener
{
	private static final String TAG = "C2DM";
	
	/**
	 * Set by connectionClosed and Done, cleared on an error close. It is volatile because the
	 * reconnection thread reads it.
	 */
	volatile boolean done = false;
	/**
	 * Checked at the top of each retry; the thread waits on its own monitor while this is true.
	 */
	volatile boolean blPause = false;
	Thread reconnectionThread = null;
	private Connection connection;
	
    /**
     * Shared by all managers; it supplies the ConnectivityManager used in isReconnectionAllowed.
     */
    private static Context m_objContext = null;
    /**
     * Runs once, when the class loads. Only connections created after that get a manager, so the
     * class must be loaded first.
     */
    static
    {
		Connection.addConnectionCreationListener(new ConnectionCreationListener()
		{
			@Override
			public void connectionCreated(Connection connection)
			{
				connection.addConnectionListener(new ReconnectionManager(connection));
			}
		});
    }
    
    private ReconnectionManager(Connection connection)
    {
        this.connection = connection;
    }
	
	public static void SetContext(Context objContext)
	{
		m_objContext = objContext;
	}
	
	/**
	 * Combines Smack's private reconnection-allowed flag, the active network state, done and the
	 * connected state. It may block for 3 seconds when no network is active.
	 */
	private boolean isReconnectionAllowed()
	{
		boolean blIsAllowed = false;
		try
		{
			Method objMethod = Connection.class.getDeclaredMethod("isReconnectionAllowed");			
			objMethod.setAccessible(true);
			blIsAllowed = (Boolean)objMethod.invoke(connection);
			if(blIsAllowed)
			{
				ConnectivityManager cm = (ConnectivityManager)m_objContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		        NetworkInfo info = cm.getActiveNetworkInfo();
		        if(info == null)
		        {
		        	// One retry after 3 seconds tolerates a briefly missing network before
		        	// refusing.
		        	Thread.sleep(3000);
		        	info = cm.getActiveNetworkInfo();
		        }
		        if( info == null ||
		        	!info.isConnected() ||
		        	!info.isAvailable())
		        {
		        	blIsAllowed = false;
		        }
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return (!done && !connection.isConnected() && blIsAllowed);
	}
	
    /**
     * Synchronized so concurrent callers cannot start two threads; a new thread starts only when
     * none is alive.
     */
    protected synchronized void reconnect()
    {
        if(isReconnectionAllowed() && (reconnectionThread == null || !reconnectionThread.isAlive() ))
        {
            reconnectionThread = new Thread()
            {
                private int attempts = 0;
                
        		// The delay grows with attempts. Attempts 0 to 7 wait 10 s each, 8 to 13 wait 60
        		// s, and from 14 on 300 s, where the counter stops growing.
        		private int timeDelay()
        		{
        			int iResult = 0;
        	        
        	        if (attempts > 13)
        	        {
        	            iResult = 5 * 60;
        	        }
        	        else if (attempts > 7)
        	        {
        	        	attempts++;
        	            iResult = 60;
        	        }
        	        else
        	        {
        	        	attempts++;
        	            iResult = 10;
        	        }
        	        
        	        return iResult;
        		}
                
                public void run()
                {
                    while (isReconnectionAllowed())
                    {
                    	// Here this is the thread object, the same monitor that Resume notifies.
                    	synchronized ( this )
                    	{
                    		while (blPause)
                        	{
                        		try
                        		{
                        			wait();
                             	}
                	            catch (InterruptedException e)
                	            {
                	                e.printStackTrace();
                	            }
                	        }
                    	}
                    	
                        int remainingSeconds = timeDelay();
                        // Re-checking every second lets Done, a connect or a lost network stop the
                        // countdown within about a second.
                        while (isReconnectionAllowed() && remainingSeconds > 0)
                        {
                            try
                            {
                                Thread.sleep(1000);
                                remainingSeconds--;
                                notifyAttemptToReconnectIn(remainingSeconds);
                            }
                            catch (InterruptedException ex)
                            {
                                // An interrupt skips the decrement, so that second is counted
                                // again after the failure is reported.
                                ex.printStackTrace();
                                notifyReconnectionFailed(ex);
                            }
                        }

                        try
                        {
                            if (isReconnectionAllowed())
                            {
                                // A failed connect is reported to listeners, and the loop goes on
                                // to the next, possibly longer, delay.
                                connection.connect();
                            }
                        }
                        catch (XMPPException e)
                        {
                            notifyReconnectionFailed(e);
                        }
                        catch(Exception ex)
                        {
                        	notifyReconnectionFailed(ex);
                        }
                    }
                }
            };
            reconnectionThread.setName("Smack Reconnection Manager");
            reconnectionThread.setDaemon(true);
            reconnectionThread.start();
        }
    }
	
    /**
     * Reads Smack's private listener collection by reflection. This manager is in it too, but its
     * own callbacks do nothing.
     */
    protected void notifyReconnectionFailed(Exception exception)
    {
        if (isReconnectionAllowed())
        {
        	Collection<ConnectionListener> objListeners = null;
        	try
        	{
        		Field objField = Connection.class.getDeclaredField("connectionListeners");
        		objField.setAccessible(true);
        		objListeners = (Collection<ConnectionListener>)objField.get(connection);
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}
        	
            for (ConnectionListener listener : objListeners)
            {
            	listener.reconnectionFailed(exception);
            }
        }
    }
	
    /**
     * Called once per second with the seconds left; a 10-second delay reports 9, 8, down to 0.
     */
    protected void notifyAttemptToReconnectIn(int seconds)
    {
        if (isReconnectionAllowed())
        {
        	Collection<ConnectionListener> objListeners = null;
        	try
        	{
        		Field objField = Connection.class.getDeclaredField("connectionListeners");
        		objField.setAccessible(true);
        		objListeners = (Collection<ConnectionListener>)objField.get(connection);
        	}
        	catch(Exception ex)
        	{
        		ex.printStackTrace();
        	}            
            
            for (ConnectionListener listener : objListeners)
            {
            	listener.reconnectingIn(seconds);
            }
        }
    }
    
	@Override
	public void connectionClosed()
	{
		done = true;
	}
	
	@Override
	public void connectionClosedOnError(Exception e)
	{
		// Clearing done lets an error after an earlier connectionClosed or Done still trigger
		// reconnection.
		done = false;

        if (e instanceof XMPPException)
        {
        	XMPPException xmppEx = (XMPPException)e;
            StreamError error = xmppEx.getStreamError();
        	String reason = null;

        	if (error != null)
        	{
        		reason = error.getCode();
        		// A conflict stream error means another session took over this stream, so no
        		// reconnection is started.
        		if ("conflict".equals(reason))
        		{
        			return;
        		}
            }
        }
 
        if(isReconnectionAllowed())
        {
            synchronized(this)
            {
                if (reconnectionThread == null || !reconnectionThread.isAlive())
                {
                    reconnect();
                }
            }
        }
	}
	
	public void Reconnect()
	{
		if(isReconnectionAllowed() && (reconnectionThread == null || !reconnectionThread.isAlive() ))
		{
			reconnect();
		}
	}

	/**
	 * Takes effect at the top of the next loop pass; a countdown already running finishes first.
	 */
	public void Suspend()
	{
		blPause = true;
	}
	
	public void Resume()
	{
		// Cleared before notifying so the woken thread sees false and leaves its wait loop.
		blPause = false;
    	if(reconnectionThread != null)
    	{
    		synchronized(reconnectionThread)
    		{
    			reconnectionThread.notifyAll();
         	}
    	}
	}
	
	public void Done()
	{
		done = true;
	}
	
	/**
	 * Returns the first listener whose class is exactly ReconnectionManager; with none found or a
	 * reflection failure, it logs and returns null.
	 */
	public static ReconnectionManager FindManager(Connection objTarget)
	{
		try
    	{
			Method objMethod = Connection.class.getDeclaredMethod("getConnectionListeners");
			objMethod.setAccessible(true);
			Collection<ConnectionListener> lsListeners = (Collection<ConnectionListener>)objMethod.invoke(objTarget);
			
			Iterator<ConnectionListener> itListener = lsListeners.iterator();
			while(itListener.hasNext())
			{
				ConnectionListener objListener = itListener.next();
				if(objListener.getClass() == ReconnectionManager.class)
				{
					return (ReconnectionManager)objListener;
				}
			}
		}
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}		
		
		Log.e(TAG, "ReconnectionManager.FindManager return null");
		return null;
	}
	
	/**
	 * Left empty; these callbacks still run when the notify methods walk the listener list, which
	 * includes this manager.
	 */
	@Override
	public void reconnectionFailed(Exception e)
	{
	}

	@Override
	public void reconnectingIn(int seconds)
	{
	}

	@Override
	public void reconnectionSuccessful()
	{
	}
}
