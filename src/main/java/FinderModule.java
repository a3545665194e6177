/*
 * Registers a listener with the com.apple.eawt application object so that the About, Open File,
 * Open Application, Preferences, Print File and Quit events each get a handler. About, Open File
 * and Preferences open windows, Quit ends the process, and the Print File handler is empty.
 * execute() installs the listener. Every handler except the empty one marks its event handled. The
 * About handler reloads the ProgramStrings resource bundle into rbundle on each call and reads its
 * "Version" key for the dialog.
 */
import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

import java.awt.BorderLayout;
import java.awt.Container;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

public class FinderModule extends JFrame {
	ResourceBundle rbundle;

	protected Action undoAction, cutAction, copyAction,
		pasteAction, clearAction, selectAllAction;

	final static JMenuBar mainMenuBar = new JMenuBar();
	protected JMenu editMenu;
  
	public void execute() {
		Application application = Application.getApplication();
		// Enables the Preferences menu item so that handlePreferences can be reached.
		application.setEnabledPreferencesMenu(true);

		application.addApplicationListener(new ApplicationAdapter() {
			public void handleAbout(ApplicationEvent event) {
				// Uses the default locale. A missing bundle or "Version" key throws a
				// MissingResourceException while the dialog is being built.
				rbundle = ResourceBundle.getBundle("ProgramStrings",
						Locale.getDefault());

				JDialog dialog = new JDialog();
				
				dialog.setTitle("about PGPmaker");

				dialog.setBounds(150, 150, 400, 80);
				dialog.setResizable(false);
				
				Container contentPane = dialog.getContentPane();

				JPanel panel = new JPanel();
				Box box = Box.createVerticalBox();

				JLabel label1 = new JLabel("PGPmaker");
				JLabel label2 = new JLabel("Copyright(C) 2004 Kenji M. All Rights Reserved");
				JLabel label3 = new JLabel(rbundle.getString("Version"));

				box.add(label1);
				box.add(label2);
				box.add(label3);
				panel.add(box, BorderLayout.CENTER);
				contentPane.add(panel, BorderLayout.CENTER);

				dialog.show();
				event.setHandled(true);
			}

			public void handleOpenFile(ApplicationEvent event) {
				// Wraps the dropped or opened file path in a one-element array, the same shape
				// main passes for command-line files.
				String [] arg = new String [1];
				
				arg[0] = event.getFilename();

				PGPmakerDialog pd = new PGPmakerDialog(false, arg);
					pd.setBounds(150, 150, 500, 400);
					pd.setTitle("PGPmaker");
					pd.setResizable(false);
					pd.show();

				event.setHandled(true);
			}

			// Shows and then hides an empty dialog, so no window stays open after launch, and
			// reports the launch as handled.
			public void handleOpenApplication(ApplicationEvent event) {
				JDialog jd = new JDialog();

				jd.show();
				jd.hide();
				
				event.setHandled(true);
			}
		
			public void handlePreferences(ApplicationEvent event) {
				// Passes true with no file list, the same pair main uses when started without
				// arguments.
				PGPmakerDialog pd = new PGPmakerDialog(true, null);

				pd.setBounds(150, 150, 500, 320);
				pd.setTitle("PGPmaker");
				pd.setResizable(false);
				pd.show();

				event.setHandled(true);
			}

			// Does nothing and does not mark the event handled.
			public void handlePrintFile(ApplicationEvent event) {

			}
		
			public void handleQuit(ApplicationEvent event) {
				// Marks the event handled before exiting, since System.exit does not return.
				event.setHandled(true);
				System.exit(0);
			}
		});
	}
}
