package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.io.Serializable;

/**
 * An EMV application identifier (AID, hex) with its priority indicator (hex) and label (text).
 * Two instances are equal when their AIDs are.
 */
public final class ApplicationIdentifier implements Serializable {
    private final String aid;
    private final String priorityIndicator;
    private final String label;

    public ApplicationIdentifier(String aid, String priorityIndicator, String label) {
        this.aid = aid;
        this.priorityIndicator = priorityIndicator;
        this.label = label;
    }

    public String getAID() {
        return aid;
    }

    /**
     * The hex record sent to the reader, laid out as the reader's own AID list: AID length, AID,
     * label length, label, priority indicator (00 when none).
     */
    public String getFormattedString() {
        String labelHex = label == null ? "" : HexUtils.convertASCII2HexaDecimal(label);
        // Lengths are byte counts, hex length / 2; AID "A0000000031010" gives "07". A null label
        // gives length "00" and no label bytes; a null aid throws.
        return String.format("%02X%s%02X%s%s", aid.length() / 2, aid, labelHex.length() / 2, labelHex,
                priorityIndicator == null ? "00" : priorityIndicator);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Case is ignored, so "a000…" equals "A000…".
        return aid != null ? aid.equalsIgnoreCase(((ApplicationIdentifier) o).aid) : ((ApplicationIdentifier) o).aid == null;
    }

    @Override
    public int hashCode() {
        // Upper-cased so equal AIDs in either case hash alike, matching equals.
        return aid != null ? aid.toUpperCase().hashCode() : 0;
    }
}
