/*
 * Checks that a folder is accepted whatever its name and that a file is judged only by the text
 * after its last dot, compared in lower case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class JFileFilterTest {
	@Test
	public void acceptsFoldersAndAddedExtensionsInAnyCase() {
		JFileFilter filter = new JFileFilter();
		filter.addExtension("jpeg");
		filter.addExtension("png");
		filter.setDescription("JPEG,PNG (44 x 44)");
		assertTrue(filter.accept(new File(System.getProperty("java.io.tmpdir"))));
		assertTrue(filter.accept(new File("photo.png")));
		assertTrue(filter.accept(new File("PHOTO.JPEG")));
		assertFalse(filter.accept(new File("photo.gif")));
		// Only the part after the last dot counts, so this name is checked as "txt"; the next
		// name, with no dot at all, is refused.
		assertFalse(filter.accept(new File("photo.png.txt")));
		assertFalse(filter.accept(new File("png")));
		assertEquals("JPEG,PNG (44 x 44)", filter.getDescription());
	}
}
