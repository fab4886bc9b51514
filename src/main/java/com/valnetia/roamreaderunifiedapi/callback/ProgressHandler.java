package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Receives the progress messages of every command, after the command's own handler.
 */
public interface ProgressHandler
{
    void onProgress(ProgressMessage message, String msgData);
}
