import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/**
 * File filter for the thumbnail image chooser: folders, so the chooser can move through them, and
 * files whose extension, in any letter case, is one that was added.
 */
class JFileFilter extends FileFilter {
	private Vector extensions = new Vector();
	private String description = "";

	public void addExtension(String ext) {
		// Stored in lower case; accept lowers the file's extension too, so "PNG" and "png" match.
		extensions.add(ext.toLowerCase());
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName();
		// Only the text after the last dot counts: "a.png.txt" gives "txt".
		int pos = name.lastIndexOf('.');
		return pos != -1 && extensions.contains(name.substring(pos + 1).toLowerCase());
	}
}
