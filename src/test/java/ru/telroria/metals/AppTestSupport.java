package ru.telroria.metals;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cbr.CbrServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: AsyncTasks run at once, prices come from the CBR replacement, the app's
 * static state starts fresh, and the app starts as the host starts it.
 */
final class AppTestSupport {
    static CbrServer server;
    /** The actions of the activities the last startApp saw started. */
    static final List<String> startedActions = new ArrayList<>();

    /** Resets the statics a previous test left and runs AsyncTasks inline. */
    static void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity.is_updating = false;
        MainActivity.update_metals_task = null;
        MainActivity.number_attempts = 1;
        MainActivity.lang = null;
        MainActivity.sp = null;
        MainActivity.sp_default = null;
        MainActivity.dbHelper = null;
        MainActivity.update_result_pdi = null;
        MainActivity.update_metal_pdi = null;
        AutoUpdateReciver.number_attempts = 1;
        AutoUpdateReciver.auto_update = false;
        AutoUpdateReciver.update_metals_task = null;
        MetalWidget.update = false;
        MetalWidget1x1.update = false;
        MetalWidget4x2Diagram.update = false;
    }

    /** Serves these "date;code;buy;sell" lines and points the app at them. */
    static void serve(String... lines) throws IOException {
        stopServer();
        server = new CbrServer(Arrays.asList(lines));
        System.setProperty("cbr.base.url", server.start(0));
    }

    static void stopServer() {
        if (server != null) server.stop();
        server = null;
        System.clearProperty("cbr.base.url");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class the manifest registers for an implicit intent. */
    @SuppressWarnings("unchecked")
    static Class<? extends Activity> resolve(Intent intent) throws ClassNotFoundException {
        ResolveInfo info = app().getPackageManager().resolveActivity(intent, 0);
        return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
    }

    /** Runs an activity started for a result and hands its result back, as the host does. */
    static void runForResult(Activity caller, ShadowActivity.IntentForResult started) throws ClassNotFoundException {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(resolve(started.intent), new Intent(started.intent)).setup();
        idle();
        ShadowActivity shadow = shadowOf(controller.get());
        shadowOf(caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /** Starts the app through its launcher intent, running the first-start import if it asks for it. */
    static ActivityController<MainActivity> startApp() throws ClassNotFoundException {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle();
        startedActions.clear();
        ShadowActivity.IntentForResult started;
        ShadowActivity.IntentForResult task = null;
        while ((started = shadowOf(controller.get()).getNextStartedActivityForResult()) != null) {
            startedActions.add(started.intent.getAction());
            if ("ru.telroria.metals.task".equals(started.intent.getAction())) task = started;
        }
        if (task != null) runForResult(controller.get(), task);
        return controller;
    }
}
