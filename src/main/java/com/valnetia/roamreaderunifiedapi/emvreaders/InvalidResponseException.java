/*
 * Checked exception that ResponseParser throws for a response that is null or under two bytes.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

final class InvalidResponseException extends Exception {

    public InvalidResponseException() {

    }

    InvalidResponseException(String msg) {
        super(msg);
    }
}
