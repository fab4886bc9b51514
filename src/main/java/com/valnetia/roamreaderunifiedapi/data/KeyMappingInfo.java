/*
 * Parses a key mapping response held as bytes into two lists of key records: one for records that
 * carry a "ksn" marker and one for the rest. It renders them back out as JSON. The constructor
 * decodes the bytes into a string and walks every bracketed segment in order. It routes each
 * segment through isDukptKey to one of two parse methods. Each parser pulls tagged values out with
 * the lookaround patterns and appends a record unless every field came out null. The inner record
 * classes are non-static, so each record holds a reference to the KeyMappingInfo that parsed it.
 * toString, equals and hashCode all work over the two lists as the constructor filled them.
 */
package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyMappingInfo {
    private final static String TAG = KeyMappingInfo.class.getSimpleName();
    /**
     * Captures the text between a "[" and the next "]". The lazy match means brackets do not nest:
     * "[a[b]c]" yields only "a[b". A segment never spans a line break, since "." excludes line
     * terminators.
     */
    private static final Pattern bracketPattern = Pattern.compile("\\[(.*?)\\]");
    /**
     * Each tag pattern takes the text after the tag and an optional colon, up to the first ";".
     * Traced on "KYN:AB12;": just after "KYN" the next character is ":", so the negative lookahead
     * refuses a match there, and just after "KYN:" the match yields "AB12". "KYNAB12;" yields the
     * same. A value with no closing ";" inside its segment is not found. The three patterns below
     * work the same way with their own tags.
     */
    private static final Pattern keyNamePattern = Pattern.compile("(?<=KYN:?)(?!:).*?(?=;)");
    private static final Pattern ksnPattern = Pattern.compile("(?<=KSN:?)(?!:).*?(?=;)");
    private static final Pattern encryptedValuePattern = Pattern.compile("(?<=CPD:?)(?!:).*?(?=;)");
    private static final Pattern kcvPattern = Pattern.compile("(?<=KCV:?)(?!:).*?(?=;)");

    /**
     * Both lists are filled only by the constructor, in segment order, and the getters hand out
     * these same list objects.
     */
    private List<DUKPTKey> dukptKeys;

    private List<ThreeDesKey> threeDesKeys;

    /**
     * Holds the shared name field and name-based equality. Because equals compares runtime
     * classes, a ThreeDesKey never equals a DUKPTKey even when their names match.
     */
    class KeyNamedBase {
        String keyName;
        public String getKeyName() {
            return keyName;
        }

        public void setKeyName(final String keyName) {
            this.keyName = keyName;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if ((null == obj) || (this.getClass() != obj.getClass())) {
                return false;
            }
            final KeyNamedBase a = (KeyNamedBase) obj;
            // Names are compared null-safely; two null names count as equal.
            if ((keyName == null) ? (a.keyName != null) : !keyName.equals(a.keyName)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return (keyName != null) ? keyName.hashCode() : 0;
        }
    }

    public class ThreeDesKey extends KeyNamedBase {
        String kcv;

        public String getKcv() {
            return kcv;
        }

        public void setKcv(final String kcv) {
            this.kcv = kcv;
        }

        /**
         * True only when neither tag was found; parseThreeDesKey uses this to drop segments that
         * carried no recognised tag.
         */
        public boolean checkNull() {
            return (kcv == null) && (keyName == null);
        }

        /**
         * Fields left null are omitted rather than written as JSON null, so a key with only a KCV
         * produces just a "kcv" entry.
         */
        public JSONObject toJson() {
            JSONObject keyObject = new JSONObject();
            try {
                if (keyName != null) {
                    keyObject.put("key_name", keyName);
                }
                if (kcv != null) {
                    keyObject.put("kcv", kcv);
                }
            } catch (JSONException e) {
                LogUtils.write(TAG, e);
            }
            return keyObject;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if ((null == obj) || (this.getClass() != obj.getClass())) {
                return false;
            }
            final ThreeDesKey a = (ThreeDesKey) obj;
            if (!super.equals(a)) {
                return false;
            }
            // As in the base class, KCVs are compared null-safely.
            if ((kcv == null) ? (a.kcv != null) : !kcv.equals(a.kcv)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            // Computes 31 * nameHash + kcvHash, so a key with a null KCV hashes to 31 * nameHash
            // and one with both fields null hashes to 0.
            result = (prime * result) + ((kcv == null) ? 0 : kcv.hashCode());
            return result;
        }
    }

    public class DUKPTKey extends KeyNamedBase {
        String ksn;

        String encryptedValue;

        public String getKsn() {
            return ksn;
        }

        public String getEncryptedValue() {
            return encryptedValue;
        }

        public void setKsn(final String ksn) {
            this.ksn = ksn;
        }

        public void setEncryptedValue(final String encryptedValue) {
            this.encryptedValue = encryptedValue;
        }

        /**
         * True only when none of the three tags was found in the segment.
         */
        public boolean checkNull() {
            return (keyName == null) && (ksn == null) && (encryptedValue == null);
        }

        public JSONObject toJson() {
            JSONObject keyObject = new JSONObject();
            try {
                if (keyName != null) {
                    keyObject.put("key_name", keyName);
                }
                if (ksn != null) {
                    keyObject.put("ksn", ksn);
                }
                if (encryptedValue != null) {
                    keyObject.put("encrypted_value", encryptedValue);
                }
            } catch (JSONException e) {
                LogUtils.write(TAG, e);
            }
            return keyObject;
        }

        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if ((null == obj) || (this.getClass() != obj.getClass())) {
                return false;
            }
            final DUKPTKey a = (DUKPTKey) obj;
            if (!super.equals(a)) {
                return false;
            }
            // Both ksn and encryptedValue are compared null-safely.
            if ((ksn == null) ? (a.ksn != null) : !ksn.equals(a.ksn)) {
                return false;
            }
            if ((encryptedValue == null) ? (a.encryptedValue != null)
                    : !encryptedValue.equals(a.encryptedValue)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = super.hashCode();
            result = (prime * result) + ((ksn == null) ? 0 : ksn.hashCode());
            result = (prime * result) + ((encryptedValue == null) ? 0 : encryptedValue.hashCode());
            return result;
        }
    }

    /**
     * Segments are handled independently, and text outside brackets is ignored. For
     * "[KYN:A;KSN:1;CPD:2;][KYN:B;KCV:3;]", the first segment goes to dukptKeys with all three
     * fields set. The second lacks "ksn" and goes to threeDesKeys with a name and KCV.
     */
    public KeyMappingInfo(byte[] keyMappingInfo) {
        // Decodes with the platform default charset.
        final String responseStr = new String(keyMappingInfo);
        dukptKeys = new ArrayList<>();
        threeDesKeys = new ArrayList<>();
        final Matcher bracketMatcher = bracketPattern.matcher(responseStr);
        while (bracketMatcher.find()) {
            final String keyStr = bracketMatcher.group(1);
            if (isDukptKey(keyStr)) {
                parseDukptKey(keyStr);
            } else {
                parseThreeDesKey(keyStr);
            }
        }
    }

    /**
     * Returns the list object the constructor filled, not a copy, so changes made through it also
     * show up in toString, equals and hashCode.
     */
    public List<DUKPTKey> getDukptKeyList() {
        return dukptKeys;
    }

    public List<ThreeDesKey> getThreeDesKeyList() {
        return threeDesKeys;
    }

    /**
     * The test is case-insensitive and looks anywhere in the segment, so "ksn" appearing inside
     * another tag's value also routes the segment to the DUKPT parser.
     */
    private boolean isDukptKey(final String keyString) {
        return keyString.toLowerCase().contains("ksn");
    }

    private void parseDukptKey(final String keyString) {
        final DUKPTKey dukpt = new DUKPTKey();
        // Matching runs on an upper-cased copy so that lower-case tags are found too; as a result,
        // the stored values are upper-cased as well.
        final Matcher keyNameMatcher = keyNamePattern.matcher(keyString.toUpperCase());
        if (keyNameMatcher.find()) {
            dukpt.setKeyName(keyNameMatcher.group());
        }
        final Matcher ksnMatcher = ksnPattern.matcher(keyString.toUpperCase());
        if (ksnMatcher.find()) {
            dukpt.setKsn(ksnMatcher.group());
        }
        final Matcher encryptedValueMatcher = encryptedValuePattern.matcher(keyString.toUpperCase());
        if (encryptedValueMatcher.find()) {
            dukpt.setEncryptedValue(encryptedValueMatcher.group());
        }
        // A segment with none of the three tags is dropped rather than stored as an empty key.
        if (!dukpt.checkNull()) {
            dukptKeys.add(dukpt);
        }
    }

    private void parseThreeDesKey(final String keyString) {
        final ThreeDesKey threeDes = new ThreeDesKey();
        final Matcher keyNameMatcher = keyNamePattern.matcher(keyString.toUpperCase());
        if (keyNameMatcher.find()) {
            threeDes.setKeyName(keyNameMatcher.group());
        }
        final Matcher kcvMatcher = kcvPattern.matcher(keyString.toUpperCase());
        if (kcvMatcher.find()) {
            threeDes.setKcv(kcvMatcher.group());
        }
        if (!threeDes.checkNull()) {
            threeDesKeys.add(threeDes);
        }
    }

    @Override
    public String toString() {
        final JSONObject resultObject = new JSONObject();
        final JSONArray dukptKeysObject = new JSONArray();
        final JSONArray threeDesKeysObject = new JSONArray();
        try {
            // Each array is written only when its list has entries, so with no keys at all the
            // result is an empty JSON object.
            if (dukptKeys.size() > 0) {
                for (final DUKPTKey key : dukptKeys) {
                    dukptKeysObject.put(key.toJson());
                }
                resultObject.put("dukpt_keys", dukptKeysObject);
            }
            if (threeDesKeys.size() > 0) {
                for (final ThreeDesKey key : threeDesKeys) {
                    threeDesKeysObject.put(key.toJson());
                }
                resultObject.put("3des_keys", threeDesKeysObject);
            }
        } catch (JSONException e) {
            LogUtils.write(TAG, e);
        }
        // The JSON text is also logged on every call.
        LogUtils.write(TAG, resultObject.toString());
        return resultObject.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof KeyMappingInfo)) {
            return false;
        }

        final KeyMappingInfo that = (KeyMappingInfo) o;

        // The lists are compared element by element in order, through the inner classes' equals.
        // The same keys parsed from segments in a different order are therefore not equal.
        if (dukptKeys != null ? !dukptKeys.equals(that.dukptKeys) : that.dukptKeys != null) {
            return false;
        }
        return threeDesKeys != null ? threeDesKeys.equals(that.threeDesKeys) : that.threeDesKeys == null;

    }

    @Override
    public int hashCode() {
        int result = dukptKeys != null ? dukptKeys.hashCode() : 0;
        result = (31 * result) + (threeDesKeys != null ? threeDesKeys.hashCode() : 0);
        return result;
    }
}
