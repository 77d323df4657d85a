// Smack 3.x XMPP Ping (XEP-0199) 的替身 (stand-in): smackx 3.2.1 没有, 仓库里没有提供它的版本.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * ping 的回应: 同一 id 的空 result IQ, 发回给 ping 的发送方
 */
public class Pong extends IQ {

	public Pong(Ping ping) {
		setType(IQ.Type.RESULT);
		setPacketID(ping.getPacketID());
		setTo(ping.getFrom());
		setFrom(ping.getTo());
	}

	@Override
	public String getChildElementXML() {
		return null;
	}
}
