/*
 * Bridges React Native calls to a Bluetooth background service and carries the service's answers
 * back to JavaScript. Each exposed method packs a flag and its arguments into an intent for
 * BluetoothServiceImpl and settles its promise once the start request is accepted. The real
 * outcomes arrive by one of two paths. Status text comes as local "BluetoothUpdate" broadcasts,
 * which are re-emitted as "bluetoothUpdate" events, and command results come through the listener
 * callbacks registered once the module has bound to the service. Enabling Bluetooth goes through a
 * system activity whose result returns in onActivityResult.
 */
package com.sysatra.sefamaccess.modules;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.sysatra.sefamaccess.bluetooth.command.Command;
import com.sysatra.sefamaccess.crash.SysatraCrashManager;

import java.util.HashMap;
import java.util.Map;

public class BluetoothModule extends ReactContextBaseJavaModule implements CommandRegistrationListener, ActivityEventListener {

    private static final String TAG = "BluetoothModule";

    public static final String ERROR_BLUETOOTH_NOT_SUPPORTED = "bluetooth_not_supported";
    public static final String BLUETOOTH_ON = "bluetooth_on";
    public static final String BLUETOOTH_OFF = "bluetooth_off";
    public static final String BLUETOOTH_DEVICE_CONNECTED = "bluetooth_device_connected";
    public static final String BLUETOOTH_DEVICE_DISCONNECTED = "bluetooth_device_disconnected";
    public static final String BLUETOOTH_CONNECTING = "bluetooth_connecting";
    public static final String BLUETOOTH_DEVICE_CONNECTING = "bluetooth_device_connecting";
    public static final String BLUETOOTH_DEVICE_CONNECTION_FAILED = "bluetooth_device_connection_failed";
    public static final String BLUETOOTH_DEVICE_UNBOND_SUCCESS = "bluetooth_device_unbond_success";
    public static final String BLUETOOTH_DEVICE_UNBOND_FAILED = "bluetooth_device_unbond_failed";

    public static final String BLUETOOTH_SEND_COMMAND_SUCCESS = "bluetooth_send_command_success";
    public static final String BLUETOOTH_SEND_COMMAND_FAILED = "bluetooth_send_command_failed";

    public static final String DISCOVERY_FINISH_TYPE = "discovery_finished";
    public static final String DISCOVERY_STARTED_TYPE = "discovery_started";
    public static final String BOND_DEVICES_FOUND = "bond_devices_found";
    public static final String DEVICE_FOUND = "device_found";
    public static final String UNBOND_DEVICE_FOUND = "unbond_device_found";
    public static final String BOND_DEVICE_FOUND = "bond_device_found";
    public static final String DEVICE_OUT_OF_RANGE = "device_out_of_range";

    private BluetoothServiceImpl bluetoothService;

    private BroadcastReceiver bluetoothReceiver;

    /**
     * Pending sendCommand promises keyed by command id, filled before the intent is sent and
     * emptied by the registration callbacks.
     */
    private SparseArray<Promise> commandsInRegistration = new SparseArray<>();

    /**
     * Source of command ids, incremented once per sendCommand call; after Integer.MAX_VALUE calls
     * it wraps to negative values, which SparseArray still accepts as keys.
     */
    private int commandCounter = 0;

    /**
     * Promise of the latest enableBluetooth call, held until onActivityResult answers it; a newer
     * call overwrites it.
     */
    private Promise bluetoothEnablePromise = null;

    /**
     * Request code that lets onActivityResult tell the enable-Bluetooth result apart from other
     * activity results.
     */
    private static final int REQUEST_ENABLE_BT = 34;

