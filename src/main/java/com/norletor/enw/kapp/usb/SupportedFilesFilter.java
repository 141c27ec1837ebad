package com.norletor.enw.kapp.usb;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts the visible regular files that the USB "view files" flow can open: notebook files (the
 * documents NotebookAdapter opens) and the PDFs that PDFExporter writes to the drive. The extension
 * is matched ignoring case.
 */
public class SupportedFilesFilter implements FileFilter {
    private static final String[] SUPPORTED_EXTENSIONS = {".notebook", ".pdf"};

    @Override
    public boolean accept(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.startsWith(".") || !file.isFile()) {
            return false;
        }
        for (String extension : SUPPORTED_EXTENSIONS) {
            if (name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }
}
