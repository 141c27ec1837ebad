/*
 * Drives the UI presenter under Robolectric against real command bar and board service instances.
 * setUp binds both services into the shadow application, so the presenter's bind calls reach the
 * same objects the test holds in commandBar and board. start() builds the views and runs the
 * presenter through initialize, onCreate, onResume and command bar registration, then drains the
 * main looper. Tests act through the command bar service (pressButton), broadcasts, alarms and
 * started activities. They check views, command bar button flags and the counters kept by the
 * BoardService and Whiteboard doubles. setUp rebuilds the shared fields for each test, and start()
 * sets presenter, qrContainer and promptContainer.
 */
package com.norletor.kappiq.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

import android.app.Activity;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norletor.commoncommandbar.CommonCommandBarManager;
import com.norletor.commoncommandbar.buttons.ButtonInfo;
import com.norletor.commoncommandbar.ipc.IPCValues;
import com.norletor.enw.kapp.board.coreInterface.ApplicationLayer;
import com.norletor.enw.kapp.board.service.KappBoardService;
import com.norletor.kappiq.analytics.MixPanelWrapper;
import com.norletor.kappiq.ui.approachexperience.receivers.LastTouchReceiver;
import com.norletor.kappiq.ui.approachexperience.receivers.PrivacyResetAlarmReceiver;
import com.norletor.kappiq.ui.callbacks.IWhiteboardStateCallbacks;
import com.norletor.kappiq.ui.cleunupui.model.CleanUpModel;
import com.norletor.kappiq.ui.cleunupui.presenter.CleanUpProcessPresenter;
import com.norletor.kappiq.ui.cleunupui.ui.CleanUPActivity;
import com.norletor.kappiq.ui.common.factories.KBSFactory;
import com.norletor.kappiq.ui.common.factories.KBSWrapper;
import com.norletor.kappiq.ui.toolbar.models.StatusIndicatorModel;
import com.norletor.kappiq.ui.toolbar.presenters.IStatusButtonPresenter;
import com.norletor.kappiq.ui.toolbar.receivers.IKappiQUIReceiverConstants;
import com.norletor.kappiq.ui.toolbar.receivers.SnapshotAvailableBroadcastReceiver;
import com.norletor.smartsystemui.SmartSystemUIService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import smart.settings.advanced.AdvancedSettingsProvider;

@RunWith(RobolectricTestRunner.class)
public class UIPresenterTest {
    /**
     * The app's board service, reporting the connection state a phone would give it (1 connected);
     * requests still reach the real service.
     */
    public static class BoardService extends KappBoardService {
        /**
         * Value returned by getConnectedState; tests set it to 1 before start() so the presenter's
         * first query already sees a connected phone.
         */
        int state;
        /**
         * Counts requestSnapshot calls before delegating; one snapshot button press is expected to
         * raise it to 1.
         */
        int snapshots;
        /**
         * Counts disconnectAllPeers calls: the idle cleanup test expects 1 and the cancelled
         * manual cleanup expects 0.
         */
        int disconnects;

        @Override
        public int getConnectedState() {
            return state;
        }

        @Override
        public boolean isSnapshotAllowed() {
            // Fixed to true, so the snapshot button's enabled flag changes only through the
            // availability broadcast in the test.
            return true;
        }

        @Override
        public boolean requestSnapshot() {
            snapshots++;
            // Delegates after counting, so the request still runs in the real service.
            return super.requestSnapshot();
        }

        @Override
        public void disconnectAllPeers() {
            disconnects++;
            super.disconnectAllPeers();
        }
    }

    /** The whiteboard side of the contract, as the app's WhiteboardStateCallbacks answers it. */
    static class Whiteboard implements IWhiteboardStateCallbacks {
        /**
         * true makes add-new open the unsaved-ink prompt; the test sets it false to reach the
         * clear-at-once path.
         */
        boolean modified = true;
        /**
         * Backs both isLobbyFeatureEnabled and isLobbyAvailable, so setting it false turns both
         * off together.
         */
        boolean lobbyAvailable = true;
        final List<Boolean> cleared = new ArrayList<>();

