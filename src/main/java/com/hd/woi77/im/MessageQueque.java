/*
 * Collects Smack messages in a list held in a static field, so every instance appends to the same
 * list.
 */
package com.hd.woi77.im;

import java.util.LinkedList;

import org.jivesoftware.smack.packet.Message;

public class MessageQueque {
    private static LinkedList<Message> messageQueque = new LinkedList<Message>();

    public MessageQueque() {
    }

    public void cancelAll() {

    }

    public void addMessage(Message message) {
        messageQueque.add(message);
    }
}
