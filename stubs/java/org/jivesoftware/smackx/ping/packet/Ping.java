// Smack 3.x XMPP Ping (XEP-0199) 的替身 (stand-in): smackx 3.2.1 没有, 仓库里没有提供它的版本.
// 收到的 ping 由 META-INF/smack.providers 登记的本类解析.
package org.jivesoftware.smackx.ping.packet;

import org.jivesoftware.smack.packet.IQ;

/**
 * ping 请求: &lt;iq type='get'&gt;&lt;ping xmlns='urn:xmpp:ping'/&gt;&lt;/iq&gt;
 */
public class Ping extends IQ {
	public static final String ELEMENT = "ping";
	public static final String NAMESPACE = "urn:xmpp:ping";

	public Ping() {
		setType(IQ.Type.GET);
	}

	@Override
	public String getChildElementXML() {
		return "<" + ELEMENT + " xmlns='" + NAMESPACE + "'/>";
	}
}
