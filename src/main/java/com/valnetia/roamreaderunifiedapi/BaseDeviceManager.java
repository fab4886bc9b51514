/*
 * Shared plumbing for device managers: it builds error response maps and delivers responses,
 * progress and connection status to callbacks. Delivery is either direct or through the main
 * looper, depending on RoamReaderUnifiedAPI.postResponseOnUIThread(). It also registers a receiver
 * for headset-plug and becoming-noisy broadcasts. It supplies stub DisplayControl and
 * KeyPadControl objects whose every method answers NOT_SUPPORTED_BY_READER. Responses and progress
 * are dropped until isInitialized is true, while registered ProgressHandlers receive every
 * progress message after the per-call handler.
 */
package com.valnetia.roamreaderunifiedapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.DeviceStatusHandler;
import com.valnetia.roamreaderunifiedapi.callback.ProgressHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

/**
 * Base DeviceManager responsible for common utility methods of the DeviceManagers
 *
 */

public abstract class BaseDeviceManager implements DeviceManager
{
    /**
     * Tag for the null-status-handler log in postDeviceStatusOnUiThread; notifyHandlerOfError
     * builds its own tag from the same class name.
     */
    private static final String logTag = BaseDeviceManager.class.getSimpleName();

    /**
     * Kept free of duplicates by registerProgressHandler; notifyProgressHandlers calls each entry
     * in registration order.
     */
    private final List<ProgressHandler> progressHandlers = new ArrayList<>();
    /**
     * Only read in this class: while false, postResponseOnUiThread and postProgressOnUiThread
     * return without calling anything, so a subclass has to set it true.
     */
    protected boolean isInitialized;

    /**
     * The command is typed Object so any identifier fits. For example, Command.DisplayControl with
     * NOT_SUPPORTED_BY_READER yields {Command=DisplayControl, ResponseCode=Error,
     * ErrorCode=NOT_SUPPORTED_BY_READER}, iterated in Parameter declaration order.
     */
    protected EnumMap<Parameter, Object> createErrorResponseMap(final Object command, final ErrorCode errorCode)
    {
        EnumMap<Parameter, Object> errorResponseData = new EnumMap<>(Parameter.class);
        errorResponseData.put(Parameter.Command, command);
        errorResponseData.put(Parameter.ResponseCode, ResponseCode.Error);
        errorResponseData.put(Parameter.ErrorCode, errorCode);
        return errorResponseData;
    }

    /**
     * Calls onResponse synchronously on the caller's thread, skipping both the isInitialized gate
     * and the main-looper posting used by postResponseOnUiThread; a null handler only produces a
     * log line.
     */
    protected void notifyHandlerOfError(final Object command, final ErrorCode errorCode,
                                        final DeviceResponseHandler handler)
    {
        if (null != handler)
        {
            handler.onResponse(createErrorResponseMap(command, errorCode));
        }
        else
        {
            LogUtils.write(BaseDeviceManager.class.getSimpleName(),
                    "failed to notify handler of error:" +
                            errorCode.toString() + " for cmd: " + command);
        }
    }

    protected void registerAudioJackListener(Context context, BroadcastReceiver audioJackReceiver)
    {
        // Silently does nothing when either argument is null, so callers need no checks of their
        // own.
        if (null == context || null == audioJackReceiver) return;
        // One filter carries both actions, so the same receiver hears plug and unplug events as
        // well as audio becoming noisy.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        context.registerReceiver(audioJackReceiver, filter);
    }

    protected void unregisterAudioJackListener(Context context, BroadcastReceiver audioJackReceiver)
    {
        if(null == context || null ==  audioJackReceiver) return;
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching and logging makes repeated or premature calls harmless.
        try
        {
            context.unregisterReceiver(audioJackReceiver);
        }
        catch(Exception exp)
        {
            LogUtils.write("unregisterAudioJackListener", exp);
        }
    }

