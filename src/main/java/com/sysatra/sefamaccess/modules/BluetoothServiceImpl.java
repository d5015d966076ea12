package com.sysatra.sefamaccess.modules;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sysatra.sefamaccess.bluetooth.ConnectThread;
import com.sysatra.sefamaccess.bluetooth.ConnectedThread;
import com.sysatra.sefamaccess.bluetooth.command.Command;
import com.sysatra.sefamaccess.crash.SysatraCrashManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Android service that turns Bluetooth adapter events and client requests into JSON messages.
 * Every message goes out as a local broadcast with action "BluetoothUpdate", and its "message"
 * extra holds an object whose "type" field says what happened.
 */
public class BluetoothServiceImpl extends Service implements BluetoothService{

    /**
     * Request intent
     */
    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Tag
     */
    private static final String TAG = "BluetoothServiceImpl";

    /**
     * UUID SPP (serial port profile)
     */
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Bluetooth adapter
     */
    private static BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Bluetooth Off states
     */
    private static List<Integer> BLUETOOTH_OFF_STATES = new ArrayList<Integer>(){{
        // Both the turning-off and off states count as disabled, so clients get "bluetooth_off" as
        // soon as shutdown begins.
        add(BluetoothAdapter.STATE_TURNING_OFF);
        add(BluetoothAdapter.STATE_OFF);
    }};

    /**
     * Returns the service instance itself, so callers can only use it within the same process.
     */
    public class ServiceBinder extends Binder{
        public BluetoothServiceImpl getService(){
            return BluetoothServiceImpl.this;
        }
    }

    /**
     * Connectivity thread
     */
    private ConnectThread mConnectThread;

    /**
     * Connected thread
     */
    private ConnectedThread mConnectedThread;

    /**
     * Commands registration listener
     */
    private CommandRegistrationListener commandRegistrationListener;

    /**
     * Bluetooth device we are currently bonding with, connected once the bond is made
     */
    private BluetoothDevice deviceBounding = null;

    /**
     * Current connection state
     */
    private int mState = STATE_NONE;

    /**
     * Receives events from the bluetooth adapter and forwards them to the main application
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Turns adapter and device broadcasts into client messages. Only actions in the filter
        // built in onCreate reach here, so ACTION_PAIRING_REQUEST ends in the default branch and
        // ACTION_ACL_DISCONNECT_REQUESTED is never delivered through this registration.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "onReceive : new message from bluetooth adapter " + action);

            if (action == null)
                return;

            switch (action) {
                case BluetoothDevice.ACTION_FOUND: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    onDeviceFound(device);
                    break;
                }
                case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                case BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    onBluetoothDeviceConnectionLost(device);
                    break;
                }
                case BluetoothDevice.ACTION_BOND_STATE_CHANGED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    int previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
                    int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                    // A change away from bonded means the bond was removed. It is checked first,
                    // so that change never reaches the auto-connect below.
                    if (previousBondState == BluetoothDevice.BOND_BONDED) {
                        onDeviceUnbond(device);
                        break;
                    }

                    // Every new bond is reported. A connection follows only when the address
                    // matches the device passed to bondToDevice.
                    if (bondState == BluetoothDevice.BOND_BONDED) {
                        onDeviceBond(device);

                        // connect to the device we asked to bond with
                        if (device != null && deviceBounding != null
                                && device.getAddress().equals(deviceBounding.getAddress())) {
                            connect(device);
                        }
                    }
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                    Log.d(TAG, "BroadcastReceiver: BluetoothAdapter.ACTION_DISCOVERY_STARTED");
                    onDiscoveryStarted();
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    onDiscoveryFinished();
                    break;
                case BluetoothAdapter.ACTION_STATE_CHANGED: {
                    // The fallback 0 matches none of the adapter state constants, so an intent
                    // without the extra is ignored.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                    if (BLUETOOTH_OFF_STATES.contains(state)) {
                        onBluetoothDisabled();
                        break;
                    }

                    if (state == BluetoothAdapter.STATE_TURNING_ON) {
                        onBluetoothConnecting();
                        break;
                    }

                    if (state == BluetoothAdapter.STATE_ON) {
                        onBluetoothEnabled();
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Each intent performs at most one request; when several extras are present, the first match
     * in this order wins. START_STICKY can restart the service with a null intent, which is why
     * that case does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Service started");
        if (intent != null) {
            if (intent.hasExtra("startDiscovery")) {
                startDiscovery();
            } else if (intent.hasExtra("stopDiscovery")) {
                stopDiscovery();
            } else if (intent.hasExtra("getBoundDevices")) {
                getBondDevices();
            } else if (intent.hasExtra("connectToDevice") && intent.hasExtra("device") && intent.getStringExtra("device") != null) {
                connectToDevice(intent.getStringExtra("device"));
            } else if (intent.hasExtra("sendCommand") && intent.getStringExtra("sendCommand") != null) {
                // If no commandId is given, the registration callbacks receive 0.
                sendCommandToDevice(intent.getStringExtra("sendCommand"), intent.getIntExtra("commandId", 0));
            } else if (intent.hasExtra("unboundDevice") && intent.hasExtra("device") && intent.getStringExtra("device") != null) {
                unboundDevice(intent.getStringExtra("device"));
            }
        }
        return START_STICKY;
    }

    /**
     * The receiver registered here is unregistered in onDestroy; the two calls must stay paired to
     * avoid leaking it.
     */
    @Override
    public void onCreate() {
        Log.d(TAG, "Service created");
        super.onCreate();

        // setup intent filter of actions that we are looking for
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);

