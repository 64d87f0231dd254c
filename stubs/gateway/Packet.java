/*
 * Stand-in for the messenger gateway server (see Gateway): one packet in the app's
 * SettingsStore byte form, read and written here on its own so that the stand-in needs nothing
 * of the app. short type, short count, count x { short key, byte kind, value }; kind 1 String
 * (int n + UTF-8), 2 int, 3 long, 4 short, 5 byte[] (int n + bytes).
 */
package gateway;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class Packet {
    public short type;
    public final LinkedHashMap<Short, Object> entries = new LinkedHashMap<>();

    public Packet(int type) {
        this.type = (short) type;
    }

    public Packet put(int key, Object value) {
        if (value != null) {
            entries.put((short) key, value);
        }
        return this;
    }

    public boolean has(int key) {
        return entries.containsKey((short) key);
    }

    /** Text of an entry ("" when absent); numbers as decimal text. */
    public String getString(int key) {
        Object v = entries.get((short) key);
        if (v == null) {
            return "";
        }
        if (v instanceof byte[]) {
            return new String((byte[]) v, StandardCharsets.UTF_8);
        }
        return v.toString();
    }

    public int getInt(int key, int fallback) {
        Object v = entries.get((short) key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    public byte[] getBytes(int key) {
        Object v = entries.get((short) key);
        return v instanceof byte[] ? (byte[]) v : null;
    }

    public byte[] toBytes() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(type);
            out.writeShort(entries.size());
            for (Map.Entry<Short, Object> e : entries.entrySet()) {
                out.writeShort(e.getKey());
                Object v = e.getValue();
                if (v instanceof String) {
                    byte[] b = ((String) v).getBytes(StandardCharsets.UTF_8);
                    out.writeByte(1);
                    out.writeInt(b.length);
                    out.write(b);
                } else if (v instanceof Integer) {
                    out.writeByte(2);
                    out.writeInt((Integer) v);
                } else if (v instanceof Long) {
                    out.writeByte(3);
                    out.writeLong((Long) v);
                } else if (v instanceof Short) {
                    out.writeByte(4);
                    out.writeShort((Short) v);
                } else if (v instanceof Byte) {
                    out.writeByte(4);
                    out.writeShort((Byte) v);
                } else if (v instanceof byte[]) {
                    byte[] b = (byte[]) v;
                    out.writeByte(5);
                    out.writeInt(b.length);
                    out.write(b);
                } else {
                    throw new IllegalArgumentException("value of key " + e.getKey() + ": " + v.getClass());
                }
            }
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Packet read(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Packet p = new Packet(in.readShort());
        int count = in.readShort();
        for (int i = 0; i < count; i++) {
            short key = in.readShort();
            int kind = in.readByte();
            switch (kind) {
                case 1: {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    p.entries.put(key, new String(b, StandardCharsets.UTF_8));
                    break;
                }
                case 2:
                    p.entries.put(key, in.readInt());
                    break;
                case 3:
                    p.entries.put(key, in.readLong());
                    break;
                case 4:
                    p.entries.put(key, in.readShort());
                    break;
                case 5: {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    p.entries.put(key, b);
                    break;
                }
                default:
                    throw new IOException("unknown value kind " + kind);
            }
        }
        return p;
    }

    /** Writes int length + bytes. */
    public void writeFramed(DataOutputStream out) throws IOException {
        byte[] b = toBytes();
        out.writeInt(b.length);
        out.write(b);
    }

    /** Reads one framed packet; null at a clean end of stream. */
    public static Packet readFramed(DataInputStream in) throws IOException {
        int n;
        try {
            n = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return read(b);
    }

    public String toString() {
        StringBuilder s = new StringBuilder().append(type).append(" {");
        for (Map.Entry<Short, Object> e : entries.entrySet()) {
            Object v = e.getValue();
            s.append(' ').append(e.getKey()).append('=');
            s.append(v instanceof byte[] ? "<" + ((byte[]) v).length + " bytes>" : String.valueOf(v));
        }
        return s.append(" }").toString();
    }
}