    protected boolean isUiThread()
    {
        // Looper.myLooper() is null on threads without a looper, which compares unequal, so those
        // threads count as background.
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    protected void postRunnableOnUiThread(Runnable runnable)
    {
        // A fresh Handler bound to the main looper; the runnable runs later on the main thread,
        // never inline, even when called from it.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(runnable);
    }

    /**
     * Every stub method of notSupportedDisplayControl and notSupportedKeyPadControl reports
     * through here, so the handler gets an Error response synchronously.
     */
    protected void sendCommandNotSupportedError(final Command command,
                                                final DeviceResponseHandler deviceResponseHandler)
    {
        notifyHandlerOfError(command, ErrorCode.NOT_SUPPORTED_BY_READER, deviceResponseHandler);
    }

    @Override
    public void registerProgressHandler(ProgressHandler progressHandler)
    {
        // Registering the same handler twice keeps a single entry, so it is not notified twice.
        if (!progressHandlers.contains(progressHandler)) progressHandlers.add(progressHandler);
    }

    @Override
    public void unregisterProgressHandler(ProgressHandler progressHandler)
    {
        // With duplicates prevented on registration, this removes the only entry for that handler.
        if (progressHandlers.contains(progressHandler)) progressHandlers.remove(progressHandler);
    }

    private void notifyProgressHandlers(ProgressMessage message, String msgData)
    {
        if (!progressHandlers.isEmpty())
        {
            for(ProgressHandler progressHandler : progressHandlers)
            {
                progressHandler.onProgress(message, msgData);
            }
        }
    }

    /**
     * Order is fixed: onConnected or onDisconnected first, then onError when a message exists. For
     * example, status false with "timeout" gives onDisconnected() followed by onError("timeout").
     */
    protected void postDeviceStatusOnStatusHandler(DeviceStatusHandler deviceStatusHandler,
                                                   boolean status, String errorMessage)
    {
        if (status)
        {
            deviceStatusHandler.onConnected();
        }
        else
        {
            deviceStatusHandler.onDisconnected();
        }
        if (null != errorMessage)
        {
            deviceStatusHandler.onError(errorMessage);
        }
    }

    protected void postDeviceStatusOnUiThread(final DeviceStatusHandler deviceStatusHandler,
                                              final boolean status, final String errorMessage)
    {
        // With no handler the status is only logged and lost.
        if (null == deviceStatusHandler)
        {
            LogUtils.write(logTag, "null status handler cannot post status::" +
                    status + "::error::" + errorMessage);
            return;
        }
        // With the API flag set, a background caller has the delivery posted to the main thread,
        // while a main-thread caller delivers inline; without the flag, delivery happens inline on
        // whatever thread called.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread())
        {
            if (!isUiThread())
            {
                postRunnableOnUiThread(new Runnable() {
                    public void run()
                    {
                        postDeviceStatusOnStatusHandler(deviceStatusHandler, status, errorMessage);
                    }
                });
            } else
            {
                postDeviceStatusOnStatusHandler(deviceStatusHandler, status, errorMessage);
            }
        }
        else
        {
            postDeviceStatusOnStatusHandler(deviceStatusHandler, status, errorMessage);
        }
    }

    protected void postResponseOnUiThread(final DeviceResponseHandler responseHandler,
                                          final EnumMap<Parameter, Object> responseData)
    {
        // Responses are silently dropped when there is no handler or before initialization; no
        // error reaches anyone.
        if(null == responseHandler) return;
        if (!isInitialized) return;
        // Same three-way dispatch as postDeviceStatusOnUiThread, with the response map handed to
        // onResponse unchanged.
        if (RoamReaderUnifiedAPI.postResponseOnUIThread())
        {
            if (!isUiThread())
            {
                postRunnableOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        responseHandler.onResponse(responseData);
                    }
                });
            }
            else
            {
                responseHandler.onResponse(responseData);
            }
        }
        else
        {
            responseHandler.onResponse(responseData);
        }
    }

    protected void postProgressOnUiThread(final DeviceResponseHandler responseHandler,
                                          final ProgressMessage progressMessage,
                                          final String additionalMessage)
    {
        // The handler is not required here, because registered ProgressHandlers must still be told
        // even when the per-call handler is null.
        if (!isInitialized) return;
        if (RoamReaderUnifiedAPI.postResponseOnUIThread())
        {
            if (!isUiThread())
            {
                postRunnableOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The per-call handler hears the progress first, then every registered
                        // ProgressHandler.
                        if (responseHandler != null) responseHandler.onProgress(progressMessage, additionalMessage);
                        notifyProgressHandlers(progressMessage, additionalMessage);
                    }
                });
            }
            else
            {
                if (responseHandler != null) responseHandler.onProgress(progressMessage, additionalMessage);
                notifyProgressHandlers(progressMessage, additionalMessage);
            }
        }
        else
        {
            if (responseHandler != null) responseHandler.onProgress(progressMessage, additionalMessage);
            notifyProgressHandlers(progressMessage, additionalMessage);
        }
    }

    /**
     * Returns one stub instance per manager, shared by all callers.
     */
    protected DisplayControl getNotSupportedDisplayControl()
    {
        return notSupportedDisplayControl;
    }

    /**
     * All three methods report Command.DisplayControl, so the response does not say which display
     * call was rejected.
     */
    private DisplayControl notSupportedDisplayControl = new DisplayControl()
    {

        @Override
        public void enableBackLight(boolean enable, DeviceResponseHandler deviceResponseHandler)
        {
            sendCommandNotSupportedError(Command.DisplayControl, deviceResponseHandler);
        }

        @Override
        public void clearDisplay(DeviceResponseHandler deviceResponseHandler)
        {
            sendCommandNotSupportedError(Command.DisplayControl, deviceResponseHandler);

        }

        @Override
        public void writeText(Integer lineNumber, Integer textPosition, DisplayTextCharset charsetNumber,
                              String message, DeviceResponseHandler deviceResponseHandler)
        {
            sendCommandNotSupportedError(Command.DisplayControl, deviceResponseHandler);
        }
    };

    protected KeyPadControl getNotSupportedKeyPadControl()
    {
        return notSupportedKeyPadControl;
    }

    /**
     * All four methods report Command.KeyPadControl; the stub never calls setPinType, so its
     * pinType stays UNKNOWN.
     */
    private KeyPadControl notSupportedKeyPadControl = new KeyPadControl()
    {
        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode,
                                        String expectedPinLength, String masterKey,
                                        String fourDigitsCardNumber, String keySerialNumber,
                                        Boolean clearOnlyLastDigitEntered,
                                        Integer pinTimeout, DeviceResponseHandler deviceResponseHandler)
        {
            sendCommandNotSupportedError(Command.KeyPadControl, deviceResponseHandler);
        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode,
                                               String expectedPinLength,
                                               String plainTextLast4PAN, String encryptedPAN,
                                               Boolean clearOnlyLastDigitEntered,
                                               Integer pinTimeoutInSeconds, DeviceResponseHandler deviceResponseHandler)
        {
            sendCommandNotSupportedError(Command.KeyPadControl, deviceResponseHandler);
        }

        @Override
        public void collectKeyedCardData(DeviceResponseHandler deviceResponseHandler)
        {
            sendCommandNotSupportedError(Command.KeyPadControl, deviceResponseHandler);
        }

        @Override
        public void collectZipCode(DeviceResponseHandler deviceResponseHandler)
        {
            sendCommandNotSupportedError(Command.KeyPadControl, deviceResponseHandler);
        }
    };
}
