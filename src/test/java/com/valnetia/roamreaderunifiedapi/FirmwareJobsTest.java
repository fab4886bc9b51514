/*
 * Runs firmware update jobs of the RP45 managers over USB and Bluetooth against ReaderRig's stub
 * reader, and runs the vendor download's package checks directly. update starts updateFirmware
 * with an Update handler that records each UpdatingFirmware step, then polls until a response is
 * set. firmwarePackage and withCrc build UNS packages, which write stores in a temporary folder.
 * USB runs call enableFirmwareUpdateMode first. The stub's firmware store then shows whether the
 * package arrived whole, was suspended, or is absent.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.download.download;
import com.landicorp.emv.comm.api.CommunicationManagerBase;
import com.landicorp.emv.comm.api.DownloadCallback;
import com.landicorp.liu.comm.api.CRC16;
import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP350XDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45USBDeviceManager;
import com.valnetia.stubs.usb.ShadowUsbReaderConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbReaderConnection.class)
public class FirmwareJobsTest {
    /** 10000 bytes: three 4 KB frames. */
    private static final int SIZE = 10000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void updateOverUsbReopensInHidAndDownloads() throws Exception {
        try (ReaderRig rig = ReaderRig.usb(RP45USBDeviceManager.getInstance())) {
            // Over USB the update mode has to be switched on first; the Bluetooth test skips this
            // step.
            assertEquals(ResponseCode.Success,
                    rig.call(rig.manager::enableFirmwareUpdateMode).get(Parameter.ResponseCode));
            assertTrue(rig.reader.isFirmwareUpdateModeEnabled());
            byte[] pkg = firmwarePackage("CTRL", "USER");
            Update update = update(rig, write(pkg), false);
            assertEquals(ResponseCode.Success, update.response.get(Parameter.ResponseCode));
            // The steps are not read straight after the response; their count is polled until all
            // three have been recorded.
            ReaderRig.await(() -> update.steps.size() == 3);
            // A TreeSet compares the step texts without regard to the order in which they were
            // recorded.
            assertEquals(Set.of("1/3", "2/3", "3/3"), new TreeSet<>(update.steps));
            // The stub keeps the bytes it received, and these must equal the package byte for
            // byte.
            assertArrayEquals(pkg, rig.firmware.getFirmware());
            assertEquals("disconnected", rig.awaitStatus());
        }
    }

    @Test
    public void updateOverBluetooth() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            byte[] pkg = firmwarePackage("CTRL", "USER");
            Update update = update(rig, write(pkg), false);
            assertEquals(ResponseCode.Success, update.response.get(Parameter.ResponseCode));
            ReaderRig.await(() -> update.steps.size() == 3);
            assertArrayEquals(pkg, rig.firmware.getFirmware());
            assertEquals("disconnected", rig.awaitStatus());
        }
    }

    @Test
    public void cancelDuringABluetoothUpdateSuspendsIt() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            cancelSuspends(rig);
        }
    }

    @Test
    public void cancelDuringAUsbUpdateSuspendsIt() throws Exception {
        try (ReaderRig rig = ReaderRig.usb(RP45USBDeviceManager.getInstance())) {
            rig.call(rig.manager::enableFirmwareUpdateMode);
            cancelSuspends(rig);
        }
    }

    /** Cancels an update at its first progress: the reader is told to suspend and keeps no package. */
    private void cancelSuspends(ReaderRig rig) throws Exception {
        // Three sub-files. The handler calls cancelFirmwareUpdate from onProgress on each progress
        // message, so the download is stopped at the first one.
        Update update = update(rig, write(firmwarePackage("CTRL", "USER", "FONT")), true);
        assertEquals(ErrorCode.DOWNLOAD_ERROR_SUSPEND_OK, update.response.get(Parameter.ErrorCode));
        assertTrue(rig.firmware.isSuspended());
        assertNull(rig.firmware.getFirmware());
    }

    @Test
    public void rp350xAnswersNotSupported() throws Exception {
        try (ReaderRig rig = new ReaderRig(RP350XDeviceManager.getInstance())) {
            // RP350X refuses both calls with NOT_SUPPORTED_BY_READER; the path passed to
            // updateFirmware is never written.
            assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER,
                    rig.call(rig.manager::enableFirmwareUpdateMode).get(Parameter.ErrorCode));
            assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER,
                    rig.call(h -> rig.manager.updateFirmware("firmware.uns", h)).get(Parameter.ErrorCode));
        }
    }

    /**
     * The package checks of the download, which a reader of the old protocol gets (it leaves the
     * 80 handshake unanswered); the cases run side by side, each in its own download.
     */
    @Test
    public void packageRules() throws Exception {
        try (ReaderRig rig = new ReaderRig(RP45USBDeviceManager.getInstance())) {
            // The USB reader is attached and then opened straight through the vendor HID channel,
            // without the manager; the test expects openDevice to return 0.
            String name = rig.attachUsb().getName();
            rig.firmware.setNewProtocol(false);
            CommunicationManagerBase usb = CommunicationManagerBase.getInstance(
                    CommunicationManagerBase.DeviceCommunicationChannel.USB_HID, ReaderRig.context());
            assertEquals(0, usb.openDevice(name));

            byte[] badCrc = firmwarePackage("CTRL");
            // Flipping the low bit of the stored CRC's low byte leaves the contents as they were
            // but makes the CRC check fail.
            badCrc[16] ^= 1;
            byte[] pastTheEnd = firmwarePackage("CTRL", "USER");
            // With two sub-files, start = 128 + 64 = 192 and length = (10000 - 192) / 2 = 4904, so
            // the second runs from 5096 to exactly 10000. Adding one to its length's low byte
            // makes it end at 10001, past the package. withCrc then recomputes the CRC, so only
            // this check fails.
            pastTheEnd[128 + 32 + 4] += 1; // the second sub-file's length
            byte[] unknownKind = firmwarePackage("CTRL", "XXXX");
            // Keyed by file path in a TreeMap so the expected and actual maps compare entry by
            // entry; each value is a label followed by the expected error code.
            Map<String, String> cases = new TreeMap<>();
            cases.put(write(badCrc), "CRC " + download.DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR);
            cases.put(write(withCrc(pastTheEnd)), "sub-file out of the package " + download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE);
            cases.put(write(unknownKind), "unknown sub-file " + download.DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS);
            // This path is never written, so the download cannot open it.
            cases.put(folder.getRoot() + "/missing.uns", "missing file " + download.DOWNLOAD_ERROR_FILEPATH_WRONG);

            // Synchronized, because each download's callbacks may write from that download's own
            // thread.
            Map<String, String> results = Collections.synchronizedMap(new TreeMap<>());
            for (Map.Entry<String, String> c : cases.entrySet()) {
                // The trailing code, which may be negative, is cut off the label, leaving a
                // trailing space. The callback then appends the code it actually got, or
                // "complete", so a wrong code or an unexpected success shows up as a mismatch.
                String what = c.getValue().replaceAll(" -?\\d+$", " ");
                // Each case gets its own thread and download instance, so all four run side by
                // side on the one open USB channel.
                new Thread(() -> new download().downLoad(usb, c.getKey(), new DownloadCallback() {
                    public void onDownloadComplete() {
                        results.put(c.getKey(), what + "complete");
                    }

                    public void onDownloadProgress(int current, int total) {
                    }

                    public void onDownloadError(int code) {
                        results.put(c.getKey(), what + code);
                    }
                }, true)).start();
            }
            // the unanswered 80 waits 3 s on SystemClock, which Robolectric moves only when told
            ReaderRig.await(() -> {
                // Each poll moves the shadow clock 10 ms, so the 3 s wait runs out after about 300
                // polls.
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
                return results.size() == cases.size();
            });
            assertEquals(cases, results);
            // The channel was opened directly rather than by the manager, so the test closes it
            // itself.
            usb.closeDevice();
        }
    }

    /** Keeps the "step/total" texts of the UpdatingFirmware progress. */
    private static class Update extends ReaderRig.Answer {
        /**
         * Synchronized, because the test thread polls its size while progress callbacks may be
         * adding to it.
         */
        final List<String> steps = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onProgress(ProgressMessage message, String additionalMessage) {
            super.onProgress(message, additionalMessage);
            if (message == ProgressMessage.UpdatingFirmware) {
                steps.add(additionalMessage);
            }
        }
    }

    /** Calls updateFirmware and waits for its end; with cancel, cancels at the first progress. */
    private static Update update(ReaderRig rig, String path, boolean cancel) {
        // An anonymous subclass lets onProgress read the cancel flag; it calls super first so the
        // steps and the base handler still see each message.
        Update update = new Update() {
            @Override
            public void onProgress(ProgressMessage message, String additionalMessage) {
                super.onProgress(message, additionalMessage);
                if (cancel) {
                    rig.manager.cancelFirmwareUpdate();
                }
            }
        };
        rig.manager.updateFirmware(path, update);
        // Polls until the handler's response field is set, which happens for success as well as
        // error answers.
        ReaderRig.await(() -> update.response != null);
        return update;
    }

    private String write(byte[] content) throws Exception {
        // Each package gets a fresh file in the temporary folder, which JUnit removes after the
        // test.
        File file = folder.newFile();
        Files.write(file.toPath(), content);
        return file.getPath();
    }

    /**
     * A UNS package of SIZE bytes: the tag, the CRC16 of bytes 18.. (low byte first), the number
     * of sub-files, their heads (offset and length, little-endian) from byte 128, then the
     * sub-files, each starting with its kind tag.
     */
    private static byte[] firmwarePackage(String... kinds) {
        byte[] p = new byte[SIZE];
        tag(p, 0, "LANDI-UNS");
        // The sub-file count sits at byte 18, inside the range the CRC covers.
        p[18] = (byte) kinds.length;
        // Heads take 32 bytes each from 128, and the rest is split evenly. With three kinds: start
        // 224, length 9776 / 3 = 3258, offsets 224, 3482 and 6740, which leaves the last two bytes
        // unused.
        int start = 128 + 32 * kinds.length;
        int length = (SIZE - start) / kinds.length;
        for (int k = 0; k < kinds.length; k++) {
            int offset = start + k * length;
            int head = 128 + 32 * k;
            for (int i = 0; i < 4; i++) {
                p[head + i] = (byte) (offset >> 8 * i);
                p[head + 4 + i] = (byte) (length >> 8 * i);
            }
            // The filler starts 16 bytes into each sub-file, so the kind tag written next sits in
            // space the filler does not touch.
            for (int i = offset + 16; i < offset + length; i++) {
                p[i] = (byte) (i * 31);
            }
            tag(p, offset, kinds[k]);
        }
        return withCrc(p);
    }

    private static byte[] withCrc(byte[] p) {
        // The CRC covers everything from byte 18, including the count and the heads, so any later
        // edit there needs withCrc again.
        short crc = new CRC16().getCrc(Arrays.copyOfRange(p, 18, p.length));
        p[16] = (byte) crc;
        p[17] = (byte) (crc >> 8);
        return p;
    }

    private static void tag(byte[] p, int at, String tag) {
        // Copies as many bytes as the tag has characters; for these ASCII tags the default charset
        // gives one byte per character.
        System.arraycopy(tag.getBytes(), 0, p, at, tag.length());
    }
}
