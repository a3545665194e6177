/*
 * Stand-in for the macOS application events (Apple's com.apple.eawt): the listener that
 * Application hands each event to. Every handler does nothing until overridden.
 */
package com.apple.eawt;

public class ApplicationAdapter {
	public void handleAbout(ApplicationEvent event) {
	}

	public void handleOpenApplication(ApplicationEvent event) {
	}

	public void handleOpenFile(ApplicationEvent event) {
	}

	public void handlePreferences(ApplicationEvent event) {
	}

	public void handlePrintFile(ApplicationEvent event) {
	}

	public void handleQuit(ApplicationEvent event) {
	}
}
