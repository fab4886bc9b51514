/*
 * Decodes hex-encoded input to text and extracts a block from ';' to '?' found anywhere in it: up
 * to 19 digits, '=', four digits, three digits and any remainder. For example, decoded text
 * "x;123=4567890AB?y" gives account "123", expiration "4567" and discretionary "890", with rawData
 * ";123=4567890AB?". Null or empty input gives null, and text without such a block gives an object
 * with all fields empty.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Track2Data extends TrackData {
    // Group 2: account number, up to 19 digits.
    // Group 3: expiration date, 4 digits.
    // Group 4: 3 digits.
    private static final Pattern PATTERN = Pattern.compile(".*[\\t\\n\\r ]?(;([0-9]{1,19})=([0-9]{4})([0-9]{3})(.*)\\?).*");

    static Track2Data parse(String encoded) {
        if (TextUtils.isEmpty(encoded)) {
            return null;
        }

        // 30 is the hex code of the ASCII digit zero
        String data = HexUtils.convertHexToString(substituteZeroPairs(encoded, "30"));

        Matcher matcher = PATTERN.matcher(data);
        String rawData = matcher.matches() ? safeGroup(matcher, 1) : "";

        return new Track2Data(rawData, matcher);
    }

    private Track2Data(String rawData, Matcher matcher) {
        super(rawData);

        if (matcher.matches()) {
            formatCode = "";
            accountNumber = safeGroup(matcher, 2);
            cardholderName = "";
            expirationDate = safeGroup(matcher, 3);
            discretionaryData = safeGroup(matcher, 4);
        } else {
            formatCode = "";
            accountNumber = "";
            cardholderName = "";
            expirationDate = "";
            discretionaryData = "";
        }
    }
}
