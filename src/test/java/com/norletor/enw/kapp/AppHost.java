package com.norletor.enw.kapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.fendevio.protocol.StrokeBegin;
import com.fendevio.protocol.StrokeEnd;
import com.norletor.commoncommandbar.ipc.IPCValues;
import com.norletor.enw.kapp.board.dispatch.MessageInjector;
import com.norletor.enw.kapp.board.service.KappBoardService;
import com.norletor.kappiq.ui.common.factories.KBSFactory;
import com.norletor.sharedlobby.LobbyEntry;
import com.norletor.sharedlobby.db.CachedEntryDirs;
import com.norletor.sharedlobby.db.LobbySQLiteStore;
import com.norletor.smartsignin.service.UserService;
import com.norletor.smartsystemui.SmartSystemUIService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import smart.settings.advanced.AdvancedSettingsProvider;

/**
 * Does Android's part for a run of the whole app under Robolectric: the other apps' stand-in
 * services are bound under their component names, the app's own KappBoardService is created,
 * started and bound, and the activities and services the app starts are started in turn
 * (MainActivity, singleTask, gets a started intent through onNewIntent).
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final SmartSystemUIService commandBar;
    final UserService signIn;
    final KappBoardService board;
    ActivityController<MainActivity> main;
    Activity top;
    private final Set<String> running = new HashSet<>();

    AppHost() {
        endProcess();
        // The board's settings app, with saving whiteboards (and so Bluetooth) on.
        Robolectric.setupContentProvider(AdvancedSettingsProvider.class, AdvancedSettingsProvider.AUTHORITY);
        ContentValues saving = new ContentValues();
        saving.put("Saving whiteboards", true);
        app.getContentResolver().update(Uri.parse("content://" + AdvancedSettingsProvider.AUTHORITY), saving, null, null);
        // As on a device: unbinding calls no onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        commandBar = bind(SmartSystemUIService.class, new ComponentName(IPCValues.CCB_COMPONENT_NAME, IPCValues.CCB_SERVICE_NAME));
        signIn = bind(UserService.class, new ComponentName("com.norletor.smartsignin", UserService.class.getName()));
        board = bind(KappBoardService.class, new ComponentName(app, KappBoardService.class));
        // The app starts its board service before binding it, so it is running when the binding arrives.
        board.onStartCommand(new Intent(app, KappBoardService.class), 0, 1);
    }

    /**
     * Drops the process-wide singletons, so that the next run in this JVM starts as a new process.
     * The lobby keeps its shared folder for the whole JVM, while each run has a new database: the
     * entry folders of the earlier run are removed.
     */
    static void endProcess() {
        ReflectionHelpers.setStaticField(KBSFactory.class, "_kbsWrapper", null);
        ReflectionHelpers.setStaticField(CachedEntryDirs.class, "sInstance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(CachedEntryDirs.class, "cachedEntryPaths").clear();
        File[] files = new File(LobbySQLiteStore.getSmartFilesDir()).listFiles(f -> f.getName().startsWith("."));
        for (File folder : files == null ? new File[0] : files) {
            try (Stream<Path> tree = Files.walk(folder.toPath())) {
                tree.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    private <T extends Service> T bind(Class<T> type, ComponentName name) {
        Intent intent = new Intent().setComponent(name);
        T service = Robolectric.buildService(type, intent).create().get();
        running.add(name.getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        return service;
    }

    /** Starts MainActivity from the launcher's intent, resumed and visible, and lets it settle. */
    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        top = main.get();
        // Its task is then among the running ones, with MainActivity on top.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = main.get().getTaskId();
        task.topActivity = main.get().getComponentName();
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(List.of(task));
        settle(Duration.ofSeconds(2));
        return main.get();
    }

    /** Sends a broadcast, or starts an activity, as another app would; then lets the app settle. */
    void deliver(boolean broadcast, Intent intent) {
        if (broadcast) {
            app.sendBroadcast(intent);
        } else {
            app.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        settle(Duration.ofSeconds(3));
    }

    /**
     * Runs the main looper for the given time, then all loopers until the main one finds nothing
     * more to do, starting what the app asked for on the way.
     */
    void settle(Duration time) {
        ShadowApplication shadow = shadowOf(app);
        boolean busy = true;
        while (busy) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            busy = !shadowOf(Looper.getMainLooper()).isIdle() || !time.isZero();
            shadowOf(Looper.getMainLooper()).idleFor(time);
            time = Duration.ZERO;
            busy |= startServices(shadow) | startActivities(shadow);
        }
    }

    /** A phone's stroke, as the protocol layer hands it to the board service's dispatcher; then lets the app settle. */
    void ink() {
        MessageInjector phone = board.getMessageDispatcher().registerListener(message -> { });
        phone.injectMessage(new StrokeBegin());
        phone.injectMessage(new StrokeEnd());
        settle(Duration.ofSeconds(3));
    }

    /** The lobby's entries, as MainActivity's lobby manager lists them. */
    List<LobbyEntry> entries() {
        List<LobbyEntry> entries = new ArrayList<>();
        for (Iterator<LobbyEntry> it = main.get().getLobbyManager().queryItemList(); it.hasNext(); ) {
            entries.add(it.next());
        }
        return entries;
    }

    /** Sends a broadcast with the given extras (name, value, ...) as another app would; then lets the app settle. */
    void broadcast(String action, Object... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            } else if (extras[i + 1] instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) extras[i + 1]);
            } else {
                intent.putExtra((String) extras[i], (String) extras[i + 1]);
            }
        }
        deliver(true, intent);
    }

    /** Whether the app has sent a broadcast with this action. */
    boolean sent(String action) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    /** A contact on the view as the display reports it, by a pen or a finger; then lets the app settle. */
    void touch(View view, int action, int toolType, float x, float y) {
        MotionEvent.PointerProperties tool = new MotionEvent.PointerProperties();
        tool.toolType = toolType;
        MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
        at.x = x;
        at.y = y;
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, new MotionEvent.PointerProperties[]{tool},
                new MotionEvent.PointerCoords[]{at}, 0, 0, 1, 1, 0, 0, 0, 0));
        settle(Duration.ZERO);
    }

    private boolean startServices(ShadowApplication shadow) {
        boolean started = false;
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; started = true) {
            // The list holds the bindings too; a running service's binding or repeated start changes
            // nothing here (the board service's start returns at once once it is initialized).
            ComponentName component = intent.getComponent();
            String name = component == null ? null : component.getClassName();
            if (name == null || !component.getPackageName().equals(app.getPackageName()) && !running.contains(name)) {
                System.out.println("AppHost: no service on this board for " + intent);
            } else if (running.add(name)) {
                Robolectric.buildService(load(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
        return started;
    }

    private boolean startActivities(ShadowApplication shadow) {
        boolean started = false;
        for (Intent intent; (intent = shadow.getNextStartedActivity()) != null; started = true) {
            ResolveInfo resolved = app.getPackageManager().resolveActivity(intent, 0);
            if (resolved == null) {
                System.out.println("AppHost: no activity on this board for " + intent);
                continue;
            }
            ActivityInfo info = resolved.activityInfo;
            String name = info.targetActivity != null ? info.targetActivity : info.name;
            if (name.equals(MainActivity.class.getName()) && main != null && !main.get().isDestroyed()) {
                // It stays in front (the host never covers it), so Android pauses it around the new intent.
                main.pause().newIntent(intent).resume();
                top = main.get();
            } else {
                top = Robolectric.buildActivity(load(name).asSubclass(Activity.class), intent).setup().get();
            }
        }
        return started;
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
