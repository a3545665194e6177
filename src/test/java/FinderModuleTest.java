/*
 * Checks that an "openfile PATH" line on standard input ends in a showing PGPmakerDialog titled
 * after the file. Application takes System.in when a listener is added and hands each event over
 * through EventQueue.invokeLater, so the input is swapped in around execute() and the window is
 * then searched for later.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** FinderModule on the com.apple.eawt stand-in, which reads its events from standard input. */
public class FinderModuleTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		for (Window w : Window.getWindows()) {
			w.dispose();
		}
	}

	@Test
	public void openFileEventOpensTheConversionWindow() throws Exception {
		String path = PGPmakerDialogTest.png(tmp.getRoot(), "photo.png");
		InputStream stdin = System.in;
		System.setIn(new ByteArrayInputStream(("openfile " + path + "\n").getBytes()));
		try {
			new FinderModule().execute();
		} finally {
			System.setIn(stdin);
		}
		PGPmakerDialog shown = null;
		// Polls up to 100 times at 100 ms, about 10 seconds, and stops as soon as a showing dialog
		// is found.
		for (int i = 0; i < 100 && shown == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof PGPmakerDialog && w.isShowing()) {
					shown = (PGPmakerDialog) w;
				}
			}
		}
		assertNotNull(shown);
		assertEquals("photo", shown.dbtitle);
	}
}
