/*
 * Gives readers that subclass this base a working display and keypad. Each control call becomes a
 * hex command string. That string, the reader's current mTimeout and a ResponseCallback wrapping
 * the caller's handler go to a CommandSender that runs against the owning reader. A call with a
 * missing or out-of-range argument instead posts an InvalidParameters error response on the UI
 * thread and sends nothing. Both controls are created on first request and then reused, so all
 * callers of one reader share a single instance of each.
 */
package com.valnetia.roamreaderunifiedapi.emvreaders;

import android.text.TextUtils;

import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.DisplayTextCharset;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;

import java.util.EnumMap;

abstract class BaseBluetoothDeviceManagerWithKeypadAndDisplay extends AbstractEmvReader {
    //region - DisplayControl
    protected class BaseDisplayControl implements DisplayControl {

        /**
         * getDisplayControl passes the outer manager itself here, so display commands use that
         * manager's connection and timeout.
         */
        private LandiReader reader;

        public BaseDisplayControl(final LandiReader reader) {
            this.reader = reader;

        }
        @Override
        public void enableBackLight(boolean enable, DeviceResponseHandler deviceResponseHandler) {
            final ResponseCallback<EnumMap<Parameter, Object>> callback = new ResponseCallback<>(deviceResponseHandler);

            // The two backlight commands differ from clearDisplay's FF04000000 only in the fourth
            // byte: 03 turns the light on and 02 turns it off.
            String command = "";
            if (enable)
                command = "FF04000300";
            else
                command = "FF04000200";

            CommandSender commandSender = new CommandSender(Command.DisplayControl, command, mTimeout);
            commandSender.execute(shouldSetupConnection(), reader, callback);
        }

        @Override
        public void clearDisplay(DeviceResponseHandler deviceResponseHandler) {
            final ResponseCallback<EnumMap<Parameter, Object>> callback = new ResponseCallback<>(deviceResponseHandler);
            CommandSender commandSender = new CommandSender(Command.DisplayControl, "FF04000000", mTimeout);
            commandSender.execute(shouldSetupConnection(), reader, callback);
        }

        @Override
        public void writeText(Integer line, Integer column, DisplayTextCharset charSet, String data, DeviceResponseHandler deviceResponseHandler) {
            final ResponseCallback<EnumMap<Parameter, Object>> callback = new ResponseCallback<>(deviceResponseHandler);

            // Line and column become single bytes in the payload, so a null in either is rejected
            // before anything is sent; charSet and data are not checked.
            if(line == null || column == null){
                EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
                response.put(Parameter.Command, Command.DisplayControl);
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, response);
                return;
            }

            // The header FF0500 is followed by one charset byte: 00 for EMVL1 and 01 for EMVL2.
            StringBuilder commandBuilder = new StringBuilder("FF0500");
            if(charSet ==  DisplayTextCharset.EMVL1)
                commandBuilder.append("00");
            else if (charSet ==  DisplayTextCharset.EMVL2)
                commandBuilder.append("01");    //   01 - EMVL2

