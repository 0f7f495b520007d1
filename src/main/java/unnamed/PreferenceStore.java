/*
 * Loads every stored pair into the values table on init and serves reads from memory only. The ids
 * table remembers which record holds each key, so putString rewrites that record instead of adding
 * a second one. Until init has opened the store, putString changes only the in-memory value, and
 * that value is lost when the program ends.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * String settings kept in one RMS record store, one record per key holding the key and the value.
 */
public final class PreferenceStore {
    private static PreferenceStore instance;
    private RecordStore store;
    // key -> record id
    private Hashtable ids = new Hashtable();
    private Hashtable values = new Hashtable();

    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    /**
     * Opens the store and reads every record into memory.
     */
    public final void init() throws Exception {
        // A second call returns at once, so the records are read only once.
        if (this.store != null) {
            return;
        }
        this.store = RecordStore.openRecordStore("settings", true);
        // Records come in no set order; if two records ever held the same key, the one read last
        // would win in both tables.
        for (RecordEnumeration e = this.store.enumerateRecords(null, null, false); e.hasNextElement();) {
            int id = e.nextRecordId();
            byte[] data = this.store.getRecord(id);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            String key = in.readUTF();
            this.values.put(key, in.readUTF());
            this.ids.put(key, new Integer(id));
        }
    }

    public final String getString(String key, String defaultValue) {
        String value = (String) this.values.get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Returns the stored value, storing defaultValue first when the key is new.
     */
    public final String getOrSet(String key, String defaultValue) {
        String value = (String) this.values.get(key);
        if (value == null) {
            putString(key, defaultValue);
            value = defaultValue;
        }
        return value;
    }

    public final void putString(String key, String value) {
        this.values.put(key, value);
        // Before init this is the memory-only case, and nothing is written.
        if (this.store == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            out.writeUTF(value);
            byte[] data = bytes.toByteArray();
            Integer id = (Integer) this.ids.get(key);
            // A new key gets a new record, and its id is remembered so later writes overwrite it.
            if (id == null) {
                this.ids.put(key, new Integer(this.store.addRecord(data, 0, data.length)));
            } else {
                this.store.setRecord(id.intValue(), data, 0, data.length);
            }
        } catch (Exception e) {
            // A failed write still leaves the new value in memory, so reads return it even though
            // the store kept the old one.
            e.printStackTrace();
        }
    }
}
