/*
 * Drives PGPmakerDialog windows directly: builds them from a local file, an HTTP address or no
 * file, then reads fields, presses buttons and calls makePGP. Buttons are found by label text from
 * the ProgramStrings bundle, and message boxes are answered by a thread from answer() that the
 * test joins before reading the shared message. trapExit() turns program exits into exceptions.
 * Each test starts with the pgpmaker10 preferences node cleared and ends with the exit trap
 * removed and every window disposed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The windows as PGPmakerDialog builds them; needs a display (xvfb-run). */
public class PGPmakerDialogTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Labels and messages are looked up here in the default locale, so assertions hold in whatever
	 * language the bundle resolves to.
	 */
	static final ResourceBundle strings = ResourceBundle.getBundle("ProgramStrings", Locale.getDefault());
	/**
	 * savePrefs writes to this node; it is cleared before each test so saved values never carry
	 * into the next.
	 */
	static final Preferences prefs = Preferences.userRoot().node("pgpmaker10");
	/**
	 * Written by the answering thread and read by the test after join().
	 */
	static volatile String message;

	static String png(File dir, String name) throws IOException {
		File file = new File(dir, name);
		ImageIO.write(PGPimageTest.picture(70, 50), "png", file);
		return file.getPath();
	}

	/**
	 * Walks nested containers depth first, adding matches in component order, so get(0) is the
	 * first component of that type in the layout; the caller's list is filled and returned.
	 */
	static <T> List<T> all(Container c, Class<T> type, List<T> found) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				all((Container) child, type, found);
			}
		}
		return found;
	}

	static JButton button(PGPmakerDialog d, String key) {
		for (JButton b : all(d.getContentPane(), JButton.class, new ArrayList<JButton>())) {
			// Matches the translated label; when no button matches, the failure message is the
			// key.
			if (strings.getString(key).equals(b.getText())) {
				return b;
			}
		}
		throw new AssertionError(key);
	}

	/** Answers the next option pane that shows with option, and keeps its message. */
	static Thread answer(final int option) {
		message = null;
		Thread t = new Thread() {
			public void run() {
				// Up to 200 checks at 50 ms, about 10 seconds; if no option pane shows, the thread
				// ends unanswered and message stays null.
				for (int i = 0; i < 200; i++) {
					for (Window w : Window.getWindows()) {
						if (w instanceof JDialog && w.isShowing()) {
							final List<JOptionPane> panes = all((JDialog) w, JOptionPane.class, new ArrayList<JOptionPane>());
							if (!panes.isEmpty()) {
								message = String.valueOf(panes.get(0).getMessage());
								try {
									Thread.sleep(300); // a modal dialog hidden before its loop starts never returns
								} catch (InterruptedException e) {
									return;
								}
								EventQueue.invokeLater(new Runnable() {
									public void run() {
										// Runs on the event thread; once its value is set, the
										// option pane's dialog closes and the blocked call showing
										// it returns that option.
										panes.get(0).setValue(Integer.valueOf(option));
									}
								});
								return;
							}
						}
					}
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		t.start();
		return t;
	}

	/** Turns the program's System.exit(status) into a SecurityException "exit status". */
	static void trapExit() {
		// Every other permission is allowed, so only exits are stopped, and the exception unwinds
		// from the dialog code into the test.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	@Before
	public void clearSettings() throws Exception {
		prefs.clear();
	}

	@After
	public void closeWindows() {
		// The trap is removed first so later tests and the runner can exit again.
		System.setSecurityManager(null);
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	public void localFileGivesTitleThumbnailAndPrc() throws Exception {
		PGPmakerDialog d = new PGPmakerDialog(false, new String[] { png(tmp.getRoot(), "photo.png") });
		// The title is the file name without its extension.
		assertEquals("photo", d.dbtitle);
		ImageIcon thumbnail = (ImageIcon) button(d, "SelectThumbnailImage").getIcon();
		assertEquals(44, thumbnail.getIconWidth());
		assertEquals(44, thumbnail.getIconHeight());
		d.outName = new File(tmp.getRoot(), "photo.prc").getPath();
		// makePGP writes to outName; 0 comes back here with the file written.
		assertEquals(0, d.makePGP((short) 8, (short) 1, (short) 512, 0xffffff));
		byte[] prc = Files.readAllBytes(new File(d.outName).toPath());
		assertEquals("photo", new String(prc, 0, 5));
		assertTrue(PGPimageTest.resources(prc).containsKey("iTIL1002"));
	}

	@Test
	public void urlGivesTheHostAsTitle() throws Exception {
		final byte[] image = Files.readAllBytes(new File(png(tmp.getRoot(), "photo.png")).toPath());
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// Port 0 takes a free port, read back through getAddress(); the handler serves the same
		// PNG for any path.
		HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().set("Content-Type", "image/png");
				exchange.sendResponseHeaders(200, image.length);
				OutputStream body = exchange.getResponseBody();
				body.write(image);
				body.close();
			}
		});
		server.start();
		try {
			PGPmakerDialog d = new PGPmakerDialog(false, new String[] {
					"http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort() + "/images/photo.png" });
			// The title is the host address, not the "photo" in the path.
			assertEquals(loopback.getHostAddress(), d.dbtitle);
			assertEquals(44, button(d, "SelectThumbnailImage").getIcon().getIconWidth());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void savedDefaultsStartTheNextWindows() throws Exception {
		// Defaults saved from one window with no files are loaded by the next such window and
		// become the starting per-image values of a window opened on a file.
		PGPmakerDialog d = new PGPmakerDialog(true, null);
		d.defaultBpp = 16;
		d.defaultComp = 255;
		d.defaultFormat = 272;
		d.defaultBackup = true;
		d.savePrefs();
		PGPmakerDialog again = new PGPmakerDialog(true, null);
		assertEquals(16, again.defaultBpp);
		assertEquals(255, again.defaultComp);
		assertEquals(272, again.defaultFormat);
		assertTrue(again.defaultBackup);
		PGPmakerDialog conversion = new PGPmakerDialog(false, new String[] { png(tmp.getRoot(), "photo.png") });
		assertEquals(16, conversion.perImageBpp);
		assertEquals(255, conversion.perImageComp);
		assertEquals(272, conversion.perImageFormat);
		assertTrue(conversion.perImageBackup);
	}

	@Test
	public void settingsSavedBeforeAConversionEndsKeepExitStatus1() throws Exception {
		PGPmakerDialog d = new PGPmakerDialog(false, new String[] { png(tmp.getRoot(), "photo.png") });
		d.savePrefs();
		// The -1 default tells a missing key apart from a stored value.
		assertEquals(1, prefs.getInt("pgpmaker_perimage_exitstatus", -1));
	}

	@Test
	public void existingOutputKeptOnNoAndUnwritableOutputRefused() throws Exception {
		PGPmakerDialog d = new PGPmakerDialog(false, new String[] { png(tmp.getRoot(), "photo.png") });
		File existing = tmp.newFile("photo.prc");
		Files.write(existing.toPath(), "keep".getBytes());
		d.outName = existing.getPath();
		// Answering No to the overwrite question makes makePGP return 2 and leaves the file
		// holding "keep".
		Thread t = answer(JOptionPane.NO_OPTION);
		assertEquals(2, d.makePGP((short) 8, (short) 1, (short) 512, 0xffffff));
		t.join();
		assertTrue(message.startsWith(strings.getString("OverwriteConfirmation")));
		assertEquals("keep", new String(Files.readAllBytes(existing.toPath())));
		// The parent folder does not exist, so the write fails with return value 3 and the
		// CantWriteOutputFile message.
		d.outName = new File(tmp.getRoot(), "missing/photo.prc").getPath();
		t = answer(JOptionPane.OK_OPTION);
		assertEquals(3, d.makePGP((short) 8, (short) 1, (short) 512, 0xffffff));
		t.join();
		assertTrue(message.startsWith(strings.getString("CantWriteOutputFile")));
	}

	@Test
	public void okRefusesATitleOver31BytesAndACommentOver2000() throws Exception {
		PGPmakerDialog d = new PGPmakerDialog(false, new String[] { png(tmp.getRoot(), "photo.png") });
		JTextField title = all(d.getContentPane(), JTextField.class, new ArrayList<JTextField>()).get(0);
		// 32 characters, one over; the next title has 31, so only the 2001-character comment, one
		// over 2000, is refused.
		title.setText("abcdefghijabcdefghijabcdefghijab");
		Thread t = answer(JOptionPane.OK_OPTION);
		button(d, "Ok").doClick();
		t.join();
		assertEquals(strings.getString("ErrorLongTitle"), message);
		title.setText("abcdefghijabcdefghijabcdefghija");
		ByteArrayOutputStream comment = new ByteArrayOutputStream();
		for (int i = 0; i < 2001; i++) {
			comment.write('x');
		}
		all(d.getContentPane(), JTextArea.class, new ArrayList<JTextArea>()).get(0).setText(comment.toString());
		t = answer(JOptionPane.OK_OPTION);
		button(d, "Ok").doClick();
		t.join();
		assertEquals(strings.getString("ErrorLongComment"), message);
		// Unchanged, so neither refused OK got as far as choosing an output file.
		assertEquals("dummy name", d.outName);
	}

	@Test
	public void undecodableImageEndsWithCantRead() throws Exception {
		File bad = tmp.newFile("bad.png");
		Files.write(bad.toPath(), "not an image".getBytes());
		// The trap is set before constructing, since an unreadable image ends with exit status 0
		// after its message; fail() catches a constructor that returns.
		trapExit();
		Thread t = answer(JOptionPane.OK_OPTION);
		try {
			new PGPmakerDialog(false, new String[] { bad.getPath() });
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		t.join();
		assertTrue(message.startsWith(strings.getString("CantReadInputFile")));
	}

	@Test(timeout = 20000)
	public void okCountsTitleAndCommentInShiftJisAsStored() throws Exception {
		PGPmakerDialog d = new PGPmakerDialog(false, new String[] { png(tmp.getRoot(), "photo.png") });
		// In Shift_JIS "target/" is 7 bytes and each of the 12 kanji 2 bytes, so 7 + 24 = 31, the
		// longest title allowed; the 1000-character comment is 2000 bytes, exactly the limit.
		String title = "target/写真写真写真写真写真写真"; // 31 bytes in Shift_JIS
		all(d.getContentPane(), JTextField.class, new ArrayList<JTextField>()).get(0).setText(title);
		StringBuilder comment = new StringBuilder();
		for (int i = 0; i < 1000; i++) {
			comment.append('写');
		}
		all(d.getContentPane(), JTextArea.class, new ArrayList<JTextArea>()).get(0).setText(comment.toString());
		File out = new File(title + ".prc");
		// Deleting first keeps a file already there from bringing up the overwrite question.
		out.delete();
		trapExit();
		try {
			// A successful OK ends with exit status 0, caught here.
			button(d, "Ok").doClick();
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		}
		byte[] prc = new byte[(int) out.length()]; // no Path: the name may not map to the platform charset
		DataInputStream in = new DataInputStream(new FileInputStream(out));
		in.readFully(prc);
		in.close();
		out.delete();
		// The comment is stored as its Shift_JIS bytes followed by a NUL.
		assertArrayEquals((comment + "\0").getBytes("SJIS"), PGPimageTest.resources(prc).get("tSTR1000"));
	}
}
