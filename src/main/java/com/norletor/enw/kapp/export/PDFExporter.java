/*
 * Exports selected lobby entries to a USB drive as single-page PDF files, one file per entry, with
 * a progress view and a prompt for duplicate names. exportEntriesToUSB picks a mount point through
 * setUsbPath. A first pass (openEntryForPageCount and onPageCountGenerated, driven by
 * pageCountIter) then names each entry, flags names already on the USB and sizes the progress bar.
 * A second pass driven by saveFileIter handles one file at a time: exportNextFileToPDF, an
 * optional conflict prompt, exportFileToPDF rendering the whiteboard into a page, writePDFToFile
 * writing it on ioExecutor, and onPDFSaveComplete, posted back to the main thread, which starts
 * the next file or ends the export. currentEntryId, pdfDocument and pdfDocumentName carry the
 * current file between these steps, and the next file starts only after the previous save reports
 * back.
 */
package com.norletor.enw.kapp.export;

import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.util.Pair;
import android.view.View;

import com.norletor.board.commonui.commondialogs.DialogManager;
import com.norletor.board.commonui.commondialogs.callbacks.DialogCallback;
import com.norletor.enw.kapp.IWhiteboardSerializer;
import com.norletor.enw.kapp.KeyframeWhiteboardSerializer;
import com.norletor.enw.kapp.MainActivity;
import com.norletor.enw.kapp.R;
import com.norletor.enw.kapp.usb.USBExportDialogsFactory;
import com.norletor.enw.kapp.view.PagePreviewCanvasThumbnailGenerator;
import com.norletor.enw.whiteboardlite.IWhiteboardLite;
import com.norletor.enw.whiteboardlite.WhiteboardLiteFactory;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.sharedlobby.Lobby;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.ui.CenterNotificationView;
import com.norletor.sharedlobby.ui.CenterProgressView;
import com.norletor.sharedlobby.ui.LobbyView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFExporter implements OnPDFExportListener {

    private MainActivity mainActivity;
    private Context context;
    private FragmentManager fragmentManager;
    private Lobby lobby;
    private LobbyView lobbyView;
    private CenterProgressView progressView;
    private CenterNotificationView conflictView;
    private PdfDocument pdfDocument;
    private Handler uiHandler;
    /**
     * Progress-bar maximum, made of two steps per entry (one for its page, one for its save);
     * skipCurrentFile takes two back for each entry that is dropped.
     */
    private int totalIncrements;
    /**
     * Rendered page for the current entry. It is reset to null after drawing, so a failed render
     * for the next entry leaves it null and that entry is skipped.
     */
    private Bitmap currentBitmap;
    private IWhiteboardLite whiteboardLite;
    private IWhiteboardSerializer whiteboardSerializer;
    private PagePreviewCanvasThumbnailGenerator thumbnailGenerator;
    private File usbPath;
    private boolean applyToAllChecked;
    /**
     * Entry being processed, first by the naming pass and then by the export pass;
     * generateFileInfo and exportFileToPDF read it rather than taking an id parameter.
     */
    private long currentEntryId;
    /**
     * File name and conflict flag per entry id. Entries with no lobby entry or an empty
     * description get no slot, which exportNextFileToPDF treats as a skip.
     */
    private LongSparseArray<ExportFileProperties> fileInfoArray;
    /**
     * Two independent iterators over the same unmodified id set, so the naming pass and the export
     * pass visit entries in the same order.
     */
    private Iterator<Long> pageCountIter;
    private Iterator<Long> saveFileIter;
    /**
     * Conflicts still to be prompted for, counted from the naming-pass flags and decremented after
     * each handleExportConflict call; it chooses between the single-file and multi-file prompt
     * wording.
     */
    private int numberOfConflicts;
    /**
     * Stays ASK until the user resolves a conflict with apply-to-all checked; from then on, later
     * conflicts are resolved without a prompt.
     */
    private ExportMode exportMode;
    private boolean isExporting;
    /**
     * Checked by the render, page and save callbacks so that work already under way stops once
     * cancel() has run.
     */
    private boolean isCancelled;
    private String pdfDocumentName;
    private ExportListener exportListener;

    private static final String TAG = PDFExporter.class.getSimpleName();
    /**
     * Shared by all instances and single-threaded, so PDF writes run one at a time, in submission
     * order, off the UI thread.
     */
    private static Executor ioExecutor = Executors.newSingleThreadExecutor();

    /**
     * ExportListener provides callbacks that let the caller know when an export has begun or ended
     */
    public interface ExportListener {
        void onStart();
        void onStop();
    }
    
    private enum ExportMode {
        REPLACE, KEEP_BOTH, ASK
    }

    /**
     * conflicted is a snapshot taken while naming; exportNextFileToPDF checks the USB again before
     * each file.
     */
    private class ExportFileProperties {
        String fileName;
        boolean conflicted;

        ExportFileProperties(String fileName, boolean conflicted) {
            this.fileName = fileName;
            this.conflicted = conflicted;
        }
    }

    /**
     * conflictView and progressView must be taken from the activity before initializeViews sets
     * their text. The serializer and the thumbnail generator share one whiteboardLite, which
     * exportFileToPDF loads with deserialize, renders with generateCanvasThumbnail and empties
     * with releaseWorkspace.
     */
    public PDFExporter(MainActivity mainActivity, Lobby lobby, LobbyView lobbyView, ExportListener exportListener) {
        this.mainActivity = mainActivity;
        this.context = mainActivity.getApplicationContext();
        this.fragmentManager = mainActivity.getFragmentManager();
        this.lobby = lobby;
        this.lobbyView = lobbyView;
        conflictView = mainActivity.getConflictView();
        progressView = mainActivity.getProgressView();
        this.exportListener = exportListener;
        initializeViews();
        uiHandler = new Handler(Looper.getMainLooper());
        whiteboardLite = WhiteboardLiteFactory.CreateWhiteboard();
        whiteboardSerializer = new KeyframeWhiteboardSerializer(whiteboardLite);
        thumbnailGenerator = new PagePreviewCanvasThumbnailGenerator(whiteboardLite);
    }

    private void initializeViews() {
        progressView.setTitleText(R.string.exporting_to_pdf);
        progressView.setBodyText(R.string.do_not_remove_usb);
        conflictView.setTitleText(R.string.duplicate_file_name);
        conflictView.setCheckboxText(R.string.apply_to_all);
        conflictView.setRightButtonText(R.string.keep_both);
        conflictView.setMiddleButtonText(R.string.replace);
        conflictView.setLeftButtonText(R.string.cancel);
        // Only records the checkbox; the button listeners in handleExportConflict read it to
        // decide whether to switch exportMode or to end the whole export.
        conflictView.setCheckedChangeListener((view, isChecked) -> applyToAllChecked = isChecked);
    }

    public boolean isExporting() {
        return isExporting;
    }

    /**
     * Called once per entry during the naming pass and re-entered through openEntryForPageCount,
     * so call depth grows with the number of entries. After the last entry it sizes the bar,
     * counts conflicts and starts the export pass.
     */
    @Override
    public void onPageCountGenerated(int pageCount) {
        if (!isCancelled) {
            // openEntryForPageCount always passes 1, so each entry adds 2; three entries give a
            // maximum of 6.
            totalIncrements += pageCount + 1;
            if (pageCountIter.hasNext()) {
                currentEntryId = pageCountIter.next();
                openEntryForPageCount();
            } else {
                pageCountIter = null;
                Log.d(TAG, "onPageCountGenerated() - Total Increments: " + totalIncrements);
                progressView.setProgressMax(totalIncrements);
                generateNumberOfConflicts();
                if (saveFileIter.hasNext()) {
                    exportNextFileToPDF();
                }
            }
        }
    }

    /**
     * Does one-time setup for each file. Gets the next file and checks to see if it has a naming conflict with a
     * file on the USB.
     */
    private void exportNextFileToPDF() {
        // A fresh document for each file; writePDFToFile hands it off and skipCurrentFile closes
        // it, so no document carries over from one file to the next.
        pdfDocument = new PdfDocument();
        long entryId = saveFileIter.next();
        currentEntryId = entryId;
        ExportFileProperties exportFileProperties = fileInfoArray.get(entryId);
        if (exportFileProperties == null) {
            skipCurrentFile();
            return;
        }
        // The live exists check also catches names that were free during naming, such as two
        // entries with the same description. The second is checked only after the first file's
        // write has finished, because the next file starts from onPDFSaveComplete.
        if (exportFileProperties.conflicted || getIfExistsOnUSB(exportFileProperties.fileName)) {
            handleExportConflict(exportFileProperties.fileName);
        } else {
            exportFileToPDF(false);
        }
    }

    /**
     * Counts the page step, then hands the finished document to writePDFToFile.
     */
    @Override
    public void onPageComplete() {
        if (!isCancelled) {
            Log.d(TAG, "onPageComplete() - Page successfully saved");
            progressView.incrementProgress();
            writePDFToFile();
        }
    }

    @Override
    public void onPDFSaveComplete() {
        Log.d(TAG, "onPDFSaveComplete() - PDF successfully saved");
        // The save step of the two steps reserved per file. skipCurrentFile also ends here, after
        // hiding the progress view.
        progressView.incrementProgress();
        // Both a cancelled export and the last file fall through to cleanup, which drops the
        // iterator and file info and tells the listener the export stopped.
        if (!isCancelled && saveFileIter.hasNext()) {
            exportNextFileToPDF();
        } else {
            saveFileIter = null;
            fileInfoArray.clear();
            isExporting = false;
            lobbyView.deselectAllEntries();
            if(null != exportListener){
                exportListener.onStop();
            }
        }
    }

    /**
     * Only sets flags and hides the views. A write already queued on ioExecutor still finishes,
     * and its onPDFSaveComplete then takes the cleanup branch because isCancelled is set.
     */
    public void cancel() {
        Log.d(TAG, "cancel() - cancelling PDF export");
        MixPanelWrapper.track(mainActivity, R.string.mpevent_usb_export_cancelled);
        isCancelled = true;
        isExporting = false;
        progressView.setVisibility(View.GONE);
        conflictView.setVisibility(View.GONE);
        if(null != exportListener) {
            exportListener.onStop();
        }
    }

    /**
     * entryIDs needs at least one id and usbMountPoints at least one mount point, since next() on
     * an empty iterator throws NoSuchElementException. The HashSet drops duplicate ids. The first
     * id is taken here because openEntryForPageCount works on currentEntryId before
     * onPageCountGenerated advances the iterator. With a single mount point, setUsbPath runs the
     * naming pass and starts the first file before returning, so onStart fires after that work has
     * begun.
     */
    public void exportEntriesToUSB(Collection<Long> entryIDs, Map<String, File> usbMountPoints) {
        MixPanelWrapper.track(mainActivity, R.string.mpevent_usb_export_initiated, Pair.create(R.string.mpevent_usb_export_file_count, entryIDs.size()));
        progressView.resetProgressBar();
        conflictView.resetCheckbox();
        totalIncrements = 0;
        numberOfConflicts = 0;
        Set<Long> set = new HashSet<>(entryIDs);
        pageCountIter = set.iterator();
        saveFileIter = set.iterator();
        fileInfoArray = new LongSparseArray<>(set.size());
        currentEntryId = pageCountIter.next();
        isExporting = true;
        isCancelled = false;
        // Each export starts by asking; an apply-to-all choice from a previous export does not
        // carry over.
        exportMode = ExportMode.ASK;
        setUsbPath(usbMountPoints);
        if(null != exportListener) {
            exportListener.onStart();
        }
    }

    /**
     * On Android N and later, this method prompts the user for the USB stick to export to, if more than one USB is
     * currently connected to the device. Otherwise this method selects the first mount point in usbMountPoints.
     *
     * @param usbMountPoints A Map of all the USB mount points currently connected to the device
     */
    private void setUsbPath(Map<String, File> usbMountPoints) {
        final ArrayList<File> usbMountPointsList = new ArrayList<>(usbMountPoints.values());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && usbMountPointsList.size() > 1) {
            final DialogManager dialogManager = new DialogManager(fragmentManager);
            final USBExportDialogsFactory usbExportDialogsFactory = new USBExportDialogsFactory(context, dialogManager);
            usbExportDialogsFactory.showUSBSelectDialog(
                    usbMountPoints,
                    R.string.usb_select,
                    R.string.usb_select_msg, new DialogCallback() {
                        @Override
                        public void onButtonClicked(int button, String dialogID, int selectedPosition) {

                            switch (button)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    dialogManager.dismissDialog();
                                    cancel();
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // A position of -1 means no mount point was picked, so the
                                    // click is ignored and the export does not start.
                                    if (selectedPosition != -1) {
                                        dialogManager.dismissDialog();
                                        usbPath = usbMountPointsList.get(selectedPosition);
                                        progressView.setVisibility(View.VISIBLE);
                                        openEntryForPageCount();
                                    }
                                    break;

                            }
                        }


                        @Override
                        public void onButtonClicked(int i, Bundle bundle) {

                        }

                        @Override
                        public void onDialogDismissed() {

                        }
                    });

        } else {
            // Uses whichever mount point the map's key iteration yields first; before Android N
            // this also happens when several drives are connected.
            usbPath = usbMountPoints.get(usbMountPoints.keySet().iterator().next());
            progressView.setVisibility(View.VISIBLE);
            openEntryForPageCount();
        }
    }

    private boolean getIfExistsOnUSB(String filename){
        return getUsbFilePath(filename).exists();
    }

    /**
     * Returns the export folder under usbPath, or the .pdf file inside it when filename is
     * non-empty. For example, "Session math" maps to the file "Session math.pdf" in the folder
     * named by usb_export_folder.
     */
    private File getUsbFilePath(String filename){
        File file = new File(usbPath, context.getString(R.string.usb_export_folder));
        // Runs on every lookup, including on the ioExecutor thread, so the folder exists before
        // writing; the result is ignored because the folder may already exist.
        file.mkdirs();

        if(!TextUtils.isEmpty(filename)){
            file = new File(file, filename + ".pdf");
        }

        return file;
    }

    /**
     * Each entry counts as a single page, so the count passed on is always 1.
     */
    private void openEntryForPageCount() {
        generateFileInfo();
        onPageCountGenerated(1);
    }

    /**
     * Generates the filename and checks to see if there is a conflict with a file already on the usb for each file
     * selected.
     */
    private void generateFileInfo() {
        // A missing entry or an empty description leaves no file info, which later makes
        // exportNextFileToPDF skip the entry.
        LobbyEntry entry = lobby.queryEntry(currentEntryId);
        String name = null;

        if(entry != null){
           name = entry.getDescription();
        }

        if (!TextUtils.isEmpty(name)) {
            String pdfName;

            // Lower-cases the name and replaces '/', '|', ':', '\', '*', '?', '"', '<' and '>' with '_', for example "Math 1/2"
            // becomes "Session math 1_2".
            pdfName = "Session " + name.toLowerCase().replaceAll("[/|:\\\\*?\"<>]", "_");
            fileInfoArray.put(currentEntryId, new ExportFileProperties(pdfName, getIfExistsOnUSB(pdfName)));
        }
    }

    /**
     * Creates a bitmap and exports it to the PDF one at a time
     * @param keepBoth true if the PDF should be saved under a new numbered name, false if it should overwrite the
     *         existing file
     */
    private void exportFileToPDF(boolean keepBoth) {
        if (!isCancelled) {
            LobbyEntry entry = lobby.queryEntry(currentEntryId);
            if (entry != null) {
                Bitmap imageBackground = entry.getImageFromFile("background");
                try (InputStream inputStream = entry.getContent()) {
                    whiteboardSerializer.deserialize(inputStream, false);
                    // Renders at 1920 by 1080 with a background image and 7680 by 1080 without;
                    // the PDF page then takes the bitmap's own size.
                    RectF destinationRect = new RectF(0, 0, (imageBackground != null) ? 1920 : 7680, 1080);
                    currentBitmap = thumbnailGenerator
                            .generateCanvasThumbnail((int) destinationRect.width(), (int) destinationRect.height(),
                                    destinationRect, imageBackground);
                } catch (IOException e) {
                    // Failures are only logged; currentBitmap then stays null and the entry is
                    // skipped below.
                    Log.e(TAG, "exportFileToPDF() - Unable to deserialize entry: ", e);
                } catch (InterruptedException | ExecutionException e) {
                    Log.e(TAG, "exportFileToPDF() - Unable to generate Bitmap: ", e);
                }
            }

            // Also null when the lobby entry is missing, because currentBitmap is cleared after
            // every page.
            if (currentBitmap != null) {
                // Not null here, because exportNextFileToPDF skips entries without file info
                // before calling into this method.
                pdfDocumentName = fileInfoArray.get(currentEntryId).fileName;
                if (keepBoth) {
                    // Adds or bumps a trailing "(n)" until the name is free on the USB, changing
                    // it at least once. "Session math" becomes "Session math (1)"; if that exists
                    // too, the match on 1 gives "Session math (2)". A name already ending in "(3)"
                    // goes straight to "(4)". The $ anchor limits the change to the final counter.
                    final Pattern pattern = Pattern.compile("\\((\\d+)\\)$");
                    Matcher matcher = pattern.matcher(pdfDocumentName);
                    int latestInt;
                    do {
                        if (matcher.find()) {
                            latestInt = Integer.parseInt(matcher.group(1));
                            pdfDocumentName = matcher.replaceAll("(" + Integer.toString(latestInt + 1) + ")");
                        } else {
                            pdfDocumentName += " (1)";
                        }
                        // The matcher is bound to the old string, so it is rebuilt for the new
                        // name before the next find.
                        matcher = pattern.matcher(pdfDocumentName);
                    } while (getIfExistsOnUSB(pdfDocumentName));
                }

                int width = currentBitmap.getWidth();
                int height = currentBitmap.getHeight();
                // One page per document, sized to the bitmap, with the bitmap drawn 1:1 over the
                // whole page.
                PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.
                        Builder(width, height, 1).create();
                PdfDocument.Page page = pdfDocument.startPage(pageInfo);
                page.getCanvas().drawBitmap(currentBitmap, null, new Rect(0, 0, width, height), null);
                // The bitmap and workspace are released before the page is finished, so the next
                // entry starts from an empty whiteboard and a null bitmap.
                currentBitmap = null;
                whiteboardLite.releaseWorkspace(false);
                pdfDocument.finishPage(page);
                // Synchronous: writing and moving on to the next file continue from this call.
                onPageComplete();
            } else {
                skipCurrentFile();
            }
        }
    }

    /**
     * Determines how many conflicts on the USB there are within the files that are being exported
     */
    private void generateNumberOfConflicts() {
        // Counts only flags set during naming, so a conflict first found by the live check in
        // exportNextFileToPDF is not included.
        int size = fileInfoArray.size();
        for (int i = 0; i < size; i++) {
            if (fileInfoArray.valueAt(i).conflicted) {
                numberOfConflicts++;
            }
        }
    }

    /**
     * Skips the current file, takes back its page and save increments, and starts exportNextFileToPDF() if there
     * are files to export, otherwise hides the progress view and ends the export.
     */
    private void skipCurrentFile() {
        // pdfDocument here is the document exportNextFileToPDF just created for this entry.
        pdfDocument.close();
        pdfDocument = null;
        // Takes back this entry's page and save steps so the bar can still end full; with three
        // entries and one skipped, the maximum drops from 6 to 4.
        totalIncrements -= 2;
        progressView.setProgressMax(totalIncrements);
        // Calls into the next file directly, so a run of skipped entries nests calls.
        if (saveFileIter.hasNext()) {
            exportNextFileToPDF();
        } else {
            progressView.setVisibility(View.GONE);
            // Ends through onPDFSaveComplete so cleanup and onStop happen in one place; its extra
            // increment lands after the bar is hidden.
            onPDFSaveComplete();
        }
    }

    /**
     * Give a prompt to the user depending on the state of the export.
     *
     * @param fileName The name of the file that is conflicting with a file already existing
     *         on the USB. Changes the wording of the conflict view.
     */
    private void handleExportConflict(String fileName) {
        // With three flagged conflicts, the first prompt shows the count 3, a Skip button and
        // apply-to-all. The counter then drops to 2 and then 1, and the last prompt uses the
        // single-file wording with Cancel.
        final boolean singleConflict;
        progressView.setVisibility(View.GONE);
        switch (exportMode) {
            case ASK:
                singleConflict = numberOfConflicts <= 1;
                if (singleConflict) {
                    conflictView.setShowApplyToAll(false);
                    conflictView.setLeftButtonText(R.string.cancel);
                    conflictView.setBodyText(context.getString(R.string.export_conflict_info, fileName));
                } else {
                    conflictView.setShowApplyToAll(true);
                    conflictView.setLeftButtonText(R.string.skip);
                    conflictView.setBodyText(context
                            .getString(R.string.export_multi_conflict_info, numberOfConflicts, fileName));
                }
                conflictView.setVisibility(View.VISIBLE);
                // Replace; with apply-to-all checked, later conflicts in this export are
                // overwritten without asking.
                conflictView.setMiddleButtonClickListener(view -> {
                    if (applyToAllChecked) {
                        exportMode = ExportMode.REPLACE;
                    }
                    resolveFileNameConflict(false);
                });
                // Keep both; with apply-to-all checked, later conflicts are saved under numbered
                // names without asking.
                conflictView.setRightButtonClickListener(view -> {
                    if (applyToAllChecked) {
                        exportMode = ExportMode.KEEP_BOTH;
                    }
                    resolveFileNameConflict(true);
                });
                // This button reads Cancel in the single layout and Skip in the multi layout.
                // Cancel, or Skip with apply-to-all checked, ends the export here without going
                // through onPDFSaveComplete, so lobby entries are not deselected; a plain Skip
                // drops only this file.
                conflictView.setLeftButtonClickListener(view -> {
                    conflictView.setVisibility(View.GONE);
                    if (singleConflict || applyToAllChecked) {
                        pdfDocument.close();
                        pdfDocument = null;
                        saveFileIter = null;
                        fileInfoArray.clear();
                        isExporting = false;
                        if(null != exportListener){
                            exportListener.onStop();
                        }
                    } else {
                        progressView.setVisibility(View.VISIBLE);
                        skipCurrentFile();
                    }
                });
                break;
            case REPLACE:
                resolveFileNameConflict(false);
                break;
            case KEEP_BOTH:
                resolveFileNameConflict(true);
                break;
        }
        // Runs right after the prompt is shown, before the user answers; in REPLACE and KEEP_BOTH
        // it runs after the file has already been rendered.
        numberOfConflicts--;
    }

    /**
     * Hides the dialog and starts exportFileToPDF(), but first passes the keepBoth parameter it.
     *
     * @param keepBoth
     *         True if a duplicate file should be kept on the USB, false if duplicates should be overwritten
     */
    private void resolveFileNameConflict(boolean keepBoth) {
        // Shows progress before rendering, because exportFileToPDF runs synchronously on this
        // thread.
        conflictView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        exportFileToPDF(keepBoth);
    }

    private void writePDFToFile() {
        // Moves the document and name into locals and clears the fields, so the next file can
        // start with its own document while this one is written.
        final PdfDocument document = pdfDocument;
        final String documentName = pdfDocumentName;
        pdfDocument = null;
        pdfDocumentName = null;
        ioExecutor.execute(() -> {
            final File file = getUsbFilePath(documentName);
            try {
                try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    Log.d(TAG, "writePDFToFile() - Start writing pdf (" + documentName + ".pdf) to file.");
                    document.writeTo(fileOutputStream);
                    fileOutputStream.flush();
                    // Forces the bytes to the device before onPDFSaveComplete is posted.
                    fileOutputStream.getFD().sync();
                    Log.d(TAG, "writePDFToFile() - Finished writing pdf (" + documentName + ".pdf) to file.");
                } catch (Exception ex) {
                    Log.e(TAG, "writePDFToFile() - Error saving pdf (" + documentName + ".pdf)");
                    Log.e(TAG, "writePDFToFile() - Exception: ", ex);
                }
            } finally {
                // In the finally block, so on success and on failure the document is closed and
                // onPDFSaveComplete is posted back to the main thread, keeping the chain going.
                document.close();
                uiHandler.post(this::onPDFSaveComplete);
            }
        });
    }

}
