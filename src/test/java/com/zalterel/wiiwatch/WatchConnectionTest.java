/*
 * Tests pairing, reconnection and data flow between the app and a watch played through Bluetooth
 * shadows, with a fresh TestApp and Watch built by setUp for each test. connectByTap is the common
 * path: advertise, open the devices screen, tap the first row, accept the GATT connection and
 * answer on DEVICE_RESPONSE. Tests then check the screens, the values ShoubiaoTools reads back,
 * and the commands and texts the watch recorded. The last two tests call DataBuffer and
 * ShoubiaoTools directly, without a watch.
 */
package com.zalterel.wiiwatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalterel.wiiwatch.common.ble.assist.BleBroadcastAction;
import com.zalterel.wiiwatch.common.ble.assist.BleGattUuid;
import com.zalterel.wiiwatch.common.ble.assist.DataBuffer;
import com.zalterel.wiiwatch.common.ble.assist.ShoubiaoTools;
import com.zalterel.wiiwatch.common.utils.SPUtils;
import com.zalterel.wiiwatch.module.setting.ui.DevicesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchConnectionTest {
    /**
     * The same application instance that TestApp booted, so preferences and broadcasts are shared
     * with the running app.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private TestApp app;
    private Watch watch;

    @Before
    public void setUp() {
        // TestApp.start resets the app's singletons, so no connection state carries over from the
        // previous test.
        app = TestApp.start();
        watch = new Watch();
    }

    /**
     * Clicks devices_set on the main screen, then turns the activity intent that click queued into
     * a live DevicesActivity.
     */
    private DevicesActivity openDevices() {
        TestApp.click(app.activity, R.id.devices_set);
        return TestApp.open(app.activity, DevicesActivity.class);
    }

    /**
     * Returns the resource id the drawable was inflated from, so tests can assert which mipmap is
     * showing.
     */
    private static int iconOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private DevicesActivity connectByTap() {
        // The advertisement is queued before the screen opens, so the scan it starts sees the
        // watch.
        watch.advertise(-65);
        DevicesActivity devices = openDevices();
        ListView list = devices.findViewById(R.id.lv_bd);
        shadowOf(list).performItemClick(0);
        // Gives the app time to call connectGatt. Without it, accept() would find no GATT
        // connection to take.
        TestApp.idle(100);
        watch.accept();
        // The DEVICE_RESPONSE notification is what completes the connection on the app's side.
        watch.respond();
        return devices;
    }

    @Test
    public void scanListsEachWatchOnceWithItsSignal() {
        watch.advertise(-65);
        DevicesActivity devices = openDevices();
        ListView list = devices.findViewById(R.id.lv_bd);
        // 12.5 s of looper time lets the scan run its course. The list must still hold exactly one
        // row, so repeated results for the same device are merged.
        TestApp.idle(12500);
        // populateItems makes the adapter create the row views that getChildAt reads.
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        View row = list.getChildAt(0);
        assertEquals(Watch.NAME, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(Watch.MAC, ((TextView) row.findViewById(R.id.tv_number)).getText().toString());
        // -65 lies between -61 and -80, which rssiMapsToFiveLevels maps to level 4, so the row
        // shows signal4.
        assertEquals(R.mipmap.signal4, iconOf((ImageView) row.findViewById(R.id.iv_signal)));

        // button1 toggles scanning: the first click leaves no active scan, and the second starts
        // exactly one.
        TestApp.click(devices, R.id.button1);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        TestApp.click(devices, R.id.button1);
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        // onDestroy is called directly. After 15 s of looper time, no scan started by the service
        // may still be active.
        app.service.onDestroy();
        TestApp.idle(15000);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void tapConnectsAndSyncsTheWatch() {
        DevicesActivity devices = connectByTap();
        assertEquals(Watch.NAME, ((TextView) devices.findViewById(R.id.tv_cname)).getText().toString());
        assertEquals(Watch.MAC, ((TextView) devices.findViewById(R.id.tv_cnumber)).getText().toString());
        DevicesActivity.CustomDialog dialog = TestApp.field(devices, "mCustomDialog");
        assertEquals(context.getString(R.string.connected),
                ((TextView) dialog.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(R.mipmap.bluetoothstatus_ok, iconOf((ImageView) app.activity.findViewById(R.id.iv_bluetoothStatus)));

        // Gives the app 7 s to send its sync after connecting. The first recorded text must be
        // "ST" followed by digits, the next must begin "SC ", and command byte 6 must appear among
        // the commands.
        TestApp.idle(7000);
        List<String> texts = watch.texts();
        assertTrue(texts.toString(), texts.get(0).matches("ST \\d+"));
        assertTrue(texts.toString(), texts.get(1).startsWith("SC "));
        assertTrue(watch.commands().contains(6));
        // A new ShoubiaoTools reads what the app stored, so these checks show the connected name
        // and address were saved, not just displayed.
        ShoubiaoTools tools = new ShoubiaoTools(context);
        assertEquals(Watch.NAME, tools.get_bluetooth_connected_name());
        assertEquals(Watch.MAC, tools.get_bluetooth_connected_address());
    }

    @Test
    public void aDroppedWatchIsFoundAndReconnectedByTheNextScan() {
        connectByTap();
        // The watch drops the link with status 8. accept() then takes the newest GATT connection,
        // and a count of 2 shows the app opened exactly one new connection by itself.
        watch.drop(8);
        TestApp.idle(200);
        watch.accept();
        assertEquals(2, shadowOf(watch.device).getBluetoothGatts().size());
        assertTrue(new ShoubiaoTools(context).get_bluetooth_connected_state());
    }

    @Test
    public void tapOnTheConnectedWatchDisconnectsWithoutReconnecting() {
        DevicesActivity devices = connectByTap();
        TestApp.idle(1500);
        // Tapping the connected device disconnects it. The screen swaps back to the tv_device
        // label and the main screen greys out the camera control.
        TestApp.click(devices, R.id.rl_devices);
        assertEquals(View.VISIBLE, devices.findViewById(R.id.tv_device).getVisibility());
        assertEquals(View.INVISIBLE, devices.findViewById(R.id.tv_cname).getVisibility());
        assertEquals(R.mipmap.bluetoothstatus_no, iconOf((ImageView) app.activity.findViewById(R.id.iv_bluetoothStatus)));
        View camera = app.activity.findViewById(R.id.sv_camera);
        assertFalse(camera.isClickable());
        assertEquals(0.3f, camera.getAlpha(), 0.001);

        TestApp.idle(15000);
        // After 15 s there is still only the first GATT connection, so this disconnect never
        // triggers a reconnect.
        assertEquals(1, shadowOf(watch.device).getBluetoothGatts().size());
    }

    @Test
    public void aFailedConnectionShowsTheError() {
        watch.advertise(-65);
        DevicesActivity devices = openDevices();
        shadowOf((ListView) devices.findViewById(R.id.lv_bd)).performItemClick(0);
        TestApp.idle(100);
        // A refusal with a non-zero status has to leave the dialog showing the error title and the
        // error status.
        watch.refuse(133);
        DevicesActivity.CustomDialog dialog = TestApp.field(devices, "mCustomDialog");
        assertEquals(context.getString(R.string.connectError),
                ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(context.getString(R.string.error),
                ((TextView) dialog.findViewById(R.id.tv_status)).getText().toString());
    }

    @Test
    public void findWatchRingsAndStops() {
        DevicesActivity devices = connectByTap();
        // Clears the writes made while connecting, so only the two clicks' commands remain: 0 to
        // start, then 1 to stop.
        watch.written.clear();
        TestApp.click(devices, R.id.tv_sel);
        TestApp.click(devices, R.id.tv_sel);
        assertEquals(Arrays.asList(0, 1), watch.commands());
        assertEquals(context.getString(R.string.find_equipment),
                ((TextView) devices.findViewById(R.id.btn_search)).getText().toString());
    }

    @Test
    public void aRestartedMainScreenAsksForTheStateAndGetsIt() {
        connectByTap();
        // Set to false so the assertion below can only pass if the new MainActivity asks the
        // service for the state and gets the answer back.
        SPUtils.put(context, "isblu", false);
        com.zalterel.wiiwatch.module.main.ui.MainActivity again =
                org.robolectric.Robolectric.buildActivity(com.zalterel.wiiwatch.module.main.ui.MainActivity.class).setup().get();
        TestApp.idle(1500);
        assertTrue((Boolean) SPUtils.get(context, "isblu", false));
        assertEquals(R.mipmap.bluetoothstatus_ok, iconOf((ImageView) again.findViewById(R.id.iv_bluetoothStatus)));
    }

    @Test
    public void deviceInfoOverSeveralPacketsIsStoredAndBatteryReachesTheMap() {
        connectByTap();
        String info = "W1♖1.0♖2.0♖AB♖CD♖EF♖GH♖IJ";
        sendDeviceInfo(info);
        assertEquals(info, new ShoubiaoTools(context).get_watch_device_info());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertTrue(sent.stream().anyMatch(i -> BleBroadcastAction.Ble_Device_Info_Upload.equals(i.getAction())));

        // The value 57 sent on TX_POWER_LEVEL must end up in GgMapFragment's private batteryLevel
        // field.
        watch.notify(BleGattUuid.Char.TX_POWER_LEVEL, new byte[]{57});
        Object map = app.activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof com.zalterel.wiiwatch.module.map.ui.GgMapFragment).findFirst().get();
        assertEquals(57, (int) TestApp.field(map, "batteryLevel"));
    }

    @Test
    public void deviceInfoIsUploadedAgainOnlyWhenItChanges() {
        connectByTap();
        ShoubiaoTools tools = new ShoubiaoTools(context);
        sendDeviceInfo("W1♖1.0♖2.0♖AB♖CD♖EF♖GH♖IJ");
        // With the flag set by hand, resending the same info must leave it set, and changed info
        // must clear it and replace the stored text.
        tools.set_device_info_upload_state(true);
        sendDeviceInfo("W1♖1.0♖2.0♖AB♖CD♖EF♖GH♖IJ");
        assertTrue(tools.get_device_info_upload_state());
        sendDeviceInfo("W1♖1.1♖2.0♖AB♖CD♖EF♖GH♖IJ");
        assertFalse(tools.get_device_info_upload_state());
        assertEquals("W1♖1.1♖2.0♖AB♖CD♖EF♖GH♖IJ", tools.get_watch_device_info());
    }

    private void sendDeviceInfo(String info) {
        // The frame is "D", the info's byte count, ".", then the info, sent as notifications of at
        // most 20 bytes. With a UTF-8 default charset, each ♖ is 3 bytes, so the example info is
        // 39 bytes, the frame "D39." plus info is 43 bytes, and it goes out as chunks of 20, 20
        // and 3.
        byte[] packet = ("D" + info.getBytes().length + "." + info).getBytes();
        for (int i = 0; i < packet.length; i += 20) {
            watch.notify(BleGattUuid.Char.RECEIVE_DATA, Arrays.copyOfRange(packet, i, Math.min(packet.length, i + 20)));
        }
    }

    @Test
    public void ringBufferWrapsAroundAndRejectsOverflow() {
        DataBuffer buffer = new DataBuffer(context);
        // Capacity 8. Writing 6 bytes and reading 4 leaves 5 and 6, and adding 7 to 10 brings the
        // count to 6. Adding 3 more would make 9, so the whole write is rejected and nothing is
        // stored. Adding 2 fills the buffer exactly.
        buffer.init(8);
        assertTrue(buffer.setData(new byte[]{1, 2, 3, 4, 5, 6}));
        byte[] out = new byte[4];
        assertEquals(4, buffer.getData(out, 4));
        assertTrue(buffer.setData(new byte[]{7, 8, 9, 10}));
        assertEquals(6, buffer.getDataLength());
        assertFalse(buffer.setData(new byte[]{11, 12, 13}));
        assertTrue(buffer.setData(new byte[]{11, 12}));
        assertEquals(8, buffer.getDataLength());
        byte[] all = new byte[8];
        // Asking for 20 bytes returns only the 8 held, in write order across the wrap point, and
        // leaves the buffer empty.
        assertEquals(8, buffer.getData(all, 20));
        assertEquals(Arrays.toString(new byte[]{5, 6, 7, 8, 9, 10, 11, 12}), Arrays.toString(all));
        assertEquals(0, buffer.getDataLength());
    }

    @Test
    public void rssiMapsToFiveLevels() {
        ShoubiaoTools tools = new ShoubiaoTools(context);
        assertEquals(5, tools.getRSSIWithData(-60));
        assertEquals(4, tools.getRSSIWithData(-61));
        assertEquals(3, tools.getRSSIWithData(-80));
        assertEquals(2, tools.getRSSIWithData(-90));
        assertEquals(1, tools.getRSSIWithData(-91));
    }
}
