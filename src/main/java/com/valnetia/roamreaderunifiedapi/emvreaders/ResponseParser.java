/*
 * Splits a reader response into a body, every byte but the last two, and a status word, the last
 * two bytes as uppercase hex. "9000" counts as success, and other words map to an ErrorCode. For
 * example, {0x01, 0x90, 0x00} gives body {0x01}, bodyHex "01" and status "9000".
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.utils.LogUtils;

final class ResponseParser {
    private static final String TAG = ResponseParser.class.getSimpleName();
    private String statusWord;
    private byte[] body;
    private String bodyHex;

    public ResponseParser(byte[] response) throws InvalidResponseException {
        if (response == null || response.length < 2)
        {
            LogUtils.write(TAG, "");
            throw new InvalidResponseException("Invalid data");
        }

        byte[] statusWordBin = new byte[2];
        // A response of exactly two bytes leaves body and bodyHex null.
        if (response.length > 2) {
            body = new byte[response.length - 2];
            System.arraycopy(response, 0, body, 0, response.length - 2);
            bodyHex = ByteUtil.bytesToHex(body);
        }
        statusWordBin[0] = response[response.length - 2];
        statusWordBin[1] = response[response.length - 1];
        statusWord = ByteUtil.bytesToHex(statusWordBin);
    }

    public String getStatusWord() {
        return statusWord;
    }

    public byte[] getBody() {
        return body;
    }

    public String getBodyHex() {
        return bodyHex;
    }

    public boolean isSuccess() {
        return ("9000".equals(getStatusWord()));
    }

    public ErrorCode getErrorCode() {
        return ErrorCode.getEnum(getStatusWord());
    }

}
