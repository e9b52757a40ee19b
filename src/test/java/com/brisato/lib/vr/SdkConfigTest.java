/*
 * Parses an SdkConfig from an in-memory text and reads values back. The text mixes a comment, a
 * line without '=', CRLF and LF endings and spaces around '='.
 */
package com.brisato.lib.vr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkConfigTest {
    /** Comments, lines without '=' and carriage returns are skipped, the last line needs no newline, a missing key gives the default. */
    @Test
    public void readsKeyValueLines() {
        SdkConfig config = new SdkConfig("# note\r\nnoise\nextra_rot_enable = 1\r\nleft_extra_rot_x=7");
        assertEquals(1, config.getInt("extra_rot_enable", 0));
        // The only value 7 in the text is under left_extra_rot_x, which is therefore what
        // getExtraRotationX(0) reads.
        assertEquals(7, config.getExtraRotationX(0));
        assertEquals(-5, config.getInt("right_extra_rot_x", -5));
    }
}
