/*
 * Mutable holder for three strings: a value, a key and an event. They are set together through the
 * three-argument constructor or one at a time through setters; the no-argument constructor leaves
 * all three null.
 */
package br.com.zenlato.memory.flurry;

public final class FlurryMessage {
	private String mMessageValue;
	private String mMessageKey;
	private String mMessageEvent;

	public FlurryMessage(String value, String key, String event) {
		mMessageValue = value;
		mMessageKey = key;
		mMessageEvent = event;
	}

	public FlurryMessage() {

	}

	public String getMessageValue() {
		return mMessageValue;
	}

	public String getMessageKey() {
		return mMessageKey;
	}

	public void setMessageKey(String value) {
		mMessageKey = value;
	}

	public void setMessageValue(String value) {
		mMessageValue = value;
	}

	public String getMessageEvent() {
		return mMessageEvent;
	}

	public void setMessageEvent(String event) {
		mMessageEvent = event;
	}
}
