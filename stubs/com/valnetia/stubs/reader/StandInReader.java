/*
 * Stand-in (test code, not part of the library): the card reader at the far end of a link. A link
 * stand-in (Bluetooth, USB, audio jack) hands it each command the host sends and passes on what it
 * answers: zero or more 2-byte progress messages (C0 xx), then one reply (body || SW1 SW2). It
 * answers from its own state, which a test gives it (versions, serial number, KSN, battery, the
 * card it presents, ...), and keeps what the host loads into it so that a test can read it back.
 *
 * Threads: handle, cancel and the test's presentCard / enterPin / ... may come from any thread.
 * A command that waits for the cardholder (card, swipe, card removal, PIN, keyed entry, ZIP code)
 * is answered later, from the thread of the call that ends the wait, through the Output given
 * with the command (ReaderSide.Output, the link's reader end); a transaction start or a swipe
 * that has to wait first prompts with C0FA (insert or swipe card). Output is always called outside
 * the reader's lock. It plugs into every link stand-in as their ReaderSide.
 */
package com.valnetia.stubs.reader;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ValueFormat;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import com.valnetia.stubs.link.ReaderSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class StandInReader implements ReaderSide {

    /** Answers frames that are not FF commands (e.g. the key-injection packets). */
    public interface CommandHandler {
        void handle(byte[] command, Output out);
    }

    /** One item of a DOL the host set: tag (hex) and the maximum length it gave. */
    public static final class DolItem {
        public final String tag;
        public final int maxLength;

        DolItem(String tag, int maxLength) {
            this.tag = tag;
            this.maxLength = maxLength;
        }

        @Override
        public String toString() {
            return tag + ":" + maxLength;
        }
    }

    /** A CA public key the host loaded. Exponent "010001" when the host sent the FF marker. */
    public static final class CaPublicKey {
        public final String rid;
        public final String index;
        public final String modulus;
        public final String exponent;
        public final String checksum;

        CaPublicKey(String rid, String index, String modulus, String exponent, String checksum) {
            this.rid = rid;
            this.index = index;
            this.modulus = modulus;
            this.exponent = exponent;
            this.checksum = checksum;
        }
    }

    /** A VAS merchant the host added. */
    public static final class VasMerchant {
        public final int mode;
        public final String id;
        public final String url;
        public final String filter;

        VasMerchant(int mode, String id, String url, String filter) {
            this.mode = mode;
            this.id = id;
            this.url = url;
            this.filter = filter;
        }
    }

    // Progress codes, second byte after C0 (sdk-api.md Appendix B).
    private static final int CARD_INSERTED = 0x00;
    private static final int SELECTION_STARTED = 0x01;
    private static final int SELECTION_COMPLETED = 0x02;
    private static final int FIRST_PIN_PROMPT = 0x03;
    private static final int PIN_SUCCESSFUL = 0x07;
    private static final int PLEASE_REMOVE_CARD = 0x09;
    private static final int CARD_REMOVED = 0x18;
    private static final int PIN_BYPASSED = 0xE2;
    private static final int INSERT_OR_SWIPE_CARD = 0xFA;

    // DOL selectors of FF8107xx.
    public static final int AMOUNT_DOL = 0;
    public static final int ONLINE_DOL = 1;
    public static final int RESPONSE_DOL = 2;
    public static final int CONTACTLESS_RESPONSE_DOL = 3;
    public static final int CONTACTLESS_ONLINE_DOL = 4;

    // AID list selectors of FF8100xx.
    public static final int CONTACT_AIDS = 0;
    public static final int CONTACTLESS_AIDS = 2;
    public static final int AIDS_WITH_TLV_DATA = 3;

    // VAS status bytes.
    private static final int VAS_OK = 0x00;
    private static final int VAS_BAD_VALUE = 0x02;
    private static final int VAS_BAD_LENGTH = 0x03;
    private static final int VAS_NOT_SET = 0x20;
    /** Length of the VAS unpredictable number in characters; application version: 1 to 16. */
    public static final int VAS_UNPREDICTABLE_NUMBER_LENGTH = 8;
    public static final int VAS_APPLICATION_VERSION_MAX = 16;

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};

    private final DeviceType type;

    // Identity and information.
    private String hardwareType;
    private boolean longVersionLayout;
    private String bootFileVersion = "";
    private String controlFileVersion = "";
    private String userFileVersion = "";
    private String emvKernelVersion = "";
    private String keyVersion = "";
    private String pedVersion = "";
    private String serialNumber = "";
    private String bluetoothMacAddress = "";
    private String bluetoothName = "";
    private String passkey = "";
    private String capabilities = "";
    private String ksn = "FFFF9876543210E00000";
    private int batteryLevel = 100;
    private boolean charging;
    private int[] statistics = new int[18];
    private final List<String> keyMapping = new ArrayList<>();
    private List<String> certificateFileVersions;
    private List<String> certificates;
    private final String[] firmwareVersions = {"", "", ""};
    private final String[] firmwareChecksums = {"", ""};

    // Loaded into it by the host.
    private final Map<Integer, List<ApplicationIdentifier>> aids = new TreeMap<>();
    private final Map<String, CaPublicKey> publicKeys = new LinkedHashMap<>();
    private final Map<Integer, List<DolItem>> dols = new TreeMap<>();
    private boolean contactlessEnabled;
    private String contactlessOptions;
    private int uiTimeoutMillis = -1;
    private String uiLanguage;
    private int uiPinPadOptions = -1;
    private int uiBacklight = -1;
    private int beepSettings = -1;
    private int beepCount;
    private int energySaverSeconds = -1;
    private int shutDownMinutes = -1;
    private int resetCount;
    private boolean firmwareUpdateMode;
    private int sessionKeyType = -1;
    private String sessionKeyData;
    private int lastRemovalTimeoutMillis = -1;
    private boolean backLight;
    private final Map<Integer, String> displayLines = new TreeMap<>();

    // VAS.
    private String vasVersion = "";
    private int vasMode = -1;
    private boolean vasPlse;
    private final List<VasMerchant> vasMerchants = new ArrayList<>();
    private String vasEnabledMerchant;
    private String vasUnpredictableNumber;
    private String vasApplicationVersion;
    private boolean vasLogActive;
    private String vasExchangedMessageLog = "";
    private String vasLastError = "";

    // The cardholder's side.
    private Card inserted;
    private Card swiped;
    private Card tapped;
    private boolean pinReady;
    private String pinBlock;
    private boolean keyedReady;
    private String keyedPan;
    private String keyedExpiry;
    private String keyedEncrypted;
    private String zipCode;

    // Transaction.
    private final Map<String, String> transactionTags = new LinkedHashMap<>();
    private Card transactionCard;
    private Card.Application selected;
    private Card lastCardRead;
    private int stage;
    private static final int STAGE_START = 0;
    private static final int STAGE_DATA = 1;
    private static final int STAGE_COMPLETE = 2;

    // Link side.
    private final List<String> received = new ArrayList<>();
    private final List<Object[]> failures = new ArrayList<>();
    private Pending pending;
    private CommandHandler otherCommands;

    public StandInReader(DeviceType type) {
        this.type = type;
        this.hardwareType = String.valueOf(type);
        this.longVersionLayout = type != DeviceType.RP350x;
        this.contactlessEnabled = supportsContactless();
    }

    public DeviceType getType() {
        return type;
    }

    // ---------------------------------------------------------------- state a test gives

    /** Version lines of the boot, control and user files (64 characters, or 48 in the short layout). */
    public synchronized StandInReader setFileVersions(String boot, String control, String user) {
        this.bootFileVersion = boot;
        this.controlFileVersion = control;
        this.userFileVersion = user;
        return this;
    }

    public synchronized StandInReader setKernelVersions(String emvKernel, String key, String ped) {
        this.emvKernelVersion = emvKernel;
        this.keyVersion = key;
        this.pedVersion = ped;
        return this;
    }

    /** Serial number, given both in the capabilities and in the long version layout. */
    public synchronized StandInReader setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
        return this;
    }

    public synchronized StandInReader setBluetoothMacAddress(String mac) {
        this.bluetoothMacAddress = mac;
        return this;
    }

    /** Bluetooth name and the passkey the reader shows while pairing (told over the audio jack). */
    public synchronized StandInReader setBluetoothPairing(String name, String passkey) {
        this.bluetoothName = name;
        this.passkey = passkey;
        return this;
    }

    /** Capability bytes (hex) sent before the serial number (13 bytes, 15 on RP750x). */
    public synchronized StandInReader setCapabilities(String hex) {
        this.capabilities = Hex.normalize(hex);
        return this;
    }

    /** KSN, 20 hex digits. */
    public synchronized StandInReader setKsn(String ksn) {
        this.ksn = Hex.normalize(ksn);
        return this;
    }

    public synchronized StandInReader setBattery(int level, boolean charging) {
        this.batteryLevel = level;
        this.charging = charging;
        return this;
    }

    /** The 18 counters in the order of sdk-api.md §5.4-8 (SystemCountPowerON ... SystemCountCommands). */
    public synchronized StandInReader setStatistics(int... counters) {
        this.statistics = Arrays.copyOf(counters, 18);
        return this;
    }

    public synchronized StandInReader addDukptKey(String name, String ksn, String encryptedValue) {
        keyMapping.add("[KYN:" + name + ";KSN:" + ksn + ";CPD:" + encryptedValue + ";]");
        return this;
    }

    public synchronized StandInReader addThreeDesKey(String name, String kcv) {
        keyMapping.add("[KYN:" + name + ";KCV:" + kcv + ";]");
        return this;
    }

    /**
     * The seven certificate file version lines (FLRC, FSRC, ALRC, ASRC, BRC, ERC, TARC) and the
     * four certificates ("commonName;oid;date": IMS root CA, RKMS signing, RKMS encryption,
     * customer). Without them the reader answers with only seven empty fields.
     */
    public synchronized StandInReader setCertificateFiles(List<String> sevenVersionLines, List<String> fourCertificates) {
        this.certificateFileVersions = new ArrayList<>(sevenVersionLines);
        this.certificates = new ArrayList<>(fourCertificates);
        return this;
    }

    /** Checksum texts answered for the static software (FF88090600) and the other (FF88090700). */
    public synchronized StandInReader setFirmwareChecksums(String staticSoftware, String other) {
        firmwareChecksums[0] = staticSoftware;
        firmwareChecksums[1] = other;
        return this;
    }

    public synchronized StandInReader setVasVersion(String version) {
        this.vasVersion = version;
        return this;
    }

    public synchronized StandInReader setVasExchangedMessageLog(String log) {
        this.vasExchangedMessageLog = log;
        return this;
    }

    /**
     * The next command whose hex starts with commandPrefix is answered with this error's status
     * word instead of 9000; the body is what the reader would have sent.
     */
    public synchronized StandInReader failNext(String commandPrefix, ErrorCode error) {
        failures.add(new Object[] {Hex.normalize(commandPrefix), error});
        return this;
    }

    /** Answers frames that do not start with FF; without one they get no answer. */
    public synchronized StandInReader setOtherCommandHandler(CommandHandler handler) {
        this.otherCommands = handler;
        return this;
    }

    // ---------------------------------------------------------------- the cardholder

    /** Inserts a contact card (it stays until removeCard), swipes a magnetic card or taps a contactless one. */
    public void presentCard(Card card) {
        Answer answer;
        synchronized (this) {
            switch (card.kind) {
                case CONTACT:
                    inserted = card;
                    break;
                case MAGNETIC:
                    swiped = card;
                    break;
                default:
                    tapped = card;
                    break;
            }
            answer = resume();
        }
        deliver(answer);
    }

    public void removeCard() {
        Answer answer;
        synchronized (this) {
            inserted = null;
            answer = resume();
        }
        deliver(answer);
    }

    /** The PIN block (16 hex digits) the next PIN prompt answers with. */
    public void enterPin(String pinBlockHex) {
        Answer answer;
        synchronized (this) {
            pinReady = true;
            pinBlock = Hex.normalize(pinBlockHex);
            answer = resume();
        }
        deliver(answer);
    }

    /** The next PIN prompt is bypassed (empty reply). */
    public void bypassPin() {
        enterPin(null);
    }

    public void enterKeyedCard(String pan, String expiryYyMm, String encryptedHex) {
        Answer answer;
        synchronized (this) {
            keyedReady = true;
            keyedPan = pan;
            keyedExpiry = expiryYyMm;
            keyedEncrypted = Hex.normalize(encryptedHex);
            answer = resume();
        }
        deliver(answer);
    }

    public void enterZipCode(String zip) {
        Answer answer;
        synchronized (this) {
            zipCode = zip;
            answer = resume();
        }
        deliver(answer);
    }

    // ---------------------------------------------------------------- the link's side

    /** One command from the host. */
    @Override
    public void handle(byte[] command, Output out) {
        Answer answer = new Answer(out);
        CommandHandler other = null;
        byte[] pairing = null;
        synchronized (this) {
            received.add(Hex.of(command));
            if (command.length >= 2 && command[0] == 0x23) {
                pairing = pairingReply(command[1]);
                answer = null;
            } else if (command.length == 0 || (command[0] & 0xFF) != 0xFF) {
                other = otherCommands;
                answer = null;
            } else {
                // A new command ends a wait that was never answered.
                pending = null;
                try {
                    Frame frame = new Frame(command);
                    answer.forced = takeFailure(frame.hex);
                    dispatch(frame, answer);
                } catch (BadFrame | IndexOutOfBoundsException | IllegalArgumentException e) {
                    answer.error(ErrorCode.InvalidParameters);
                }
            }
        }
        if (other != null) {
            other.handle(command, out);
        }
        if (pairing != null) {
            out.reply(pairing);
        }
        deliver(answer);
    }

    /**
     * The audio-jack side of Bluetooth pairing, raw replies without a status word: 23 31 gives
     * the MAC address and name (each a length byte and ASCII), 23 32 the passkey (ASCII), and
     * 23 33 xx (the host's verdict on the passkey, 01 match) is acknowledged.
     */
    private byte[] pairingReply(byte ins) {
        if (ins == 0x31) {
            byte[] mac = Hex.ascii(bluetoothMacAddress);
            byte[] name = Hex.ascii(bluetoothName);
            return new Hex.Builder().u8(mac.length).add(mac).u8(name.length).add(name).build();
        }
        return ins == 0x32 ? Hex.ascii(passkey) : SW_OK;
    }

    /**
     * The link's cancel: a waiting command (card, swipe, card removal, PIN, keyed entry, ZIP code)
     * is answered with the status word of CommandCancelledUponReceiptOfACancelWaitCommand.
     * Returns false when nothing was waiting.
     */
    @Override
    public boolean cancel() {
        Answer answer;
        synchronized (this) {
            if (pending == null) {
                return false;
            }
            answer = new Answer(pending.out);
            answer.error(ErrorCode.CommandCancelledUponReceiptOfACancelWaitCommand);
            pending = null;
        }
        deliver(answer);
        return true;
    }

    // ---------------------------------------------------------------- what a test reads back

    /** Every frame received, as upper-case hex, in order. */
    public synchronized List<String> getReceivedCommands() {
        return new ArrayList<>(received);
    }

    public synchronized String getKsn() {
        return ksn;
    }

    public synchronized String getFirmwareVersion(int component) {
        return firmwareVersions[component];
    }

    /** AIDs loaded with the selector (CONTACT_AIDS, CONTACTLESS_AIDS, AIDS_WITH_TLV_DATA), in order. */
    public synchronized List<ApplicationIdentifier> getAids(int selector) {
        List<ApplicationIdentifier> list = aids.get(selector);
        return list == null ? Collections.<ApplicationIdentifier>emptyList() : new ArrayList<>(list);
    }

    public synchronized List<CaPublicKey> getPublicKeys() {
        return new ArrayList<>(publicKeys.values());
    }

    /** The DOL set with the selector (AMOUNT_DOL ... CONTACTLESS_ONLINE_DOL), or null. */
    public synchronized List<DolItem> getDol(int selector) {
        List<DolItem> dol = dols.get(selector);
        return dol == null ? null : new ArrayList<>(dol);
    }

    public synchronized boolean isContactlessEnabled() {
        return contactlessEnabled;
    }

    /** Contactless transaction options as sent (hex: 2 flag bytes [+ 2 bytes]), or null. */
    public synchronized String getContactlessOptions() {
        return contactlessOptions;
    }

    public synchronized int getUiTimeoutMillis() {
        return uiTimeoutMillis;
    }

    /** Two-letter language code of the user interface options, or null. */
    public synchronized String getUiLanguage() {
        return uiLanguage;
    }

    public synchronized int getUiPinPadOptions() {
        return uiPinPadOptions;
    }

    /** Backlight setting of the user interface options (0/1), -1 when never set. */
    public synchronized int getUiBacklight() {
        return uiBacklight;
    }

    /** Beep bits (08 magnetic read, 04 card removal, 02 start transaction), -1 when never set. */
    public synchronized int getBeepSettings() {
        return beepSettings;
    }

    public synchronized int getBeepCount() {
        return beepCount;
    }

    public synchronized int getEnergySaverSeconds() {
        return energySaverSeconds;
    }

    public synchronized int getShutDownMinutes() {
        return shutDownMinutes;
    }

    public synchronized int getResetCount() {
        return resetCount;
    }

    public synchronized boolean isFirmwareUpdateModeEnabled() {
        return firmwareUpdateMode;
    }

    /** Key type (0/1) of the last session key loaded, -1 when none. */
    public synchronized int getSessionKeyType() {
        return sessionKeyType;
    }

    /** Data (hex) of the last session key loaded: locators, key, [KCV,] KSN. */
    public synchronized String getSessionKeyData() {
        return sessionKeyData;
    }

    public synchronized int getLastRemovalTimeoutMillis() {
        return lastRemovalTimeoutMillis;
    }

    public synchronized boolean isBackLightOn() {
        return backLight;
    }

    /** Text written at a display line (column and text as sent), or null. */
    public synchronized String getDisplayText(int line) {
        return displayLines.get(line);
    }

    public synchronized int getVasMode() {
        return vasMode;
    }

    public synchronized boolean isVasPlseEnabled() {
        return vasPlse;
    }

    public synchronized List<VasMerchant> getVasMerchants() {
        return new ArrayList<>(vasMerchants);
    }

    public synchronized String getVasEnabledMerchant() {
        return vasEnabledMerchant;
    }

    public synchronized String getVasUnpredictableNumber() {
        return vasUnpredictableNumber;
    }

    public synchronized String getVasApplicationVersion() {
        return vasApplicationVersion;
    }

    public synchronized boolean isVasLogActive() {
        return vasLogActive;
    }

    // ---------------------------------------------------------------- commands

    private void dispatch(Frame f, Answer a) {
        switch (f.ins) {
            case 0x00:
                system(f, a);
                break;
            case 0x01:
                waitForCardRemoval(f, a);
                break;
            case 0x03:
                waitForSwipe(f, a);
                break;
            case 0x04:
                displayControl(f, a);
                break;
            case 0x05:
                displayText(f, a);
                break;
            case 0x08:
                pinPrompt(f, a);
                break;
            case 0x0A:
                f.none();
                beepCount++;
                a.ack();
                break;
            case 0x81:
                emv(f, a);
                break;
            case 0x84:
                encryptedData(f, a);
                break;
            case 0x85:
                f.long2();
                a.ok(Hex.bytes(ksn));
                break;
            case 0x87:
                keys(f, a);
                break;
            case 0x88:
                settings(f, a);
                break;
            case 0x89:
                f.none();
                if (f.p1 != 0x00) {
                    firmwareUpdateMode = true;
                }
                a.ack();
                break;
            case 0x90:
                vas(f, a);
                break;
            default:
                a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
                break;
        }
    }

    private void system(Frame f, Answer a) {
        f.none();
        switch (f.p1) {
            case 0x00:
                resetCount++;
                transactionCard = null;
                selected = null;
                a.ack();
                break;
            case 0x01:
                a.ok(versionBody());
                break;
            case 0x02:
                a.ok(capabilitiesBody());
                break;
            default:
                a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
                break;
        }
    }

    /** §5.4-1: 190 bytes (short) or 609 bytes (long). */
    private byte[] versionBody() {
        Hex.Builder b = new Hex.Builder().add(Hex.field(hardwareType, 16));
        int line = longVersionLayout ? 64 : 48;
        b.add(Hex.field(bootFileVersion, line)).add(Hex.field(controlFileVersion, line)).add(Hex.field(userFileVersion, line));
        b.add(Hex.field(emvKernelVersion, 10)).add(Hex.field(keyVersion, 10)).add(Hex.field(pedVersion, 10));
        if (longVersionLayout) {
            for (int i = 0; i < 5; i++) { // font file and four more file version lines: none here
                b.add(Hex.field("", 64));
            }
            b.add(Hex.left(Hex.ascii(serialNumber), 32, 0)).add(Hex.left(Hex.ascii(bluetoothMacAddress), 19, 0));
        }
        return b.build();
    }

    /** §5.4-2: capability bytes, the serial number from offset 13 (15 on RP750x), at least 31 bytes. */
    private byte[] capabilitiesBody() {
        int offset = type == DeviceType.RP750x ? 15 : 13;
        Hex.Builder b = new Hex.Builder().add(Hex.left(Hex.bytes(capabilities), offset, 0)).add(Hex.ascii(serialNumber));
        while (b.size() < 31) {
            b.u8(0);
        }
        return b.build();
    }

    private void waitForCardRemoval(Frame f, Answer a) {
        byte[] d = f.short1();
        lastRemovalTimeoutMillis = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
        final boolean cardIn = inserted != null;
        if (cardIn) {
            a.progress(PLEASE_REMOVE_CARD);
        }
        waitFor(f, a, (frame, an) -> {
            if (inserted != null) {
                return false;
            }
            if (cardIn) {
                an.progress(CARD_REMOVED);
            }
            an.ack();
            return true;
        });
    }

    private void waitForSwipe(Frame f, Answer a) {
        f.short1();
        waitFor(f, a, (frame, an) -> {
            if (swiped == null) {
                return false;
            }
            Card card = swiped;
            swiped = null;
            lastCardRead = card;
            an.ok(swipeBody(card));
            return true;
        });
        if (pending != null) {
            a.progress(INSERT_OR_SWIPE_CARD);
        }
    }

    /** §5.4-5: status 00, 2-byte length and track bytes (track 1 less 0x20, tracks 2 and 3 less 0x30). */
    private static byte[] swipeBody(Card card) {
        if (card.unreadable) {
            return new byte[] {0x01};
        }
        byte[][] blocks = {shifted(card.track1, 0x20), shifted(card.track2, 0x30), shifted(card.track3, 0x30),
                card.virtualTrack == null ? null : Hex.bytes(card.virtualTrack)};
        int last = 0;
        for (int i = 0; i < blocks.length; i++) {
            if (blocks[i] != null) {
                last = i;
            }
        }
        Hex.Builder b = new Hex.Builder();
        for (int i = 0; i <= last; i++) {
            byte[] block = blocks[i] == null ? new byte[0] : blocks[i];
            b.u8(0).u16(block.length).add(block);
        }
        return b.build();
    }

    private static byte[] shifted(String track, int offset) {
        if (track == null) {
            return null;
        }
        byte[] bytes = Hex.ascii(track);
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] - offset);
        }
        return bytes;
    }

    private void displayControl(Frame f, Answer a) {
        f.none();
        if (!hasKeypadAndDisplay()) {
            a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
            return;
        }
        switch (f.p2) {
            case 0x03:
                backLight = true;
                break;
            case 0x02:
                backLight = false;
                break;
            default:
                displayLines.clear();
                break;
        }
        a.ack();
    }

    private void displayText(Frame f, Answer a) {
        byte[] d = f.short1();
        if (!hasKeypadAndDisplay()) {
            a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
            return;
        }
        int column = d[0] & 0xFF;
        int line = d[1] & 0xFF;
        String text = Hex.text(Arrays.copyOfRange(d, 2, d.length));
        String old = displayLines.get(line);
        StringBuilder sb = new StringBuilder(old == null ? "" : old);
        while (sb.length() < column) {
            sb.append(' ');
        }
        sb.replace(column, Math.min(sb.length(), column + text.length()), text);
        displayLines.put(line, sb.toString());
        a.ack();
    }

    private void pinPrompt(Frame f, Answer a) {
        f.short1();
        if (!hasKeypadAndDisplay()) {
            a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
            return;
        }
        final boolean tdes = f.p2 == 0x08;
        a.progress(FIRST_PIN_PROMPT);
        waitFor(f, a, (frame, an) -> {
            if (!pinReady) {
                return false;
            }
            pinReady = false;
            if (pinBlock == null) {
                an.progress(PIN_BYPASSED);
                an.ack();
                return true;
            }
            an.progress(PIN_SUCCESSFUL);
            Hex.Builder b = new Hex.Builder().add(Hex.left(Hex.bytes(pinBlock), 8, 0));
            if (tdes) {
                b.add(Hex.bytes(ksn));
            }
            an.ok(b.build());
            return true;
        });
    }

    private void encryptedData(Frame f, Answer a) {
        f.none();
        if (f.p1 == 0x00) {
            a.ok(encryptedDataStatusBody());
            return;
        }
        if (!hasKeypadAndDisplay()) {
            a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
            return;
        }
        waitFor(f, a, (frame, an) -> {
            if (!keyedReady) {
                return false;
            }
            keyedReady = false;
            Hex.Builder b = new Hex.Builder();
            if (keyedEncrypted != null) {
                keyedTlv(b, "DF8223", Hex.bytes(keyedEncrypted));
            }
            keyedTlv(b, "DF8225", Hex.ascii(ksn));
            keyedTlv(b, "DF8226", Hex.ascii(keyedPan));
            keyedTlv(b, "DF8227", Hex.ascii(keyedExpiry));
            an.ok(b.build());
            return true;
        });
    }

    private static void keyedTlv(Hex.Builder b, String tag, byte[] value) {
        b.hex(tag).u8(value.length).add(value);
    }

    /**
     * §5.4-3: 02 (KSN and the encrypted data of the card last read) or 01 (KSN only), one byte,
     * the KSN as 41 ASCII bytes, then DF 82 23 and the BER length and bytes of the encrypted data.
     */
    private byte[] encryptedDataStatusBody() {
        byte[] ksnField = Hex.left(Hex.ascii(ksn), 41, 0);
        if (lastCardRead != null && lastCardRead.encryptedData != null) {
            return new Hex.Builder().u8(0x02).u8(0).add(ksnField).hex("DF8223").berValue(Hex.bytes(lastCardRead.encryptedData)).build();
        }
        return new Hex.Builder().u8(0x01).u8(0).add(ksnField).build();
    }

    private void keys(Frame f, Answer a) {
        byte[] d = f.long2();
        if (f.p1 == 0x00) {
            StringBuilder sb = new StringBuilder();
            for (String key : keyMapping) {
                sb.append(key);
            }
            a.ok(Hex.ascii(sb.length() == 0 ? "[]" : sb.toString()));
        } else {
            sessionKeyType = f.p2;
            sessionKeyData = Hex.of(d);
            a.ack();
        }
    }

    private void settings(Frame f, Answer a) {
        switch (f.p1) {
            case 0x00: // battery, with or without charging status
                f.none();
                a.ok(new byte[] {(byte) (charging ? 0xFF : batteryLevel)});
                break;
            case 0x01: {
                f.none();
                Hex.Builder b = new Hex.Builder();
                for (int counter : statistics) {
                    b.u32(counter);
                }
                a.ok(b.build());
                break;
            }
            case 0x02:
                f.none();
                if (!supportsContactless()) {
                    a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
                    return;
                }
                contactlessEnabled = f.p2 == 0x01;
                a.ack();
                break;
            case 0x03: // ZIP code; the frame's length byte is not checked
                if (!hasKeypadAndDisplay()) {
                    a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
                    return;
                }
                waitFor(f, a, (frame, an) -> {
                    if (zipCode == null) {
                        return false;
                    }
                    an.ok(Hex.ascii(zipCode));
                    zipCode = null;
                    return true;
                });
                break;
            case 0x04: {
                byte[] d = f.short1();
                int value = d.length == 1 ? d[0] & 0xFF : ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
                if (f.p2 == 0x00) {
                    energySaverSeconds = value;
                } else {
                    shutDownMinutes = value;
                }
                a.ack();
                break;
            }
            case 0x05:
                f.none();
                a.ok(certificatesBody());
                break;
            case 0x07:
                beepSettings = f.short1()[0] & 0xFF;
                a.ack();
                break;
            case 0x09:
                firmware(f, a);
                break;
            default:
                a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
                break;
        }
    }

    /** §5.4-9: seven 64-byte file version lines, then four 64-byte certificates (zero-padded). */
    private byte[] certificatesBody() {
        Hex.Builder b = new Hex.Builder();
        for (int i = 0; i < 7; i++) {
            b.add(Hex.field(certificateFileVersions != null && i < certificateFileVersions.size() ? certificateFileVersions.get(i) : "", 64));
        }
        if (certificates != null) {
            for (int i = 0; i < 4; i++) {
                b.add(Hex.left(Hex.ascii(i < certificates.size() ? certificates.get(i) : ""), 64, 0));
            }
        }
        return b.build();
    }

    private void firmware(Frame f, Answer a) {
        if (f.p2 <= 0x02) {
            firmwareVersions[f.p2] = Hex.text(f.short1());
            a.ack();
            return;
        }
        f.none();
        if (f.p2 <= 0x05) {
            // JSON whose first value is itself JSON with the version as hex ASCII under "name".
            String name = Hex.of(Hex.ascii(firmwareVersions[f.p2 - 3]));
            a.ok(Hex.ascii("{\"version\":\"{\\\"name\\\":\\\"" + name + "\\\"}\"}"));
        } else if (f.p2 <= 0x07) {
            a.ok(Hex.ascii(firmwareChecksums[f.p2 - 6]));
        } else {
            a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
        }
    }

    // ---------------------------------------------------------------- EMV configuration and transaction

    private void emv(Frame f, Answer a) {
        byte[] d = f.long2();
        switch (f.p1) {
            case 0x00: { // AIDs: count, then per AID: length, AID, label length, label, priority
                List<ApplicationIdentifier> batch = new ArrayList<>();
                int i = 1;
                for (int n = 0; n < (d[0] & 0xFF); n++) {
                    String aid = Hex.of(Arrays.copyOfRange(d, i + 1, i + 1 + (d[i] & 0xFF)));
                    i += 1 + (d[i] & 0xFF);
                    String label = Hex.text(Arrays.copyOfRange(d, i + 1, i + 1 + (d[i] & 0xFF)));
                    i += 1 + (d[i] & 0xFF);
                    batch.add(new ApplicationIdentifier(aid, String.format("%02X", d[i++] & 0xFF), label));
                }
                if (i != d.length) {
                    throw new BadFrame();
                }
                if (!aids.containsKey(f.p2)) {
                    aids.put(f.p2, new ArrayList<ApplicationIdentifier>());
                }
                aids.get(f.p2).addAll(batch);
                a.ack();
                break;
            }
            case 0x01:
                aids.clear();
                a.ack();
                break;
            case 0x02: { // RID(5) index(1) keyLen(1) key exponent(FF = 010001) checksum(20)
                int keyLength = d[6] & 0xFF;
                String modulus = Hex.of(Arrays.copyOfRange(d, 7, 7 + keyLength));
                String exponent = Hex.of(Arrays.copyOfRange(d, 7 + keyLength, d.length - 20));
                CaPublicKey key = new CaPublicKey(Hex.of(Arrays.copyOfRange(d, 0, 5)), Hex.of(Arrays.copyOfRange(d, 5, 6)),
                        modulus, "FF".equals(exponent) ? "010001" : exponent, Hex.of(Arrays.copyOfRange(d, d.length - 20, d.length)));
                publicKeys.put(key.rid + key.index, key);
                a.ack();
                break;
            }
            case 0x03:
                publicKeys.remove(Hex.of(Arrays.copyOfRange(d, 0, 6)));
                a.ack();
                break;
            case 0x04:
                publicKeys.clear();
                a.ack();
                break;
            case 0x06: // timeout ms(2), language(2), PIN pad options(1), backlight(1)
                uiTimeoutMillis = ((d[0] & 0xFF) << 8) | (d[1] & 0xFF);
                uiLanguage = Hex.text(Arrays.copyOfRange(d, 2, 4));
                uiPinPadOptions = d[4] & 0xFF;
                uiBacklight = d[5] & 0xFF;
                a.ack();
                break;
            case 0x07:
                dols.put(f.p2, parseDol(d));
                a.ack();
                break;
            case 0x10:
                startTransaction(f, d, a);
                break;
            case 0x12:
                finalSelection(d, a);
                break;
            case 0x13:
                transactionData(d, a);
                break;
            case 0x15:
                completeTransaction(d, a);
                break;
            case 0x16:
                transactionCard = null;
                selected = null;
                a.ack();
                break;
            case 0x24:
                if (!supportsContactless()) {
                    a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
                    return;
                }
                contactlessOptions = Hex.of(d);
                a.ack();
                break;
            default:
                a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
                break;
        }
    }

    private static List<DolItem> parseDol(byte[] d) {
        List<DolItem> dol = new ArrayList<>();
        int i = 0;
        while (i < d.length) {
            int end = tagEnd(d, i);
            dol.add(new DolItem(Hex.of(Arrays.copyOfRange(d, i, end)), d[end] & 0xFF));
            i = end + 1;
        }
        return dol;
    }

    /** End (exclusive) of the BER tag that starts at i. */
    private static int tagEnd(byte[] d, int i) {
        int end = i + 1;
        if ((d[i] & 0x1F) == 0x1F) {
            while ((d[end] & 0x80) != 0) {
                end++;
            }
            end++;
        }
        return end;
    }

    /** Tag, 1-byte length, value; repeated. */
    private static void parseTlvs(byte[] d, Map<String, String> into) {
        int i = 0;
        while (i < d.length) {
            int end = tagEnd(d, i);
            int length = d[end] & 0xFF;
            into.put(Hex.of(Arrays.copyOfRange(d, i, end)), Hex.of(Arrays.copyOfRange(d, end + 1, end + 1 + length)));
            i = end + 1 + length;
        }
    }

    private void startTransaction(Frame f, byte[] d, Answer a) {
        transactionTags.clear();
        parseTlvs(d, transactionTags);
        transactionCard = null;
        selected = null;
        lastCardRead = null;
        stage = STAGE_START;
        waitFor(f, a, (frame, an) -> startWithCard(an));
        if (pending != null) {
            a.progress(INSERT_OR_SWIPE_CARD);
        }
    }

    private boolean startWithCard(Answer a) {
        if (inserted != null) {
            Card card = inserted;
            transactionCard = card;
            lastCardRead = card;
            a.progress(CARD_INSERTED);
            List<Card.Application> candidates = candidates(card, CONTACT_AIDS, AIDS_WITH_TLV_DATA);
            if (candidates.size() > 1) {
                a.progress(SELECTION_STARTED);
                a.ok(aidListBody(candidates));
            } else if (candidates.isEmpty() && !card.applications.isEmpty()) {
                a.error(ErrorCode.CardReaderGeneralError);
                return true;
            } else {
                selected = candidates.isEmpty() ? null : candidates.get(0);
                a.ok(dolBody(0x00, dols.get(AMOUNT_DOL), false));
            }
        } else if (swiped != null) {
            Card card = swiped;
            swiped = null;
            transactionCard = card;
            lastCardRead = card;
            a.ok(magneticStartBody(card));
        } else if (tapped != null && contactlessEnabled) {
            Card card = tapped;
            tapped = null;
            transactionCard = card;
            lastCardRead = card;
            List<Card.Application> candidates = candidates(card, CONTACTLESS_AIDS, CONTACTLESS_AIDS);
            if (candidates.isEmpty() && !card.applications.isEmpty()) {
                a.error(ErrorCode.CardReaderGeneralError);
                return true;
            }
            selected = candidates.isEmpty() ? null : candidates.get(0);
            a.ok(card.online ? dolBody(0x04, dols.get(CONTACTLESS_ONLINE_DOL), true)
                    : dolBody(0x03, dols.get(CONTACTLESS_RESPONSE_DOL), true));
        } else {
            return false;
        }
        if (transactionCard.status != null) {
            a.sw = sw(transactionCard.status);
        }
        return true;
    }

    /**
     * The card's applications that the reader supports: those whose AID starts with an AID loaded
     * with one of the two selectors; all of them while no AID of those lists is loaded.
     */
    private List<Card.Application> candidates(Card card, int selector, int otherSelector) {
        List<ApplicationIdentifier> loaded = new ArrayList<>(getAids(selector));
        if (otherSelector != selector) {
            loaded.addAll(getAids(otherSelector));
        }
        if (loaded.isEmpty()) {
            return card.applications;
        }
        List<Card.Application> result = new ArrayList<>();
        for (Card.Application app : card.applications) {
            for (ApplicationIdentifier aid : loaded) {
                if (aid.getAID() != null && app.aid.startsWith(aid.getAID().toUpperCase())) {
                    result.add(app);
                    break;
                }
            }
        }
        return result;
    }

    /** 01, count, then per application: AID length, AID, label length, label, priority. */
    private static byte[] aidListBody(List<Card.Application> applications) {
        Hex.Builder b = new Hex.Builder().u8(0x01).u8(applications.size());
        for (Card.Application app : applications) {
            byte[] aid = Hex.bytes(app.aid);
            byte[] label = Hex.ascii(app.label);
            b.u8(aid.length).add(aid).u8(label.length).add(label).u8(app.priority);
        }
        return b.build();
    }

    /**
     * 02, track entries (id, status 00 00, 2-byte length, ASCII track; virtual track 5 last),
     * then, when the card has encrypted data, DF 82 25 with the KSN and DF 82 23 with the data.
     */
    private byte[] magneticStartBody(Card card) {
        Hex.Builder b = new Hex.Builder().u8(0x02);
        String[] tracks = {card.track1, card.track2, card.track3};
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i] != null) {
                trackEntry(b, i + 1, Hex.ascii(tracks[i]));
            }
        }
        if (card.virtualTrack != null) {
            trackEntry(b, 4, Hex.bytes(card.virtualTrack));
        }
        if (card.virtualTrack5 != null) {
            trackEntry(b, 5, Hex.bytes(card.virtualTrack5));
        }
        if (card.encryptedData != null) {
            byte[] ksnText = Hex.ascii(ksn);
            b.hex("DF8225").u8(ksnText.length).add(ksnText).hex("DF8223").berValue(Hex.bytes(card.encryptedData));
        }
        return b.build();
    }

    private static void trackEntry(Hex.Builder b, int id, byte[] track) {
        b.u8(id).u16(0).u16(track.length).add(track);
    }

    private void finalSelection(byte[] d, Answer a) {
        String aid = Hex.of(d);
        Card card = transactionCard;
        if (card == null || card.kind != Card.Kind.CONTACT) {
            a.error(ErrorCode.CardReaderGeneralError);
            return;
        }
        Card.Application chosen = null;
        for (Card.Application app : card.applications) {
            if (app.aid.equals(aid)) {
                chosen = app;
            }
        }
        if (chosen == null) {
            a.error(ErrorCode.CardReaderGeneralError);
            return;
        }
        selected = chosen;
        a.progress(SELECTION_COMPLETED);
        a.ok(dolBody(0x00, dols.get(AMOUNT_DOL), false));
        if (card.status != null) {
            a.sw = sw(card.status);
        }
    }

    private void transactionData(byte[] d, Answer a) {
        parseTlvs(d, transactionTags);
        stage = STAGE_DATA;
        Card card = transactionCard;
        if (card == null || card.kind != Card.Kind.CONTACT) {
            a.error(ErrorCode.CardReaderGeneralError);
            return;
        }
        a.ok(card.online ? dolBody(0x01, dols.get(ONLINE_DOL), false) : dolBody(0x00, dols.get(RESPONSE_DOL), false));
    }

    private void completeTransaction(byte[] d, Answer a) {
        parseTlvs(d, transactionTags);
        stage = STAGE_COMPLETE;
        Card card = transactionCard;
        if (card == null || card.kind == Card.Kind.MAGNETIC) {
            a.error(ErrorCode.CardReaderGeneralError);
        } else if (card.kind == Card.Kind.CONTACTLESS) {
            a.ok(dolBody(0x01, dols.get(CONTACTLESS_RESPONSE_DOL), true));
        } else {
            a.ok(dolBody(0x00, dols.get(RESPONSE_DOL), false));
        }
    }

    /**
     * The reply kind, then the value of each DOL item in the order the DOL was set (§5.4-4). In
     * contact DOLs a non-proprietary item of fixed length or of a non-binary format fills exactly
     * its maximum length; every other item, and every item of a contactless DOL, is a 2-byte
     * length and the value.
     */
    private byte[] dolBody(int kind, List<DolItem> dol, boolean variable) {
        Hex.Builder b = new Hex.Builder().u8(kind);
        if (dol == null) {
            return b.build();
        }
        for (DolItem item : dol) {
            byte[] value = valueOf(item.tag);
            Parameter parameter = Parameter.getEnum(item.tag);
            if (!variable && parameter != null && !parameter.isProprietary()
                    && (!parameter.isVariableLength() || parameter.getTagValueFormat() != ValueFormat.BINARY)) {
                b.add(fit(value == null ? new byte[0] : value, parameter.getMaxLength(), parameter.getTagValueFormat()));
            } else if (value == null) {
                b.u16(0);
            } else {
                b.u16(value.length).add(value);
            }
        }
        return b.build();
    }

    /** Numbers are right-justified with leading zeros, compressed numbers padded with F, the rest with 00. */
    private static byte[] fit(byte[] value, int length, ValueFormat format) {
        if (value.length == 0) {
            return new byte[length];
        }
        if (format == ValueFormat.NUMERIC) {
            return Hex.right(value, length, 0);
        }
        return Hex.left(value, length, format == ValueFormat.COMPRESSED_NUMERIC ? 0xFF : 0);
    }

    /**
     * The value of a tag in the current transaction: what the host sent, else the selected
     * application (AID, label, priority), else the card, else what the reader derives (cryptogram
     * information data from the stage, KSN, encrypted data). Null when there is none.
     */
    private byte[] valueOf(String tag) {
        String value = transactionTags.get(tag);
        if (value != null) {
            return Hex.bytes(value);
        }
        Card card = transactionCard;
        if (selected != null) {
            switch (tag) {
                case "4F":
                case "9F06":
                    return Hex.bytes(selected.aid);
                case "50":
                    return Hex.ascii(selected.label);
                case "87":
                    return new byte[] {(byte) selected.priority};
                default:
                    break;
            }
        }
        if (card != null && card.tags.containsKey(tag)) {
            return Hex.bytes(card.tags.get(tag));
        }
        switch (tag) {
            case "9F27":
                if (card == null || stage == STAGE_START && card.kind == Card.Kind.CONTACT) {
                    return null;
                }
                if (stage == STAGE_COMPLETE) {
                    return new byte[] {(byte) ("01".equals(transactionTags.get("DF39")) ? 0x40 : 0x00)};
                }
                return new byte[] {(byte) (card.online ? 0x80 : 0x40)};
            case "DF8225":
                return Hex.bytes(ksn);
            case "DF8223":
                return card == null || card.encryptedData == null ? null : Hex.bytes(card.encryptedData);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- VAS

    private void vas(Frame f, Answer a) {
        byte[] d = f.long2();
        switch (f.p1) {
            case 0x00:
                a.ok(vasString(vasVersion));
                break;
            case 0x01:
                if ((d[0] & 0xFF) > 4) {
                    vasStatus(a, VAS_BAD_VALUE);
                } else {
                    vasMode = d[0];
                    vasStatus(a, VAS_OK);
                }
                break;
            case 0x02:
                a.ok(new byte[] {(byte) vasMerchants.size()});
                break;
            case 0x03: {
                String id = Hex.text(Arrays.copyOfRange(d, 2, 2 + (d[1] & 0xFF)));
                if ((d[0] & 0xFF) > 4) {
                    vasStatus(a, VAS_BAD_VALUE);
                } else if (findMerchant(id) == null) {
                    vasStatus(a, VAS_NOT_SET);
                } else {
                    vasMode = d[0];
                    vasEnabledMerchant = id;
                    vasStatus(a, VAS_OK);
                }
                break;
            }
            case 0x04: {
                int i = 1;
                String id = Hex.text(Arrays.copyOfRange(d, i + 1, i + 1 + (d[i] & 0xFF)));
                i += 1 + (d[i] & 0xFF);
                String url = Hex.text(Arrays.copyOfRange(d, i + 1, i + 1 + (d[i] & 0xFF)));
                i += 1 + (d[i] & 0xFF);
                String filter = Hex.text(Arrays.copyOfRange(d, i + 1, i + 1 + (d[i] & 0xFF)));
                if ((d[0] & 0xFF) > 4 || findMerchant(id) != null) { // unknown mode, or an id already added
                    vasStatus(a, VAS_BAD_VALUE);
                } else if (id.isEmpty()) {
                    vasStatus(a, VAS_NOT_SET);
                } else {
                    vasMerchants.add(new VasMerchant(d[0], id, url, filter));
                    vasStatus(a, VAS_OK);
                }
                break;
            }
            case 0x05:
                vasMerchants.clear();
                vasEnabledMerchant = null;
                a.ack();
                break;
            case 0x08: {
                int index = d[0] & 0xFF;
                if (index >= vasMerchants.size()) {
                    vasStatus(a, VAS_BAD_VALUE);
                } else {
                    VasMerchant m = vasMerchants.get(index);
                    Hex.Builder b = new Hex.Builder();
                    for (String s : new String[] {m.id, m.url, m.filter}) {
                        b.u8(s.length()).add(Hex.ascii(s));
                    }
                    a.ok(b.build());
                }
                break;
            }
            case 0x09:
                a.ok(vasString(vasLastError));
                break;
            case 0x0A:
                if ((d[0] & 0xFF) > 1) {
                    vasStatus(a, VAS_BAD_VALUE);
                } else {
                    vasPlse = d[0] == 1;
                    vasStatus(a, VAS_OK);
                }
                break;
            case 0x0B:
            case 0x0C: {
                int length = d[0] & 0xFF;
                String value = Hex.text(Arrays.copyOfRange(d, 1, d.length));
                boolean un = f.p1 == 0x0B;
                if (length != value.length() || (un ? length != VAS_UNPREDICTABLE_NUMBER_LENGTH
                        : length == 0 || length > VAS_APPLICATION_VERSION_MAX)) {
                    vasStatus(a, VAS_BAD_LENGTH);
                } else {
                    if (un) {
                        vasUnpredictableNumber = value;
                    } else {
                        vasApplicationVersion = value;
                    }
                    vasStatus(a, VAS_OK);
                }
                break;
            }
            case 0x0D:
            case 0x0E:
                vasLogActive = f.p1 == 0x0D;
                a.ack();
                break;
            case 0x0F:
                a.ok(vasString(vasLogActive ? vasExchangedMessageLog : ""));
                break;
            default:
                a.error(ErrorCode.NOT_SUPPORTED_BY_READER);
                break;
        }
    }

    private VasMerchant findMerchant(String id) {
        for (VasMerchant m : vasMerchants) {
            if (m.id.equals(id)) {
                return m;
            }
        }
        return null;
    }

    private void vasStatus(Answer a, int status) {
        switch (status) {
            case VAS_BAD_VALUE:
                vasLastError = "Bad value";
                break;
            case VAS_BAD_LENGTH:
                vasLastError = "Bad length";
                break;
            case VAS_NOT_SET:
                vasLastError = "Parameter not set";
                break;
            default:
                break;
        }
        a.ok(new byte[] {(byte) status});
    }

    /** Length byte (below 0x80) and the ASCII text. */
    private static byte[] vasString(String text) {
        byte[] bytes = Hex.ascii(text);
        bytes = Arrays.copyOf(bytes, Math.min(bytes.length, 0x7F));
        return new Hex.Builder().u8(bytes.length).add(bytes).build();
    }

    // ---------------------------------------------------------------- model

    private boolean hasKeypadAndDisplay() {
        return type == DeviceType.RP750x || type == DeviceType.MOBY8500;
    }

    private boolean supportsContactless() {
        return type != DeviceType.RP350x && type != DeviceType.MOBY3000;
    }

    // ---------------------------------------------------------------- plumbing

    private static byte[] sw(ErrorCode error) {
        byte[] sw = Hex.bytes(error.getValue());
        if (sw.length != 2) {
            throw new IllegalStateException("no status word for " + error);
        }
        return sw;
    }

    private byte[] takeFailure(String hex) {
        for (int i = 0; i < failures.size(); i++) {
            if (hex.startsWith((String) failures.get(i)[0])) {
                return sw((ErrorCode) failures.remove(i)[1]);
            }
        }
        return null;
    }

    private interface Step {
        /** Answers into a and returns true, or returns false (adding nothing) to keep waiting. */
        boolean answer(Frame frame, Answer a);
    }

    private static final class Pending {
        final Frame frame;
        final Output out;
        final Step step;
        final byte[] forced;

        Pending(Frame frame, Output out, Step step, byte[] forced) {
            this.frame = frame;
            this.out = out;
            this.step = step;
            this.forced = forced;
        }
    }

    private void waitFor(Frame f, Answer a, Step step) {
        if (!step.answer(f, a)) {
            pending = new Pending(f, a.out, step, a.forced);
        }
    }

    /** After an event of the cardholder: the answer of the waiting command, if it can now answer. */
    private Answer resume() {
        if (pending == null) {
            return null;
        }
        Answer a = new Answer(pending.out);
        a.forced = pending.forced;
        if (!pending.step.answer(pending.frame, a)) {
            return null;
        }
        pending = null;
        return a;
    }

    private static void deliver(Answer answer) {
        if (answer != null) {
            answer.deliver();
        }
    }

    private static final class Answer {
        final Output out;
        final List<byte[]> progress = new ArrayList<>();
        byte[] body;
        byte[] sw;
        byte[] forced;

        Answer(Output out) {
            this.out = out;
        }

        void progress(int code) {
            progress.add(new byte[] {(byte) 0xC0, (byte) code});
        }

        void ok(byte[] body) {
            this.body = body;
            this.sw = SW_OK;
        }

        void ack() {
            ok(new byte[0]);
        }

        void error(ErrorCode error) {
            this.body = new byte[0];
            this.sw = sw(error);
        }

        void deliver() {
            for (byte[] message : progress) {
                out.progress(message);
            }
            if (sw != null) {
                out.reply(new Hex.Builder().add(body).add(forced != null ? forced : sw).build());
            }
        }
    }

    private static final class BadFrame extends RuntimeException {
    }

    /** FF, INS, P1, P2, then no data (00), 1-byte length + data + 00, or 2-byte length + data + 00. */
    private static final class Frame {
        final byte[] raw;
        final String hex;
        final int ins;
        final int p1;
        final int p2;

        Frame(byte[] raw) {
            if (raw.length < 5) {
                throw new BadFrame();
            }
            this.raw = raw;
            this.hex = Hex.of(raw);
            this.ins = raw[1] & 0xFF;
            this.p1 = raw[2] & 0xFF;
            this.p2 = raw[3] & 0xFF;
        }

        void none() {
            if (raw.length != 5 || raw[4] != 0) {
                throw new BadFrame();
            }
        }

        byte[] short1() {
            int length = raw[4] & 0xFF;
            if (raw.length != 6 + length || raw[raw.length - 1] != 0) {
                throw new BadFrame();
            }
            return Arrays.copyOfRange(raw, 5, 5 + length);
        }

        byte[] long2() {
            if (raw.length < 7) {
                throw new BadFrame();
            }
            int length = ((raw[4] & 0xFF) << 8) | (raw[5] & 0xFF);
            if (raw.length != 7 + length || raw[raw.length - 1] != 0) {
                throw new BadFrame();
            }
            return Arrays.copyOfRange(raw, 6, 6 + length);
        }
    }
}
