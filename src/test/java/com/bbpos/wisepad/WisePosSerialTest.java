/*
 * Opens a serial session and pushes one unasked NUMBER_NOTICE frame, checking that it reaches the
 * listener as an asterisk request. It then closes the session and checks that connect and
 * disconnect each fired exactly once.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;

import com.bbpos.bbdevice.CommandCode;
import com.bbpos.bbdevice.Frames;

import org.junit.Test;

/** The WisePOS front end over the serial reader, with its WisePosControllerListener events. */
public class WisePosSerialTest extends WiseBase {

    @Test
    public void serialSession() throws Exception {
        pos.startSerial();
        await("onSerialConnected");

        // DF8226 with the one-byte value 04 gives the asterisk count 4.
        reader.push(Frames.frame(CommandCode.NUMBER_NOTICE, "DF82260104"));
        assertEquals(4, await("onRequestDisplayAsterisk")[0]);

        pos.stopSerial();
        await("onSerialDisconnected");
        assertEquals(1, log.count("onSerialConnected"));
        assertEquals(1, log.count("onSerialDisconnected"));
    }
}
