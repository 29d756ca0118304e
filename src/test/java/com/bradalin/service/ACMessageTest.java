/*
 * Checks ACMessage framing. UDP frames with a CRC-16 over the payload round-trip through
 * getUDPZMessage, and damaged or short frames parse to null. TCP frames encrypted with an AES key
 * read back with the same key.
 */
package com.bradalin.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradalin.utils.Crc16Util;

import org.junit.Test;

public class ACMessageTest {

    /**
     * Builds a head whose length and CRC describe the payload, so the parser's checks pass unless
     * the bytes are changed afterwards.
     */
    private static byte[] frame(int msgCode, byte[] payload) {
        ACMessageHead head = new ACMessageHead();
        head.setMsgCode((short) msgCode);
        head.setPayloadLen(payload.length);
        head.setTotalMsgCrc(Crc16Util.GetCrc16(payload, payload.length));
        return new ACMessage(head, payload).getUDPBytes();
    }

    @Test
    public void udpFrameCarriesTheCrcOfItsPayloadAndParsesBack() {
        byte[] payload = {0, 0, 0, 0, 0, 3, 0, 0};
        byte[] bytes = frame(30, payload);

        assertEquals(0x5950, Crc16Util.GetCrc16(payload, payload.length));
        ACMessage parsed = ACMessage.getUDPZMessage(bytes);
        assertEquals(30, parsed.getMessageHead().getMsgCode());
        assertEquals(0x5950, parsed.getMessageHead().getTotalMsgCrc());
        assertArrayEquals(payload, parsed.getMsgPayload());
        // a UDP message has no security head
        assertTrue(parsed.toString().startsWith("ACMessage{zSecHead=null, zMessageHead="));
    }

    @Test
    public void parserDropsFramesWithABadCrcOrLength() {
        byte[] bytes = frame(0x1F, "123456789".getBytes());
        // Flipping the lowest bit of the last byte keeps the length intact but makes the CRC
        // disagree.
        bytes[bytes.length - 1] ^= 1;
        assertNull(ACMessage.getUDPZMessage(bytes));

        byte[] truncated = frame(0x1F, "123456789".getBytes());
        // Dropping two bytes leaves the head claiming more payload than follows; seven zero bytes
        // is a further short input.
        assertNull(ACMessage.getUDPZMessage(java.util.Arrays.copyOf(truncated, truncated.length - 2)));
        assertNull(ACMessage.getUDPZMessage(new byte[7]));
    }

    @Test
    public void tcpFrameIsEncryptedWithTheKeyAndReadBack() throws Exception {
        byte[] key = "0123456789abcdef".getBytes();
        byte[] payload = {1, 2, 3};
        ACMessageHead head = new ACMessageHead((short) 0, (short) 1, (short) 68, (short) 0, payload.length,
                Crc16Util.GetCrc16(payload, payload.length));
        ACMessage message = new ACMessage(new ACSecHead(0, (byte) 2, (byte) 0), head, null, payload);
        message.setAesKey(key);
        byte[] bytes = message.getTCPBytes();

        // A message with no head or payload serves only as a parser holding the key.
        ACMessage reader = new ACMessage(null, null);
        reader.setAesKey(key);
        ACMessage parsed = reader.getTCPZMessage(bytes);
        // The security head's total counts the whole frame minus 4 bytes.
        assertEquals(bytes.length - 4, parsed.getSecHead().getTotalMsg());
        assertEquals(68, parsed.getMessageHead().getMsgCode());
        assertArrayEquals(payload, parsed.getMsgPayload());
    }
}
