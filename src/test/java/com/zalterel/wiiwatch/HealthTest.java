/*
 * Drives the main activity with a simulated Watch to check the health pages. Step payloads sent on
 * STEP_DATA take the form "steps#calories#distance#heartrate#". The tests cover day rollover and
 * dropped bad payloads, heart-rate monitor commands and animations, the week and month charts with
 * live updates, sharing a screenshot, and the step-target dialog. connect starts the app, builds
 * and advertises a Watch, stores its name and address, broadcasts a search and lets the Watch
 * accept and respond.
 */
package com.zalterel.wiiwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AnimationSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalterel.wiiwatch.common.ble.assist.BleGattUuid;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;
import com.zalterel.wiiwatch.common.utils.SPUtils;
import com.zalterel.wiiwatch.module.home.ui.HeartRateChartsActivity;
import com.zalterel.wiiwatch.module.home.ui.SportsChartsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HealthTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the same per-date step and heart-rate values the app stores, so tests can check what
     * was saved.
     */
    private final ShoubiaoTools tools = new ShoubiaoTools(context);
    private TestApp app;
    private Watch watch;

    /**
     * Each UUID passed is removed from the Watch's service before it advertises, so the app sees a
     * watch without those characteristics. The sports-page test leaves out MUSIC_CONTROLL this
     * way. The signal level is -65.
     */
    private void connect(java.util.UUID... missing) {
        app = TestApp.start();
        watch = new Watch();
        for (java.util.UUID uuid : missing) {
            watch.service.getCharacteristics().remove(watch.service.getCharacteristic(uuid));
        }
        watch.advertise(-65);
        new ShoubiaoTools(context).set_bluetooth_connected_name(Watch.NAME);
        new ShoubiaoTools(context).set_bluetooth_connected_address(Watch.MAC);
        Intent search = new Intent("com.wiiWatch.bluetooth.searchDevice").putExtra("isBegin", true);
        context.sendBroadcast(search);
        // Lets the search broadcast be handled before the Watch accepts the connection and
        // answers.
        TestApp.idle(100);
        watch.accept();
        watch.respond();
    }

    private String text(int id) {
        return ((TextView) app.activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives ISO "yyyy-MM-dd" text for today minus daysAgo. It is the same form used in stored keys
     * such as day(1) + "_healthy_data".
     */
    private static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).toString();
    }

    /** Left and right edge of each day label that the last drawnTexts drew, left to right. */
    private final List<float[]> labels = new ArrayList<>();

    /** What a chart draws as text: the day labels, then the values above the points. */
    private List<String> drawnTexts(View chart) {
        final List<String> texts = new ArrayList<>();
        labels.clear();
        // A Canvas of the chart's size that overrides only drawText. Every other drawing goes to
        // the bitmap, so the chart draws exactly as it would on screen.
        Canvas recorder = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                // Only text whose baseline lies within one text height of the bottom counts as a
                // day label. For example, in a 400 px chart with 30 px text, a baseline below 370
                // counts.
                if (y > chart.getHeight() - paint.getTextSize()) {
                    // x is taken as the text's centre, so the label spans from x minus half its
                    // measured width to x plus half.
                    float half = paint.measureText(text) / 2;
                    labels.add(new float[]{x - half, x + half});
                }
            }
        };
        chart.draw(recorder);
        return texts;
    }

    @Test
    public void stepsFromTheWatchFillTheSportsPageAndAreStoredForToday() {
        connect(BleGattUuid.Char.MUSIC_CONTROLL);
        // The payload is 1234 steps, 56 calories, distance 3 and heart rate 72. The first three
        // appear as sent; time and percentage are derived by the app.
        watch.notify(BleGattUuid.Char.STEP_DATA, "1234#56#3#72#".getBytes());
        assertEquals("1234", text(R.id.tv_Steps));
        assertEquals("56", text(R.id.tv_Calories));
        assertEquals("3", text(R.id.tv_distances));
        assertEquals("25.0", text(R.id.tv_time));
        assertEquals("15%", text(R.id.tv_numtrate));
        assertEquals(500, app.activity.findViewById(R.id.iv_point).getAnimation().getDuration());
        assertEquals(1234, tools.get_steps_with_date(day(0)));

        ViewPager pages = app.activity.findViewById(R.id.vp_sports);
        // After moving to the second page, its dot uses dot_c and the first page's dot uses dot_u.
        pages.setCurrentItem(1);
        LinearLayout dots = app.activity.findViewById(R.id.dot_container);
        assertEquals(R.mipmap.dot_u, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.dot_c, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aNewDayStartsFromZerosAndBadPayloadsAreDropped() {
        // Yesterday's stored data and target level must not carry over, so today's page starts at
        // "0" and "0%".
        SPUtils.put(context, day(1) + "_healthy_data", "999#9#9#99#9.0");
        SPUtils.put(context, day(1) + "_step_target_level", 80);
        connect();
        assertEquals("0", text(R.id.tv_Steps));
        assertEquals("0%", text(R.id.tv_numtrate));
        // The first payload has a non-numeric field and the second has only three fields. The
        // broadcast that follows is all letters. None of them changes the shown or stored values.
        watch.notify(BleGattUuid.Char.STEP_DATA, "12#3#x#72#".getBytes());
        watch.notify(BleGattUuid.Char.STEP_DATA, "12#3#4#".getBytes());
        context.sendBroadcast(new Intent("com.wiiWatch.bluetooth.healthy.data").putExtra("data", "a#b#c#d#e"));
        TestApp.idle(100);
        assertEquals("0", text(R.id.tv_Steps));
        assertEquals("0", text(R.id.tv_heartrate));
        assertEquals(0, tools.get_steps_with_date(day(0)));
    }

    @Test
    public void heartRateMonitorStartsAndStopsAndKeepsLowAndHigh() throws Exception {
        connect();
        // Earlier traffic is cleared so that only the monitor's own commands are compared.
        watch.written.clear();
        TestApp.click(app.activity, R.id.btn_monitor);
        Thread.sleep(600);
        TestApp.click(app.activity, R.id.btn_monitor);
        // The first press sends command 2 and the second sends command 3.
        assertEquals(java.util.Arrays.asList(2, 3), watch.commands());

        // A 0x04 from the watch starts a set whose first animation is a rotation; a 0x05 replaces
        // it with an alpha animation.
        watch.notify(BleGattUuid.Char.RECEIVE_DATA, new byte[]{0x04});
        View heartPage = app.activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.zalterel.wiiwatch.module.home.ui.HeartRatesFragment).findFirst().get().getView();
        AnimationSet spin = (AnimationSet) heartPage.findViewById(R.id.iv_sector).getAnimation();
        assertTrue(spin.getAnimations().get(0) instanceof android.view.animation.RotateAnimation);
        watch.notify(BleGattUuid.Char.RECEIVE_DATA, new byte[]{0x05});
        assertTrue(heartPage.findViewById(R.id.iv_sector).getAnimation() instanceof android.view.animation.AlphaAnimation);

        // The four readings are 80, 70, 0 and 90. The first reading leaves low and high alone, and
        // 0 moves neither. The result is current 90, low 70 and high 90, with today's low and rate
        // also stored.
        for (String rate : new String[]{"80", "70", "0", "90"}) {
            watch.notify(BleGattUuid.Char.STEP_DATA, ("100#5#1#" + rate + "#").getBytes());
        }
        assertEquals("90", text(R.id.tv_heartrate));
        assertEquals("70", text(R.id.tv_lowRate));
        assertEquals("90", text(R.id.tv_highRate));
        assertEquals("70", SPUtils.get(context, day(0) + "_tv_lowRate", ""));
        assertEquals(90, tools.get_heartrate_with_date(day(0)));
    }

    @Test
    public void theFirstReadingLeavesLowAndHighAlone() {
        connect();
        watch.notify(BleGattUuid.Char.STEP_DATA, "100#5#1#75#".getBytes());
        assertEquals("75", text(R.id.tv_heartrate));
        assertEquals("0", text(R.id.tv_lowRate));
        assertEquals("0", text(R.id.tv_highRate));
    }

    @Test
    public void chartsShowTheStoredDaysWithTodayLive() {
        connect();
        // Stored steps are 4321 one day ago, 111 six days ago and 999 seven days ago. The last is
        // outside the week but inside the month.
        tools.set_steps_with_date(day(1), 4321);
        tools.set_steps_with_date(day(6), 111);
        tools.set_steps_with_date(day(7), 999);
        TestApp.click(app.activity, R.id.open_sport_imageView);
        SportsChartsActivity charts = TestApp.open(app.activity, SportsChartsActivity.class);
        DateTimeFormatter label = DateTimeFormatter.ofPattern("MM-dd");
        List<String> week = drawnTexts(charts.findViewById(R.id.line_view));
        // The week chart draws 7 day labels followed by 7 values, 14 texts in all, oldest day
        // first. Six days ago is value index 7 (111), and one day ago is index 7 + 5 = 12 (4321).
        assertEquals(14, week.size());
        assertEquals(7, labels.size());
        assertEquals(LocalDate.now().minusDays(6).format(label), week.get(0));
        assertEquals(LocalDate.now().format(label), week.get(6));
        assertEquals("111", week.get(7));
        assertEquals("4321", week.get(12));

        TestApp.click(charts, R.id.month_button);
        List<String> month = drawnTexts(charts.findViewById(R.id.line_view));
        int shown = labels.size();
        // On the month chart, only some of the 31 days get labels, and each label starts to the
        // right of where the previous one ends, so none overlap.
        assertTrue(shown > 1 && shown < 31);
        for (int i = 1; i < shown; i++) {
            assertTrue(labels.get(i)[0] > labels.get(i - 1)[1]);
        }
        assertEquals(shown + 31, month.size());
        assertEquals(LocalDate.now().minusDays(30).format(label), month.get(0));
        // Values follow the shown labels, oldest first. Seven days ago is value index 30 − 7 = 23,
        // so 999 is at shown + 23.
        assertEquals("999", month.get(shown + 23));

        // While the chart screen is open, a new payload updates its step text at once. After
        // onDestroy a later payload no longer changes it.
        watch.notify(BleGattUuid.Char.STEP_DATA, "2000#5#1#75#".getBytes());
        assertEquals("2000", ((TextView) charts.findViewById(R.id.steps_textView)).getText().toString());
        new android.app.Instrumentation().callActivityOnDestroy(charts);
        watch.notify(BleGattUuid.Char.STEP_DATA, "3000#5#1#75#".getBytes());
        assertEquals("2000", ((TextView) charts.findViewById(R.id.steps_textView)).getText().toString());
    }

    @Test
    public void heartRateChartReadsTheStoredRates() {
        connect();
        tools.set_heartrate_with_date(day(2), 66);
        TestApp.click(app.activity, R.id.open_heartrate_imageView);
        HeartRateChartsActivity charts = TestApp.open(app.activity, HeartRateChartsActivity.class);
        List<String> week = drawnTexts(charts.findViewById(R.id.line_view));
        // Two days ago is value index 6 − 2 = 4, after the 7 labels.
        assertEquals("66", week.get(7 + 4));
        new android.app.Instrumentation().callActivityOnDestroy(charts);
        watch.notify(BleGattUuid.Char.STEP_DATA, "100#5#1#75#".getBytes());
        // After onDestroy, a new reading leaves the heart-rate text at "0".
        assertEquals("0", ((TextView) charts.findViewById(R.id.heartrate_textView)).getText().toString());
    }

    @Test
    public void chartsNeedTheWatch() {
        app = TestApp.start();
        TestApp.click(app.activity, R.id.open_sport_imageView);
        // Without a watch, the app shows the not-connected toast. The loop then drains every
        // started intent and checks that none opened the sports chart.
        assertEquals(context.getString(R.string.Bluetooth_not_connected), ShadowToast.getTextOfLatestToast());
        Intent started;
        while ((started = shadowOf(app.activity).getNextStartedActivity()) != null) {
            assertTrue(started.getComponent() == null
                    || !started.getComponent().getClassName().equals(SportsChartsActivity.class.getName()));
        }
    }

    @Test
    public void shareSendsAPictureOfTheChartScreen() {
        connect();
        TestApp.click(app.activity, R.id.open_sport_imageView);
        SportsChartsActivity charts = TestApp.open(app.activity, SportsChartsActivity.class);
        TestApp.click(charts, R.id.share_imageView);
        // Share opens a chooser titled with the share string. Its inner send intent carries the
        // sports subject and a content URI to a bitmap file in the cache folder, named by the
        // URI's last path segment, whose width equals the window's.
        Intent chooser = shadowOf(charts).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(context.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(context.getString(R.string.sports), send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri picture = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", picture.getScheme());
        Bitmap shot = android.graphics.BitmapFactory.decodeFile(
                new java.io.File(context.getCacheDir(), picture.getLastPathSegment()).getPath());
        assertEquals(charts.getWindow().getDecorView().getWidth(), shot.getWidth());
    }

    @Test
    public void stepTargetIsCheckedStoredAndUsed() throws Exception {
        connect();
        // "0" and "abc" are rejected with the step-set toast. "5000" is stored as the text
        // "step_target".
        for (String input : new String[]{"0", "abc", "5000"}) {
            TestApp.click(app.activity, R.id.sport_set);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.input_editText)).setText(input);
            dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
            TestApp.idle(100);
            if (!input.equals("5000")) {
                assertEquals(context.getString(R.string.toast_dialog_stepset), ShadowToast.getTextOfLatestToast());
            }
        }
        assertEquals("5000", SPUtils.get(context, "step_target", ""));
        watch.notify(BleGattUuid.Char.STEP_DATA, "6000#5#1#75#".getBytes());
        // With a target of 5000, 6000 steps gives 6000 / 5000 = 120%, and the pointer animation is
        // started.
        assertEquals("120%", text(R.id.tv_numtrate));
        assertTrue(app.activity.findViewById(R.id.iv_point).getAnimation() != null);
    }
}
