/*
 * Presets battery and statistics values on a Bluetooth RP450c StandInReader and checks how three
 * DeviceManager jobs report them.
 */
package com.valnetia.roamreaderunifiedapi;

import static org.junit.Assert.assertEquals;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;
import com.valnetia.roamreaderunifiedapi.emvreaders.RP450cDeviceManager;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryJobsTest {

    @Test
    public void batteryAndStatistics() throws Exception {
        try (ReaderRig rig = ReaderRig.bluetooth(RP450cDeviceManager.getInstance())) {
            DeviceManager manager = rig.manager;
            // Eighteen distinct values, so each assertion shows which position feeds which
            // parameter: the first gives power-ons, the fourteenth charges and the last the
            // command count.
            rig.reader.setBattery(64, false)
                    .setStatistics(7, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 123456789);

            Map<Parameter, Object> r = rig.call(manager::getBatteryStatus);
            assertEquals(64, r.get(Parameter.BatteryLevel));
            assertEquals(false, r.get(Parameter.IsDeviceCharging));

            rig.reader.setBattery(64, true);
            r = rig.call(manager::getBatteryLevelWithChargingStatus);
            // While charging, this job reports the level as -1 even though the reader holds 64.
            assertEquals(-1, r.get(Parameter.BatteryLevel));
            assertEquals(true, r.get(Parameter.IsDeviceCharging));

            r = rig.call(manager::getDeviceStatistics);
            assertEquals(7, r.get(Parameter.SystemCountPowerON));
            assertEquals(14, r.get(Parameter.SystemCountCharges));
            assertEquals(123456789, r.get(Parameter.SystemCountCommands));
        }
    }
}
