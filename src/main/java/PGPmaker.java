/*
 * Starts the program in one of three ways. With file arguments it opens a dialog for those files.
 * Without arguments on a Mac Java runtime it installs FinderModule's menu-event handlers.
 * Otherwise it opens the no-file dialog.
 */
import javax.swing.JFrame;

public class PGPmaker{
  /**
   * The type and the creator are the same four characters packed into one int.
   */
  public static final int DBTYPE = PalmDatabaseFile.bytesToInt("IMVS".getBytes());  
  public static final int DBCREATOR = PalmDatabaseFile.bytesToInt("IMVS".getBytes());  
  public static final short DBVERSION = 256+16;
  
  public static void main(String arg[]){
    if(arg.length == 0){
      // Checks for a system property that is set on the Mac Java runtime.
      if(System.getProperty("mrj.version") != null){
        try{
          // Loads the class by name, so FinderModule and its com.apple.eawt imports are only
          // touched when this branch runs.
          Class findermodule = Class.forName("FinderModule");

          Object obj = findermodule.getConstructor(null).newInstance(null);
          findermodule.getDeclaredMethod("execute", null).invoke(obj, null);
        }catch (Exception e){
          System.out.println("Can't load Finder module!");
          e.printStackTrace();
          System.exit(0);
        }
      }
      else{
        PGPmakerDialog pd = new PGPmakerDialog(true, null);
        // This dialog is the only window in this path, so closing it ends the process.
        pd.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        pd.setBounds(150, 150, 400, 360);
        pd.setTitle("PGPmaker");
        pd.setResizable(false);
        pd.show();
      }
    }
    else{
      PGPmakerDialog pd = new PGPmakerDialog(false, arg);
      pd.setBounds(150, 150, 500, 390);
      pd.setTitle("PGPmaker");
      pd.setResizable(false);
      pd.show();
    }
  }
}
