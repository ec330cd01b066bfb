/*
 * Each test drives the app through broadcasts, preference edits or the job service, then inspects
 * what the app left behind. It checks the metal_pref values, the shadow alarm manager, posted
 * notifications, pending jobs and toasts. The base class resets the app's statics before each test
 * and stops any server after it. The helpers wrap the shadows of system services so assertions see
 * exactly what the app scheduled or posted.
 */
package ru.telroria.metals;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Automatic update, its alarm and notifications, the update broadcasts and the job service (jobs 7 and 8). */
public class AutoUpdateTest extends AppTestSupport {
    /**
     * One hour in milliseconds, the unit that auto_update_period is stored in as a string.
     */
    private static final long HOUR = 3600000L;

    /**
     * metal_pref is where the tests read update_result, the retry counters and the
     * next_autoupdate_time text the app writes.
     */
    private static SharedPreferences metalPref() {
        return AppTestSupport.app().getSharedPreferences("metal_pref", Context.MODE_PRIVATE);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) AppTestSupport.app().getSystemService(Context.ALARM_SERVICE));
    }

    private static List<Notification> notifications() {
        return shadowOf((NotificationManager) AppTestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * setPackage limits delivery to this app's receivers. idle then runs the receiver and its
     * inline AsyncTask before the assertions.
     */
    private static void broadcast(String action) {
        AppTestSupport.app().sendBroadcast(new Intent(action).setPackage(AppTestSupport.app().getPackageName()));
        AppTestSupport.idle();
    }

    /**
     * Today's date at the given hour and minute, with seconds and milliseconds taken from the
     * current time.
     */
    private static long at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void switchingAutoUpdateOnSetsTheAlarmOnThePeriodGrid() throws Exception {
        // The period and time of day are committed before auto_update, so they are already stored
        // when the switch is turned on. With a one-hour period and a target 4 h 30 min ahead, the
        // alarm is expected within the next hour on the target's minute. For example, at 10:05
        // with a target of 14:35, the alarm should be at 10:35.
        AppTestSupport.startApp();
        Calendar target = Calendar.getInstance();
        target.add(Calendar.MINUTE, 4 * 60 + 30);
        prefs().edit().putString("auto_update_period", String.valueOf(HOUR)).putLong("auto_update_time", target.getTimeInMillis())
                .putBoolean("use_job_scheduler", true).commit();
        prefs().edit().putBoolean("auto_update", true).commit();

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        long now = System.currentTimeMillis();
        assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + HOUR);
        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(target.get(Calendar.MINUTE), next.get(Calendar.MINUTE));
        assertEquals("auto_update_metals_prices", shadowOf(alarm.operation).getSavedIntent().getAction());
        // The pending job is expected alongside the alarm here, with use_job_scheduler set to
        // true.
        assertEquals(1, ((JobScheduler) AppTestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        // Drawer item 1's description must include the next_autoupdate_time text that the app
        // stores.
        assertTrue(AppTestSupport.text(AppTestSupport.drawerItem(1), R.id.material_drawer_description).contains(metalPref().getString("next_autoupdate_time", "?")));

        // Turning the switch off is expected to cancel both the alarm and the job.
        prefs().edit().putBoolean("auto_update", false).commit();
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(0, ((JobScheduler) AppTestSupport.app().getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
    }

    @Test
    public void aPastTimeOfDayMovesToTheNextPeriod() {
        long now = System.currentTimeMillis();
        // The time of day is two hours in the past, so the expected trigger is just under 22 hours
        // ahead: the same clock time on the next day.
        MainActivity.SetAlarm(now - 2 * HOUR, AppTestSupport.app());
        long trigger = alarms().getNextScheduledAlarm().triggerAtTime;
        assertTrue(trigger > now + 21 * HOUR && trigger <= now + 22 * HOUR);
    }

    @Test
    public void autoUpdateDownloadsStoresNotifiesAndSetsTheNextAlarm() throws Exception {
        // Lines read "date;code;buy;sell". Metal 1 is at 1000 yesterday (-1) and 1010 today (0).
        // The alarm row has a maximum of 1005, so the rise crosses it.
        AppTestSupport.serve("-1;1;1000,00;1000,00", "0;1;1010,00;1010,00");
        AppTestSupport.startApp();
        prefs().edit().putBoolean("notify_autoupdate_result", true).commit();
        ContentValues alarm = new ContentValues();
        alarm.put("code", "1");
        alarm.put("min_value", "0");
        alarm.put("max_value", "1005");
        new DatabaseHelper(AppTestSupport.app()).getWritableDatabase().insert("alarm_metals", null, alarm);

        broadcast("auto_update_metals_prices");
        assertEquals(4, metalPref().getInt("update_result", 0));
        assertTrue(AppTestSupport.server != null);
        List<Notification> shown = notifications();
        // Two notifications are expected, and one of them must carry the max-value message with
        // "1005,0". Their order is not fixed, so both are checked.
        assertEquals(2, shown.size());
        assertTrue(shown.get(0).extras.getString(Notification.EXTRA_TEXT).contains(AppTestSupport.app().getString(R.string.rate_up_max_value) + " 1005,0")
                || shown.get(1).extras.getString(Notification.EXTRA_TEXT).contains(AppTestSupport.app().getString(R.string.rate_up_max_value) + " 1005,0"));
        assertTrue(alarms().getNextScheduledAlarm().triggerAtTime > System.currentTimeMillis());
    }

    @Test
    public void failedAutoUpdateRepeatsAndCountsDown() throws Exception {
        AppTestSupport.startApp();
        // With a repeats count of 2, switching automatic update on is expected to store the
        // counter as 2.
        prefs().edit().putString("autoupdate_repeats_count", "2").commit();
        prefs().edit().putBoolean("auto_update", true).commit();
        assertEquals(2, metalPref().getInt("autoupdate_repeats", 0));

        broadcast("auto_update_metals_prices");
        // A failed download is expected to give result 1 and lower the counter by one. It should
        // also mark a retry and set the next alarm between nine and ten minutes ahead.
        assertEquals(1, metalPref().getInt("update_result", 0));
        assertEquals(1, metalPref().getInt("autoupdate_repeats", 0));
        assertTrue(metalPref().getBoolean("is_autoupdate_repeats", false));
        long trigger = alarms().getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(trigger > 9 * 60000 && trigger <= 10 * 60000);

        // The second failure brings the counter to 0. The third broadcast is expected to end the
        // retries and put the counter back to the configured 2.
        broadcast("auto_update_metals_prices");
        assertEquals(0, metalPref().getInt("autoupdate_repeats", 0));
        broadcast("auto_update_metals_prices");
        assertFalse(metalPref().getBoolean("is_autoupdate_repeats", false));
        assertEquals(2, metalPref().getInt("autoupdate_repeats", 0));
    }

    @Test
    public void weekendRoamingAndSlowNetworkSkipTheDownload() throws Exception {
        AppTestSupport.serve("0;1;1000,00;1000,00");
        // metal_pref is cleared so an update_result of 0 means no download was attempted.
        AppTestSupport.app().getSharedPreferences("metal_pref", Context.MODE_PRIVATE).edit().clear().commit();
        ConnectivityManager connectivity = (ConnectivityManager) AppTestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // An EDGE mobile connection, which isConnectionFast treats as slow according to
        // fastNetworkTable.
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
                TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);

        prefs().edit().putBoolean("only_fast_mobile", true).commit();
        broadcast("auto_update_metals_prices");
        assertEquals(0, metalPref().getInt("update_result", 0));
        // Even when the download is skipped, an alarm is expected to remain scheduled for the next
        // run.
        assertTrue(alarms().getNextScheduledAlarm() != null);

        prefs().edit().putBoolean("only_fast_mobile", false).putBoolean("not_update_in_roaming", true).commit();
        // NetworkInfo has no public setter for roaming, so the hidden method is called by
        // reflection.
        ReflectionHelpers.callInstanceMethod(mobile, "setRoaming", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        broadcast("auto_update_metals_prices");
        assertEquals(0, metalPref().getInt("update_result", 0));

        // Removes the mobile connection set above before the weekend checks.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        prefs().edit().putBoolean("not_update_at_weekend", true).commit();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        for (boolean tomorrow : new boolean[]{false, true}) {
            // Cleared on each pass so the result of the previous pass cannot leak into this one.
            metalPref().edit().clear().commit();
            prefs().edit().putBoolean("tomorrow_rate", tomorrow).commit();
            // The skipped days depend on tomorrow_rate. For tomorrow's rate they are Saturday and
            // Sunday, and for today's rate they are Sunday and Monday. On a Monday, for example,
            // the first pass expects no download and the second expects one.
            boolean weekend = tomorrow ? day == Calendar.SATURDAY || day == Calendar.SUNDAY : day == Calendar.SUNDAY || day == Calendar.MONDAY;
            broadcast("auto_update_metals_prices");
            assertEquals(weekend, metalPref().getInt("update_result", 0) == 0);
        }
    }

    @Test
    public void fastNetworkTable() {
        // Of these five network types, GPRS, EDGE and UNKNOWN are expected to count as slow.
        assertFalse(AutoUpdateReciver.isConnectionFast(TelephonyManager.NETWORK_TYPE_GPRS));
        assertFalse(AutoUpdateReciver.isConnectionFast(TelephonyManager.NETWORK_TYPE_EDGE));
        assertTrue(AutoUpdateReciver.isConnectionFast(TelephonyManager.NETWORK_TYPE_UMTS));
        assertTrue(AutoUpdateReciver.isConnectionFast(TelephonyManager.NETWORK_TYPE_LTE));
        assertFalse(AutoUpdateReciver.isConnectionFast(TelephonyManager.NETWORK_TYPE_UNKNOWN));
    }

    @Test
    public void aRetryThatFailsEndsTheRetries() throws Exception {
        AppTestSupport.startApp();
        // The app starts before this server exists. The first request gets "<Metall/>" and every
        // later one gets plain text that is not XML, which is expected to give result 7 and reset
        // the attempts to 1.
        AppTestSupport.serveNotXml("<Metall/>");
        broadcast("auto_update_metals_prices");
        assertEquals(7, metalPref().getInt("update_result", 0));
        assertEquals(1, AutoUpdateReciver.number_attempts);
    }

    @Test
    public void updateBroadcastsShowTheirToasts() throws Exception {
        AppTestSupport.serve("0;1;1000,00;1000,00");
        AppTestSupport.startApp();
        // A manual update after an automatic one still answers with a toast.
        broadcast("auto_update_metals_prices");
        // Clearing the toasts ensures the next check sees the manual update's toast and not one
        // left by the automatic run.
        ShadowToast.reset();
        broadcast("ru.telroria.metals.update");
        assertEquals(AppTestSupport.app().getString(R.string.toast_metal_prices_get_succesfull), ShadowToast.getTextOfLatestToast());
        broadcast("ru.telroria.metals.show_update_description");
        // The description broadcast is expected to repeat the last result's text after the "update
        // result description" prefix.
        assertEquals(AppTestSupport.app().getString(R.string.toast_update_result_description) + ": "
                + AppTestSupport.app().getString(R.string.toast_metal_prices_get_succesfull), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jobServiceHandsOnToTheReceiver() {
        // The instance initializer attaches the application as base context, since a service made
        // with new has none. onStartJob returning false means the job is finished. The last
        // broadcast sent is then expected to carry the update action and target AutoUpdateReciver
        // explicitly.
        assertFalse(new MetalJobService() {{ attachBaseContext(AppTestSupport.app()); }}.onStartJob(null));
        List<Intent> sent = shadowOf(AppTestSupport.app()).getBroadcastIntents();
        assertEquals("auto_update_metals_prices", sent.get(sent.size() - 1).getAction());
        assertEquals(AutoUpdateReciver.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
    }
}
