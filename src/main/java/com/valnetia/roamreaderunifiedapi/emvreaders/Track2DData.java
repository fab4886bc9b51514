/*
 * Parses text of the form digits, D, four digits, three digits and anything after, into account
 * number, expiration date and discretionary data; the whole string must match. For example,
 * "123D4567890XY" gives "123", "4567" and "890", and the trailing part is not kept. Null or empty
 * input gives null, and a non-matching string gives an object whose fields are all empty.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Track2DData extends TrackData {
    private static final Pattern PATTERN = Pattern.compile("(([0-9]{1,19})D([0-9]{4})([0-9]{3})(.*))");

    static Track2DData parse(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        Matcher matcher = PATTERN.matcher(data);
        String rawData = matcher.matches() ? safeGroup(matcher, 1) : "";

        return new Track2DData(rawData, matcher);
    }

    private Track2DData(String rawData, Matcher matcher) {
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
