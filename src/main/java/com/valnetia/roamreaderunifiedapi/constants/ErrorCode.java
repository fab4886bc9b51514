package com.valnetia.roamreaderunifiedapi.constants;

/**
 * Errors of a command. The ones a reader reports carry their status word (the last two bytes of
 * the reply, 9000 being success); the others are raised by the library and carry none.
 */
public enum ErrorCode {
    CardReaderGeneralError("6F00"),
    ReaderTimeout("6F01"),
    CommandCancelledUponReceiptOfACancelWaitCommand("6F02"),
    CommandCancelFailedUponReceiptOfACancelWaitCommand("6F03"),
    CardExpired("6F04"),
    CardNotYetValid("6F05"),
    RSAKeyNotFound("6A88"),
    InvalidParameters("6A80"),
    NOT_SUPPORTED_BY_READER("6D00"),
    CardReaderBusy,
    CardReaderNotConnected,
    CertificateFilesVersionInfoNotAvailable,
    InvalidCommandResponse,
    MISSING_MANDATORY_PARAMETERS,
    PIN_BY_PASS,
    ReaderNotInitialized,
    RkiModeNotEnabled,
    TRACK_READ_ERROR,
    TriggerRkiFailed,
    UnknownError,
    VasBadLength,
    VasBadValue,
    VasParameterNotSet,
    DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED,
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN,
    DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE,
    DOWNLOAD_ERROR_FILEPATH_WRONG,
    DOWNLOAD_ERROR_FILE_OPERATE_FAILED,
    DOWNLOAD_ERROR_HANDSHAKE_FAILED,
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT,
    DOWNLOAD_ERROR_IS_DOWNLOADING_STATE,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE,
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS,
    DOWNLOAD_ERROR_NO_RESPOND_ACK,
    DOWNLOAD_ERROR_SUSPEND_FAILED,
    DOWNLOAD_ERROR_SUSPEND_OK,
    DOWNLOAD_ERROR_UNKNOWN_ERROR,
    DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR,
    DOWNLOAD_ERROR_WRONG_FRAM,
    /**
     * The lone semicolon ends the constants so fields and constructors can follow.
     */
    ;

    private final String value;

    ErrorCode() {
        // Library errors get a null status word, so getEnum(String) never returns them.
        this(null);
    }

    ErrorCode(String statusWord) {
        value = statusWord;
    }

    /**
     * @return the status word, four upper-case hex digits, or null for a library error
     */
    public String getValue() {
        return value;
    }

    /**
     * @return the error of a reader's status word; CardReaderGeneralError for an unknown one
     */
    public static ErrorCode getEnum(String statusWord) {
        // Status words are unique in the list, so the first match is the only one.
        for (ErrorCode errorCode : values()) {
            // Case is ignored, so "6f00" matches; a null statusWord matches nothing.
            if (errorCode.value != null && errorCode.value.equalsIgnoreCase(statusWord)) {
                return errorCode;
            }
        }
        // Also reached for success "9000", which has no constant here; check for success before
        // calling.
        return CardReaderGeneralError;
    }

    /**
     * @return the error of a communication-library error code; CardReaderGeneralError for the
     *         others
     */
    public static ErrorCode getEnum(int commErrorCode) {
        // Only these communication codes are mapped; every other code gives
        // CardReaderGeneralError.
        switch (commErrorCode) {
            case 5:  // timeout
            case 14: // data timeout
                return ReaderTimeout;
            case 12: // cancel success
                return CommandCancelledUponReceiptOfACancelWaitCommand;
            case 13: // cancel failed
                return CommandCancelFailedUponReceiptOfACancelWaitCommand;
            case 20: // Bluetooth channel disconnected
                return CardReaderNotConnected;
            default:
                return CardReaderGeneralError;
        }
    }
}
