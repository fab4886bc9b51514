/*
 * Receives the outcomes of a reader command from CommandSender: a response body, a failure with
 * error code and optional decoded body, the hex text once sent, a timeout, or a progress message.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

interface CommandCallback {
    void onData(Command command, byte[] data);
    void onFailure(Command command, ErrorCode errorCode, String failureMessage, byte[] decodedData);
    void onCommandSent(Command command, String rawCommand);
    void onTimeout(Command command, String message);
    void onProgress(Command command, ProgressMessage progress, String rawMessage);
}
