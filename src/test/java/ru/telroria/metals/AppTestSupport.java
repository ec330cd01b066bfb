package ru.telroria.metals;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cbr.CbrServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: AsyncTasks run at once, prices come from the CBR replacement, the app's
 * static state starts fresh, and the app starts as the host starts it.
 */
@RunWith(RobolectricTestRunner.class)
abstract class AppTestSupport {
    static CbrServer server;
    static HttpServer notXml;
    /** The actions of the activities the last startApp saw started. */
    static final List<String> startedActions = new ArrayList<>();

    @Before
    public void startFresh() {
        resetState();
    }

    @After
    public void tearDown() {
        stopServer();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /** Resets the statics a previous test left and runs AsyncTasks inline. */
    static void resetState() {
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
        if (notXml != null) notXml.stop(0);
        server = null;
        notXml = null;
        System.clearProperty("cbr.base.url");
    }

    /**
     * A server that answers the first requests with these bodies and every later one with text
     * that is not XML; returns its base URL.
     */
    static String serveNotXml(String... firstAnswers) throws IOException {
        stopServer();
        List<String> answers = new ArrayList<>(Arrays.asList(firstAnswers));
        notXml = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notXml.createContext("/", exchange -> {
            byte[] body = (answers.isEmpty() ? "Service unavailable" : answers.remove(0)).getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notXml.start();
        String url = "http://127.0.0.1:" + notXml.getAddress().getPort();
        System.setProperty("cbr.base.url", url);
        return url;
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

    /** The text of the snackbar the activity shows now, or null. */
    static String snackbarText(Activity activity) {
        idle();
        TextView text = activity.getWindow().getDecorView().findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Clicks the drawer item at the position the app's click listener numbers it by. */
    static View drawerItem(int position) {
        RecyclerView list = MainActivity.drawer.getRecyclerView();
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the main list out and returns the row views. */
    static List<View> rows(Activity main) {
        RecyclerView list = main.findViewById(R.id.listView1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a view whose pending intent broadcasts to the receiver, and hands the broadcast to it
     * with the application context: a device hands manifest receivers a ContextWrapper, where
     * Robolectric would hand them a ContextImpl.
     */
    static void deliverAsHost(View view, BroadcastReceiver receiver) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        int before = sent.size();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app()).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver.getClass() == receiver.getClass()) app().unregisterReceiver(wrapper.broadcastReceiver);
        }
        view.performClick();
        idle();
        receiver.onReceive(app(), shadowOf(app()).getBroadcastIntents().get(before));
        idle();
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

    /** Serves these prices, starts the app and updates once, as a pull on the list does. */
    static MainActivity startAndUpdate(String... prices) throws Exception {
        serve(prices);
        MainActivity main = startApp().get();
        main.onRefresh();
        idle();
        return main;
    }
}
