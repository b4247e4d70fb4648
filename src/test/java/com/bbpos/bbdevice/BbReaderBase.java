/*
 * Gives every test a fresh controller connected over serial to a scripted reader, plus an event
 * log of listener calls. It also provides helpers that build TLV strings and frames and that wait
 * for what the reader received. Setup waits for the serial connection and clears the log; teardown
 * closes the link and detaches the reader.
 */
package com.bbpos.bbdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Test support: a serial session between the controller and the reader stand-in, and small
 * builders for the frames the stand-in answers with.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BbReaderBase {
    protected EventLog log;
    protected BBDeviceController c;
    protected ReaderStandIn reader;

    @Before
    public void openSerial() throws Exception {
        reader = ReaderStandIn.attach();
        log = new EventLog();
        c = BBDeviceController.getInstance(RuntimeEnvironment.getApplication(), log.listener());
        c.startSerial();
        log.await("onSerialConnected");
        // Clearing the log stops the connect event from satisfying later awaits or counts.
        log.clear();
    }

    @After
    public void closeSerial() {
        c.stopSerial();
        ReaderStandIn.detach();
    }

    /** tag + one length byte + value, for values under 128 bytes. */
    static String tlv(String tag, String value) {
        // The length is the value's byte count, half its hex length. Values of 128 bytes or more
        // need the 82 form written by hand.
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    static String hex(String text) {
        return HexUtil.toHex(text.getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] frame(byte[] command, String tlvHex) {
        return new Packet(command, (byte) 0, (byte) 0, HexUtil.toBytes(tlvHex)).toFrame();
    }

    /** The payload (hex) of the next frame the reader receives with this command. */
    String sent(byte[] command) throws InterruptedException {
        // Fails the test after 5 seconds instead of hanging when the command never arrives.
        Packet p = reader.awaitReceived(command, 5000);
        assertNotNull("reader got no " + HexUtil.toHex(command), p);
        return HexUtil.toHex(p.getData());
    }

    /** Asserts the library acknowledged with this status. */
    void acked(byte[] ack, int status) throws InterruptedException {
        Packet p = reader.awaitReceived(ack, 5000);
        assertNotNull("no ack " + HexUtil.toHex(ack), p);
        // Status 0 means accepted; the link tests expect 0C when a frame is refused.
        assertEquals(status, p.getResultCode());
    }

    /** Waits for the command, then answers; returns the command's payload. */
    String answerAfter(byte[] command, byte[]... frames) throws InterruptedException {
        // Waiting first ensures the frames are pushed only after the controller's request has
        // reached the reader.
        String payload = sent(command);
        for (byte[] f : frames) {
            reader.push(f);
        }
        return payload;
    }
}
