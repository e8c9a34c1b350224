package com.fenrovio.fox;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Set;

public class DeviceListActivity extends Activity {
	
// Debugging
private static final String TAG = "DeviceListActivity";
/**
 * Turns on the debug log line in doDiscovery.
 */
private static final boolean D = true;

/**
 * Set in onCreate so that the handler can finish this activity.
 */
public static DeviceListActivity deviceListActivity = null;

// Return Intent extra
public static String EXTRA_DEVICE_ADDRESS = "device_address";

// Member fields
private BluetoothAdapter mBtAdapter;
private ArrayAdapter<String> mNewDevicesArrayAdapter;

// Resources
private int res_layout_device_list;
private int res_id_button_cancel;
private int res_layout_device_name;
private int res_id_new_devices;
private int res_string_scaning;
private int res_string_selectdevice;
private int res_string_nonefound;


// Handler
private Handler fox_handler = new Handler(){
	@Override
	public void handleMessage(Message msg) {
		// Message 1 finishes with result code 3 and "cancel". The cancel button returns 2, and
		// backing out returns RESULT_CANCELED.
		switch ( msg.what ){
		case 1:
			Intent intent = new Intent();
			intent.putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "cancel");
	        // Set result and finish this Activity
	        DeviceListActivity.this.setResult(3, intent);
	        deviceListActivity.finish();
			break;
		}
	}
};

/**
 * Can be called from any thread. The message is handled on the thread that created this activity.
 */
public void setFoxMsg(int msg){
	fox_handler.sendEmptyMessage(msg);
}


@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    
	deviceListActivity = this;
	
	// Resource ids are looked up by name in FoxActivity_Core.PackageName. getIdentifier returns 0
	// for a missing name.
	this.res_layout_device_list = getResources().getIdentifier("device_list", "layout", FoxActivity_Core.PackageName);
	this.res_id_button_cancel    = getResources().getIdentifier("button_cancel", "id", FoxActivity_Core.PackageName);
	this.res_layout_device_name = getResources().getIdentifier("device_name", "layout", FoxActivity_Core.PackageName);
	this.res_id_new_devices = getResources().getIdentifier("new_devices", "id", FoxActivity_Core.PackageName);
	this.res_string_scaning= getResources().getIdentifier("scanning", "string", FoxActivity_Core.PackageName);
	this.res_string_selectdevice = getResources().getIdentifier("select_device", "string", FoxActivity_Core.PackageName);
	this.res_string_nonefound = getResources().getIdentifier("none_found", "string", FoxActivity_Core.PackageName);
	
	// Setup the window
	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
	// requestWindowFeature must come before this call, because it throws once content is set.
	setContentView(this.res_layout_device_list);
	
	// Set result CANCELED in case the user backs out
	setResult(Activity.RESULT_CANCELED);
    
	// Initialize the cancel button
	Button cancelButton = (Button) findViewById(this.res_id_button_cancel);
	// Not focusable, so key navigation stays on the device list.
	cancelButton.setFocusable(false);
	cancelButton.setOnClickListener(new View.OnClickListener() {
	public void onClick(View v) {
	// Return Intent
	Intent intent = new Intent();
	intent.putExtra(EXTRA_DEVICE_ADDRESS, "cancel");
	setResult(2, intent);
	finish();
}
});
    
	// Initialize array adapter
	mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, this.res_layout_device_name);
    
	// Find and set up the ListView for newly discovered devices
	newDevicesListView = (ListView) findViewById(this.res_id_new_devices);
	// Scrolls to newly added devices while the list is already at its bottom.
	newDevicesListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
	newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
	newDevicesListView.setOnItemClickListener(mDeviceClickListener);
    
	// Register for broadcasts when a device is discovered
	IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
	this.registerReceiver(mReceiver, filter);
    
	// Register for broadcasts when discovery has finished
	filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
	// The same receiver serves both filters. The single unregisterReceiver in onDestroy removes
	// both registrations.
	this.registerReceiver(mReceiver, filter);
    
	// Get the local Bluetooth adapter
	mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    
	doDiscovery();
}
    
@Override
protected void onDestroy() {
	super.onDestroy();
     
	// Make sure we're not doing discovery anymore
	if (mBtAdapter != null) {
		mBtAdapter.cancelDiscovery();
	}
    
	// Unregister broadcast listeners
	this.unregisterReceiver(mReceiver);
}
    
/**
 * Start device discover with the BluetoothAdapter
 */
