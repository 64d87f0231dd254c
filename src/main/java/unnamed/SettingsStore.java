package unnamed;

import java.io.*;
import java.util.*;

/**
 * A record of settings entries (MenuItem(short key, value)) keyed by short; also a network packet
 * (then type is its packet type) and the form of the bundled resources /default_v2 and /en-US.
 *
 * Byte form (DataOutputStream, big-endian): short type, short count, then count times
 * { short key; byte kind; value } with kind 1 String (int n, n bytes UTF-8), 2 int, 3 long,
 * 4 short, 5 byte[] (int n, n bytes). An entry whose value is null is not written.
 */
public class SettingsStore {
    /** Packet type; 0 for a plain store. */
    public short type;

    // entries in the order they were first put; the table finds them by key
    private final Vector entries = new Vector();
    private final Hashtable byKey = new Hashtable();

    public SettingsStore() {
    }

    /** An outgoing packet of this type (420 status, 906 IM settings, the session's requests). */
    public SettingsStore(short type) {
        this.type = type;
    }

    /** Adds the entry, or replaces the entry of the same key in its place. */
    public synchronized void put(MenuItem entry) {
        Integer key = new Integer(entry.settingKey);
        MenuItem old = (MenuItem) byKey.put(key, entry);
        int index = old == null ? -1 : entries.indexOf(old);
        if (index < 0) {
            entries.addElement(entry);
        } else {
            entries.setElementAt(entry, index);
        }
    }

    /** The value as text, or null when the key is absent. */
    public synchronized String get(short key) {
        MenuItem entry = (MenuItem) byKey.get(new Integer(key));
        return entry == null ? null : entry.settingText();
    }

    /** The value as text; "" when the key is absent. */
    public String getString(short key) {
        String value = get(key);
        return value == null ? "" : value;
    }

    /** The value as a number (text is parsed); null when absent or not a number. */
    public synchronized Integer getInt(short key) {
        MenuItem entry = (MenuItem) byKey.get(new Integer(key));
        return entry == null ? null : entry.settingInt();
    }

    /** The value of a byte[] entry (text entries give their UTF-8 bytes); null when absent. */
    public synchronized byte[] getBytes(short key) {
        MenuItem entry = (MenuItem) byKey.get(new Integer(key));
        if (entry == null) {
            return null;
        }
        if (entry.settingValue instanceof byte[]) {
            return (byte[]) entry.settingValue;
        }
        String text = entry.settingText();
        return text == null ? null : utf8(text);
    }

    public synchronized byte[] toBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            int count = 0;
            for (int i = 0; i < entries.size(); i++) {
                if (((MenuItem) entries.elementAt(i)).settingValue != null) {
                    count++;
                }
            }
            out.writeShort(type);
            out.writeShort(count);
            for (int i = 0; i < entries.size(); i++) {
                MenuItem entry = (MenuItem) entries.elementAt(i);
                Object value = entry.settingValue;
                if (value == null) {
                    continue;
                }
                out.writeShort(entry.settingKey);
                out.writeByte(entry.settingKind);
                switch (entry.settingKind) {
                    case MenuItem.KIND_STRING: {
                        byte[] text = utf8((String) value);
                        out.writeInt(text.length);
                        out.write(text);
                        break;
                    }
                    case MenuItem.KIND_INT:
                        out.writeInt(((Integer) value).intValue());
                        break;
                    case MenuItem.KIND_LONG:
                        out.writeLong(((Long) value).longValue());
                        break;
                    case MenuItem.KIND_SHORT:
                        out.writeShort(((Short) value).shortValue());
                        break;
                    default: {
                        byte[] data = (byte[]) value;
                        out.writeInt(data.length);
                        out.write(data);
                        break;
                    }
                }
            }
            out.flush();
        } catch (IOException e) {
            // a ByteArrayOutputStream does not fail
        }
        return bytes.toByteArray();
    }

    /**
     * Reads one store in the byte form and puts its entries; the type is taken over. A short or
     * malformed input throws (a RuntimeException), so the callers' catch treats it as unreadable.
     */
    public synchronized void load(InputStream input) {
        DataInputStream in = new DataInputStream(input);
        try {
            type = in.readShort();
            int count = in.readUnsignedShort();
            for (int i = 0; i < count; i++) {
                short key = in.readShort();
                byte kind = in.readByte();
                MenuItem entry;
                switch (kind) {
                    case MenuItem.KIND_STRING: {
                        byte[] text = new byte[in.readInt()];
                        in.readFully(text);
                        entry = new MenuItem(key, new String(text, "UTF-8"));
                        break;
                    }
                    case MenuItem.KIND_INT:
                        entry = new MenuItem(key, in.readInt());
                        break;
                    case MenuItem.KIND_LONG:
                        entry = new MenuItem(key, in.readLong());
                        break;
                    case MenuItem.KIND_SHORT:
                        entry = new MenuItem(key, 0);
                        entry.settingKind = MenuItem.KIND_SHORT;
                        entry.settingValue = new Short(in.readShort());
                        break;
                    case MenuItem.KIND_BYTES: {
                        byte[] data = new byte[in.readInt()];
                        in.readFully(data);
                        entry = new MenuItem(key, data);
                        break;
                    }
                    default:
                        throw new IOException("kind " + kind);
                }
                put(entry);
            }
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text.getBytes();
        }
    }
}
