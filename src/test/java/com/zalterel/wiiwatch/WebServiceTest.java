/*
 * Runs the app's update check, feedback form and device info upload against a local HttpServer,
 * which WebServiceStandIn.start serves from a temporary folder. A test places release.properties
 * and the package file in that folder. It then reads feedback.txt and deviceinfo.txt back from it
 * to see what arrived. setUp starts the server before the app and tearDown stops it, while some
 * tests stop it earlier so requests fail. Results come off the main thread, so the tests wait with
 * TestApp.waitFor or real sleeps.
 */
package com.zalterel.wiiwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.zalterel.wiiwatch.common.ble.assist.BleGattUuid;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import webservice.WebServiceStandIn;

/** Update check, feedback and device info upload, against the stand-in web service on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * Each test gets an empty folder, so files from one test never count for the next.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private TestApp app;

    @Before
    public void setUp() throws Exception {
        // Started before TestApp so the service can be reached from the app's first moment.
        server = WebServiceStandIn.start(8765, folder.getRoot());
        app = TestApp.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Describes a release: versionCode, versionName "1." plus the code, and a file name. It also
     * writes the four bytes the download test compares.
     */
    private void release(int versionCode) throws Exception {
        Files.write(new File(folder.getRoot(), "release.properties").toPath(),
                ("versionCode=" + versionCode + "\nversionName=1." + versionCode + "\nfile=wiiwatch.apk\n").getBytes());
        Files.write(new File(folder.getRoot(), "wiiwatch.apk").toPath(), new byte[]{'P', 'K', 3, 4});
    }

    private String file(String name) throws Exception {
        File f = new File(folder.getRoot(), name);
        // Returns "" for a missing file, so a test can assert that nothing was written.
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void aNewerReleaseIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        // Version 2 is newer than the installed build, which treats 1 as up to date, so the dialog
        // offers versionName "1.2".
        release(2);
        TestApp.click(app.activity, R.id.software_update);
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.update_found, "1.2"), shadowOf(offer).getMessage().toString());
        offer.getButton(Dialog.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // peekNextStartedActivity does not consume the intent, so each poll looks at the same
        // queue head until the install intent appears.
        TestApp.waitFor(() -> (install[0] = shadowOf(app.activity).peekNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        Uri apk = install[0].getData();
        // A content scheme means the package is handed over through FileProvider rather than as a
        // file path.
        assertEquals("content", apk.getScheme());
        File downloaded = new File(Environment.getExternalStorageDirectory(), "WiiWatch_update/wiiwatch.apk");
        assertTrue(Arrays.equals(new byte[]{'P', 'K', 3, 4}, Files.readAllBytes(downloaded.toPath())));
    }

    @Test
    public void theSameOrAnOlderReleaseSaysUpToDateAndNoServiceSaysTheCheckFailed() throws Exception {
        for (int versionCode : new int[]{1, 0}) {
            release(versionCode);
            // The toast is reset before each click so waitFor waits for this check's toast, not
            // the previous one.
            ShadowToast.reset();
            TestApp.click(app.activity, R.id.software_update);
            TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(context.getString(R.string.update_latest), ShadowToast.getTextOfLatestToast());
        }
        // With the server stopped, the check must report failure and open no dialog.
        server.stop(0);
        ShadowToast.reset();
        TestApp.click(app.activity, R.id.software_update);
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(context.getString(R.string.update_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    private void sendFeedback(String content, String num) {
        TestApp.click(app.activity, R.id.feedback);
        // The latest dialog is the one this click opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editTextContent)).setText(content);
        ((EditText) dialog.findViewById(R.id.editTextNum)).setText(num);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
    }

    @Test
    public void feedbackArrivesWholeAtTheService() throws Exception {
        // The non-ASCII text and the & must arrive unchanged. The service writes the number, a
        // tab, the content and a newline.
        sendFeedback("Très bien ✓ & merci", "+33 1 23");
        TestApp.waitFor(() -> new File(folder.getRoot(), "feedback.txt").exists());
        assertEquals("+33 1 23\tTrès bien ✓ & merci\n", file("feedback.txt"));
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any broadcast carrying a Num extra must be limited to the app's own package.
            assertTrue(!sent.hasExtra("Num") || context.getPackageName().equals(sent.getPackage()));
        }
        assertEquals(context.getString(R.string.submit_feedback_ok), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackNeedsBothFields() throws Exception {
        sendFeedback("", "123");
        assertEquals(context.getString(R.string.input_comments_and_suggestions), ShadowToast.getTextOfLatestToast());
        sendFeedback("text", "");
        assertEquals(context.getString(R.string.enter_contact_information), ShadowToast.getTextOfLatestToast());
        // A real 300 ms gives a wrongly sent request time to reach the server before the file is
        // checked.
        Thread.sleep(300);
        assertEquals("", file("feedback.txt"));
    }

    private void sendDeviceInfo(Watch watch, String info) {
        // Same framing as WatchConnectionTest: "D", byte count, ".", info, in chunks of 20 bytes.
        byte[] packet = ("D" + info.getBytes().length + "." + info).getBytes();
        for (int i = 0; i < packet.length; i += 20) {
            watch.notify(BleGattUuid.Char.RECEIVE_DATA, Arrays.copyOfRange(packet, i, Math.min(packet.length, i + 20)));
        }
    }

    private Watch connect() {
        Watch watch = new Watch();
        // Connects through the app's selection broadcast instead of a scan and a tap. No respond()
        // follows, so only the info packets reach the app after accept.
        context.sendBroadcast(new Intent("com.wiiWatch.bluetooth.selectedDevice").putExtra("mac", Watch.MAC).putExtra("isConnect", true));
        TestApp.idle(100);
        watch.accept();
        return watch;
    }

    @Test
    public void newDeviceInfoIsUploadedAndMarkedUploaded() throws Exception {
        Watch watch = connect();
        ShoubiaoTools tools = new ShoubiaoTools(context);
        sendDeviceInfo(watch, "W1♖1.0♖2.0♖AB♖CD♖EF♖GH♖IJ");
        // The flag turns true only after the upload succeeds, and the server appends the info plus
        // a newline to deviceinfo.txt.
        TestApp.waitFor(tools::get_device_info_upload_state);
        assertTrue(tools.get_device_info_upload_state());
        assertEquals("W1♖1.0♖2.0♖AB♖CD♖EF♖GH♖IJ\n", file("deviceinfo.txt"));
    }

    @Test
    public void deviceInfoStaysNotUploadedWhenTheServiceIsDown() throws Exception {
        server.stop(0);
        Watch watch = connect();
        sendDeviceInfo(watch, "W1♖1.0♖2.0♖AB♖CD♖EF♖GH♖IJ");
        // Real time for the failed request to finish, then a looper step for its result. The flag
        // must still be false.
        Thread.sleep(500);
        TestApp.idle(100);
        assertFalse(new ShoubiaoTools(context).get_device_info_upload_state());
    }
}