    /**
     * Receives the binding started in the constructor, so bluetoothService stays null until
     * onServiceConnected has run.
     */
    private ServiceConnection bluetoothServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The cast works only while the service returns its ServiceBinder from onBind; any
            // other binder would throw ClassCastException here.
            bluetoothService = ((BluetoothServiceImpl.ServiceBinder) serviceBinder).getService();
            // Registering here means command success and failure reach this module only after
            // binding has completed.
            bluetoothService.setCommandRegistrationListener(BluetoothModule.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Registers for activity results, then the broadcast receiver, then binds the service, so
     * status messages can be forwarded from the start.
     */
    public BluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        reactContext.addActivityEventListener(this);

        bluetoothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts without a "message" extra are dropped rather than emitted as null
                // events.
                if(intent.hasExtra("message")) {
                    String message = intent.getStringExtra("message");
                    sendEvent(message);
                }
            }
        };
        // LocalBroadcastManager delivers only broadcasts sent inside this app process with the
        // action "BluetoothUpdate".
        LocalBroadcastManager.getInstance(getReactApplicationContext())
                .registerReceiver(bluetoothReceiver, new IntentFilter("BluetoothUpdate"));

        initBluetoothService(reactContext);
    }

    private void initBluetoothService(ReactApplicationContext reactApplicationContext) {
        Intent bluetoothServiceIntent = new Intent(getReactApplicationContext(), BluetoothServiceImpl.class);

        // BIND_AUTO_CREATE creates the service if it is not already running; the call returns
        // before onServiceConnected fires.
        reactApplicationContext.bindService(bluetoothServiceIntent, bluetoothServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /**
     * Called when React Native drops this module (a reload builds a new one): the receiver and the
     * binding made in the constructor are released so that they don't add up.
     */
    @Override
    public void invalidate() {
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(bluetoothReceiver);
        getReactApplicationContext().unbindService(bluetoothServiceConnection);
        super.invalidate();
    }

    @Override
    public Map<String, Object> getConstants(){
        HashMap<String, Object> constants = new HashMap<>();
        return constants;
    }

    /**
     * Only asks the service to start discovery; the promise says nothing about devices found.
     */
    @ReactMethod
    public void startDiscovery(String param, Promise promise) {
        try{
            Log.d(TAG, "startDiscovery: Start discovery method");
            Intent bluetoothServiceIntent = new Intent(getReactApplicationContext(),
                    BluetoothServiceImpl.class);
            bluetoothServiceIntent.putExtra("startDiscovery", true);
            ComponentName serviceComponent = getReactApplicationContext().startService(bluetoothServiceIntent);

            // startService returns null when no matching service component can be found in the
            // app.
            if(serviceComponent == null){
                promise.reject("no_service_found", "no service found in application");
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
            SysatraCrashManager.saveException(e);
            promise.reject(e);
            return;
        }
        // Reached only when neither branch above rejected, because both return first, so the
        // promise is settled once.
        promise.resolve(null);
    }

    @ReactMethod
    public void getBoundDevices(Promise promise) {
        try{
            Intent bluetoothServiceIntent = new Intent(getReactApplicationContext(),
                    BluetoothServiceImpl.class);
            bluetoothServiceIntent.putExtra("getBoundDevices", true);
            ComponentName serviceComponent = getReactApplicationContext().startService(bluetoothServiceIntent);

            if(serviceComponent == null){
                promise.reject("no_service_found", "no service found in application");
                return;
            }
        }catch(Exception e){
            e.printStackTrace();
            SysatraCrashManager.saveException(e);
            promise.reject(e);
            return;
        }
        promise.resolve(null);
    }

    @ReactMethod
    public void sendCommand(String command, Promise promise) {
        try {
            // The id is taken and the promise stored before the intent goes out, so a quick
            // callback can still find it; the first call gets id 0, the next id 1.
            int commandId = commandCounter++;
            commandsInRegistration.append(commandId, promise);

            Intent bluetoothServiceIntent = new Intent(getReactApplicationContext(),
                    BluetoothServiceImpl.class);

            // The service gets the command text and its id, and reports back with that same id
            // through onCommandRegistrationSuccess or onCommandRegistrationFailed.
            bluetoothServiceIntent.putExtra("sendCommand", command);
            bluetoothServiceIntent.putExtra("commandId", commandId);

            ComponentName serviceComponent = getReactApplicationContext().startService(bluetoothServiceIntent);

            // When the service is found, the promise is left open here and settled later by a
            // registration callback.
            if(serviceComponent == null){
                promise.reject("no_service_found", "no service found in application");
            }
        } catch(Exception e) {
            e.printStackTrace();
            SysatraCrashManager.saveException(e);
            promise.reject(e);
        }
    }

    @ReactMethod
    public void enableBluetooth(Promise promise) {
        try {
            // Stored before the activity starts so onActivityResult can settle it; cleared again
            // if starting fails.
            bluetoothEnablePromise = promise;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the system to show its enable-Bluetooth prompt; the answer arrives through
            // onActivityResult with REQUEST_ENABLE_BT.
            getReactApplicationContext().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT, null);
        } catch(Exception e) {
            promise.reject(e);
            bluetoothEnablePromise = null;
        }
    }

    @ReactMethod
    public void isBluetoothSupported(Promise promise) {
        try {
            // getDefaultAdapter returns null on hardware without Bluetooth, which is reported as a
            // rejection instead of a false value.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                promise.reject("error", "bluetooth not supported");
                return;
            }
            promise.resolve(null);
        } catch(Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void isBluetoothEnabled(Promise promise) {
        try {
            // Checked first because isEnabled on a null adapter would throw.
            if (BluetoothAdapter.getDefaultAdapter() == null) {
                promise.reject("error", "bluetooth not supported");
                return;
            }
            Log.v(TAG, "startDiscovery: Bluetooth enabled ? " + BluetoothAdapter.getDefaultAdapter().isEnabled());
            // A switched-off adapter is reported as a rejection with "bluetooth disabled";
            // resolving with null means it is on.
            if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                promise.reject("error", "bluetooth disabled");
                return;
            }
            promise.resolve(null);
        } catch(Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public String stopDiscovery(String param){
        try{
            Log.d(TAG, "Stop discovery method");
            Intent bluetoothServiceIntent = new Intent(getReactApplicationContext(),
                    BluetoothServiceImpl.class);

            bluetoothServiceIntent.putExtra("stopDiscovery", true);

            ComponentName serviceComponent = getReactApplicationContext().startService(bluetoothServiceIntent);
            Log.d(TAG, serviceComponent != null ? "yes" : "no");
            return "BluetoothService";
        }catch(Exception e){
            Log.d(TAG, "An error occured");
            return "An error occured";
        }
    }

    @ReactMethod
    public void connectToDevice(String device, Promise promise) {
        try{
            Log.d(TAG, "connect to device method");
            Intent bluetoothServiceIntent = new Intent(getReactApplicationContext(),
                    BluetoothServiceImpl.class);
            bluetoothServiceIntent.putExtra("connectToDevice", true);
            bluetoothServiceIntent.putExtra("device", device);

            ComponentName serviceComponent = getReactApplicationContext().startService(bluetoothServiceIntent);
            if(serviceComponent == null){
                promise.reject("no_service_found", "no service found in application");
            } else {
                promise.resolve(device);
            }
        }catch(Exception e){
            promise.reject(e);
        }
    }

    @ReactMethod
    public void unbondDevice(String device, Promise promise) {
        try{
            Log.d(TAG, "unbond device method");
            Intent bluetoothServiceIntent = new Intent(getReactApplicationContext(),
                    BluetoothServiceImpl.class);
            // The service must read this exact key, "unboundDevice", with "device" naming the
            // target.
            bluetoothServiceIntent.putExtra("unboundDevice", true);
            bluetoothServiceIntent.putExtra("device", device);

            ComponentName serviceComponent = getReactApplicationContext().startService(bluetoothServiceIntent);
            if(serviceComponent == null){
                promise.reject("no_service_found", "no service found in application");
            } else {
                promise.resolve(device);
            }
        }catch(Exception e){
            e.printStackTrace();
            SysatraCrashManager.saveException(e);
            promise.reject(e);
        }
    }

    /**
     * Forwards each service message unchanged to JavaScript listeners of "bluetoothUpdate".
     */
    private void sendEvent(String message) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("bluetoothUpdate", message);
    }

    @Override
    public String getName() {
        return "BluetoothModule";
    }

    @Override
    public void onCommandRegistrationFailed(Command command, int commandId) {
        Promise promise = commandsInRegistration.get(commandId);
        if(promise != null) {
            promise.reject("command_not_sent", "Command not sent");
            commandsInRegistration.remove(commandId);
        }
    }

    @Override
    public void onCommandRegistrationSuccess(Command command, int commandId) {
        Promise promise = commandsInRegistration.get(commandId);
        if(promise != null) {
            promise.resolve(null);
            commandsInRegistration.remove(commandId);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if(requestCode == REQUEST_ENABLE_BT) {
            if(resultCode == Activity.RESULT_OK) {
                if(bluetoothEnablePromise != null) {
                    bluetoothEnablePromise.resolve(null);
                }
            } else {
                if(bluetoothEnablePromise != null) {
                    bluetoothEnablePromise.reject("BluetoothEnableRequestRefused", "BluetoothEnableRequestRefused");
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {

    }
}
