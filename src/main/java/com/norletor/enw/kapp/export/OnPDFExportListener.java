/*
 * Callbacks that report PDF export progress: page count, each finished page, and the final save.
 */
package com.norletor.enw.kapp.export;

public interface OnPDFExportListener {

    void onPageCountGenerated(int count);

    void onPageComplete();

    void onPDFSaveComplete();
}
