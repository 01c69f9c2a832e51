package com.dranevex.boardat.message;

import com.dranevex.message.base.UiMessageRequest;
import com.dranevex.message.base.UiMessageResponse;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pending envelopes sit in a concurrent queue, with a separate monitor used to wake a waiting
 * consumer.
 */
public class MessageQueue {
	/**
	 * Each holder class builds its own instance on first use, so the three accessors return three
	 * distinct queues that do not see each other's messages.
	 */
	public static MessageQueue getInstance() {
		return InstanceHolder.instance;
	}

	private static class InstanceHolder {
		public static final MessageQueue instance = new MessageQueue();
	}

	public static MessageQueue getSharedInstance() {
		return SharedInstanceHolder.instance;
	}

	private static class SharedInstanceHolder {
		private static final MessageQueue instance = new MessageQueue();
	}

	public static MessageQueue getDefaultInstance() {
		return DefaultInstanceHolder.instance;
	}

	private static class DefaultInstanceHolder {
		private static final MessageQueue instance = new MessageQueue();
	}

	private Queue<MessageEnvelope> pending = new ConcurrentLinkedQueue<MessageEnvelope>();

	private Object lock = new Object();

	// Wait for message
	public void waitForMessage() throws InterruptedException {
		synchronized (lock) {
			// A notify sent while no thread is waiting is not remembered, so the pending queue is
			// checked under the lock that enqueue notifies with.
			if (pending.isEmpty()) {
				lock.wait();
			}
		}
	}

	// Signal has message
	public void signalMessage() {
		synchronized (lock) {
			// Wakes only one waiting thread.
			lock.notify();
		}
	}

	// Take one message from pending
	public MessageEnvelope takeMessage() {
		// Returns null when nothing is pending.
		return pending.poll();
	}

	// Enqueue one message to pending
	public boolean enqueue(String message, String sender, String receiver) {
		boolean bRet = false;
		// convert json to request
		try {
			// Throws when the text does not parse as a response; nothing is queued and false is
			// returned.
			MessageEnvelope request = new MessageEnvelope(message, sender,
					receiver);
			// add the request to message queue
			pending.add(request);
			// The envelope is added before notify, so a woken consumer finds it.
			synchronized (lock) {
				lock.notify();
			}
			bRet = true;
		} catch (Exception e) {

		}

		return bRet;
	}

	// Enqueue one message to pending
	public boolean enqueue(UiMessageRequest request, String sender,
			String receiver) {
		boolean bRet = false;
		// wrap the request
		try {
			MessageEnvelope requestEnvelope = new MessageEnvelope(request,
					sender, receiver);
			// add the request to message queue
			pending.add(requestEnvelope);
			synchronized (lock) {
				lock.notify();
			}
			bRet = true;
		} catch (Exception e) {

		}

		return bRet;
	}
	
	// Enqueue one message to pending
	public boolean enqueue(UiMessageResponse response, String sender,
			String receiver) {
		boolean bRet = false;
		// wrap the response
		try {
			MessageEnvelope responseEnvelope = new MessageEnvelope(response,
					sender, receiver);
			// add the response to message queue
			pending.add(responseEnvelope);
			synchronized (lock) {
				lock.notify();
			}
			bRet = true;
		} catch (Exception e) {

		}

		return bRet;
	}

	// Enqueue one message to pending
	public boolean enqueue(MessageEnvelope message) {
		boolean bRet = false;
		// add the request to message queue
		try {
			pending.add(message);
			synchronized (lock) {
				lock.notify();
			}
			bRet = true;
		} catch (Exception e) {

		}

		return bRet;
	}
}
