/*
 * Decodes a hex-encoded magnetic track 1 into its fields. Before decoding, each 00 byte pair
 * becomes 20, the ASCII space. Empty input gives null. Text that does not match the pattern gives
 * an object whose raw data and fields are all empty strings.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Track1Data extends TrackData {
    /**
     * Group 1 is the track up to an optional '?'; 2 is the format letter, 3 the account number of
     * up to 19 digits or spaces, 4 a 2 to 26 character name, 5 four expiry digits, 6 three
     * optional digits.
     */
    private static final Pattern PATTERN = Pattern.compile("(%?([A-Z ])([0-9 ]{1,19})\\^([^\\^]{2,26})\\^([0-9]{4}|\\^)([0-9]{3}|\\^)?([^\\?]+)?\\??)[\t\n\r ]{0,2}.*");

    static Track1Data parse(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }

        // 20 is the hex code of the ASCII space character
        String data = HexUtils.convertHexToString(substituteZeroPairs(encoded, "20"));

        Matcher matcher = PATTERN.matcher(data);
        String rawData = matcher.matches() ? safeGroup(matcher, 1) : "";

        return new Track1Data(rawData, matcher);
    }

    private Track1Data(String rawData, Matcher matcher) {
        super(rawData);

        // Group 6 is optional, so discretionaryData is null when it did not match.
        if (matcher.matches()) {
            formatCode = safeGroup(matcher, 2);
            accountNumber = safeGroup(matcher, 3);
            cardholderName = safeGroup(matcher, 4);
            expirationDate = safeGroup(matcher, 5);
            discretionaryData = safeGroup(matcher, 6);
        } else {
            formatCode = "";
            accountNumber = "";
            cardholderName = "";
            expirationDate = "";
            discretionaryData = "";
        }
    }
}
