/*
 * Reads reader information through the configuration manager: version, KSN, key mapping,
 * certificate versions, firmware checksums and firmware version. ReaderRig's stub reader is loaded
 * beforehand through its chained setters. Each assertion picks one field of the parsed result to
 * confirm that the manager took it from the right part of the stub's answer. Two further tests
 * cover where the RP750X capabilities answer carries the serial, and a MOBY3000 that refuses key
 * and certificate queries without sending anything to the reader.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareChecksumType;
import com.valnetia.roamreaderunifiedapi.constants.FirmwareComponentType;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.CertificateFilesVersionInfo;
import com.valnetia.roamreaderunifiedapi.data.KeyMappingInfo;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.MOBY3000DeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP750XDeviceManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderInfoJobsTest {
    /** A 64-character file version line: platform, sub-platform, type, customer, level F, SN, version 0102. */
    private static final String BOOT_LINE = String.format("%-64s", "LANDI M35A BOOT_0001 F 001      0102 0000 01");

    @Test
    public void readerInformation() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            // The same padded boot line serves as the file version and, copied seven times, as the
            // certificate file lines. The four other certificate entries take the form
            // name;version;date.
            rig.reader.setSerialNumber("SN0001").setKernelVersions("EMV1.2.3", "KEY0000001", "PED0000002")
                    .setFileVersions(BOOT_LINE, "", "").setKsn("FFFF9876543210E00007")
                    .addDukptKey("PINKEY", "FFFF0000000001", "ABCDEF").addThreeDesKey("MACKEY", "1A2B3C")
                    .setCertificateFiles(Collections.nCopies(7, BOOT_LINE),
                            Arrays.asList("IMS ROOT;1.2.3;20250101", "SIGN;1.2.4;20250102", "ENC;1.2.5;20250103", "CUST;1.2.6;20250104"))
                    .setFirmwareChecksums("{\"sha\":\"0011\"}", "{\"sha\":\"2233\"}");

            Map<Parameter, Object> r = rig.call(cm::readVersion);
            ReaderVersionInfo version = (ReaderVersionInfo) r.get(Parameter.ReaderVersionInfo);
            assertEquals("RP45BT", version.getHardwareType());
            assertEquals("SN0001", version.getProductSerialNumber());
            assertEquals("KEY0000001", version.getKeyVersion());
            // The version 0102 is parsed out of BOOT_LINE.
            assertEquals("0102", version.getBootFileVersion().version);

            assertEquals("FFFF9876543210E00007", rig.call(cm::retrieveKSN).get(Parameter.KSN));

            KeyMappingInfo keys = (KeyMappingInfo) rig.call(cm::readKeyMappingInfo).get(Parameter.KeyMappingInfo);
            assertEquals("PINKEY", keys.getDukptKeyList().get(0).getKeyName());
            assertEquals("FFFF0000000001", keys.getDukptKeyList().get(0).getKsn());
            assertEquals("1A2B3C", keys.getThreeDesKeyList().get(0).getKcv());

            CertificateFilesVersionInfo certificates = (CertificateFilesVersionInfo)
                    rig.call(cm::readCertificateFilesVersion).get(Parameter.CertificateFilesVersionInfo);
            // The TARC version comes from the copied boot line, hence the same 0102.
            assertEquals("0102", certificates.getTarcVersion().version);
            // The third name;version;date entry gives the RKMS encryption certificate, and the
            // fourth gives the customer certificate.
            assertEquals("ENC", certificates.getRkmsEncryptionCertificate().commonName);
            assertEquals("20250104", certificates.getCustomerCertificate().date);

            // DynamicConfiguration selects the second of the two checksum texts set above.
            assertEquals("{\"sha\":\"2233\"}", rig.call(h -> cm.getFirmwareChecksumInfo(
                    FirmwareChecksumType.DynamicConfiguration, h)).get(Parameter.FirmwareChecksum));

            assertEquals(ResponseCode.Success, rig.call(h -> cm.setFirmwareVersion(
                    FirmwareComponentType.StaticSoftware, "1.4.2", h)).get(Parameter.ResponseCode));
            // The stub keeps StaticSoftware in slot 1 of its firmware versions, trimmed here
            // before comparing; the read through the manager below is compared without trimming.
            assertEquals("1.4.2", rig.reader.getFirmwareVersion(1).trim());
            assertEquals("1.4.2", rig.call(h -> cm.getFirmwareVersion(
                    FirmwareComponentType.StaticSoftware, h)).get(Parameter.FirmwareVersion));
        }
    }

    @Test
    public void capabilitiesOfRp750xCarryTheSerialAtItsOwnOffset() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP750XDeviceManager.getInstance())) {
            // The capabilities and the serial are both set so the test can show that each is read
            // from its own place in the answer.
            rig.reader.setCapabilities("E0F8C8").setSerialNumber("75000123");
            Map<Parameter, Object> r = rig.call(rig.manager.getConfigurationManager()::getDeviceCapabilities);
            assertEquals("75000123", r.get(Parameter.InterfaceDeviceSerialNumber));
            // Only the first six characters are compared, since the capabilities value may be
            // longer than the three bytes set.
            assertEquals("E0F8C8", ((String) r.get(Parameter.TerminalCapabilities)).substring(0, 6));
        }
    }

    @Test
    public void readerWithoutKeyInjectionAnswersNotSupported() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(MOBY3000DeviceManager.getInstance())) {
            ConfigurationManager cm = rig.manager.getConfigurationManager();
            // Both calls run before the loop, and each must fail with Error and
            // NOT_SUPPORTED_BY_READER.
            for (Map<Parameter, Object> r : Arrays.asList(rig.call(cm::readKeyMappingInfo), rig.call(cm::readCertificateFilesVersion))) {
                assertEquals(ResponseCode.Error, r.get(Parameter.ResponseCode));
                assertEquals(ErrorCode.NOT_SUPPORTED_BY_READER, r.get(Parameter.ErrorCode));
            }
            // No command reached the stub, so both refusals come from the manager itself.
            assertEquals(Collections.emptyList(), rig.reader.getReceivedCommands());
        }
    }
}
