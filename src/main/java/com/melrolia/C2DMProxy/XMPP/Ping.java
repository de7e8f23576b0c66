/*
 * XMPP ping IQ and its provider. A request carries the ping child element. The pong from
 * GetPongPacket is a result IQ with no child element.
 */
package com.melrolia.C2DMProxy.XMPP;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class Ping extends IQ
{
	private String m_strXML = "<ping xmlns='urn:xmpp:ping'/>";
	
	public Ping()
	{
		
	}
	
	public static Ping GetPongPacket()
	{
		Ping objResult = new Ping();
		// A null child XML leaves the result IQ empty, which is the ping reply form.
		objResult.m_strXML = null;
		objResult.setType(Type.RESULT);
		return objResult;
	}
	
	@Override
	public String getChildElementXML()
	{
		return m_strXML;
	}
	
    public static class Provider implements IQProvider
    {
    	//<ping xmlns="urn:xmpp:ping"/>
    	@Override
        public IQ parseIQ(XmlPullParser xmlPullParser) throws Exception
        {
        	return new Ping();
        }
    }
}
