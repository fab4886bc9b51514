/*
 * Sends one hex command to the card reader through the communication manager and reports the
 * outcome to a CommandCallback. execute checks the command and the connection and may first open
 * the device asynchronously. sendCommand then converts the hex to bytes and calls exchangeData
 * with this object as the communication callback. Replies arrive later in onReceive, onError,
 * onTimeout and onProgress, which parse or map them and forward them to the listener field; that
 * field is set in sendCommand, so those methods rely on a send having happened first.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.landicorp.emv.comm.api.CommunicationCallBack;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.List;

class CommandSender extends ProgressMessageMapper implements CommunicationCallBack {
    private final int timeoutMillis;
    private final String hexCommand;
    private final Command command;
    /**
     * Set from the callback in sendCommand; the asynchronous callback methods below read it.
     */
    protected CommandCallback listener;
    private static final String TAG = CommandSender.class.getSimpleName();

    CommandSender(Command command, String rawCommand, int timeoutSeconds) {
        this.command = command;
        this.hexCommand = rawCommand;
        // For example, 30 seconds becomes 30000, the value passed to exchangeData.
        timeoutMillis = timeoutSeconds * 1000;
    }

    void execute(final boolean openDevice, LandiReader landiProxy, CommandCallback callback) {
        if (null == hexCommand) {
            callback.onFailure(getCommand(), ErrorCode.InvalidParameters, "", null);
            return;
        }

        final CommunicationManagerBase manager;
        if (landiProxy == null) {
            manager = null;
        } else {
            manager = landiProxy.mCommManager;
        }

        if (null == manager || !manager.isConnected()) {
            callback.onFailure(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
            return;
        }

        // landiProxy is non-null here, since a non-null manager came from it. Opening is
        // asynchronous; only OPEN_DEVICE_SUCCESS leads to the send, and any other result,
        // including UNKNOWN, is reported as not connected.
        if (openDevice) {
            LogUtils.write(TAG, "openDevice::" + openDevice);
            landiProxy.startOpenDeviceTask(new LandiReader.OpenDeviceListener() {
                @Override
                public void onOpenResult(OpenDeviceResult result) {
                    switch (result) {
                        case OPEN_DEVICE_SUCCESS:
                            sendCommand(hexCommand, manager, callback);
                            break;

                        default:
                            callback.onFailure(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
                            break;
                    }
                }
            });
        } else {
            sendCommand(hexCommand, manager, callback);
        }
    }

    /**
     * method to get command
     */
    public Command getCommand() {
        return command;
    }

    /**
     * Method to get hex command
     */
    public String getHexCommand() {
        return hexCommand;
    }

    /**
     * Method to handle errors
     */
    @Override
    public void onError(int msgInt, String msg) {
        LogUtils.write(TAG, "onError::msgInt::" + msgInt + "::msg::" + msg);
        ErrorCode error = ErrorCode.getEnum(msgInt);

        // Code 12 is dropped without notifying the listener.
        if (12 == msgInt) {
            return;
        }

        // these codes are reported as a lost connection to the reader
        if (20 == msgInt ||
                17 == msgInt ||
                16 == msgInt ||
                15 == msgInt ||
                14 == msgInt ||
                -10 == msgInt
                        && msg.equals("usb device unpluged")) {
            // Because && binds tighter than ||, the message check applies only to -10; codes 20,
            // 17, 16, 15 and 14 are remapped whatever the message.
            error = ErrorCode.CardReaderNotConnected;
        }

        listener.onFailure(getCommand(), error, msg, null);
    }

    /**
     * Method to handle device data received
     */
    @Override
    public void onReceive(byte[] data) {
        LogUtils.write(TAG, "onReceive::data::" + ByteUtil.bytesToHex(data));

        try {
            // The parser throws for null or under two bytes; that, and any other exception in this
            // block, becomes a single InvalidCommandResponse failure.
            ResponseParser handler = new ResponseParser(data);
            ErrorCode errorCode = handler.getErrorCode();
            // Status 9000 and the three listed card and key errors are delivered as data; the body
            // is null when the response was only the status word.
            if (handler.isSuccess() || ErrorCode.CardNotYetValid == errorCode
                    || ErrorCode.RSAKeyNotFound == errorCode
                    || ErrorCode.CardExpired == errorCode) {
                listener.onData(getCommand(), handler.getBody());
            } else {
                listener.onFailure(getCommand(), handler.getErrorCode(), "Error Message: " + handler.getStatusWord(), handler.getBody());
            }
        } catch (Exception exception) {
            LogUtils.write(TAG, exception);
            listener.onFailure(getCommand(), ErrorCode.InvalidCommandResponse, "received empty response", null);
        }
    }

    /**
     * Method for when sending command is OK
     */
    @Override
    public void onSendOK() {
        // Only logs; the callback already got onCommandSent before the exchange.
        LogUtils.write(TAG, "Send OK");
    }

    /**
     * Method for when it times out
     */
    @Override
    public void onTimeout() {
        LogUtils.write(TAG, "onTimeout");
        listener.onTimeout(getCommand(), "Timeout exceeded");
    }

    /**
     * Method to send command to device
     */
    private void sendCommand(String rawCommand, CommunicationManagerBase manager, CommandCallback callback) {
        if (manager == null) {
            callback.onFailure(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
            return;
        }

        // Spaces are stripped first, so "01 02" sends bytes 1 and 2; empty or invalid hex fails
        // with InvalidParameters.
        List<Byte> list = ByteUtil.hexStringToBytes(rawCommand.replaceAll(" ", ""));
        if (null != list && 0 < list.size()) {
            callback.onCommandSent(getCommand(), rawCommand);
            // Assigned before exchangeData, which gets this object as its callback, so the
            // callback methods that read listener find it set.
            listener = callback;

            LogUtils.write(TAG, "sendCmd::timeout" + timeoutMillis);

            int rc = manager.exchangeData(list, timeoutMillis, this);
            // 0 means the exchange started. -2 is reported as not connected, and any other code,
            // listed or not, as busy, with a DeviceBusy progress message first.
            switch (rc) {
                case 0:
                    break;
                case -4:
                case -3:
                case -1:
                default:
                    listener.onProgress(command, ProgressMessage.DeviceBusy, null);
                    callback.onFailure(getCommand(), ErrorCode.CardReaderBusy, "", null);
                    break;
                case -2:
                    callback.onFailure(getCommand(), ErrorCode.CardReaderNotConnected, "", null);
                    break;
            }
        } else {
            callback.onFailure(getCommand(), ErrorCode.InvalidParameters, "", null);
        }
    }

    /**
     * Method to override object toString()
     */
    @Override
    public String toString() {
        return command.toString();
    }

    /**
     * Method to override object equals()
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;

        // Equality rests on the command alone, so two senders with different hex text but the same
        // command are equal.
        CommandSender other = (CommandSender) obj;
        return getCommand() == other.getCommand();
    }

    @Override
    public void onProgress(byte[] progressCode) {
        // The progress bytes, as uppercase hex, select the ProgressMessage through the inherited
        // toProgressMessage and are also passed on as raw text.
        String code = ByteUtil.bytesToHex(progressCode);
        LogUtils.write(TAG, "onProgress: " + code);
        listener.onProgress(command, toProgressMessage(code), code);
    }
}
