package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Character set of a text written on the reader's display.
 */
public enum DisplayTextCharset {
    EMVL1,
    EMVL2,
}
