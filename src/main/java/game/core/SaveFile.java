/*
 * Keeps one save as a single record of an RMS record store named by the constructor. A save is
 * written by calling openForWrite, then the write methods, then commit, which adds the record or
 * overwrites the existing one. A save is read by calling openForRead, then the read methods in the
 * same order and with the same types as the writes. close closes the store that commit or
 * openForRead left open and drops the streams.
 */
package game.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One save kept as the single record of an RMS record store. Fields are written to a buffer and
 * stored only by commit, then read back in the same order.
 */
public class SaveFile {
    private String name;
    private RecordStore store;
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;
    private DataInputStream in;

    public SaveFile(String name) {
        this.name = name;
    }

    /**
     * True when the record store holds a save.
     */
    public boolean exists() throws RecordStoreException {
        // Checks the name against the list of stores first, because opening with createIfNecessary
        // false throws when the store does not exist.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (names[i].equals(name)) {
                RecordStore rs = RecordStore.openRecordStore(name, false);
                // A store can exist without holding any record, and it then counts as having no
                // save.
                boolean saved = rs.getNumRecords() > 0;
                rs.closeRecordStore();
                return saved;
            }
        }
        return false;
    }

    /**
     * Starts a new empty buffer, so anything written before but not committed is thrown away.
     */
    public void openForWrite() {
        buffer = new ByteArrayOutputStream();
        out = new DataOutputStream(buffer);
    }

    public void write(boolean value) throws IOException {
        out.writeBoolean(value);
    }

    public void write(byte value) throws IOException {
        out.writeByte(value);
    }

    public void write(int value) throws IOException {
        out.writeInt(value);
    }

    public void write(long value) throws IOException {
        out.writeLong(value);
    }

    public void write(String value) throws IOException {
        out.writeUTF(value);
    }

    /**
     * Stores everything written since openForWrite as the save record.
     */
    public void commit() throws IOException, RecordStoreException {
        // Pushes any bytes the stream still holds into the buffer before the buffer is copied.
        out.flush();
        byte[] data = buffer.toByteArray();
        // Passing true creates the store on the first save.
        store = RecordStore.openRecordStore(name, true);
        // The first save adds the record, and later saves overwrite the record found by
        // enumeration, so the store keeps only one record.
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        }
    }

    public void openForRead() throws RecordStoreException {
        store = RecordStore.openRecordStore(name, false);
        // Reads the first record the enumeration returns, which is the only record when the save
        // was made by commit.
        byte[] data = store.enumerateRecords(null, null, false).nextRecord();
        in = new DataInputStream(new ByteArrayInputStream(data));
    }

    public boolean readBoolean() throws IOException {
        return in.readBoolean();
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public int readInt() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public String readString() throws IOException {
        return in.readUTF();
    }

    public void close() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
        // Clears the streams as well, so a new openForWrite or openForRead is needed before
        // further writes or reads.
        out = null;
        buffer = null;
        in = null;
    }
}
