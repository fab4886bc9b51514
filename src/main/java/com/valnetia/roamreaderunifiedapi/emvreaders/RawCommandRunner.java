/*
 * Runs a caller-supplied hex command as Command.RawCommand through a CommandSender and relays
 * every callback to the caller unchanged, with one exception. For two fixed command strings, a
 * CardReaderGeneralError failure whose body parses as JSON is delivered as data instead.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class RawCommandRunner {
    private final CommandSender sender;
    /**
     * Set from the caller in execute before the send starts; the relaying callback reads it.
     */
    protected CommandCallback listener;

    RawCommandRunner(String hexCommand, int timeoutSeconds) {
        sender = new CommandSender(Command.RawCommand, hexCommand, timeoutSeconds);
    }

    public boolean isValidJson(byte[] data) {
        String fromBytes = null;
        // Null or empty data is not JSON. The bytes are decoded with the platform default charset
        // and tried first as an object, then as an array, so "[1,2]" passes on the second try.
        if (null != data && 0 < data.length) {
            try {
                fromBytes = new String(data);
                new JSONObject(fromBytes);
            } catch (JSONException exception) {
                try {
                    new JSONArray(fromBytes);
                } catch (JSONException arrayException) {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    private boolean isIgnorableError(ErrorCode errorCode, byte[] data) {
        // All three conditions must hold; any other failure is passed on as a failure.
        if (isSpecialDevice() && ErrorCode.CardReaderGeneralError == errorCode && isValidJson(data)) {
            return true;
        }

        return false;
    }

    private boolean isSpecialDevice() {
        // The stored text is compared case-insensitively, exactly as given, so a spaced form that
        // sendCommand would still accept does not match.
        return sender.getHexCommand().equalsIgnoreCase("FF88090700")
                || sender.getHexCommand().equalsIgnoreCase("FF88090600");
    }

    void execute(boolean openDevice, LandiReader landiProxy, CommandCallback callback) {
        listener = callback;
        sender.execute(openDevice, landiProxy, new CommandCallback() {
            @Override
            public void onData(Command command, byte[] data) {
                listener.onData(command, data);
            }

            @Override
            public void onFailure(Command command, ErrorCode errorCode, String message, byte[] data) {
                if (isIgnorableError(errorCode, data)) {
                    listener.onData(command, data);
                } else {
                    listener.onFailure(command, errorCode, message, data);
                }
            }

            @Override
            public void onCommandSent(Command command, String rawCommand) {
                listener.onCommandSent(command, rawCommand);
            }

            @Override
            public void onTimeout(Command command, String message) {
                listener.onTimeout(command, message);
            }

            @Override
            public void onProgress(Command command, ProgressMessage progressMessage, String message) {
                listener.onProgress(command, progressMessage, message);
            }
        });
    }
}
