package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Kind of card data in an EMV or swipe response.
 */
public enum ResponseType {
    CONTACT_AMOUNT_DOL,
    CONTACT_RESPONSE_DOL,
    CONTACT_ONLINE_DOL,
    CONTACTLESS_RESPONSE_DOL,
    CONTACTLESS_ONLINE_DOL,
    LIST_OF_AIDS,
    MAGNETIC_CARD_DATA,
    UNKNOWN,
}
