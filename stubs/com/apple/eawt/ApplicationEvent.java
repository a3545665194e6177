/*
 * Stand-in for the macOS application events (Apple's com.apple.eawt): one event, with the file
 * it names (null where the event has none).
 */
package com.apple.eawt;

public class ApplicationEvent {
	private String filename;
	private boolean handled;

	public ApplicationEvent(String filename) {
		this.filename = filename;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Never read here; in Apple's class it decides whether quit goes ahead.
	 */
	public void setHandled(boolean handled) {
		this.handled = handled;
	}
}
