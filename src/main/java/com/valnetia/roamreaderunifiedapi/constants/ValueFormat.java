/*
 * Lists the formats a parameter's value may take, from raw binary to formats defined by payment
 * systems.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Format of a parameter's value.
 */
public enum ValueFormat {
    BINARY,
    NUMERIC,
    ALPHANUMERIC,
    ALPHANUMERIC_SPECIALCHARACTERS,
    ALPHABETIC,
    COMPRESSED_NUMERIC,
    FORMAT_DEFINED_BY_PAYMENT_SYSTEMS,
}
