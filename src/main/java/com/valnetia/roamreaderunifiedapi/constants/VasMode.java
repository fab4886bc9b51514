/*
 * Lists the five value-added-services modes, from VAS only to pay only.
 */
package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Value-added-services mode.
 */
public enum VasMode {
    VASOnly,
    DualMode,
    PayOnly,
    SignUp,
    Single,
}