        public boolean isContentModified() { return modified; }
        /**
         * An already completed future of false, so any get() on it returns at once.
         */
        public Future<Boolean> isEmptyTask() { return CompletableFuture.completedFuture(false); }
        public boolean isLobbyFeatureEnabled() { return lobbyAvailable; }
        public boolean isLobbyAvailable() { return lobbyAvailable; }
        public boolean isLobbyVisible() { return false; }
        public boolean isLobbyEmpty() { return true; }
        public void openLobby(boolean odRmsCall) { }
        public void hideLobby() { }
        /**
         * Records each saved flag in call order; comparing the whole list shows both how many
         * clears ran and which of them saved.
         */
        public void clearAll(boolean saved) { cleared.add(saved); }
        public boolean isExistingWhiteboard() { return false; }
    }

    Activity activity;
    SmartSystemUIService commandBar;
    BoardService board;
    CommonCommandBarManager commandBarManager;
    Whiteboard whiteboard = new Whiteboard();
    ViewGroup qrContainer;
    ViewGroup promptContainer;
    UIPresenter presenter;

    @Before
    public void setUp() {
        // The wrapper of the board service is one per process; each test starts a new process.
        ReflectionHelpers.setStaticField(KBSFactory.class, "_kbsWrapper", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowApplication app = shadowOf(activity.getApplication());
        // As on a device: unbinding calls no onServiceDisconnected.
        app.setUnbindServiceCallsOnServiceDisconnected(false);
        commandBar = Robolectric.setupService(SmartSystemUIService.class);
        ComponentName commandBarName = new ComponentName(IPCValues.CCB_COMPONENT_NAME, IPCValues.CCB_SERVICE_NAME);
        // Maps the command bar's component intent to the binder of the service built here, so the
        // manager binds to commandBar and the test reads and presses the same buttons.
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(commandBarName), commandBarName, commandBar.onBind(null));
        board = Robolectric.setupService(BoardService.class);
        ComponentName boardName = new ComponentName(activity, KappBoardService.class);
        // Same mapping for the board service. bindService for this component then receives board's
        // binder instead of starting another instance.
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(boardName), boardName, board.onBind(new Intent()));
        // Set on the shadow default adapter before anything binds, so Bluetooth reads as enabled
        // from the start.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MixPanelWrapper.initializeCommonData(activity);
        // Built from the application context and handed to the presenter in start(); register()
        // later ties it to the activity and presenter.
        commandBarManager = new CommonCommandBarManager(activity.getApplicationContext());
    }

    /** Builds the UI the way MainActivity does: initialize, create, resume, then the command bar. */
    UIPresenter start() {
        FrameLayout root = new FrameLayout(activity);
        qrContainer = new FrameLayout(activity);
        FrameLayout fullScreen = new FrameLayout(activity);
        // The full-screen frame carries a TextView with the saving_status id as its only child.
        TextView saving = new TextView(activity);
        saving.setId(R.id.saving_status);
        fullScreen.addView(saving);
        promptContainer = new FrameLayout(activity);
        // Children are added qrContainer, fullScreen, promptContainer, so in this FrameLayout the
        // prompt container is drawn on top.
        root.addView(qrContainer);
        root.addView(fullScreen);
        root.addView(promptContainer);
        activity.setContentView(root);
        UIPresenter ui = new UIPresenter(qrContainer, fullScreen, promptContainer, commandBarManager);
        ui.initialize(activity, whiteboard);
        ui.onCreate();
        ui.onResume();
        commandBarManager.register(activity, ui);
        // Service connections and posted work run on the main looper, so this drain lets binding
        // and the first button updates finish before start() returns.
        idleMainLooper();
        return ui;
    }

    boolean button(String id, String key) {
        // Reads one boolean flag of a button as the command bar service holds it, e.g.
        // button("button_wb_snapshot", KEY_BUTTON_ENABLED).
        return commandBar.getButton(id).getBoolean(key);
    }

    @Test
    public void showsQrApproachAndHidesItOnConnection() {
        presenter = start();
        presenter.showQrGraphic();
        View approach = qrContainer.findViewById(R.id.approach_qr_relative);
        // The visibility check comes after one second of looper time, so work posted with a delay
        // up to then has already run.
        idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, approach.getVisibility());

        // Reports state 1 (connected) through the application layer, as a phone connection would;
        // the approach view is then INVISIBLE rather than GONE.
        ApplicationLayer.notifyConnectedStateChange(activity, 1, 0);
        idleMainLooper();
        assertEquals(View.INVISIBLE, approach.getVisibility());

        // Each app logo marker of the QR help shows the logo.
        Spanned help = (Spanned) ((TextView) activity.findViewById(R.id.get_the_kapp_app_step)).getText();
        ImageSpan[] logos = help.getSpans(0, help.length(), ImageSpan.class);
        // Two image spans at different starts: each of the two logo markers in the help text gets
        // its own image.
        assertEquals(2, logos.length);
        assertTrue(help.getSpanStart(logos[0]) != help.getSpanStart(logos[1]));
    }

    @Test
    public void addNewWithUnsavedInkAsksAndEachAnswerDoesWhatItSays() {
        presenter = start();
        // The ink check runs every 500 ms after resume; then the add-new button is enabled.
        idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(button("button_add_new", ButtonInfo.KEY_BUTTON_ENABLED));

        // Answers in order OK, neutral, No. With the cleared list checked below, OK saves and
        // clears (true), neutral clears without saving (false), and No clears nothing.
        int[] answers = {R.id.prompt_button_ok, R.id.prompt_button_neutral, R.id.prompt_button_no};
        for (int answer : answers) {
            // The rect goes with the press as the button's bounds; each of the three presses must
            // open the prompt again.
            commandBar.pressButton("button_add_new", new Rect(0, 800, 72, 880));
            idleMainLooper();
            View prompt = promptContainer.getChildAt(0);
            assertEquals(View.VISIBLE, prompt.getVisibility());
            assertEquals(activity.getString(R.string.start_new_whiteboard),
                    ((TextView) prompt.findViewById(R.id.prompt_info_text)).getText().toString());
            // The add-new button stays toggled while the prompt is open and returns to normal once
            // an answer hides the prompt.
            assertEquals("BUTTON_STATE_TOGGLED", commandBar.getButton("button_add_new").getString(ButtonInfo.KEY_BUTTON_STATE));
            prompt.findViewById(answer).performClick();
            idleMainLooper();
            // Checked as not VISIBLE, so either GONE or INVISIBLE passes.
            assertFalse(prompt.getVisibility() == View.VISIBLE);
            assertEquals("BUTTON_STATE_NORMAL", commandBar.getButton("button_add_new").getString(ButtonInfo.KEY_BUTTON_STATE));
        }
        // Save clears after saving, Discard clears without; Cancel leaves the board.
        assertEquals(List.of(true, false), whiteboard.cleared);

        // Unmodified ink is cleared at once; without a lobby the one offer is to discard.
        whiteboard.modified = false;
        // Content unmodified: this press clears at once without a prompt, appending a third entry,
        // false.
        commandBar.pressButton("button_add_new", new Rect(0, 800, 72, 880));
        idleMainLooper();
        // With the lobby off, the prompt's OK button is the discard offer, so clicking it appends
        // a fourth false: [true, false] plus false plus false.
        whiteboard.lobbyAvailable = false;
        commandBar.pressButton("button_add_new", new Rect(0, 800, 72, 880));
        idleMainLooper();
        promptContainer.getChildAt(0).findViewById(R.id.prompt_button_ok).performClick();
        // No looper drain after the click; the clear runs within performClick itself.
        assertEquals(List.of(true, false, false, false), whiteboard.cleared);
    }

    @Test
    public void snapshotButtonRequestsSnapshotWhileAllowed() {
        // Connected before start(), so the snapshot button is visible and enabled from the first
        // update.
        board.state = 1;
        presenter = start();
        assertTrue(button("button_wb_snapshot", ButtonInfo.KEY_BUTTON_VISIBLE));
        assertTrue(button("button_wb_snapshot", ButtonInfo.KEY_BUTTON_ENABLED));
        commandBar.pressButton("button_wb_snapshot", new Rect());
        idleMainLooper();
        assertEquals(1, board.snapshots);

        // An "ENABLED" extra of false disables the button even though isSnapshotAllowed still
        // returns true.
        activity.sendBroadcast(new Intent(IKappiQUIReceiverConstants.INTENT_SNAPSHOT_AVAILABLE_CHANGED).putExtra("ENABLED", false));
        idleMainLooper();
        assertFalse(button("button_wb_snapshot", ButtonInfo.KEY_BUTTON_ENABLED));
    }

    @Test
    public void recreatedUiBindsBoardServiceAgainAndListensOnce() {
        board.state = 1;
        presenter = start();
        // Tears down in reverse of start(): pause, destroy, then unregister the command bar
        // manager.
        presenter.onPause();
        presenter.onDestroy();
        commandBarManager.unregister();
        idleMainLooper();

        // As after an activity recreation: the process-wide board service wrapper is reused.
        presenter = start();
        ShadowApplication app = shadowOf(activity.getApplication());
        // A bound connection whose class is nested in KBSWrapper shows the reused wrapper bound
        // the board service again after onDestroy.
        assertTrue(app.getBoundServiceConnections().stream()
                .anyMatch(c -> c.getClass().getEnclosingClass() == KBSWrapper.class));
        // A count of 1 means the two start() calls leave a single snapshot receiver registered,
        // not one per start.
        assertEquals(1, app.getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof SnapshotAvailableBroadcastReceiver).count());
    }

    @Test
    public void boardServiceStartedAgainBeforeBluetoothKeepsOneReceiver() {
        // Turns Bluetooth off in the service through its test hook, called by reflection because
        // the hook is not reachable directly.
        ReflectionHelpers.callInstanceMethod(board, "testHookSetDisableBluetooth", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        // Two starts with ids 1 and 2 and a null intent, as when a running service is started
        // again.
        board.onStartCommand(null, 0, 1);
        board.onStartCommand(null, 0, 2);
        assertEquals(1, shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.intentFilter.hasAction("com.norletor.enw.kapp.board.service.CLEAR_MESSAGE_HISTORY")).count());
    }

    @Test
    public void mockServiceAndStatusButtonFollowTheConnection() {
        // With true as the first argument, the wrapper's service already reports state 0 right
        // after connectToKBS, without any looper drain.
        KBSWrapper mock = new KBSWrapper(true, activity);
        mock.connectToKBS();
        assertEquals(0, mock.getKappService().getConnectedState());

        List<Boolean> shown = new ArrayList<>();
        StatusIndicatorModel status = new StatusIndicatorModel(activity);
        // The anonymous presenter records only the on flag of each setViewState call.
        status.registerPresenter(new IStatusButtonPresenter() {
            public void onResume() { }
            public void onPause() { }
            public void setViewState(boolean on, boolean isTransitioning) { shown.add(on); }
        });
        // States 1 then 0 give [true, false]: one view update per change, in order.
        status.onConnectionStateChanged(1);
        status.onConnectionStateChanged(0);
        assertEquals(Arrays.asList(true, false), shown);
    }

    @Test
    public void idleBoardIsCleanedUpFromAlarmThroughTimerToCleanupBroadcasts() {
        presenter = start();
        // Registers the settings provider so the update below is stored where the cleanup code
        // reads it.
        Robolectric.setupContentProvider(AdvancedSettingsProvider.class, AdvancedSettingsProvider.AUTHORITY);
        ContentValues settings = new ContentValues();
        // Idle time in seconds: 300 becomes the alarm delay of 300 × 1000 = 300_000 ms checked
        // below.
        settings.put("board_reset_policy_key", 300);
        settings.put(CleanUpModel.BROWSER_RESET_KEY, true);
        settings.put(CleanUpModel.OTHER_APP_RESET_KEY, true);
        activity.getContentResolver().update(Uri.parse("content://" + AdvancedSettingsProvider.AUTHORITY), settings, null, null);
        Settings.Secure.putInt(activity.getContentResolver(), "user_setup_complete", 1);
        // A browser activity that answers browsable http VIEW intents, so the cleanup finds a
        // browser and sends its bookmark-store broadcast.
        ComponentName browser = new ComponentName("org.chromium.chrome", "org.chromium.chrome.Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);

        // A touch re-arms the alarm for the idle time set on the board.
        activity.sendBroadcast(new Intent(LastTouchReceiver.INTENT_LAST_ACTION_TIME).putExtra(LastTouchReceiver.LAST_TOUCH_TIME, 1L));
        idleMainLooper();
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The clock stands still between looper drains, so the trigger is exactly now plus 300_000
        // ms.
        assertEquals(SystemClock.elapsedRealtime() + 300_000, alarm.getTriggerAtMs());
        alarms.fireAlarm(alarm);
        idleMainLooper();

        // The alarm leads to a started cleanup activity intent. The test builds CleanUPActivity
        // from that intent itself, since Robolectric only records activity starts.
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PrivacyResetAlarmReceiver.ON_TIME_CLEAN_UP, started.getAction());
        CleanUPActivity cleanUp = Robolectric.buildActivity(CleanUPActivity.class, started).setup().get();
        // Sixty seconds into the two-minute countdown the timer shows 00:59 or 01:00, depending on
        // where the tick falls, and nothing is cleared yet.
        idleMainLooper(60, TimeUnit.SECONDS);
        // About a minute of the two is left.
        assertTrue(((TextView) cleanUp.findViewById(R.id.timer_text_view)).getText().toString().matches("0(0:59|1:00)"));
        assertTrue(whiteboard.cleared.isEmpty());
        // 61 more seconds makes 121 in total, past the two-minute countdown.
        idleMainLooper(61, TimeUnit.SECONDS);

        // The board service drops the phones, the whiteboard is saved and cleared, then the
        // browser and the other apps are told to clean.
        assertEquals(1, board.disconnects);
        assertEquals(List.of(true), whiteboard.cleared);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(b -> "com.norletor.cleanup.chromium.STORE_BOOKMARKS".equals(b.getAction())));
        Intent others = sent.stream().filter(b -> "com.norletor.kappiq.ui.cleunupui.CLEANUP".equals(b.getAction())).findFirst().get();
        // The other-apps cleanup names the packages in exactly this order.
        assertEquals(List.of("com.norletor.notebookplayer", "com.norletor.homescreen"), others.getStringArrayListExtra("clean_packages_key"));

        // When the progress ends the board goes home.
        idleMainLooper(5, TimeUnit.SECONDS);
        Intent home = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The home intent carries afterCleanUp true, telling it apart from an ordinary home start.
        assertTrue(home.getBooleanExtra("afterCleanUp", false));
    }

    @Test
    public void manualCleanUpCancelledCleansNothing() {
        presenter = start();
        // This broadcast starts the manual cleanup path instead of the timed one.
        activity.sendBroadcast(new Intent("com.android.systemui.channels.view.CLEAN_UP_ACTION"));
        idleMainLooper();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(PrivacyResetAlarmReceiver.MANUALLY_CLEAN_UP, started.getAction());
        CleanUPActivity cleanUp = Robolectric.buildActivity(CleanUPActivity.class, started).setup().get();

        cleanUp.findViewById(R.id.prompt_button_cancel).performClick();
        // Ten seconds after Cancel, the activity is finishing and no part of the cleanup has run.
        idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(cleanUp.isFinishing());
        assertTrue(whiteboard.cleared.isEmpty());
        assertEquals(0, board.disconnects);
        // No cleanup alarm broadcast is sent after a cancel.
        assertFalse(shadowOf(activity.getApplication()).getBroadcastIntents().stream()
                .anyMatch(b -> CleanUpProcessPresenter.ALARM_ACTION.equals(b.getAction())));
    }
}
