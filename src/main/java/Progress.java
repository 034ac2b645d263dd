import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The player's progress, kept in one record of the record store "progress": how many levels of
 * each world's grid are open, and whether the menu music is off.
 */
public final class Progress {

	private static final String STORE = "progress";

	public int unlockedWorld1 = 1;
	public int unlockedWorld2 = 1;
	public int unlockedWorld3 = 1;
	public boolean soundOff;

	/** Reads the stored progress; with nothing stored, level 1 of each world is open and sound is on. */
	public static Progress load() {
		Progress progress = new Progress();
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				if (store.getNumRecords() > 0) {
					DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					progress.unlockedWorld1 = in.readInt();
					progress.unlockedWorld2 = in.readInt();
					progress.unlockedWorld3 = in.readInt();
					progress.soundOff = in.readBoolean();
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
		return progress;
	}

	public void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(unlockedWorld1);
			out.writeInt(unlockedWorld2);
			out.writeInt(unlockedWorld3);
			out.writeBoolean(soundOff);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ex) {
		}
	}
}