            // The length byte counts the column and line bytes plus the data bytes, at two hex
            // characters per byte. For example, data 414243 gives 2 + 3 = 5, written 05.
            commandBuilder.append(String.format("%02X", 2 + data.length() / 2));
            commandBuilder.append(String.format("%02X%02X", column, line));
            commandBuilder.append(data);
            // The closing 00 byte is not counted in the length byte.
            commandBuilder.append("00");
            CommandSender commandSender = new CommandSender(Command.DisplayText, commandBuilder.toString(), mTimeout);
            commandSender.execute(shouldSetupConnection(), reader, callback);
        }

    }
    //endregion

    //region - KeypadControl
    protected class BaseKeypadControl extends KeyPadControl {

        private final LandiReader reader;

        BaseKeypadControl(final LandiReader reader) {
            this.reader = reader;
        }

        @Override
        public void promptPinTDESBlockWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator, String cardLast4Digits, String macData, Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, DeviceResponseHandler deviceResponseHandler) {

            // interDigitTimeout must fit the two-byte %04X field, so any value above 0xFFFF is
            // rejected. An empty PIN block format, key locator or last-four-digits string is also
            // rejected. macData may be empty and only changes the tail of the payload.
            if(interDigitTimeout > 0xFFFF || TextUtils.isEmpty(pinBlockFormat)|| TextUtils.isEmpty(pinBlockFormat)|| TextUtils.isEmpty(keyLocator)|| TextUtils.isEmpty(cardLast4Digits)){
                EnumMap<Parameter, Object> response = new EnumMap<>(Parameter.class);
                response.put(Parameter.Command, Command.DisplayControl);
                response.put(Parameter.ResponseCode, ResponseCode.Error);
                response.put(Parameter.ErrorCode, ErrorCode.InvalidParameters);
                postResponseOnUiThread(deviceResponseHandler, response);
                return;
            }

            StringBuilder commandBuilder = new StringBuilder("FF080008");
            String subCommand = "";
            if(!TextUtils.isEmpty(macData)){
                // Payload order: the language code hex, the PIN block format, the key locator, 18
                // zero bytes and the last four digits. Then come one clear-mode byte (01 when only
                // the last digit entered is cleared), a two-byte inter-digit timeout, a one-byte
                // MAC length and the MAC itself. For example, macData 11223344 gives length byte
                // 04.
                subCommand = String.format("%s%s%s" + "000000000000000000000000000000000000" + "%s%02X%04X%02X%s",
                        languageCode.getISO689CodeInHex(),
                        pinBlockFormat,
                        keyLocator,
                        cardLast4Digits,
                        clearOnlyLastDigitEntered ? 0x01 : 0x00,
                        interDigitTimeout,
                        macData.length()/2, // byte length of the MAC data
                        macData);
            }else{
                // Without MAC data the same fields are sent, and the MAC length byte is 00 with
                // nothing after it.
                subCommand = String.format("%s%s%s" + "000000000000000000000000000000000000" + "%s%02X%04X00",
                        languageCode.getISO689CodeInHex(),
                        pinBlockFormat,
                        keyLocator,
                        cardLast4Digits,
                        clearOnlyLastDigitEntered ? 0x01 : 0x00,
                        interDigitTimeout);
            }
            // The one-byte prefix gives the sub-command length in bytes and leaves out the
            // trailing 00. The fourth header byte is 08 here and 09 in the master-session prompt.
            commandBuilder.append(String.format("%02X%s00", subCommand.length() / 2, subCommand)); // byte length + payload
            final ResponseCallback<EnumMap<Parameter, Object>> callback = new ResponseCallback<>(deviceResponseHandler);
            // The PIN type is recorded on the reader before the command is sent.
            setPinType(PIN_TYPE.TDES_BLOCK_PIN);

            canCallCancelWait = true;
            CommandSender commandSender = new CommandSender(Command.KeyPadControl, commandBuilder.toString(), mTimeout);
            commandSender.execute(shouldSetupConnection(), reader, callback);

        }

        @Override
        public void promptPinMasterSessionKeyWithEncryptedPAN(LanguageCode languageCode, String pinBlockFormat, String keyLocator, String cardLast4Digits, Boolean clearOnlyLastDigitEntered, Integer interDigitTimeout, DeviceResponseHandler deviceResponseHandler) {
            // Unlike the TDES prompt, no arguments are checked here. The payload ends at the
            // two-byte inter-digit timeout, with no MAC length byte. The length prefix and
            // trailing 00 follow the same rule.
            StringBuilder commandBuilder = new StringBuilder("FF080009");
            String subCommand = String.format("%s%s%s" + "000000000000000000000000000000000000" + "%s%02X%04X",
                    languageCode.getISO689CodeInHex(),
                    pinBlockFormat,
                    keyLocator,
                    cardLast4Digits,
                    (clearOnlyLastDigitEntered) ? 0x01 : 0x00,
                    interDigitTimeout);
            commandBuilder.append(String.format("%02X%s00", subCommand.length() / 2, subCommand)); // byte length + payload
            final ResponseCallback<EnumMap<Parameter, Object>> callback = new ResponseCallback<>(deviceResponseHandler);
            setPinType(PIN_TYPE.MASTER_SESSION_PIN);
            final CommandSender commandSender = new CommandSender(Command.KeyPadControl, commandBuilder.toString(), mTimeout);
            commandSender.execute(shouldSetupConnection(), reader, callback);

            canCallCancelWait = true;

        }

        @Override
        public void collectKeyedCardData(DeviceResponseHandler receiver) {
            final ResponseCallback<EnumMap<Parameter, Object>> callback = new ResponseCallback<>(receiver);
            // This is a fixed command with no payload fields.
            String command = "FF84010000";
            CommandSender commandSender = new CommandSender(Command.CollectKeyedCardData, command, mTimeout);
            commandSender.execute(shouldSetupConnection(), reader, callback);
        }

        @Override
        public void collectZipCode(DeviceResponseHandler receiver) {
            final ResponseCallback<EnumMap<Parameter, Object>> callback = new ResponseCallback<>(receiver);
            String commandStr = getZipCodeCommand(Command.CollectZipCode);
            CommandSender commandSender = new CommandSender(Command.CollectZipCode, commandStr, mTimeout);
            commandSender.execute(shouldSetupConnection(), reader, callback);
        }

        /**
         * Builds the collect-info command: length, timeout in milliseconds (hex) and the
         * hex-encoded tag for the given command.
         */
        private String getZipCodeCommand(final Command command) {
            final String tag = "ENTER_INFO_ZIPCODE";
            String tagADC = "Unknown";
            StringBuilder commandBuilder = new StringBuilder("FF880300");

            // Only CollectZipCode sets the tag; for any other command, tagADC stays the literal
            // Unknown.
            switch (command) {
                case CollectZipCode: tagADC = HexUtils.convertASCII2HexaDecimal(tag); break;
            }
            // mTimeout is multiplied by 1000 into milliseconds. Four hex digits hold at most
            // 0xFFFF, so mTimeout values up to 65 fit; for example, 30 gives 30000, written 7530.
            final String timeout = String.format("%04X", mTimeout * 1000);
            // If the hex helper writes two digits per character, the 18-character tag is 18 bytes.
            // With the 2-byte timeout, the length byte is then 20, written 14.
            final int totalLen = tagADC.length() / 2 + timeout.length() / 2;
            commandBuilder.append(String.format("%02X", totalLen));
            commandBuilder.append(timeout);
            commandBuilder.append(tagADC);
            commandBuilder.append("00");
            return commandBuilder.toString();
        }
    }
    //endregion - KeypadControl

    @Override
    public DisplayControl getDisplayControl() {
        // The control is created on first request and cached in the inherited mDisplayControl, so
        // later calls return the same instance. Passing this compiles because the manager is
        // itself a LandiReader.
        if (mDisplayControl == null) {
            mDisplayControl = new BaseDisplayControl(this);
        }
        return mDisplayControl;
    }

    @Override
    public KeyPadControl getKeypadControl() {
        // The keypad control uses the same lazy caching, in mKeyPadControl.
        if (mKeyPadControl == null) {
            mKeyPadControl = new BaseKeypadControl(this);
        }
        return mKeyPadControl;
    }

}
