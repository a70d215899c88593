public class GameState {

	public int state;
	public int mode;
	public int elapsed;
	public int tag;

	String[] entryNames;
	byte[] entryValues;
	int lastId, lastFlag, currentId;

	byte[][] records;
	byte recordCount;

	public int selection;

	byte[] codes;

	short[] keys;
	short[] values;

	public GameState() {
		entryNames = new String[5];
		entryValues = new byte[5];
		currentId = -1;
		records = new byte[5][5];
		recordCount = 0;
		selection = -1;
		codes = new byte[4];
		keys = new short[5];
		values = new short[5];
		mode = 0;
		// Codes start as -1, -1, -1, 0.
		codes[0] = -1;
		codes[1] = -1;
		codes[2] = -1;
		codes[3] = 0;
	}

	/**
	 * Fills the first empty slot of five; when all are taken the entry is dropped.
	 */
	public void addEntry(String name, int val) {
		for (int i = 0; i < 5; i++) {
			if (entryNames[i] != null)
				continue;
			entryNames[i] = name;
			entryValues[i] = (byte) val;
			return;
		}
	}

	public void setState(int curr, int last, int lastFlag) {
		currentId = curr;
		this.lastId = last;
		this.lastFlag = lastFlag;
	}

	public void addRecord(int a, int b, int c, int d, int e) {
		// Holds at most five records; later calls are ignored.
		if (recordCount > 4)
			return;
		records[recordCount][0] = (byte) a;
		records[recordCount][1] = (byte) b;
		records[recordCount][2] = (byte) c;
		records[recordCount][3] = (byte) d;
		records[recordCount][4] = (byte) e;
		recordCount++;
	}

	public void setSelection(int sel) {
		selection = sel;
	}

	public void setCodes(int c0, int c1, int c2, int c3) {
		codes[0] = (byte) c0;
		codes[1] = (byte) c1;
		codes[2] = (byte) c2;
		codes[3] = (byte) c3;
	}

	public void addValue(int key, int val) {
		for (int i = 0; i < 5; i++) {
			// A slot is free while its value is 0, so a pair stored with value 0 may be
			// overwritten.
			if (values[i] != 0)
				continue;
			keys[i] = (short) key;
			values[i] = (short) val;
			return;
		}
	}
}
