/*
 * Stand-in for the macOS application events (Apple's com.apple.eawt), which exist only in Apple's
 * Java on macOS. A thread plays the part of macOS: it reads standard input a line at a time and
 * hands each event to the listener on the AWT event thread.
 */
package com.apple.eawt;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Application {
	private static final Application application = new Application();

	private boolean preferencesEnabled;
	private ApplicationAdapter listener;

	public static Application getApplication() {
		return application;
	}

	public void setEnabledPreferencesMenu(boolean enable) {
		preferencesEnabled = enable;
	}

	public void addApplicationListener(ApplicationAdapter adapter) {
		// A second call replaces the listener and starts another reader, unlike Apple's class,
		// which keeps every listener added.
		listener = adapter;
		final InputStream in = System.in;
		new Thread("macOS events") {
			public void run() {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						post(line.trim());
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void post(String line) {
		int pos = line.indexOf(' ');
		final String name = pos == -1 ? line : line.substring(0, pos);
		final ApplicationEvent event = new ApplicationEvent(pos == -1 ? null : line.substring(pos + 1).trim());
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (name.equals("about")) {
					listener.handleAbout(event);
				} else if (name.equals("openapplication")) {
					listener.handleOpenApplication(event);
				} else if (name.equals("openfile")) {
					listener.handleOpenFile(event);
				} else if (name.equals("preferences")) {
					if (preferencesEnabled) {
						listener.handlePreferences(event);
					}
				} else if (name.equals("printfile")) {
					listener.handlePrintFile(event);
				} else if (name.equals("quit")) {
					listener.handleQuit(event);
				} else {
					System.err.println("events: about, openapplication, openfile PATH, preferences, printfile PATH, quit");
				}
			}
		});
	}
}
