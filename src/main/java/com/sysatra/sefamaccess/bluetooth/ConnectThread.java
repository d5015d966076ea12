package com.sysatra.sefamaccess.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sysatra.sefamaccess.crash.SysatraCrashManager;
import com.sysatra.sefamaccess.modules.BluetoothService;
import com.sysatra.sefamaccess.modules.BluetoothServiceImpl;

import java.io.IOException;

/**
 * Opens the serial (SPP) socket to a device, then hands it to the service, which starts the
 * ConnectedThread on it.
 */
public class ConnectThread extends Thread {

    private final BluetoothDevice device;

    private final BluetoothService service;

    private final BluetoothSocket socket;

    public ConnectThread(BluetoothDevice device, BluetoothService service) throws IOException {
        this.device = device;
        this.service = service;
        this.socket = device.createRfcommSocketToServiceRecord(BluetoothServiceImpl.SPP_UUID);
    }

    @Override
    public void run() {
        service.setState(device, BluetoothService.STATE_CONNECTING);

        // Discovery slows the connection down
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();

        try {
            socket.connect();
        } catch (IOException e) {
            cancel();
            service.onBluetoothConnectionFailed(service.generateDeviceJson(device), e);
            return;
        }

        // The socket stays open: only the reference to this thread is dropped
        service.cleanConnectionThread();
        try {
            service.connectSocketToDevice(device, socket);
        } catch (Exception e) {
            SysatraCrashManager.saveException(e);
            service.onBluetoothConnectionFailed(service.generateDeviceJson(device), e);
        }
    }

    public void cancel() {
        try {
            socket.close();
        } catch (IOException e) {
            SysatraCrashManager.saveException(e);
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
