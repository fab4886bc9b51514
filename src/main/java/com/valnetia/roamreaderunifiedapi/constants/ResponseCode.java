package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Outcome of a command.
 */
public enum ResponseCode {
    Success,
    Error,
}
