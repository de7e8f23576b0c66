/*
 * Each static method returns a fixed value without doing any work: null from StartServer, false
 * from the others.
 */
package com.melrolia.C2DMProxy.Test;

public class PunchingSocket
{
	public static String StartServer()
	{
		return null;
	}
	
	public static boolean TriggerClient(String strRegID, String strLocal)
	{
		return false;
	}
	
	public static boolean ConnectTo(String strIP, String strPort)
	{
		return false;
	}
}
