package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

import java.util.Map;

/**
 * Receives the result of one reader command and the progress messages sent while it runs.
 */
public interface DeviceResponseHandler
{
    /**
     * @param data always holds Parameter.Command and Parameter.ResponseCode; Parameter.ErrorCode on
     *             error; the command's own values otherwise
     */
    void onResponse(Map<Parameter, Object> data);

    /**
     * Called before any ProgressHandler gets the same message.
     */
    void onProgress(ProgressMessage message, String additionalMessage);
}
