/*
 * Callbacks that report whether a command was accepted into the sending queue, passing back the
 * caller's id so the result can be matched to its request.
 */
package com.sysatra.sefamaccess.modules;

import com.sysatra.sefamaccess.bluetooth.command.Command;

public interface CommandRegistrationListener{

    void onCommandRegistrationSuccess(Command command, int id);

    /**
     * The command can be null when the request could not be turned into a command at all.
     */
    void onCommandRegistrationFailed(Command command, int id);
}
