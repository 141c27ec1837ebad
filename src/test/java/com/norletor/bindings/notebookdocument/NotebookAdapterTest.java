/*
 * Checks the life cycle of NotebookAdapter and how it treats its working directory. Getters throw
 * IllegalStateException before open and after close, and close may be called twice. Opening one
 * notebook file repeatedly into the same folder behaves in three ways. Files left from elsewhere
 * are deleted on the first open, files are kept when the same unchanged file is reopened, and
 * files are deleted again once the file's content has changed. The open helper pairs every open
 * with a close.
 */
package com.norletor.bindings.notebookdocument;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class NotebookAdapterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void anAdapterIsUsableOnlyBetweenOpenAndClose() throws Exception {
        NotebookAdapter adapter = new NotebookAdapter();
        assertThrows(IllegalStateException.class, adapter::getTitle);

        // getTitle and getLastError only have to return without throwing here; their values are
        // not checked.
        adapter.open(notebook("lesson").getPath(), tmp.newFolder("work").getPath());
        adapter.getTitle();
        adapter.getLastError();

        adapter.close();
        // A second close must not throw.
        adapter.close();
        assertThrows(IllegalStateException.class, adapter::getTitle);
        assertThrows(IllegalStateException.class, () -> adapter.getPageId(0, 0));
    }

    @Test
    public void theWorkingDirectoryIsEmptiedWhenAnotherFileIsOpenedIntoIt() throws Exception {
        File notebook = notebook("lesson");
        File work = tmp.newFolder("work");
        File stale = new File(work, "from-another-notebook.png");
        assertTrue(stale.createNewFile());

        open(notebook, work);
        assertFalse(stale.exists());

        File resource = new File(work, "resource.png");
        assertTrue(resource.createNewFile());
        open(notebook, work);
        assertTrue("same file keeps its resources", resource.exists());

        // Rewriting the same path with different bytes makes it count as another file, so the
        // resource made after the last open is cleared.
        write(notebook, "lesson, edited");
        open(notebook, work);
        assertFalse(resource.exists());
    }

    private void open(File notebook, File work) {
        NotebookAdapter adapter = new NotebookAdapter();
        adapter.open(notebook.getPath(), work.getPath());
        adapter.close();
    }

    /**
     * TemporaryFolder.newFile fails if the name already exists, so this helper can be called only
     * once per test.
     */
    private File notebook(String content) throws IOException {
        File file = tmp.newFile("lesson.notebook");
        write(file, content);
        return file;
    }

    private static void write(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writing UTF-8 bytes keeps the content the same whatever the platform charset is.
            out.write(content.getBytes("UTF-8"));
        }
    }
}
