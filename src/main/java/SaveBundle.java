import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * An ad bundle kept in RMS: one record store a slot.
 */
public final class SaveBundle {

    private static final int SLOTS = 3;

    public long bundleId;
    public int slot;
    /**
     * Absolute time (ms) after which it is not shown
     */
    public long expiresAt;
    /**
     * Shows left: 0 used up, below 0 no limit
     */
    public int lives;
    public int priority;
    /**
     * Answers and followed links since the last report
     */
    public int answerCount;
    public int linkCount;
    /**
     * Last answers
     */
    public String extraData;
    /**
     * The form's records
     */
    public String records;

    /**
     * Stores a new bundle in its slot, replacing the one there; with update, rewrites its record,
     * if the slot still holds it.
     */
    public final void save(boolean update) {
        if (update) {
            SaveBundle stored = load(slot);
            // An update is dropped if the slot now holds another bundle or none.
            if (stored == null || stored.bundleId != bundleId) {
                return;
            }
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(bundleId);
            out.writeInt(slot);
            out.writeLong(expiresAt);
            out.writeInt(lives);
            out.writeInt(priority);
            out.writeInt(answerCount);
            out.writeInt(linkCount);
            // writeUTF throws on null, so a missing extraData is stored as "" and reads back as
            // "". A null records, or an encoding over 65535 bytes, throws and saves nothing.
            out.writeUTF(extraData == null ? "" : extraData);
            out.writeUTF(records);
            // The bytes are built before the delete, so a failed encoding leaves the stored bundle
            // as it was.
            byte[] data = bytes.toByteArray();
            // The store is recreated so the bundle is always record 1 of a new store, where load
            // reads it.
            remove(true);
            RecordStore rs = RecordStore.openRecordStore("ADBundle3" + slot, true);
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            AdController.log("Some error occured (saving bundle) " + e);
        }
    }

    /**
     * Deletes it; unforced, only when used up or expired.
     */
    public final void remove(boolean force) {
        // Not live means no lives left or expired.
        if (force || !isLive()) {
            try {
                RecordStore.deleteRecordStore("ADBundle3" + slot);
            } catch (Exception e) {
            }
        }
    }

    private boolean isLive() {
        // Negative lives count as live, since they mean no limit.
        return lives != 0 && expiresAt > System.currentTimeMillis();
    }

    private static SaveBundle load(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("ADBundle3" + slot, false);
            // The record is already copied into the array, so the store can close before parsing.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            rs.closeRecordStore();
            SaveBundle b = new SaveBundle();
            b.bundleId = in.readLong();
            b.slot = in.readInt();
            b.expiresAt = in.readLong();
            b.lives = in.readInt();
            b.priority = in.readInt();
            b.answerCount = in.readInt();
            b.linkCount = in.readInt();
            b.extraData = in.readUTF();
            b.records = in.readUTF();
            return b;
        } catch (Exception e) {
            // A missing store or a short or bad record reads as an empty slot.
            return null;
        }
    }

    /**
     * The live bundle of highest priority other than lastId, or null.
     */
    public static SaveBundle selectBundle(long lastId) {
        SaveBundle best = null;
        for (int i = 0; i < SLOTS; ++i) {
            SaveBundle b = load(i);
            // lastId is skipped so the same bundle is not picked twice running. On equal priority,
            // the lower slot wins.
            if (b != null && b.isLive() && b.bundleId != lastId && (best == null || b.priority > best.priority)) {
                best = b;
            }
        }
        return best;
    }

    /**
     * All stored bundles, or null.
     */
    public static Vector listBundles() {
        Vector list = new Vector();
        for (int i = 0; i < SLOTS; ++i) {
            SaveBundle b = load(i);
            if (b != null) {
                list.addElement(b);
            }
        }
        // Callers get null rather than an empty vector.
        return list.isEmpty() ? null : list;
    }

    /**
     * Slots less live bundles.
     */
    public static int countFreeSlots() {
        // Slots holding used-up or expired bundles count as free.
        int free = SLOTS;
        for (int i = 0; i < SLOTS; ++i) {
            SaveBundle b = load(i);
            if (b != null && b.isLive()) {
                --free;
            }
        }
        return free;
    }
}
