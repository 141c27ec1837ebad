/*
 * Drives the lobby's PDF export to removable volumes from start to end. mount() makes a directory
 * under /storage/<uuid>, registers it with the shadow StorageManager and broadcasts that it is
 * mounted. entry() creates lobby entries with or without content. export() selects entries in the
 * LobbyView and presses its export button. waitFor() settles the main looper while the exporter's
 * thread writes. The first test exports to one stick and checks the written PDF. The second mounts
 * two sticks, then cancels in the drive picker and later unmounts the chosen stick, expecting the
 * export to end and the command bar to unlock both times. Directories and entry ids are recorded
 * and cleaned up in tearDown.
 */
package com.norletor.enw.kapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.norletor.board.commonui.commondialogs.fragments.DialogContainerFragment;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.cpi.ContentProviderLobby;
import com.norletor.sharedlobby.db.CachedEntryDirs;
import com.norletor.sharedlobby.ui.LobbyView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Export of selected lobby entries as PDFs to a removable volume, as the lobby's export button
 * starts it, and its cancel. The volumes mount under /storage/<uuid>, where the app looks for them.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbExportTest {
    /**
     * The topmost directory that each mount() created, deleted recursively in tearDown.
     */
    private final List<File> created = new ArrayList<>();
    /**
     * Ids of the entries this test created, removed from the static CachedEntryDirs cache after
     * each test.
     */
    private final List<Long> entryIds = new ArrayList<>();
    private AppHost host;
    private MainActivity activity;
    private ContentProviderLobby lobby;

    @Before
    public void setUp() {
        host = new AppHost();
        activity = host.launch();
        lobby = new ContentProviderLobby(host.app, Uri.parse("content://com.norletor.enw.kapp.whiteboard"));
    }

    @After
    public void tearDown() {
        created.forEach(UsbExportTest::deleteTree);
        // The lobby keeps entry folders in a static cache that would outlive this test's files.
        entryIds.forEach(CachedEntryDirs.getInstance()::deleteEntryFromCache);
    }

    @Test
    public void exportsEntriesThatRenderAndSkipsOneThatFails() throws Exception {
        // With only one volume mounted, no drive picker is shown and the export goes straight to
        // it.
        File usb = mount("1A2B-3C4D", "Stick");
        LobbyEntry named = entry("Math 1/2", true);
        // Has no content, so it is the entry that fails to render and leaves no file.
        LobbyEntry empty = entry("No content", false);

        export(named, empty);
        // The end of the export shows as the command bar's lock going back to BUTTONS_LOCK_NONE.
        waitFor(() -> "BUTTONS_LOCK_NONE".equals(host.commandBar.getButtonsLock()));

        File folder = new File(usb, activity.getString(R.string.usb_export_folder));
        // The assertion fixes the file name: "Math 1/2" becomes "Session math 1_2.pdf",
        // lower-cased with the slash replaced by an underscore.
        assertArrayEquals(new String[]{"Session math 1_2.pdf"}, folder.list());
        // Without a background image the page is the whole 7680 x 1080 canvas.
        String pdf = new String(Files.readAllBytes(new File(folder, "Session math 1_2.pdf").toPath()), StandardCharsets.US_ASCII);
        // Reading the bytes as US-ASCII is enough to find the %PDF header and the MediaBox text.
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/MediaBox [0 0 7680 1080]"));
        assertEquals("BUTTONS_LOCK_NONE", host.commandBar.getButtonsLock());
        // One page and one save for the one file written.
        assertEquals(2, ((ProgressBar) activity.findViewById(R.id.lobby_notification_progress)).getMax());
        // Nothing is made outside the volume.
        assertFalse(new File(activity.getString(R.string.usb_export_folder)).exists());
    }

    @Test
    public void cancelInDrivePickerOrUnplugEndsExport() throws Exception {
        mount("1111-AAAA", "First");
        File second = mount("2222-BBBB", "Second");
        LobbyEntry one = entry("Board one", true);
        LobbyEntry two = entry("Board two", true);

        export(one, two);
        Dialog picker = picker();
        // One choice for each of the two mounted volumes.
        assertEquals(2, ((ListView) picker.findViewById(R.id.commondialogs_choice_list)).getCount());
        picker.findViewById(R.id.commondialogs_negative_button).performClick();
        host.settle(Duration.ZERO);
        // Cancelling in the picker ends the export before anything is written.
        assertFalse(activity.getLobbyManager().getPDFExporting());
        assertEquals("BUTTONS_LOCK_NONE", host.commandBar.getButtonsLock());

        export(one, two);
        ListView list = picker().findViewById(R.id.commondialogs_choice_list);
        // Selects the item at position 1 and then confirms; picker() looks the dialog up again for
        // each step.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
        picker().findViewById(R.id.commondialogs_positive_button).performClick();
        assertTrue(activity.getLobbyManager().getPDFExporting());
        // The stick is pulled while the first file is being written.
        shadowOf(host.app.getSystemService(StorageManager.class)).resetStorageVolumeList();
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(second)));
        host.settle(Duration.ZERO);
        assertFalse(activity.getLobbyManager().getPDFExporting());
        assertEquals("BUTTONS_LOCK_NONE", host.commandBar.getButtonsLock());
        // A file still being written ends without the export coming back.
        File folder = new File(second, activity.getString(R.string.usb_export_folder));
        // Waits until the partly written file shows up; the export must stay ended after the
        // exporter's thread finishes that file.
        waitFor(() -> folder.list() != null && folder.list().length > 0);
        assertFalse(activity.getLobbyManager().getPDFExporting());
        assertEquals("BUTTONS_LOCK_NONE", host.commandBar.getButtonsLock());
    }

    private File mount(String uuid, String name) {
        // A real path on the machine running the test, not inside the app's sandbox.
        File dir = new File("/storage/" + uuid);
        File top = dir;
        // Climbs to the highest ancestor that does not exist yet; if /storage is missing, top
        // becomes /storage and tearDown removes it as a whole.
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        created.add(top);
        // mkdirs returns false when the directory already exists, so a leftover from an earlier
        // run fails the test here.
        assertTrue(dir.mkdirs());
        StorageVolume volume = new StorageVolumeBuilder(uuid, dir, name, Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).setFsUuid(uuid).build();
        shadowOf(host.app.getSystemService(StorageManager.class)).addStorageVolume(volume);
        // EXTRA_STORAGE_VOLUME carries the volume, as in the platform's media-mounted broadcast.
        host.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(dir))
                .putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, volume));
        host.settle(Duration.ZERO);
        return dir;
    }

    private LobbyEntry entry(String description, boolean withContent) {
        LobbyEntry entry = lobby.createEntry(description);
        entryIds.add(entry.getID());
        if (withContent) {
            assertTrue(entry.writeContent(new ByteArrayInputStream(new byte[0])));
        }
        return entry;
    }

    /** Opens the lobby, selects the entries and presses its export button. */
    private void export(LobbyEntry... entries) {
        activity.openLobby(false);
        host.settle(Duration.ZERO);
        LobbyView lobbyView = activity.findViewById(R.id.lobby_view);
        // Refresh so that the entries just created through the provider are in the view before
        // they are selected.
        lobbyView.refresh();
        for (LobbyEntry entry : entries) {
            lobbyView.setSelected(entry, true);
        }
        lobbyView.findViewById(R.id.lobby_export_button).performClick();
        host.settle(Duration.ZERO);
    }

    private Dialog picker() {
        // Finds the dialog fragment by its tag on every call, so each caller gets the dialog that
        // is showing at that moment.
        return ((DialogContainerFragment) activity.getFragmentManager().findFragmentByTag(DialogContainerFragment.TAG)).getDialog();
    }

    /** The files are written on the exporter's own thread, which hands each end back to the main thread. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, about 5 seconds; each round settles the main looper so that
        // ends handed back by the exporter are processed.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            host.settle(Duration.ZERO);
        }
        // The condition can turn true before the exporter's last hand-back reaches the main
        // thread, so there is one more pause and settle.
        Thread.sleep(100);
        host.settle(Duration.ZERO);
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        for (File child : children == null ? new File[0] : children) {
            deleteTree(child);
        }
        file.delete();
    }
}
