package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valnetia.roamreaderunifiedapi.constants.CardType;
import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseType;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;
import com.valnetia.roamreaderunifiedapi.utils.HexUtils;
import com.valnetia.stubs.reader.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionJobsTest {
    /**
     * The KSN that every encrypted response in these flows is expected to carry.
     */
    private static final String KSN = "FFFF9876543210E00000";
    /**
     * The card number, the holder name and the expiry checked later are all taken from these track
     * strings.
     */
    private static final String TRACK1 = "%B4761739001010010^DOE/JOHN^2512101000?";
    private static final String TRACK2 = ";4761739001010010=2512101000?";

    /**
     * The items are copied into an ArrayList, not passed as the fixed-size list from
     * Arrays.asList.
     */
    private static List<Parameter> dol(Parameter... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Arguments are read in pairs: a Parameter constant name, then its value.
     * ("ResultofOnlineProcess", "01") gives one entry. A name that is not a constant makes valueOf
     * throw, and an odd count throws at i + 1.
     */
    private static Map<Parameter, Object> command(Command command, String... tagsAndValues) {
        Map<Parameter, Object> map = new EnumMap<>(Parameter.class);
        map.put(Parameter.Command, command);
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            map.put(Parameter.valueOf(tagsAndValues[i]), tagsAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Counts exact matches of the whole command string, not prefixes.
     */
    private static int count(List<String> commands, String command) {
        return Collections.frequency(commands, command);
    }

    @Test
    public void contactTransaction() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager config = rig.manager.getConfigurationManager();
            TransactionManager transaction = rig.manager.getTransactionManager();
            // The DOLs are set before the card is read, because they decide which fields each
            // later stage returns. The four amount-DOL items are the ones asserted after final
            // selection.
            rig.call(h -> config.setAmountDOL(dol(Parameter.AmountAuthorizedNumeric, Parameter.ApplicationIdentifier,
                    Parameter.ApplicationLabel, Parameter.TransactionCurrencyCode), h));
            rig.call(h -> config.setOnlineDOL(dol(Parameter.ApplicationCryptogram, Parameter.CryptogramInformationData), h));
            rig.call(h -> config.setResponseDOL(dol(Parameter.CryptogramInformationData, Parameter.IssuerApplicationData), h));
            // Two applications on the card make start answer with a list to choose from. Their
            // priorities 1 and 2 come back as "01" and "02" in the identifiers.
            rig.reader.presentCard(Card.contact().application("A0000000031010", "VISA CREDIT", 1)
                    .application("A0000000041010", "MASTERCARD", 2).tag("9F26", "1122334455667788")
                    .tag("9F10", "0110A00000").encryptedData("0102030405060708"));

            // Without ResultofOnlineProcess the command is refused locally. Only the three DOL
            // commands reached the reader, as the next assert checks.
            Map<Parameter, Object> missing = rig.call(h -> transaction.sendCommand(
                    command(Command.EMVCompleteTransaction), h));
            assertEquals(ErrorCode.MISSING_MANDATORY_PARAMETERS, missing.get(Parameter.ErrorCode));
            assertEquals(3, rig.reader.getReceivedCommands().size());

            Map<Parameter, Object> r = rig.call(h -> transaction.sendCommand(ReaderRig.startTransaction(), h));
            assertEquals(ResponseType.LIST_OF_AIDS, r.get(Parameter.ResponseType));
            assertEquals(Arrays.asList(new ApplicationIdentifier("A0000000031010", "01", "VISA CREDIT"),
                    new ApplicationIdentifier("A0000000041010", "02", "MASTERCARD")),
                    r.get(Parameter.ListOfApplicationIdentifiers));

            // Picking the second application moves on to the amount DOL, filled with the start
            // command's amount and currency and the chosen application's label.
            r = rig.call(h -> transaction.sendCommand(command(Command.EMVFinalApplicationSelection,
                    "ApplicationIdentifier", "A0000000041010"), h));
            assertEquals(ResponseType.CONTACT_AMOUNT_DOL, r.get(Parameter.ResponseType));
            assertEquals(CardType.ContactEMV, r.get(Parameter.CardType));
            assertEquals("000000001000", r.get(Parameter.AmountAuthorizedNumeric));
            assertEquals("A0000000041010", r.get(Parameter.ApplicationIdentifier));
            assertEquals("MASTERCARD", r.get(Parameter.ApplicationLabel));
            assertEquals("0840", r.get(Parameter.TransactionCurrencyCode));

            // Supplies the terminal risk values. The answer is the online DOL, with the card's
            // 9F26 as the cryptogram plus the KSN and the packed encrypted track.
            r = rig.call(h -> transaction.sendCommand(command(Command.EMVTransactionData, "TerminalFloorLimit", "00000000",
                    "ThresholdValue", "00000000", "TargetPercentage", "00", "Maximumtargetpercentage", "00",
                    "TerminalActionCodeDefault", "0000000000", "TerminalActionCodeDenial", "0000000000",
                    "TerminalActionCodeOnline", "0000000000"), h));
            assertEquals(ResponseType.CONTACT_ONLINE_DOL, r.get(Parameter.ResponseType));
            assertEquals("1122334455667788", r.get(Parameter.ApplicationCryptogram));
            assertEquals("80", r.get(Parameter.CryptogramInformationData));
            assertEquals(KSN, r.get(Parameter.KSN));
            // The packed track is built from the encryptedData given to the card, after the "$77$"
            // marker seen in this flow.
            assertEquals("$77$AQIDBAUGBwg=", r.get(Parameter.PackedEncryptedTrack));
            // The counted command has been sent once by this point and, as checked after
            // completion, is not sent again. The swipe flow below never sends it.
            assertEquals(1, count(rig.reader.getReceivedCommands(), "FF84000000"));

            // Supplying the online result completes the transaction. The response DOL returns the
            // card's 9F10 as IssuerApplicationData.
            r = rig.call(h -> transaction.sendCommand(command(Command.EMVCompleteTransaction, "ResultofOnlineProcess", "01"), h));
            assertEquals(ResponseType.CONTACT_RESPONSE_DOL, r.get(Parameter.ResponseType));
            assertEquals("40", r.get(Parameter.CryptogramInformationData));
            assertEquals("0110A00000", r.get(Parameter.IssuerApplicationData));
            assertEquals(KSN, r.get(Parameter.KSN));
            assertEquals(1, count(rig.reader.getReceivedCommands(), "FF84000000"));

            // An Answer is made directly, not through rig.call, so that its progress messages can
            // be checked as well.
            ReaderRig.Answer stop = new ReaderRig.Answer();
            transaction.sendCommand(command(Command.EMVTransactionStop), stop);
            ReaderRig.await(() -> stop.response != null);
            assertEquals(ResponseCode.Success, stop.response.get(Parameter.ResponseCode));
            assertTrue(stop.progress.contains(ProgressMessage.PleaseRemoveCard));
            // The stop must reach the reader as this command, alongside the PleaseRemoveCard
            // prompt.
            assertTrue(rig.reader.getReceivedCommands().contains("FF811600000000"));
        }
    }

    @Test
    public void startCancelledSwipedAndTapped() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            TransactionManager transaction = rig.manager.getTransactionManager();
            ReaderRig.Answer waiting = new ReaderRig.Answer();
            // No card is presented yet, so start waits and prompts InsertOrSwipeCard.
            // cancelLastCommand then ends it with the cancel-wait error.
            transaction.sendCommand(ReaderRig.startTransaction(), waiting);
            ReaderRig.await(() -> waiting.progress.contains(ProgressMessage.InsertOrSwipeCard));
            transaction.cancelLastCommand();
            ReaderRig.await(() -> waiting.response != null);
            assertEquals(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, waiting.response.get(Parameter.ErrorCode));

            // Track 3 is null here. The PAN "4761739001010010" and the name "DOE/JOHN" are the
            // TRACK1 fields between "%B" and the first "^", and between the two carets.
            rig.reader.presentCard(Card.magnetic().tracks(TRACK1, TRACK2, null).encryptedData("0A0B0C"));
            Map<Parameter, Object> r = rig.call(h -> transaction.sendCommand(ReaderRig.startTransaction(), h));
            assertEquals(ResponseType.MAGNETIC_CARD_DATA, r.get(Parameter.ResponseType));
            assertEquals(CardType.MagneticStripe, r.get(Parameter.CardType));
            assertEquals("4761739001010010", r.get(Parameter.PAN));
            assertEquals("DOE/JOHN", r.get(Parameter.CardHolderName));
            assertEquals(KSN, r.get(Parameter.KSN));
            // The same "$77$" marker as the contact flow, over this card's encryptedData.
            assertEquals("$77$CgsM", r.get(Parameter.PackedEncryptedTrack));
            assertEquals(0, count(rig.reader.getReceivedCommands(), "FF84000000"));

            // Setting the contactless online DOL to amount and cryptogram is why the tap response
            // below carries exactly those fields.
            rig.call(h -> rig.manager.getConfigurationManager().setContactlessOnlineDOL(
                    dol(Parameter.AmountAuthorizedNumeric, Parameter.ApplicationCryptogram), h));
            rig.reader.presentCard(Card.contactless().tag("9F26", "8877665544332211").encryptedData("0D0E"));
            // Kept as an Answer so that the TapDetected progress can be asserted.
            ReaderRig.Answer tap = new ReaderRig.Answer();
            transaction.sendCommand(ReaderRig.startTransaction(), tap);
            ReaderRig.await(() -> tap.response != null);
            assertEquals(ResponseType.CONTACTLESS_ONLINE_DOL, tap.response.get(Parameter.ResponseType));
            assertEquals(CardType.ContactlessEMV, tap.response.get(Parameter.CardType));
            assertEquals("000000001000", tap.response.get(Parameter.AmountAuthorizedNumeric));
            assertEquals("8877665544332211", tap.response.get(Parameter.ApplicationCryptogram));
            assertEquals("$77$DQ4=", tap.response.get(Parameter.PackedEncryptedTrack));
            assertTrue(tap.progress.contains(ProgressMessage.TapDetected));
        }
    }

    @Test
    public void magneticSwipeAndStop() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            TransactionManager transaction = rig.manager.getTransactionManager();
            // All three tracks are given here, so Track3Data is present in the response.
            rig.reader.presentCard(Card.magnetic().tracks(TRACK1, TRACK2, ";0123=4?").encryptedData("0A0B0C"));
            ReaderRig.Answer swipe = new ReaderRig.Answer();
            transaction.waitForMagneticCardSwipe(swipe);
            ReaderRig.await(() -> swipe.response != null);
            Map<Parameter, Object> r = swipe.response;
            assertEquals(ResponseType.MAGNETIC_CARD_DATA, r.get(Parameter.ResponseType));
            assertTrue(swipe.progress.contains(ProgressMessage.SwipeDetected));
            // Track data comes back as the hex of each track's ASCII characters, not as the text
            // itself.
            assertEquals(HexUtils.convertASCII2HexaDecimal(TRACK1), r.get(Parameter.Track1Data));
            assertEquals(HexUtils.convertASCII2HexaDecimal(TRACK2), r.get(Parameter.Track2Data));
            assertEquals(HexUtils.convertASCII2HexaDecimal(";0123=4?"), r.get(Parameter.Track3Data));
            // The first six and the last four digits of "4761739001010010" are kept and the six
            // between are masked. The expiry "2512" is the first four digits after TRACK1's last
            // caret.
            assertEquals("476173******0010", r.get(Parameter.RedactedCardNumber));
            assertEquals("2512", r.get(Parameter.CardExpDate));
            assertEquals(KSN, r.get(Parameter.KSN));
            // The same encrypted data as in the swipe of startCancelledSwipedAndTapped, but this
            // flow's packed track uses "$97$" instead of "$77$".
            assertEquals("$97$CgsM", r.get(Parameter.PackedEncryptedTrack));

            ReaderRig.Answer stopped = new ReaderRig.Answer();
            transaction.waitForMagneticCardSwipe(stopped);
            // Waiting for the prompt first makes sure the wait is running on the reader before it
            // is stopped.
            ReaderRig.await(() -> stopped.progress.contains(ProgressMessage.InsertOrSwipeCard));
            transaction.stopWaitingForMagneticCardSwipe();
            ReaderRig.await(() -> stopped.response != null);
            assertEquals(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand, stopped.response.get(Parameter.ErrorCode));
        }
    }

    @Test
    public void waitForCardRemoval() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            TransactionManager transaction = rig.manager.getTransactionManager();
            rig.reader.presentCard(Card.contact());
            ReaderRig.Answer removal = new ReaderRig.Answer();
            transaction.waitForCardRemoval(5, removal);
            ReaderRig.await(() -> removal.progress.contains(ProgressMessage.PleaseRemoveCard));
            rig.reader.removeCard();
            ReaderRig.await(() -> removal.response != null);
            assertEquals(ResponseCode.Success, removal.response.get(Parameter.ResponseCode));
            assertEquals(5000, rig.reader.getLastRemovalTimeoutMillis());

            // The command count is taken here so the asserts can show that the rejected calls
            // below never reach the reader.
            int sent = rig.reader.getReceivedCommands().size();
            // Both null and 66 are rejected with InvalidParameters, and no command is sent for
            // either.
            assertEquals(ErrorCode.InvalidParameters, rig.call(h -> transaction.waitForCardRemoval(null, h)).get(Parameter.ErrorCode));
            assertEquals(ErrorCode.InvalidParameters, rig.call(h -> transaction.waitForCardRemoval(66, h)).get(Parameter.ErrorCode));
            assertEquals(sent, rig.reader.getReceivedCommands().size());
        }
    }
}
