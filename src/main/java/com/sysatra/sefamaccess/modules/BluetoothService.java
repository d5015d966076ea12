/*
 * Declares the contract for the Bluetooth service as a CommandListener. It has connection state
 * codes and connect operations. It also has callbacks for adapter availability, discovery,
 * bonding, connection progress and failures, and cleanup of the connection and connected threads.
 */
package com.sysatra.sefamaccess.modules;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Set;

public interface BluetoothService extends CommandListener {
    //region Bluetooth states
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    //endregion Bluetooth states
    //region Bluetooth methods
    public void connectToDevice(String device);

    public void setState(BluetoothDevice device, int state);

    public int getState();

    public void onBluetoothNotSupported();

    public void onBluetoothEnabled();

    public void onBluetoothDisabled();

    public ObjectNode generateDeviceJson(BluetoothDevice device);

    public void onDiscoveryStarted();

    public void onDiscoveryFinished();

    public void onBondDevicesFound(Set<BluetoothDevice> devices);

    public void onDeviceFound(BluetoothDevice device);

    public void onDeviceBond(BluetoothDevice device);

    public void onBluetoothConnecting();

    /**
     * Declared to throw Exception, so callers must handle a failed socket connection themselves.
     */
    public void connectSocketToDevice(BluetoothDevice device, BluetoothSocket socket)
            throws Exception;

    public void onDeviceChanged(BluetoothDevice device);

    public void cleanConnectedThread();

    public void cleanConnectionThread();

    public void onDeviceOutOfrange(BluetoothDevice bluetoothDevice);

    public void onDeviceUnbond(BluetoothDevice bluetoothDevice);

    /**
     * Receives the request object along with the exception, so the failure can be reported against
     * the request that caused it.
     */
    public void onBluetoothConnectionFailed(JsonNode requestObject, Exception e);

    void onBluetoothConnectionLost(BluetoothDevice device);
    //endregion Bluetooth methods
}
