package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

/**
 * The card's KSN and encrypted track, kept for the rest of one transaction.
 */
final class SessionKeyState {
    private final String ksn;
    private final String encryptedTrack;

    SessionKeyState(String ksn, String encryptedTrack) {
        this.ksn = ksn;
        this.encryptedTrack = encryptedTrack;
    }

    String getKsn() {
        return ksn;
    }

    String getEncryptedTrack() {
        return encryptedTrack;
    }

    boolean isComplete() {
        return !TextUtils.isEmpty(ksn) && !TextUtils.isEmpty(encryptedTrack);
    }
}