        registerReceiver(mReceiver, filter);
    }

    /**
     * Set command registration listener
     * @param commandRegistrationListener
     */
    public void setCommandRegistrationListener(CommandRegistrationListener commandRegistrationListener){
        this.commandRegistrationListener = commandRegistrationListener;
    }

    /**
     * Get bond devices
     * Send a message from service with a list of bounded devices if succeed then when done.
     * Send a message instead if Bluetooth is off or not present on device.
     */
    private void getBondDevices(){

        // The adapter is null on devices without Bluetooth hardware.
        if (mAdapter == null) {
            onBluetoothNotSupported();
            return;
        }

            Log.v(TAG, "Bluetooth enabled ? " + mAdapter.isEnabled());
            if (!mAdapter.isEnabled()) {
                onBluetoothDisabled();
                return;
            }

            // The list is sent even when it is empty, so clients always receive a
            // "bond_devices_found" reply.
            sendBondedDevices();

    }

    private void stopDiscovery(){
        if (mAdapter == null) {
            onBluetoothNotSupported();
            return;
        }
        mAdapter.cancelDiscovery();
    }

    /**
     * Start discovery
     * Ask the adapter to start discover all bluetooth devices possible
     * Send a message instead if Bluetooth is off or not present on device.
     */
    private void startDiscovery(){
        Log.d(TAG, "startDiscovery: start discovery requested");
        if (mAdapter == null) {
            onBluetoothNotSupported();
            return;
        }
            Log.v(TAG, "startDiscovery: Bluetooth enabled ? " + mAdapter.isEnabled());
            if (!mAdapter.isEnabled()) {
                onBluetoothDisabled();
                return;
            }

        // Send bond devices first
        getBondDevices();

        // Send discoverable devices
        mAdapter.cancelDiscovery();
        mAdapter.startDiscovery();
    }

    /**
     * Get Bonded devices
     * Send bounded devices
     */
    private void sendBondedDevices(){
        onBondDevicesFound(mAdapter.getBondedDevices());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Send a message to main application.
     * Json should be clear enough about the type of message.
     * @param message
     */
    private void sendMessage(String message){
        try {
            // built the intent
            Intent intent = new Intent("BluetoothUpdate");
            intent.putExtra("message", message);

            // send it
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }catch(Exception e){
            e.printStackTrace();
            SysatraCrashManager.saveException(e);
        }
    }

    /**
     * Send a message to main application that the discovery even has started
     */
    @Override
    public void onDiscoveryStarted(){
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "discovery_started");
        sendMessage(objectNode.toString());
    }

    /**
     * Send a message to main application that the discovery even has stopped
     */
    @Override
    public void onDiscoveryFinished(){
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "discovery_finished");
        sendMessage(objectNode.toString());
    }

    /**
     * Build the json describing a device (address, name and bond state).
     * @param device
     */
    @Override
    public ObjectNode generateDeviceJson(BluetoothDevice device){
        // built up the json
        ObjectNode obj = new ObjectMapper().createObjectNode();
        obj.put("address", device.getAddress());
        obj.put("name", device.getName());

        switch(device.getBondState()){
            case BluetoothDevice.BOND_BONDED:
                obj.put("bondState", "bonded");
                break;
            case BluetoothDevice.BOND_BONDING:
                obj.put("bondState", "bonding");
                break;
            case BluetoothDevice.BOND_NONE:
                obj.put("bondState", "none");
                break;
        }

        return obj;
    }

    /**
     * Send a message to main application that a device has been found.
     * Json should be clear enough about the type of message.
     * @param device
     */
    @Override
    public void onDeviceFound(BluetoothDevice device){

        if(device == null)
            return;

        // built up the json
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "device_found");
        objectNode.set("device", generateDeviceJson(device));

        sendMessage(objectNode.toString());
    }

    /**
     * Send a message to main application that a connection has been lost
     * @param device
     */
    public void onBluetoothDeviceConnectionLost(BluetoothDevice device){

        if(device == null)
            return;

        // built up the json
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_device_disconnected");
        objectNode.set("device", generateDeviceJson(device));

        sendMessage(objectNode.toString());

    }

    /**
     * Send a message to main application the full list of bounded devices.
     * Json should be clear enough about the type of message.
     * @param devices
     */
    @Override
    public void onBondDevicesFound(Set<BluetoothDevice> devices){

        if(devices == null)
            return;

        // built up the json
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bond_devices_found");
        ObjectNode bluetoothDevicesJson = new ObjectMapper().createObjectNode();

        // iterate through devices
        for(BluetoothDevice d : devices){
            // Keyed by address, so "devices" is a JSON object, not an array; each bonded address
            // appears once.
            bluetoothDevicesJson.set(d.getAddress(), generateDeviceJson(d));
        }

        objectNode.set("devices", bluetoothDevicesJson);

        sendMessage(objectNode.toString());
    }

    /**
     * Send a message to main application that a device is out of range
     * @param device
     */
    @Override
    public void onDeviceOutOfrange(BluetoothDevice device){
        if(device == null)
            return;

        // built up the json
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "device_out_of_range");
        objectNode.set("device", generateDeviceJson(device));

        sendMessage(objectNode.toString());
    }

    /**
     * Send a message to main application that Bluetooth isn't supported
     */
    @Override
    public void onBluetoothNotSupported(){
        // Builds the same intent shape as sendMessage.
        try {
            // built the intent
            Intent intent = new Intent("BluetoothUpdate");
            ObjectNode objectNode = new ObjectMapper().createObjectNode();
            objectNode.put("type", "bluetooth_not_supported");
            intent.putExtra("message", objectNode.toString());

            // send it
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }catch(Exception e){
            e.printStackTrace();
            SysatraCrashManager.saveException(e);
        }
    }

    /**
     * Send a message to main application about Bluetooth status.
     * Json should be clear enough about the type of message.
     */
    @Override
    public void onBluetoothDisabled(){
        try {
            // built the intent
            Intent intent = new Intent("BluetoothUpdate");
            ObjectNode objectNode = new ObjectMapper().createObjectNode();
            objectNode.put("type", "bluetooth_off");
            intent.putExtra("message", objectNode.toString());

            // send it
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }catch(Exception e){
            e.printStackTrace();
            SysatraCrashManager.saveException(e);
        }
    }

    @Override
    public void onBluetoothEnabled(){
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_on");
        sendMessage(objectNode.toString());
    }

    @Override
    public void onBluetoothConnecting(){
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_connecting");
        sendMessage(objectNode.toString());
    }

    @Override
    public void onDeviceUnbond(BluetoothDevice device){

        if(device == null)
            return;

        // built up the json
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "unbond_device_found");
        objectNode.set("device", generateDeviceJson(device));

        sendMessage(objectNode.toString());
    }

    @Override
    public void onDeviceBond(BluetoothDevice device){

        if(device == null)
            return;

        // built up the json
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bond_device_found");
        objectNode.set("device", generateDeviceJson(device));

        sendMessage(objectNode.toString());
    }

    @Override
    public void onDeviceChanged(BluetoothDevice device){

    }

    /**
     * Set the current state of the connection
     * @param state  An integer defining the current connection state
     */
    @Override
    public void setState(BluetoothDevice device, int state){
        // Every value is stored, but only connected and connecting produce a message.
        mState = state;

        if(mState == STATE_CONNECTED){
            onBluetoothDeviceConnected(generateDeviceJson(device));
        }else if(mState == STATE_CONNECTING) {
            onBluetoothDeviceConnecting(generateDeviceJson(device));
        }
    }

    /**
     * Return the current connection state
     */
    @Override
    public int getState(){
        return mState;
    }

    public void onBluetoothDeviceConnected(JsonNode deviceJson){
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_device_connected");
        objectNode.set("device", deviceJson);
        sendMessage(objectNode.toString());
    }

    public void onBluetoothDeviceConnecting(JsonNode deviceJson){
        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_device_connecting");
        objectNode.set("device", deviceJson);
        sendMessage(objectNode.toString());
    }

    @Override
    public void onBluetoothConnectionFailed(JsonNode deviceJson, Exception e){

        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_device_connection_failed");
        objectNode.set("device", deviceJson);
        objectNode.put("errorTrace", Log.getStackTraceString(e));
        sendMessage(objectNode.toString());
    }

    /**
     * Used when the request could not be parsed. The raw request string is sent under "deviceJson"
     * instead of a parsed "device" object.
     */
    public void onBluetoothConnectionFailed(String deviceJson, Exception e){

        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_device_connection_failed");
        objectNode.put("deviceJson", deviceJson);
        objectNode.put("errorTrace", Log.getStackTraceString(e));
        sendMessage(objectNode.toString());
    }

    public void onBluetoothUnbondSuccess(JsonNode deviceJson){

        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_device_unbond_success");
        objectNode.set("device", deviceJson);
        sendMessage(objectNode.toString());
    }

    /**
     * On failure the device is reported under "deviceJson", while success uses "device". Clients
     * have to read both keys.
     */
    public void onBluetoothUnbondFailed(JsonNode deviceJson){

        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_device_unbond_failed");
        objectNode.set("deviceJson", deviceJson);
        sendMessage(objectNode.toString());
    }

    public void onBluetoothUnbondFailed(String deviceJson){

        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_device_unbond_failed");
        objectNode.put("deviceJson", deviceJson);
        sendMessage(objectNode.toString());
    }

    /**
     * Send a message to main application that the connection with the bluetooth device has been lost
     * @param device
     */

    @Override
    public void onBluetoothConnectionLost(BluetoothDevice device){

        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_device_disconnected");
        objectNode.set("device", generateDeviceJson(device));
        sendMessage(objectNode.toString());
    }

    /**
     * The PIN is set before createBond so that it is in place when pairing starts. deviceBounding
     * is set before the call so that the bond-state broadcast can match it. A refused request
     * clears it and reports the failure to the caller.
     */
    public void bondToDevice(BluetoothDevice device) throws Exception{
        device.setPin("0".getBytes("UTF-8"));

        deviceBounding = device;
        if(!device.createBond()) {
            deviceBounding = null;
            throw new Exception("bounding exception");
        }
    }

    /**
     * Connect to a given device
     * This action makes some additional requests inside of it like getting the device from the
     * adapter (which communicates with the bluetooth BT services)
     * @param deviceJson
     */
    @Override
    public void connectToDevice(String deviceJson){

        // Expects a request of the form {"device":{"address":"..."}}. A missing field, or an
        // address that getRemoteDevice rejects, throws and is reported with the raw string. A
        // bonded device connects at once. Any other device is bonded first, and the receiver
        // connects it once the bond completes.
        try {

            JsonNode jsonNode = new ObjectMapper().readTree(deviceJson);

            // get device given his address
            BluetoothDevice d = mAdapter.getRemoteDevice(jsonNode.get("device").get("address").asText());

            if(d == null){
                onBluetoothConnectionFailed(jsonNode, new Exception());
                return;
            }

            if(d.getBondState() == BluetoothDevice.BOND_BONDED){
                connect(d);
            }else{
                bondToDevice(d);
            }

        } catch (Exception e) {
            onBluetoothConnectionFailed(deviceJson, e);
        }
    }

    /**
     * Unbound a given bluetooth device
     * @param deviceJson
     */
    public void unboundDevice(String deviceJson){
        // removeBond is a hidden BluetoothDevice method, so it is called through reflection. If it
        // cannot be found or invoked, or refuses, "bluetooth_device_unbond_failed" is sent and the
        // threads below are left untouched.
        try {

            JsonNode jsonNode = new ObjectMapper().readTree(deviceJson);

            // get device given his address
            BluetoothDevice d = mAdapter.getRemoteDevice(jsonNode.get("device").get("address").asText());

            if(d == null){
                onBluetoothUnbondFailed(jsonNode);
                return;
            }

            Method m = d.getClass().getMethod("removeBond", (Class[]) null);
            if (!(Boolean) m.invoke(d, (Object[]) null)) {
                onBluetoothUnbondFailed(jsonNode);
                return;
            }

            // Only threads that belong to the unbonded address are dropped; a connection to any
            // other device is kept.
            if(mConnectThread != null && mConnectThread.getDevice() != null && mConnectThread.getDevice().getAddress().equals(jsonNode.get("device").get("address").asText())){
                // cancel and clean connect thread if needed
                mConnectThread.cancel();
                cleanConnectionThread();
            }

            if(mConnectedThread != null && mConnectedThread.getDevice() != null && mConnectedThread.getDevice().getAddress().equals(jsonNode.get("device").get("address").asText())){
                cleanConnectedThread();
            }

            onBluetoothUnbondSuccess(jsonNode);

        } catch (Exception e) {
            onBluetoothUnbondFailed(deviceJson);
        }
    }

    /**
     * Clean connection thread
     */
    @Override
    public void cleanConnectionThread(){
        // Only the reference is cleared; cancel is not called here, unlike in
        // cleanConnectedThread.
        mConnectThread = null;
    }

    /**
     * Clean connected thread
     */
    @Override
    public void cleanConnectedThread(){

        // check if connected thread is right
        if(mConnectedThread != null)
            mConnectedThread.cancel();

        // remove previous socket
        this.mConnectedThread = null;
    }

    /**
     * Connect the main socket to the device
     * Create the connected thread after cancelling any running thread
     * @param device
     * @param socket
     * @throws Exception
     */
    @Override
    public synchronized void connectSocketToDevice(BluetoothDevice device, BluetoothSocket socket) throws Exception {

            // Synchronized together with connect, so the two never swap threads at the same time.
            // The old threads are cancelled before the new one starts, which leaves a single data
            // stream per service.
            Log.d(TAG, "connected");

            // cancel threads
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }

            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            // thread creating the socket with a data stream (send commands/receive responses)
            mConnectedThread = new ConnectedThread(this, device, socket);
            mConnectedThread.start();

    }

    /**
     * Connect to a bluetooth device using the connect thread
     * @param device
     */
    public synchronized void connect(BluetoothDevice device) {

        // A pending connect thread is cancelled only while the state is STATE_CONNECTING; in any
        // other state the reference is simply replaced. Any existing connected thread is always
        // cancelled first.
        try {

            Log.d(TAG, "connect to: " + device);

            // Cancel any thread attempting to make a connection
            if (mState == STATE_CONNECTING) {
                if (mConnectThread != null) {
                    mConnectThread.cancel();
                    mConnectThread = null;
                }
            }

            if (mConnectedThread != null) {
                mConnectedThread.cancel();
                mConnectedThread = null;
            }

            // Start the thread to connect with the given device
            mConnectThread = new ConnectThread(device, this);
            mConnectThread.start();

        }catch(Exception e){
            e.printStackTrace();
            SysatraCrashManager.saveException(e);
            // Failures are reported with the device's JSON so the client can tell which connection
            // failed.
            onBluetoothConnectionFailed(generateDeviceJson(device), e);
        }

    }

    /**
     * Without a registered listener, registration results are dropped silently.
     */
    private void onSendCommandRequestFailed(Command command, int idx){
        if(commandRegistrationListener != null)
            commandRegistrationListener.onCommandRegistrationFailed(command, idx);
    }

    private void onSendCommandRequestReceived(Command command, int idx){
        if(commandRegistrationListener != null)
            commandRegistrationListener.onCommandRegistrationSuccess(command, idx);
    }

    @Override
    public void onSendCommandExecuted(Command command, String response){


        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_send_command_success");
        objectNode.set("command", command.toJson());
        objectNode.put("response", response);
        sendMessage(objectNode.toString());
    }

    @Override
    public void onSendCommandFailed(Command command, int errno){

        ObjectNode objectNode = new ObjectMapper().createObjectNode();
        objectNode.put("type", "bluetooth_send_command_failed");
        objectNode.set("command", command.toJson());

        ObjectNode objectNodeError = new ObjectMapper().createObjectNode();
        // The numeric failure code is nested under error.code rather than placed at the top level.
        objectNodeError.put("code", errno);
        objectNode.set("error", objectNodeError);
        sendMessage(objectNode.toString());
    }

    /**
     * Send a command to a device;
     * @param commandJson
     */
    public void sendCommandToDevice(String commandJson, int idx){

        // Success here only means the command was queued by appendCommand. The actual result
        // arrives later through onSendCommandExecuted or onSendCommandFailed. If there is no
        // connected thread, the request counts as failed.
        try {
            // create command from json
            Command command = Command.fromJson(commandJson);

            if (mConnectedThread != null && mConnectedThread.appendCommand(command)) {
                onSendCommandRequestReceived(command, idx);
            } else {
                onSendCommandRequestFailed(command, idx);
            }

        }catch(Exception e){
            e.printStackTrace();
            SysatraCrashManager.saveException(e);
            // Parsing failed, so there is no command object; listeners receive null together with
            // the caller's id.
            onSendCommandRequestFailed(null, idx);
        }
    }

}
