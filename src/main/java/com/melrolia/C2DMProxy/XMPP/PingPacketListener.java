/*
 * Answers each incoming ping with a pong sent over the stored connection.
 */
package com.melrolia.C2DMProxy.XMPP;

import android.util.Log;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Packet;

public class PingPacketListener implements PacketListener
{
	private static final String TAG = "C2DM";
	protected XMPPConnection m_objXMPPConnection;
	
	public PingPacketListener(XMPPConnection objXMPPConnection)
	{
		m_objXMPPConnection = objXMPPConnection;
	}
	
	@Override
	public void processPacket(Packet packet)
	{
		Ping objResponse = Ping.GetPongPacket();
		// The addresses are swapped, and the packet ID is reused so the pinger can match this
		// reply to its request.
		objResponse.setTo(packet.getFrom());
		objResponse.setFrom(packet.getTo());
		objResponse.setPacketID(packet.getPacketID());
		Log.d(TAG, "Send pong packet");
		m_objXMPPConnection.sendPacket(objResponse);
	}
	
}
