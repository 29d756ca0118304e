/*
 * Converts ACKLVObject maps to and from a compact key-type-value byte format. Each entry starts
 * with a two-byte head built by ACKLVMessage: the key byte, then the type in the low five bits.
 * Strings and byte arrays add a two-byte big-endian length; fixed-size values follow directly in
 * big-endian order. marshal walks the keys through writeObject, and unmarshal reads heads until
 * fewer than two bytes remain.
 */
package com.bradalin.service;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Set;

/**
 * <strong>手机APP端</strong> <br>
 * KLV消息序列化和反序列
 */
public class ACKLVDeviceMsgMarshaller {

    /**
     * 序列化
     *
     * @param klvObject KLV对象
     * @return KLV的byte数组
     */
    public static byte[] marshal(ACKLVObject klvObject) {
        byte[] payload = null;
        // A null or key-less object yields null, not an empty array.
        if (klvObject != null && klvObject.getKeys().size() != 0) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(b);
            try {
                // An IOException is ignored, and whatever was written before it is still returned.
                writeObject(ds, klvObject);
            } catch (IOException e) {

            }
            payload = b.toByteArray();
        }
        return payload;
    }

    /**
     * 反序列化
     *
     * @param bytes
     * @return
     */
    public static ACKLVObject unmarshal(byte[] bytes) {
        ACKLVObject klvObject = null;
        if (bytes != null && bytes.length != 0) {
            // Null or empty input gives null; any other input yields an object, even if no entry
            // decodes.
            klvObject = new ACKLVObject();
            ByteBuffer buf = ByteBuffer.wrap(bytes);
            // A head needs two bytes, so a single trailing byte is ignored.
            while (buf.remaining() >= 2) {
                ACKLVHead head = ACKLVMessage.getHead(get2Bytes(buf));
                int type = head.getType();
                switch (type) {
                    case ACKLVMessage.KLV_TYPE_BOOLEAN:
                        // Any byte other than 1 decodes as false.
                        klvObject.put(head.key, buf.get() == 1);
                        break;
                    case ACKLVMessage.KLV_TYPE_BYTE:
                        // Fixed-size reads are not length-checked; a truncated value throws
                        // BufferUnderflowException.
                        klvObject.put(head.key, buf.get());
                        break;
                    case ACKLVMessage.KLV_TYPE_SHORT:
                        klvObject.put(head.key, buf.getShort());
                        break;
                    case ACKLVMessage.KLV_TYPE_INT:
                        klvObject.put(head.key, buf.getInt());
                        break;
                    case ACKLVMessage.KLV_TYPE_LONG:
                        klvObject.put(head.key, buf.getLong());
                        break;
                    case ACKLVMessage.KLV_TYPE_FLOAT:
                        klvObject.put(head.key, buf.getFloat());
                        break;
                    case ACKLVMessage.KLV_TYPE_DOUBLE:
                        klvObject.put(head.key, buf.getDouble());
                        break;
                    case ACKLVMessage.KLV_TYPE_STRING:
                        // For example, the bytes 00 05 followed by five UTF-8 bytes give slen 5.
                        int slen = readLength(buf);
                        // -1 means the length bytes were cut short or the length runs past the
                        // buffer; decoding stops and returns the entries read so far.
                        if (slen < 0)
                            return klvObject;
                        byte[] dest = new byte[slen];
                        for (int i = 0; i < slen; i++)
                            dest[i] = buf.get();
                        try {
                            klvObject.put(head.key, new String(dest, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                        }
                        break;
                    case ACKLVMessage.KLV_TYPE_BYTES:
                        int blen = readLength(buf);
                        if (blen < 0)
                            return klvObject;
                        byte[] vs = new byte[blen];
                        for (int i = 0; i < blen; i++)
                            vs[i] = buf.get();
                        klvObject.put(head.key, vs);
                        break;
                    case ACKLVMessage.KLV_TYPE_NULL:
                        klvObject.put(head.key, null);
                        break;
                    // Type codes 10 to 31 consume only the head, so any value bytes that follow
                    // are read as the next head.
                    default:
                        break;

                }
            }
        }
        return klvObject;
    }

    /**
     * Reads an unsigned big-endian 16-bit length from 0 to 65535 (bytes 01 02 give 258). Returns
     * -1 when fewer than two bytes remain or the length exceeds what is left.
     */
    private static int readLength(ByteBuffer buf) {
        if (buf.remaining() < 2)
            return -1;
        int len = ((buf.get() & 0xff) << 8) | (buf.get() & 0xff);
        return len <= buf.remaining() ? len : -1;
    }

    /**
     * Consumes exactly two bytes; the caller must make sure they are present, or
     * BufferUnderflowException is thrown.
     */
    public static byte[] get2Bytes(ByteBuffer buf) {
        byte[] dest = new byte[2];
        for (int i = 0; i < 2; i++)
            dest[i] = buf.get();
        return dest;
    }

    /**
     * A null or empty key set writes a single NULL head with key 0. Otherwise entries are written
     * in the set's iteration order. getBytes keeps only the low 8 bits of each key, so keys 1 and
     * 257 produce the same head.
     */
    public static void writeObject(DataOutputStream ds, ACKLVObject obj) throws IOException {
        Set<Integer> keys = obj.getKeys();
        if (keys == null || keys.size() == 0) {
            ds.write(ACKLVMessage.getBytes(0, ACKLVMessage.KLV_TYPE_NULL));
        } else {
            Iterator<Integer> i_keys = keys.iterator();
            while (i_keys.hasNext()) {
                Integer key = i_keys.next();
                Object value = obj.get(key);
                // Types are tested in this order; a value of any other type, such as Character,
                // matches no branch and writes nothing.
                if (value == null) {
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_NULL));
                } else if (value instanceof Boolean) {
                    boolean b = (Boolean) value;
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_BOOLEAN));
                    // writeBoolean writes 1 for true and 0 for false, which unmarshal reads back.
                    ds.writeBoolean(b);
                } else if (value instanceof Byte) {
                    byte b = (Byte) value;
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_BYTE));
                    ds.writeByte(b);
                } else if (value instanceof Short) {
                    short s = (Short) value;
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_SHORT));
                    ds.writeShort(s);
                } else if (value instanceof Integer) {
                    int i = (Integer) value;
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_INT));
                    ds.writeInt(i);
                } else if (value instanceof Long) {
                    long l = (Long) value;
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_LONG));
                    ds.writeLong(l);
                } else if (value instanceof Float) {
                    float f = (Float) value;
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_FLOAT));
                    ds.writeFloat(f);
                } else if (value instanceof Double) {
                    double d = (Double) value;
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_DOUBLE));
                    ds.writeDouble(d);
                } else if (value instanceof String) {
                    String str = (String) value;
                    byte[] strs = str.getBytes("UTF-8");
                    // The length is the UTF-8 byte count, not the character count, and getBytes
                    // keeps only its low 16 bits.
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_STRING, strs.length));
                    ds.write(strs);
                } else if (value instanceof byte[]) {
                    byte[] vs = (byte[]) value;
                    ds.write(ACKLVMessage.getBytes(key, ACKLVMessage.KLV_TYPE_BYTES, vs.length));
                    ds.write(vs);
                }
            }
        }
    }
}
