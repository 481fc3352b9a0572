/*
 * Stores key/value settings as records in one MIDP record store. Each record holds a UTF key
 * followed by either a UTF string or a single boolean. The put, get and remove methods open the
 * store by name, call the matching write, find or delete method that takes an open store, and then
 * close it. Lookups scan every record, decode its key, and return the first match as an array of
 * record id and value text. Writes delete an earlier match before adding. Errors are swallowed:
 * opening yields null, reads fall back to a default, null or false, and writes and deletes do
 * nothing.
 */
package com.garraren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class RecordStoreHelper {
    /**
     * String and boolean entries share this one store and differ only by key and the layout after
     * it, so the same key used with both types can match a record of the other layout.
     */
    private static final String storeName = "DWKIT_record";

    public static RecordStore openStore() {
        RecordStore rs = null;
        try {
            // Passing true creates the store when it does not exist yet. Any failure leaves rs
            // null, which each caller's null check turns into a no-op or a default.
            rs = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
        }
        return rs;
    }

    public static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                // MIDP counts opens of the same store, so each openStore call needs one matching
                // close here before the store really closes.
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    public static void putString(String key, String value) {
        RecordStore rs = openStore();
        writeStringRecord(rs, key, value);
        closeStore(rs);
    }


    public static void writeStringRecord(RecordStore rs, String key, String value) {
        if (key == null || value == null || rs == null) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // For key "sound" and value "on", writeUTF emits a 2-byte length and then the bytes,
            // giving 2+5 plus 2+2, an 11-byte record. A string whose encoding exceeds 65535 bytes
            // throws here, and nothing is stored.
            dos.writeUTF(key);
            dos.writeUTF(value);
            dos.flush();
            dos.close();
            // replace any existing record for this key
            String defaultValue = null;
            // The lookup reopens the store by name rather than using rs. The old record is deleted
            // before the add, so the scan, which stops at its first match, finds only the new
            // value.
            String v = getString(key, defaultValue);
            if (v != null) {
                removeString(key, defaultValue);
            }
            byte[] record = baos.toByteArray();
            rs.addRecord(record, 0, record.length);
        } catch (Exception e) {
        }
    }


    public static void putBoolean(String key, boolean value) {
        RecordStore rs = openStore();
        writeBooleanRecord(rs, key, value);
        closeStore(rs);
    }

    public static void writeBooleanRecord(RecordStore rs, String key, boolean value) {
        if (key == null || rs == null) {
            return;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeUTF(key);
            // A boolean record is the UTF key followed by one byte, so "sound" with true takes 7+1
            // = 8 bytes.
            dos.writeBoolean(value);
            dos.flush();
            dos.close();
            // replace any existing record for this key
            boolean defaultValue = true;
            // Unlike the string path, the existence check runs on rs itself, while the removal
            // reopens the store by name. The default argument is not consulted by the scan.
            Object[] existing = findBooleanRecord(rs, key, defaultValue);
            if (existing != null) {
                removeBoolean(key, defaultValue);
            }
            byte[] record = baos.toByteArray();
            rs.addRecord(record, 0, record.length);
        } catch (Exception e) {
        }
    }


    public static String getString(String key, String def) {
        RecordStore rs = null;
        try {
            rs = openStore();
            Object[] rec = findStringRecord(rs, key, def);
            // A found record wins over def. def is also returned when the store could not be
            // opened, because the finder returns null for a null store.
            return rec != null ? rec[1].toString() : def;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Same lookup as getString, but on a store the caller already holds open and must close
     * itself.
     */
    public static String readString(RecordStore rs, String key, String def) {
        try {
            Object[] rec = findStringRecord(rs, key, def);
            return rec != null ? rec[1].toString() : def;
        } catch (Exception e) {
            return null;
        }
    }

    public static Object[] findStringRecord(RecordStore rs, String key, String def) {
        if (rs == null || key == null) {
            return null;
        }
        try {
            // The null filter and null comparator enumerate all records in no set order. true
            // keeps the enumeration tracking adds and deletes made during the scan.
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] rec = rs.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                DataInputStream dis = new DataInputStream(bais);
                String k = "";
                try {
                    // A record too short to hold a key is skipped instead of ending the scan.
                    k = dis.readUTF();
                } catch (Exception e) {
                    continue;
                }
                if (!k.equals(key)) {
                    continue;
                }
                // Once the key matches, a failure reading the value, for example a boolean record
                // under the same key, falls to the outer catch and ends the whole scan with null.
                String value = dis.readUTF();
                Object[] objArray = new Object[2];
                // Slot 0 carries the record id, boxed as Integer, for the delete methods. Slot 1
                // carries the value.
                objArray[0] = new Integer(recordId);
                objArray[1] = value;
                dis.close();
                bais.close();
                return objArray;
            }
        } catch (InvalidRecordIDException e) {
        } catch (Exception e) {
        }
        return null;
    }


    public static boolean getBoolean(String key, boolean def) {
        RecordStore rs = null;
        try {
            rs = openStore();
            Object[] rec = findBooleanRecord(rs, key, def);
            // The boolean finder stores its value as text through String.valueOf, so comparing
            // with "true" recovers it. A missing key or an unopened store gives def, and an
            // exception gives false.
            return rec != null ? rec[1].equals("true") : def;
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        } finally {
            closeStore(rs);
        }
    }

    public static boolean readBoolean(RecordStore rs, String key, boolean def) {
        try {
            Object[] rec = findBooleanRecord(rs, key, def);
            return rec != null ? rec[1].equals("true") : def;
        } catch (Exception ex) {
        }
        // Reached only when the lookup throws. false is returned whatever def is.
        return false;
    }

    public static Object[] findBooleanRecord(RecordStore rs, String key, boolean def) {
        if (rs == null || key == null) {
            return null;
        }
        try {
            RecordEnumeration re = rs.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
                int recordId = re.nextRecordId();
                byte[] rec = rs.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(rec);
                DataInputStream dis = new DataInputStream(bais);
                String k = "";
                try {
                    k = dis.readUTF();
                } catch (Exception e) {
                    continue;
                }
                if (!k.equals(key)) {
                    continue;
                }
                boolean value = dis.readBoolean();
                Object[] objArray = new Object[2];
                objArray[0] = new Integer(recordId);
                // The value is turned into "true" or "false" text so both finders return arrays of
                // the same shape.
                objArray[1] = String.valueOf(value);
                dis.close();
                bais.close();
                return objArray;
            }
        } catch (InvalidRecordIDException e) {
        } catch (Exception e) {
        }
        return null;
    }


    public static void removeString(String key, String def) {
        RecordStore rs = openStore();
        deleteStringRecord(rs, key, def);
        closeStore(rs);
    }


    public static void deleteStringRecord(RecordStore rs, String key, String def) {
        if (rs == null || key == null) {
            return;
        }
        Object[] rec = findStringRecord(rs, key, def);
        if (rec != null) {
            try {
                // The id round-trips through its string form back to int. Only the first matching
                // record is deleted.
                rs.deleteRecord(Integer.parseInt(rec[0].toString()));
            } catch (Exception e) {
            }
        }
    }


    public static void removeBoolean(String key, boolean def) {
        RecordStore rs = openStore();
        deleteBooleanRecord(rs, key, def);
        closeStore(rs);
    }


    public static void deleteBooleanRecord(RecordStore rs, String key, boolean def) {
        if (rs == null || key == null) {
            return;
        }
        Object[] rec = findBooleanRecord(rs, key, def);
        if (rec != null) {
            try {
                // Same as the string delete. The boolean layout check happens only inside the
                // finder.
                rs.deleteRecord(Integer.parseInt(rec[0].toString()));
            } catch (Exception e) {
            }
        }
    }

    public static void deleteStore() {
        try {
            // Removes every entry at once. Under MIDP this fails while the store is still open,
            // and that failure, like a missing store, is ignored.
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }
}
