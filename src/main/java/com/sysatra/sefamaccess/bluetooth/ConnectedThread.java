package com.sysatra.sefamaccess.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.sysatra.sefamaccess.bluetooth.command.Command;
import com.sysatra.sefamaccess.crash.SysatraCrashManager;
import com.sysatra.sefamaccess.modules.BluetoothService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Talks to a connected device over its serial socket. Commands are sent one at a time as a line of
 * text, and the next line that the device sends back is the reply to the command sent. The thread
 * keeps reading, so it sees the device drop the link even when no command waits.
 */
public class ConnectedThread extends Thread {

    /**
     * Error codes of onSendCommandFailed
     */
    public static final int ERROR_WRITE = 1;
    public static final int ERROR_READ = 2;

    private final BluetoothService service;

    private final BluetoothDevice device;

    private final BluetoothSocket socket;

    private final BufferedReader input;

    private final OutputStream output;

    /**
     * Commands waiting for their reply; the head is the one written to the device
     */
    private final Queue<Command> commands = new ArrayDeque<>();

    private boolean stopped = false;

    private volatile boolean cancelled = false;

    public ConnectedThread(BluetoothService service, BluetoothDevice device, BluetoothSocket socket) throws IOException {
        this.service = service;
        this.device = device;
        this.socket = socket;
        this.input = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        this.output = socket.getOutputStream();
    }

    @Override
    public void run() {
        service.setState(device, BluetoothService.STATE_CONNECTED);
        try {
            String reply;
            while ((reply = input.readLine()) != null) {
                Command command;
                synchronized (this) {
                    command = commands.poll();
                    writeHead();
                }
                if (command != null) {
                    service.onSendCommandExecuted(command, reply);
                }
            }
        } catch (IOException e) {
            if (!cancelled) {
                SysatraCrashManager.saveException(e);
            }
        }

        synchronized (this) {
            stopped = true;
            // The command written gets no reply, and those behind it can't be written any more
            Command command = commands.poll();
            if (command != null) {
                service.onSendCommandFailed(command, ERROR_READ);
            }
            while ((command = commands.poll()) != null) {
                service.onSendCommandFailed(command, ERROR_WRITE);
            }
        }

        if (!cancelled) {
            service.onBluetoothConnectionLost(device);
            service.setState(device, BluetoothService.STATE_NONE);
        }
    }

    /**
     * Queue a command; it is written at once when no other command waits for its reply.
     * @return false once the link is closed
     */
    public synchronized boolean appendCommand(Command command) {
        if (stopped || cancelled) {
            return false;
        }
        commands.add(command);
        if (commands.size() == 1) {
            writeHead();
        }
        return true;
    }

    /**
     * Write the command at the head of the queue. One that can't be written is reported and the next
     * one is tried.
     */
    private void writeHead() {
        Command command;
        while ((command = commands.peek()) != null) {
            try {
                output.write((command.getCommand() + "\n").getBytes(StandardCharsets.UTF_8));
                output.flush();
                return;
            } catch (IOException e) {
                SysatraCrashManager.saveException(e);
                commands.remove();
                service.onSendCommandFailed(command, ERROR_WRITE);
            }
        }
    }

    public void cancel() {
        cancelled = true;
        interrupt();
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
