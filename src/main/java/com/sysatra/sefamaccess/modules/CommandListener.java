/*
 * Callbacks that report the outcome of a sent command: the device's response text on success, or
 * an integer error code on failure.
 */
package com.sysatra.sefamaccess.modules;

import com.sysatra.sefamaccess.bluetooth.command.Command;

public interface CommandListener{

    void onSendCommandExecuted(Command command, String response);

    void onSendCommandFailed(Command command, int errno);

}
