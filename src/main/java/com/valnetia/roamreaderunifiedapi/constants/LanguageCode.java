package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Language of the reader's prompts, by its two-letter ISO 639 code.
 */
public enum LanguageCode {
    English("en"),
    French("fr"),
    Spanish("es"),
    ;

    private final String isoCode;

    LanguageCode(String isoCode) {
        this.isoCode = isoCode;
    }

    /**
     * @return the two ASCII letters of the code as four upper-case hex digits, e.g. "656E"
     */
    public String getISO689CodeInHex() {
        // Each letter becomes its ASCII code in hex: "en" is 0x65, 0x6E, giving "656E". Every
        // constant has two letters.
        return String.format("%02X%02X", (int) isoCode.charAt(0), (int) isoCode.charAt(1));
    }
}
