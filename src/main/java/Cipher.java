import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The program's key-value store over RMS: open(name) opens (or creates) the record store of that
 * name and makes it the current one, which put, decrypt and readInt use until close. Each record
 * holds one key and its value (two UTF strings). Values are stored as given: despite the name,
 * nothing is encoded or decoded.
 */
public final class Cipher {

    /** The store opened last; null when none is open. */
    private static RecordStore current;

    private RecordStore store;

    /** Opens the record store called name, creating it when missing, and makes it current. */
    public void open(String name) throws RecordStoreException {
        store = RecordStore.openRecordStore(name, true);
        current = store;
    }

    /** Stores value under key in this store, replacing the key's earlier value. */
    public void put(String key, String value) throws RecordStoreException, IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(key);
        out.writeUTF(value);
        out.close();
        byte[] data = bytes.toByteArray();
        int id = find(store, key);
        if (id > 0) {
            store.setRecord(id, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
    }

    /** The value stored under key in the current store, or null (also when no store is open). */
    public static String decrypt(String key) throws RecordStoreException, IOException {
        RecordStore rs = current;
        if (rs == null) {
            return null;
        }
        int id = find(rs, key);
        return id > 0 ? readValue(rs.getRecord(id)) : null;
    }

    /** The int stored under key in the current store, or def when there is none. */
    public static int readInt(String key, int def) throws RecordStoreException, IOException {
        String value = decrypt(key);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    /** Closes this store; it stops being the current one. */
    public void close() throws RecordStoreException {
        if (store != null) {
            if (current == store) {
                current = null;
            }
            store.closeRecordStore();
            store = null;
        }
    }

    /** The id of the record holding key, or 0 when there is none. */
    private static int find(RecordStore rs, String key) throws RecordStoreException, IOException {
        RecordEnumeration records = rs.enumerateRecords(null, null, false);
        try {
            while (records.hasNextElement()) {
                int id = records.nextRecordId();
                byte[] data = rs.getRecord(id);
                if (data != null && key.equals(new DataInputStream(new ByteArrayInputStream(data)).readUTF())) {
                    return id;
                }
            }
        } finally {
            records.destroy();
        }
        return 0;
    }

    private static String readValue(byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        in.readUTF();
        return in.readUTF();
    }
}
