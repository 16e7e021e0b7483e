/*
 * Checks four helpers of common: the MD5 text of empty input, that successive random draws differ,
 * that copyAndDeleteFile deletes its source only after a successful copy, and where writeFileData_
 * puts its bytes.
 */
package com.bellazo.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

/** The file, text and number helpers of common that no screen reaches today. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

	@Test
	public void md5GivesAllThirtyTwoHexDigits() {
		// Comparing the whole standard MD5 of empty input checks both the length and the lowercase
		// hex form of the result.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", WeString.md5(""));
	}

	@Test
	public void randomNumbersInARowDiffer() {
		// Only neighbouring draws are compared, twenty-one draws in all; with about a billion
		// possible values a chance repeat is very unlikely.
		int last = WeMath.Random(0, 1_000_000_000);
		for (int i = 0; i < 20; i++) {
			int next = WeMath.Random(0, 1_000_000_000);
			assertNotEquals(last, next);
			last = next;
		}
	}

	@Test
	public void moveKeepsTheSourceWhenTheCopyFails() throws Exception {
		File dir = Files.createTempDirectory("move").toFile();
		File src = new File(dir, "a.jpg");
		Files.write(src.toPath(), new byte[] {1, 2, 3});
		// The parent folder "missing" does not exist, so this copy fails and the source must still
		// be there afterwards.
		WeFile.copyAndDeleteFile(src.getPath(), new File(dir, "missing/b.jpg").getPath());
		assertTrue(src.exists());
		File to = new File(dir, "b.jpg");
		// Into an existing folder the copy succeeds, so the source is gone and the bytes have
		// arrived.
		WeFile.copyAndDeleteFile(src.getPath(), to.getPath());
		assertFalse(src.exists());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(to.toPath()));
	}

	@Test
	public void writeFileDataGoesToTheServerFolderOnExternalStorage() throws Exception {
		// The name "guide" ends up as dtv_guide/server/guide.xml under external storage, so ".xml"
		// is added to it.
		WeFile.writeFileData_(RuntimeEnvironment.getApplication(), "guide", new ByteArrayInputStream(new byte[] {4, 5}));
		File f = new File(Environment.getExternalStorageDirectory(), "dtv_guide/server/guide.xml");
		assertArrayEquals(new byte[] {4, 5}, Files.readAllBytes(f.toPath()));
	}
}
