/*
 * Checks that a sensor message round-trips through its JSON text and that malformed JSON neither
 * throws nor overwrites values already parsed.
 */
package com.aldero.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OriginalDataContainerTest {
    /** A sensor message carries version and operation code and reads back; bad JSON leaves it as it was, or empty. */
    @Test
    public void messageIsBuiltAndRead() throws Exception {
        OriginalDataContainer sent = new OriginalDataContainer();
        sent.setAccelerometerData(0.1f, 9.8f, -0.2f);
        sent.setGyroscopeData(1f, 2f, 3f);
        // A second gyroscope call replaces the first, so the reader expects only these values.
        sent.setGyroscopeData(0.5f, -1f, 2f);
        JSONObject json = new JSONObject(sent.toString());
        assertEquals(ProtocolKeys.PROTOCOL_VERSION_1, json.getInt(ProtocolKeys.VERSION_CODE));
        assertEquals(ProtocolKeys.GET_ORIGINAL_SENSOR_DATA, json.getInt(ProtocolKeys.OP_CODE));

        OriginalDataContainer got = new OriginalDataContainer(sent.toString());
        // A truncated document must leave intact the values parsed from the constructor's text.
        got.parseJsonString("{\"accelerometer_x\":");
        assertArrayEquals(new float[]{0.1f, 9.8f, -0.2f}, got.getAccelerometerData(), 0);
        assertArrayEquals(new float[]{0.5f, -1f, 2f}, got.getGyroscopeData(), 0);
        // Magnetic data was never set, so it reads back as three zeros.
        assertArrayEquals(new float[3], got.getMagneticData(), 0);

        OriginalDataContainer bad = new OriginalDataContainer("{\"gyroscope_x\":");
        assertArrayEquals(new float[3], bad.getGyroscopeData(), 0);
        // A container built from bad text serializes as an empty object, without even the version
        // or op code.
        assertEquals("{}", bad.toString());
    }
}