private void doDiscovery() {
	if (D) Log.d(TAG, "doDiscovery()");
		
	// Indicate scanning in the title
	this.setProgressBarIndeterminateVisibility(true);
	String messge1 = this.getResources().getText(this.res_string_scaning).toString();
	setTitle(messge1);
		
	mNewDevicesArrayAdapter.clear();
	// Both lists are cleared and filled together, so list entry n matches mDevicesArray entry n.
	bluetoothservice.getInstance().mDevicesArray.clear();
		
	Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
	// If there are paired devices, add each one to the ArrayAdapter
	if (pairedDevices.size() > 0) {
		findViewById(this.res_id_new_devices).setVisibility(View.VISIBLE);
		for (BluetoothDevice device : pairedDevices) {
			// Labels take the form "index: name", e.g. the third device becomes "2: name".
			int cnt = mNewDevicesArrayAdapter.getCount();
			mNewDevicesArrayAdapter.add(cnt + ": " + device.getName());

			bluetoothservice.getInstance().mDevicesArray.add(device.getName() + "\n" + device.getAddress());
		}
	}		
	// If we're already discovering, stop it
	if (mBtAdapter.isDiscovering()) {
		mBtAdapter.cancelDiscovery();
	}
	        
	// Request discover from BluetoothAdapter
	mBtAdapter.startDiscovery();
}
    
// The on-click listener for ListViews
private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
	// The position argument is unused; the index is parsed from the row text instead.
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
	// Cancel discovery because it's costly and we're about to connect
	mBtAdapter.cancelDiscovery();
        
	// The entry text starts with its list index followed by ':'
	String info = ((TextView) v).getText().toString();
	String messge1 = getResources().getText(res_string_nonefound).toString();
	// The none-found row has no index, so clicks on it do nothing.
	if(( !info.equals(messge1) ))
	{
		// The first ':' always belongs to the index prefix, so "2: a:b" yields "2" even when the
		// name contains colons.
		int nPos = info.indexOf(':');
		String address=info.substring(0, nPos);
		// Create the result Intent and include the entry index
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		
		// Set result and finish this Activity
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
};
    
// The BroadcastReceiver that listens for discovered devices and changes the title when discovery is finished
private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// When discovery finds a device
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			// Get the BluetoothDevice object from the Intent
			BluetoothDevice device = intent .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			// If it's already paired, skip it, because it's been listed already
			if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
				// Only an empty name is filtered; a null name still passes this check.
				if( !"".equals(device.getName()) ){
					int cnt = mNewDevicesArrayAdapter.getCount();
					mNewDevicesArrayAdapter.add(cnt + ": " + device.getName());

	                bluetoothservice.getInstance().mDevicesArray.add(device.getName() + "\n" + device.getAddress());                
				}
			}
			// When discovery is finished, change the Activity title
		}else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			setProgressBarIndeterminateVisibility(false);
			String messge = DeviceListActivity.this.getResources().getText(res_string_selectdevice).toString(); 
			setTitle(messge);
			// The placeholder row goes into the list only, not mDevicesArray, so the existing
			// indexes stay aligned.
			if (mNewDevicesArrayAdapter.getCount() == 0) {
				messge = getResources().getText(res_string_nonefound).toString();
				mNewDevicesArrayAdapter.add(messge);
			}
		}
	}
};

ListView newDevicesListView = null;

public void SelectPalyer() {
    // Uses the key-selected row. When nothing is selected, the method does nothing.
    View view = newDevicesListView.getSelectedView();
    if( view != null )
    {
		// Cancel discovery because it's costly and we're about to connect
		mBtAdapter.cancelDiscovery();
		
		// The entry text starts with its list index followed by ':'
		String info = ((TextView) view).getText().toString();
		String messge1 = this.getResources().getText(this.res_string_nonefound).toString();
		if(( !info.equals(messge1) ))
		{
			int nPos = info.indexOf(':');
			String address=info.substring(0, nPos);
			// Create the result Intent and include the entry index
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			
			// Set result and finish this Activity
			setResult(Activity.RESULT_OK, intent);
			finish();
		} 
    }
}

@Override
public boolean onKeyUp(int keyCode, KeyEvent event) {
    // Gamepad A confirms the selected row; all other keys get the default handling.
    switch (keyCode) {
        case KeyEvent.KEYCODE_BUTTON_A:
            SelectPalyer();
            return true;
    }
    return super.onKeyUp(keyCode, event);
}
}
