// Smack 3.x 消息回执 (XEP-0184) 的替身 (stand-in): smackx 3.2.1 没有, 仓库里没有提供它的版本.
package org.jivesoftware.smackx.receipts;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 消息回执: 开启自动回执后, 对带 &lt;request xmlns='urn:xmpp:receipts'/&gt; 的消息
 * 回一条带 &lt;received id='消息id'/&gt; 的消息
 */
public class DeliveryReceiptManager implements PacketListener {
	public static final String NAMESPACE = "urn:xmpp:receipts";

	private static Map<Connection, DeliveryReceiptManager> instances = new WeakHashMap<Connection, DeliveryReceiptManager>();

	private Connection connection;
	private boolean autoReceipts = false;

	private DeliveryReceiptManager(Connection connection) {
		this.connection = connection;
		// Only messages with a request element reach this listener; unlike Smack's manager, this
		// stub does not handle incoming received receipts or notify any receipt listeners.
		connection.addPacketListener(this, new AndFilter(new PacketTypeFilter(Message.class),
				new PacketExtensionFilter("request", NAMESPACE)));
	}

	public static synchronized DeliveryReceiptManager getInstanceFor(Connection connection) {
		DeliveryReceiptManager manager = instances.get(connection);
		if (manager == null) {
			manager = new DeliveryReceiptManager(connection);
			instances.put(connection, manager);
		}
		return manager;
	}

	/** 收到请求回执的消息时自动回执 */
	public void enableAutoReceipts() {
		autoReceipts = true;
	}

	@Override
	public void processPacket(Packet packet) {
		Message message = (Message) packet;
		if (!autoReceipts || message.getType() == Message.Type.error) {
			return;
		}
		Message receipt = new Message(message.getFrom(), message.getType());
		receipt.addExtension(new Receipt("received", message.getPacketID()));
		connection.sendPacket(receipt);
	}

	/** 给要发送的消息加上回执请求 */
	public static void addDeliveryReceiptRequest(Message message) {
		message.addExtension(new Receipt("request", null));
	}

	/** request 或 received 元素 */
	private static class Receipt implements PacketExtension {
		private String element;
		private String id;

		Receipt(String element, String id) {
			this.element = element;
			this.id = id;
		}

		@Override
		public String getElementName() {
			return element;
		}

		@Override
		public String getNamespace() {
			return NAMESPACE;
		}

		@Override
		public String toXML() {
			StringBuilder buf = new StringBuilder("<").append(element)
					.append(" xmlns='").append(NAMESPACE).append("'");
			if (id != null) {
				buf.append(" id='").append(StringUtils.escapeForXML(id)).append("'");
			}
			return buf.append("/>").toString();
		}
	}
}
