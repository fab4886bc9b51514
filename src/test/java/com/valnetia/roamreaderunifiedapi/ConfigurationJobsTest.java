/*
 * Checks ConfigurationManager jobs over a Bluetooth rig against a StandInReader that records each
 * command it receives and keeps the state those commands set, so a test runs a job and then reads
 * the reader's stored values. ok and error assert the response code, and error also the error
 * code, with the whole response as the failure message. Where a call must be refused, the
 * received-command count taken before is compared after, showing the refusal happens before
 * anything is sent. Also covered: contactless jobs refused by MOBY3000DeviceManager, session-key
 * layout, raw replies and progress handler registration.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.callback.DeviceResponseHandler;
import com.valnetia.roamreaderunifiedapi.callback.ProgressHandler;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.LanguageCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.data.PublicKey;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;
import com.valnetia.stubs.reader.Card;
import com.valnetia.stubs.reader.StandInReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Reader settings, AID lists, CA keys, DOLs, contactless, session key, raw command, progress handlers over Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationJobsTest {
    private static final String RETRIEVE_KSN = "FF8500050008000000010000000000";

    /**
     * Returns the response so a caller can assert success and read values in one expression.
     */
    private static Map<Parameter, Object> ok(Map<Parameter, Object> response) {
        assertEquals(response.toString(), ResponseCode.Success, response.get(Parameter.ResponseCode));
        return response;
    }

    private static void error(ErrorCode expected, Map<Parameter, Object> response) {
        // Only ResponseCode.Error passes, so a success that carries a stray error code still
        // fails.
        assertEquals(response.toString(), ResponseCode.Error, response.get(Parameter.ResponseCode));
        assertEquals(expected, response.get(Parameter.ErrorCode));
    }

    @Test
    public void readerSettings() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            StandInReader reader = rig.reader;
            ok(rig.call(cm::generateBeep));
            ok(rig.call(h -> cm.configureBeep(true, false, true, h)));
            ok(rig.call(h -> cm.setEnergySaverModeTime(600, h)));
            ok(rig.call(h -> cm.setShutDownModeTime(30, h)));
            // The handler-only overload is expected to leave the reader with a 15000 ms UI
            // timeout; the explicit 20 below becomes 20000 ms.
            ok(rig.call(cm::setUserInterfaceOptions));
            assertEquals(15000, reader.getUiTimeoutMillis());
            ok(rig.call(h -> cm.setUserInterfaceOptions(20, LanguageCode.French, (byte) 1, (byte) 0, h)));
            // Values are read back only after every job, resetDevice included, has run, so each
            // check also shows later jobs left earlier settings in place.
            ok(rig.call(cm::resetDevice));
            assertEquals(1, reader.getBeepCount());
            assertEquals(0x0A, reader.getBeepSettings());
            assertEquals(600, reader.getEnergySaverSeconds());
            assertEquals(30, reader.getShutDownMinutes());
            assertEquals(20000, reader.getUiTimeoutMillis());
            // The French language code is expected to reach the reader as "fr".
            assertEquals("fr", reader.getUiLanguage());
            assertEquals(1, reader.getUiPinPadOptions());
            assertEquals(0, reader.getUiBacklight());
            assertEquals(1, reader.getResetCount());

            // out of range: answered at once, nothing sent
            int sent = reader.getReceivedCommands().size();
            error(ErrorCode.InvalidParameters, rig.call(h -> cm.setEnergySaverModeTime(1801, h)));
            error(ErrorCode.InvalidParameters, rig.call(h -> cm.setShutDownModeTime(256, h)));
            error(ErrorCode.InvalidParameters, rig.call(h -> cm.setUserInterfaceOptions(66, LanguageCode.English, (byte) 1, (byte) 0, h)));
            assertEquals(sent, reader.getReceivedCommands().size());
        }
    }

    /** A handler that counts its answers. */
    private static final class Counting extends ReaderRig.Answer {
        /**
         * Counts onResponse calls, then delegates so the inherited response field is still set for
         * waiting.
         */
        final AtomicInteger answers = new AtomicInteger();

        @Override
        public void onResponse(Map<Parameter, Object> data) {
            answers.incrementAndGet();
            super.onResponse(data);
        }
    }

    /**
     * AID i gets a five-digit hex suffix, e.g. i = 10 gives A000000000000A; LinkedHashSet keeps
     * insertion order, which the contact list comparison relies on.
     */
    private static Set<ApplicationIdentifier> aids(int count) {
        Set<ApplicationIdentifier> set = new LinkedHashSet<>();
        for (int i = 0; i < count; i++) {
            set.add(new ApplicationIdentifier(String.format("A00000000%05X", i), "01", "APP" + i));
        }
        return set;
    }

    /**
     * Unlike rig.call, returns the handler itself so the test can later check how often it was
     * answered.
     */
    private static Counting submit(Consumer<DeviceResponseHandler> job) {
        Counting handler = new Counting();
        job.accept(handler);
        ReaderRig.await(() -> handler.response != null);
        ok(handler.response);
        return handler;
    }

    @Test
    public void aidLists() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            Set<ApplicationIdentifier> contact = aids(30);
            // Each list is just past a batch size: 30 = 25 + 5, 11 = 10 + 1 and 6 = 5 + 1, six
            // frames in all.
            List<Counting> handlers = Arrays.asList(
                    submit(h -> cm.submitAIDList(contact, h)),
                    submit(h -> cm.submitAIDWithTLVDataList(aids(11), h)),
                    submit(h -> cm.submitContactlessAIDList(aids(6), h)));
            // Contact AIDs come back in submission order.
            assertEquals(new ArrayList<>(contact), rig.reader.getAids(StandInReader.CONTACT_AIDS));
            assertEquals(11, rig.reader.getAids(StandInReader.AIDS_WITH_TLV_DATA).size());
            assertEquals(6, rig.reader.getAids(StandInReader.CONTACTLESS_AIDS).size());
            // batches of 25, 10 and 5: two frames each
            assertEquals(6, rig.reader.getReceivedCommands().stream().filter(c -> c.startsWith("FF8100")).count());

            // clearAIDSList is expected to empty the contact list held on the reader.
            ok(rig.call(cm::clearAIDSList));
            assertTrue(rig.reader.getAids(StandInReader.CONTACT_AIDS).isEmpty());
            // Each handler answered exactly once, even after further jobs ran on the same manager.
            for (Counting handler : handlers) {
                assertEquals(1, handler.answers.get());
            }
        }
    }

    @Test
    public void caPublicKeys() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            String checksum = "00112233445566778899AABBCCDDEEFF00112233";
            // Only the first key carries a checksum; the second, with none, is expected to be
            // stored with twenty zero bytes.
            PublicKey first = new PublicKey("A000000003", "92", "C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0", "03", checksum);
            PublicKey second = new PublicKey("A000000004", "05", "D1D2D3D4D5D6D7D8", "010001");
            ok(rig.call(h -> cm.submitPublicKey(first, h)));
            ok(rig.call(h -> cm.submitPublicKey(second, h)));
            // The key submitted first is stored first.
            assertEquals(checksum, rig.reader.getPublicKeys().get(0).checksum);
            // Revoking the first key leaves only the second, which is then checked field by field.
            ok(rig.call(h -> cm.revokePublicKey(first, h)));

            List<StandInReader.CaPublicKey> keys = rig.reader.getPublicKeys();
            assertEquals(1, keys.size());
            StandInReader.CaPublicKey kept = keys.get(0);
            assertEquals("A000000004" + "05", kept.rid + kept.index);
            assertEquals("D1D2D3D4D5D6D7D8", kept.modulus);
            assertEquals("010001", kept.exponent); // sent as the FF marker
            assertEquals(String.join("", Collections.nCopies(20, "00")), kept.checksum);

            // Clearing removes the remaining key too.
            ok(rig.call(cm::clearPublicKeys));
            assertTrue(rig.reader.getPublicKeys().isEmpty());
        }
    }

    @Test
    public void dols() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            // KSN and EncryptedTrack are never sent; a maximum length above 255 goes as FF
            List<Parameter> amount = new ArrayList<>(Arrays.asList(Parameter.AmountAuthorizedNumeric, Parameter.TransactionCurrencyCode, Parameter.KSN));
            // amount is kept in a variable so its size can be checked after the call.
            ok(rig.call(h -> cm.setAmountDOL(amount, h)));
            ok(rig.call(h -> cm.setOnlineDOL(new ArrayList<>(Arrays.asList(Parameter.ApplicationCryptogram, Parameter.EncryptedTrack)), h)));
            ok(rig.call(h -> cm.setResponseDOL(new ArrayList<>(Arrays.asList(Parameter.ResponseMessageTemplateFormat1, Parameter.IssuerApplicationData)), h)));
            ok(rig.call(h -> cm.setContactlessResponseDOL(new ArrayList<>(Arrays.asList(Parameter.CardHolderName)), h)));
            // KSN is dropped from the contactless online DOL as well, leaving only 9F27.
            ok(rig.call(h -> cm.setContactlessOnlineDOL(new ArrayList<>(Arrays.asList(Parameter.CryptogramInformationData, Parameter.KSN)), h)));
            // Each DOL is shown as tag:maximum length, in the order given.
            assertEquals("[9F02:6, 5F2A:2]", String.valueOf(rig.reader.getDol(StandInReader.AMOUNT_DOL)));
            // The library removes KSN from the caller's list itself, so the three entries become
            // two.
            assertEquals(2, amount.size());
            assertEquals("[9F26:8]", String.valueOf(rig.reader.getDol(StandInReader.ONLINE_DOL)));
            assertEquals("[80:255, 9F10:32]", String.valueOf(rig.reader.getDol(StandInReader.RESPONSE_DOL)));
            assertEquals("[5F20:26]", String.valueOf(rig.reader.getDol(StandInReader.CONTACTLESS_RESPONSE_DOL)));
            assertEquals("[9F27:1]", String.valueOf(rig.reader.getDol(StandInReader.CONTACTLESS_ONLINE_DOL)));
        }
    }

    /**
     * The reader already holds its contactless online DOL (set here raw); setExpected… only tells
     * the library, sending nothing. Contactless values each carry a 2-byte length, fixed-length
     * ones too, and a length 0 gives "".
     */
    @Test
    public void expectedContactlessDolReadsLengthPrefixedValues() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            ok(rig.call(h -> cm.sendRawcommand("FF810704000E" + "9F0206" + "5010" + "9F2608" + "9F1020" + "5F201A" + "00", h)));
            int sent = rig.reader.getReceivedCommands().size();
            cm.setExpectedContactlessOnlineDOL(new ArrayList<>(Arrays.asList(Parameter.AmountAuthorizedNumeric,
                    Parameter.ApplicationLabel, Parameter.ApplicationCryptogram, Parameter.IssuerApplicationData,
                    Parameter.CardHolderName, Parameter.KSN)));
            assertEquals(sent, rig.reader.getReceivedCommands().size());

            // The card supplies values for 9F26 and 9F10 but none for 5F20, so the cardholder name
            // comes back with length 0.
            rig.reader.presentCard(Card.contactless().application("A0000000031010", "VISA", 1)
                    .tag("9F26", "0102030405060708").tag("9F10", "06010A03A00000"));
            Map<Parameter, Object> r = ok(rig.call(h -> rig.manager.getTransactionManager().sendCommand(ReaderRig.startTransaction(), h)));
            assertEquals(ResponseType.CONTACTLESS_ONLINE_DOL, r.get(Parameter.ResponseType));
            // The amount is the one ReaderRig.startTransaction sets, as the test expects it, in 12
            // digits.
            assertEquals("000000001000", r.get(Parameter.AmountAuthorizedNumeric));
            assertEquals("VISA", r.get(Parameter.ApplicationLabel));
            assertEquals("0102030405060708", r.get(Parameter.ApplicationCryptogram));
            assertEquals("06010A03A00000", r.get(Parameter.IssuerApplicationData));
            assertEquals("", r.get(Parameter.CardHolderName));
            // KSN is not in the reader's raw DOL, yet it is expected among the returned values.
            assertEquals(rig.reader.getKsn(), r.get(Parameter.KSN));
        }
    }

    @Test
    public void contactlessOptions() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            // Disabling and then enabling is checked on the reader's own flag after each call.
            ok(rig.call(cm::disableContactless));
            assertFalse(rig.reader.isContactlessEnabled());
            ok(rig.call(cm::enableContactless));
            assertTrue(rig.reader.isContactlessEnabled());
            // CVM + online cryptogram = 41; online + qVSDC = 84
            ok(rig.call(h -> cm.configureContactlessTransactionOptions(true, false, false, true, true, false, false, true, false, h)));
            assertEquals("4184", rig.reader.getContactlessOptions());
            // The extra 5 is appended as two bytes, 0005.
            ok(rig.call(h -> cm.configureContactlessTransactionOptions(true, false, false, true, true, false, false, true, false, 5, h)));
            assertEquals("41840005", rig.reader.getContactlessOptions());
            ok(rig.call(h -> cm.configureContactlessTransactionOptions(true, false, false, true, true, false, false, true, false, true, true, 300, h)));
            // The two further true flags raise the first byte from 41 to 59, and 300 is appended
            // as 012C.
            assertEquals("5984012C", rig.reader.getContactlessOptions());
        }
    }

    @Test
    public void contactlessNotSupportedOnMoby3000() throws Exception {
        // Every contactless job is refused here.
        try (ReaderRig rig = ReaderRig.bluetooth(MOBY3000DeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            error(ErrorCode.NOT_SUPPORTED_BY_READER, rig.call(cm::enableContactless));
            error(ErrorCode.NOT_SUPPORTED_BY_READER, rig.call(cm::disableContactless));
            error(ErrorCode.NOT_SUPPORTED_BY_READER, rig.call(h -> cm.configureContactlessTransactionOptions(true, true, true, true, true, true, true, true, true, h)));
            error(ErrorCode.NOT_SUPPORTED_BY_READER, rig.call(h -> cm.setContactlessOnlineDOL(new ArrayList<>(Arrays.asList(Parameter.ApplicationCryptogram)), h)));
            // An empty command list shows each refusal came from the library, not the reader.
            assertTrue(rig.reader.getReceivedCommands().isEmpty());
        }
    }

    @Test
    public void loadSessionKey() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            String key = "00112233445566778899AABBCCDDEEFF";
            ok(rig.call(h -> cm.loadSessionKey(1, "0001", "0002", key, "A1B2C3", "FFFF9876543210E00001", h)));
            assertEquals(1, rig.reader.getSessionKeyType());
            // Layout as checked: each two-byte ID followed by four zero bytes, then key, KCV and
            // KSN in that order.
            assertEquals("0001" + "00000000" + "0002" + "00000000" + key + "A1B2C3" + "FFFF9876543210E00001", rig.reader.getSessionKeyData());
            // type 0 takes no KCV, and no KSN is sent as four zero bytes; type 1 without a KCV is refused unsent
            ok(rig.call(h -> cm.loadSessionKey(0, "0003", "0004", key, null, null, h)));
            assertEquals("0003" + "00000000" + "0004" + "00000000" + key + "00000000", rig.reader.getSessionKeyData());
            int sent = rig.reader.getReceivedCommands().size();
            // An empty KCV counts as absent, so this type 1 call is refused before sending.
            error(ErrorCode.InvalidParameters, rig.call(h -> cm.loadSessionKey(1, "0001", "0002", key, "", null, h)));
            assertEquals(sent, rig.reader.getReceivedCommands().size());
        }
    }

    @Test
    public void rawCommand() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            // The reader's KSN is read first so the raw reply can be compared with it.
            String ksn = rig.reader.getKsn();
            Map<Parameter, Object> r = ok(rig.call(h -> cm.sendRawcommand(RETRIEVE_KSN, h)));
            // RawResponse holds the reply body without its status; the WithResponseCode form
            // appends 9000.
            assertEquals(ksn, r.get(Parameter.RawResponse));
            assertEquals(ksn + "9000", r.get(Parameter.RawResponseWithResponseCode));

            // failNext makes the next command starting with FF85 fail with CardReaderGeneralError.
            rig.reader.failNext("FF85", ErrorCode.CardReaderGeneralError);
            r = rig.call(h -> cm.sendRawcommand(RETRIEVE_KSN, h));
            error(ErrorCode.CardReaderGeneralError, r);
            // The failed response still carries the body, with 6F00 as its status.
            assertEquals(ksn + "6F00", r.get(Parameter.RawResponseWithResponseCode));

            // a general error with a JSON body to a firmware checksum request is data
            rig.reader.setFirmwareChecksums("{\"crc\":\"1A2B\"}", "").failNext("FF88090600", ErrorCode.CardReaderGeneralError);
            r = ok(rig.call(h -> cm.sendRawcommand("FF88090600", h)));
            // The body comes back as the hex of the JSON text's bytes, here {"crc":"1A2B"}.
            assertEquals("7B22637263223A2231413242227D", r.get(Parameter.RawResponse));
        }
    }

    @Test
    public void progressHandlers() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            List<ProgressMessage> got = Collections.synchronizedList(new ArrayList<>());
            // Records only the message; the data argument is ignored.
            ProgressHandler handler = (message, data) -> got.add(message);
            rig.manager.registerProgressHandler(handler);

            // a card-removal wait with a card in: the reader reports "remove card", then "removed"
            rig.reader.presentCard(Card.contact());
            ReaderRig.Answer answer = new ReaderRig.Answer();
            // Started with a bare Answer instead of rig.call, so the test can remove the card
            // while the command waits.
            cm.sendRawcommand("FF01020002271000", answer);
            // Waits for the reader's prompt before pulling the card, so the removal happens while
            // the command runs.
            ReaderRig.await(() -> got.contains(ProgressMessage.PleaseRemoveCard));
            rig.reader.removeCard();
            // progress and reply come on threads of their own: wait for both, and check the order only
            // in the registered handler (the call's handler is dropped with the reply)
            ReaderRig.await(() -> answer.response != null && got.contains(ProgressMessage.CardRemoved));
            assertEquals(Arrays.asList(ProgressMessage.CommandSent, ProgressMessage.PleaseRemoveCard, ProgressMessage.CardRemoved), got);
            // The call's own handler saw the same first two messages.
            assertEquals(got.subList(0, 2), answer.progress.subList(0, 2));

            // After unregistering, a further job must add nothing, so the list stays at three.
            rig.manager.unregisterProgressHandler(handler);
            ok(rig.call(cm::generateBeep));
            assertEquals(3, got.size());
        }
    }
}
