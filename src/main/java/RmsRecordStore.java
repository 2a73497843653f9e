/*
 * Wraps a named MIDP RecordStore, which callers open, read or write by record id, then close.
 * Reads and writes need an open store first, and errors are printed rather than thrown.
 */
import javax.microedition.rms.RecordStore;

import ui.CodecUtils;

public final class RmsRecordStore {
	private RecordStore rs = null;
	private String name;
	public static final byte[] EMPTY_RECORD = new byte[0];

	public RmsRecordStore(String name)
	{
		this.name = name;
	}

	/**
	 * Returns false when the store does not exist, because createIfNecessary is passed as false.
	 */
	public final boolean open()
	{
		try {
			this.rs = RecordStore.openRecordStore(this.name, false, 0, true);
			return true;
		} catch (Exception e) {}
		return false;
	}

	public final void openOrCreate()
	{
		try {
			this.rs = RecordStore.openRecordStore(this.name, true, 0, true);
		} catch (Exception ex) {
			CodecUtils.printError(ex);
		}
	}

	public final void close()
	{
		try
		{
			if (this.rs != null) {
				this.rs.closeRecordStore();
				this.rs = null;
			}
		} catch (Exception ex) {
			CodecUtils.printError(ex);
		}
	}

	public final void delete()
	{
		close();
		// listRecordStores returns null when the suite has no stores, and in that case deletion is
		// skipped.
		if (RecordStore.listRecordStores() != null)
			try {
				RecordStore.deleteRecordStore(this.name);
			} catch (Exception ex) {
				CodecUtils.printError(ex);
			}
	}

	public final void writeRecord(int id, byte[] data)
	{
		try
		{
			// Ids up to getNumRecords are overwritten in place, which assumes record ids run from
			// 1 to n with no gaps.
			if (id <= this.rs.getNumRecords()) {
				this.rs.setRecord(id, data, 0, data.length);
			} else {
				// pad with empty records until the requested id is the next one
				while (this.rs.getNextRecordID() < id) {
					this.rs.addRecord(EMPTY_RECORD, 0, EMPTY_RECORD.length);
				}
				// For example, with 2 records and next id 3, writing id 5 first adds empty records
				// 3 and 4, then stores data as record 5.
				this.rs.addRecord(data, 0, data.length);
			}
		} catch (Exception ex) {
			CodecUtils.printError(ex);
		}
	}

	public final byte[] readRecord(int id)
	{
		try
		{
			// Ids beyond the record count return null instead of raising an error.
			if (id > this.rs.getNumRecords()) {
				return null;
			}
			return this.rs.getRecord(id);
		}
		catch (Exception ex)
		{
			CodecUtils.printError(ex);
		}
		return null;
	}
}
