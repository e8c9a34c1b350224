/*
 * Drives DeviceListActivity under Robolectric with shadowed Bluetooth devices and checks its
 * title, its rows and the result it finishes with. Each test makes sure the launcher is started,
 * sets the paired devices and then builds the picker. Found devices and the end of discovery
 * arrive as broadcasts, handled by idling the main looper. Results are read through the shadow: a
 * row index with RESULT_OK, "cancel" with code 2 or 3, or RESULT_CANCELED on Back.
 */
package com.fenrovio.fox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.LinkedHashSet;

@RunWith(RobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * Takes the default adapter's device for the address and gives it a name and bond state
     * through its shadow, so the picker treats it as paired or not.
     */
    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    private static DeviceListActivity open(BluetoothDevice... paired) {
        Started.activity();
        // Paired devices are set before the build, so they are already listed once setup returns,
        // as gamepadAReturnsTheSelectedRow relies on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(paired)));
        return Robolectric.buildActivity(DeviceListActivity.class).setup().get();
    }

    private static void broadcast(Activity activity, Intent intent) {
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // checks anything.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.new_devices);
    }

    /**
     * The extra is read under EXTRA_DEVICE_ADDRESS, but in these tests it holds a row index or
     * "cancel", not an address.
     */
    private static void assertResult(Activity activity, int code, String extra) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(code, shadow.getResultCode());
        assertEquals(extra, shadow.getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void pairedAndFoundDevicesAreListedAndATapReturnsTheIndex() {
        DeviceListActivity activity = open(device("00:11:22:33:44:55", "pad", BluetoothDevice.BOND_BONDED));
        assertEquals("Scanning for devices…", activity.getTitle().toString());
        // This name contains ": 2", so the row "1: phone: 2" shows that a row is the index, a
        // colon and the whole name.
        broadcast(activity, new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device("66:77:88:99:AA:BB", "phone: 2", BluetoothDevice.BOND_NONE)));
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertEquals("Select a device", activity.getTitle().toString());
        assertEquals("0: pad", list(activity).getAdapter().getItem(0));
        assertEquals("1: phone: 2", list(activity).getAdapter().getItem(1));
        // The shared list holds each device's name and address on two lines, in row order, paired
        // devices first.
        assertEquals(Arrays.asList("pad\n00:11:22:33:44:55", "phone: 2\n66:77:88:99:AA:BB"),
                bluetoothservice.getInstance().mDevicesArray);

        shadowOf(list(activity)).performItemClick(1);
        // A tap returns the tapped row's index as a string, not the device's address.
        assertResult(activity, Activity.RESULT_OK, "1");
    }

    @Test
    public void gamepadAReturnsTheSelectedRow() {
        DeviceListActivity activity = open(device("00:11:22:33:44:55", "pad", BluetoothDevice.BOND_BONDED),
                device("00:11:22:33:44:66", "stick", BluetoothDevice.BOND_BONDED));
        // The idle lets the list lay out, which is when a ListView applies setSelection, before
        // onKeyUp reads the selected row.
        list(activity).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Gamepad A on key up returns the selected row's index, just as a tap on that row would.
        activity.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
        assertResult(activity, Activity.RESULT_OK, "1");
    }

    @Test
    public void theNoneFoundRowIsIgnoredAndCancelReturns2() {
        DeviceListActivity activity = open();
        broadcast(activity, new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // With no devices, the only row is the "No devices found" text, and tapping it finishes
        // nothing.
        assertEquals("No devices found", list(activity).getAdapter().getItem(0));
        shadowOf(list(activity)).performItemClick(0);
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.button_cancel).performClick();
        // Cancel finishes with code 2 and the extra "cancel".
        assertResult(activity, 2, "cancel");
    }

    @Test
    public void theEnginesMessage1Returns3AndBackingOutCancels() throws InterruptedException {
        DeviceListActivity activity = open();
        // setFoxMsg is called from a thread other than the UI thread; its effect only shows after
        // the main looper idles, finishing with code 3.
        Thread engine = new Thread(() -> activity.setFoxMsg(1));
        engine.start();
        engine.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertResult(activity, 3, "cancel");

        DeviceListActivity other = open();
        // Back finishes with RESULT_CANCELED; no extra is checked here.
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}
