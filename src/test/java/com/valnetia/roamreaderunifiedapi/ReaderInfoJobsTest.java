package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.data.ReaderVersionInfo;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP45BTDeviceManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderInfoJobsTest {

    @Test
    public void readVersion() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP45BTDeviceManager.getInstance())) {
            rig.reader.setSerialNumber("SN0001").setKernelVersions("EMV1.2.3", "KEY0000001", "PED0000002");
            Map<Parameter, Object> r = rig.call(rig.manager.getConfigurationManager()::readVersion);
            assertEquals(ResponseCode.Success, r.get(Parameter.ResponseCode));
            ReaderVersionInfo info = (ReaderVersionInfo) r.get(Parameter.ReaderVersionInfo);
            assertEquals("RP45BT", info.getHardwareType());
            assertEquals("SN0001", info.getProductSerialNumber());
            assertEquals("EMV1.2.3", info.getEmvKernelVersion().trim());
            assertEquals("KEY0000001", info.getKeyVersion());
        }
    }
}
