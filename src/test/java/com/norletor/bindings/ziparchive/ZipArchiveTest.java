/*
 * Runs ZipArchive from open to close. Opening a path whose parent folder is missing throws
 * IllegalArgumentException. A new archive takes an inserted file, lists it, and extracts it
 * unchanged into a folder that did not exist yet. After a repeated close, listing and inserting
 * throw IllegalStateException.
 */
package com.norletor.bindings.ziparchive;

import static java.util.Collections.singletonList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZipArchiveTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void anArchiveIsUsableUntilClosedAndRefusedWithoutAHandle() throws Exception {
        // The folder "no" does not exist, so no archive can be made there.
        assertThrows(IllegalArgumentException.class, () -> new ZipArchive(new File(dir.getRoot(), "no/such.zip").getPath()));

        // board.zip does not exist yet; a path with an existing parent folder is accepted.
        ZipArchive zip = new ZipArchive(new File(dir.getRoot(), "board.zip").getPath());
        File page = dir.newFile("page.xml");
        Files.write(page.toPath(), "<page/>".getBytes(StandardCharsets.UTF_8));
        zip.insertFile("pages/page.xml", page.getPath());
        assertEquals(singletonList("pages/page.xml"), zip.listEntries());
        File copy = new File(dir.getRoot(), "out/copy.xml");
        // The folder "out" is missing beforehand, so the extraction itself has to create it.
        zip.extractFile("pages/page.xml", copy.getPath());
        assertEquals("<page/>", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        zip.close();
        // A second close must not throw.
        zip.close();
        IllegalStateException closed = assertThrows(IllegalStateException.class, zip::listEntries);
        assertEquals("ZipArchive is closed", closed.getMessage());
        assertThrows(IllegalStateException.class, () -> zip.insertFile("b", page.getPath()));
    }
}
