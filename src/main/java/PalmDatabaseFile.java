/*
 * Holds the header fields of a database file and writes numbers as big-endian bytes. The
 * constructor stores the title as Shift_JIS bytes, the given attribute bits and matching creation
 * and modification times. The setters then change the title, creator and type, version or single
 * attribute bits. The static helpers convert between ints or shorts and byte arrays, and end the
 * process on a wrong-sized array.
 */
import java.io.UnsupportedEncodingException;

abstract class PalmDatabaseFile {
	public static final int PDB_HEADER_SIZE = 72;
	public static final int PDB_RECLIST_SIZE = 6;
	/**
	 * Each attribute is a distinct power of two, so several combine with OR into attr.
	 */
	public static final int dmHdrAttrResDB = 1;
	public static final int dmHdrAttrReadOnly = 2;
	public static final int dmHdrAttrAppInfoDirty = 4;
	public static final int dmHdrAttrBackup = 8;
	public static final int dmHdrAttrOKToInstallNewer = 16;
	public static final int dmHdrAttrResetAfterInstall = 32;
	public static final int dmHdrAttrCopyPrevention = 64;
	public static final int dmHdrAttrStream = 128;
	public static final int dmHdrAttrHidden = 256;
	public static final int dmHdrAttrLaunchableData = 512;
	public static final int dmHdrAttrRecyclable = 1024;
	public static final int dmHdrAttrBundle = 2048;
	public static final int dmHdrAttrOpen = 32768;

	byte[] title;
	short attr;
	short version;
	int crDate;
	int modDate;
	int bckUpDate;
	int modNum;
	int appInfoID;
	int sortInfoID;
	int type;
	int creator;
	int seedID;
	int nextRecordListID;
	int numEntry;
	short firstEntry;

	public PalmDatabaseFile(String dbTitle, short attr) {
		try {
			// If Shift_JIS is unsupported the process exits with status 1, so title is never left
			// unset.
			title = dbTitle.getBytes("SJIS");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			System.exit(1);
		}
		nextRecordListID = 0;
		numEntry = 0; // at initialize state
		this.attr = attr;

		this.version = 0;
		// seconds since 1904-01-01
		this.crDate = (int) (System.currentTimeMillis() / 1000 + 0x7C25B080);
		// The modification time copies the creation time, so a new database reports both as equal.
		this.modDate = this.crDate;
		this.bckUpDate = 0;
		this.modNum = 0;
		this.appInfoID = 0;
		this.sortInfoID = 0;
		this.type = 0;
		this.creator = 0;
		this.seedID = 0;
	}

	// setters

	public void setDBTitle(String dbTitle) {
		try {
			title = dbTitle.getBytes("SJIS");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	public void setCreaterAndType(int creator, int type) {
		this.creator = creator;
		this.type = type;
	}

	public void setDBVersion(short version) {
		this.version = version;
	}

	public void setBackupFlag(boolean on) {
		if (on) {
			attr |= dmHdrAttrBackup;
		} else {
			// The value ~8 has every bit set except bit 3, so the AND clears only the backup flag.
			attr &= ~dmHdrAttrBackup;
		}
	}

	public void setReadOnlyFlag(boolean on) {
		if (on) {
			attr |= dmHdrAttrReadOnly;
		} else {
			attr &= ~dmHdrAttrReadOnly;
		}
	}

	// utility functions

	public static int bytesToInt(byte bytes[]) {
		if (bytes.length != 4) {
			System.out.println("too short or long byte array!!:" + bytes.length);
			System.exit(1);
		}
		// Bytes 1 to 3 are masked with 0xFF so negative bytes add no sign bits. For example,
		// {0,0,1,-1} gives 256 + 255 = 511.
		return ((bytes[0] << 24) + ((bytes[1] & 0xFF) << 16) + ((bytes[2] & 0xFF) << 8)
				+ (bytes[3] & 0xFF));
	}

	public static void intToBytes(int value, byte bytes[], int index) {
		// At least four bytes must exist from index onward; otherwise the process exits.
		if (bytes.length < (index + 4)) {
			System.out.println("too short byte array!!:" + bytes.length);
			System.exit(1);
		}
		// big-endian byte order
		bytes[index + 0] = (byte) ((value & 0xFF000000) >>> 24);
		bytes[index + 1] = (byte) ((value & 0x00FF0000) >>> 16);
		bytes[index + 2] = (byte) ((value & 0x0000FF00) >>> 8);
		bytes[index + 3] = (byte) ((value & 0x000000FF));
	}

	public static void shortToBytes(short value, byte bytes[], int index) {
		if (bytes.length < (index + 2)) {
			System.out.println("shortToBytes() -> too short byte array!!:" + bytes.length);
			System.exit(1);
		}
		// The short is widened to int first, so -1 (0xFFFF) is written as FF FF.
		bytes[index + 0] = (byte) ((value & 0xFF00) >>> 8);
		bytes[index + 1] = (byte) ((value & 0x00FF));
	}
}
