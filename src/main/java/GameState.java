public class GameState {

	public int flag;
	public int mode;
	public int x;
	public int y;

	String[] lines;
	byte[] portraits;
	int exitX, exitY, exitMap;

	byte[][] records;
	byte recordCount;

	public int requiredFlag;

	byte[] battle;

	short[] itemIds;
	short[] itemAmounts;

	public GameState() {
		lines = new String[5];
		portraits = new byte[5];
		exitMap = -1;
		records = new byte[5][5];
		recordCount = 0;
		requiredFlag = -1;
		battle = new byte[4];
		itemIds = new short[5];
		itemAmounts = new short[5];
		mode = 0;
		// No battle: enemies -1, -1, -1 on background 0.
		battle[0] = -1;
		battle[1] = -1;
		battle[2] = -1;
		battle[3] = 0;
	}

	/**
	 * Fills the first empty slot of five; when all are taken the line is dropped.
	 */
	public void addLine(String text, int portrait) {
		for (int i = 0; i < 5; i++) {
			if (lines[i] != null)
				continue;
			lines[i] = text;
			portraits[i] = (byte) portrait;
			return;
		}
	}

	public void setExit(int map, int x, int y) {
		exitMap = map;
		exitX = x;
		exitY = y;
	}

	public void addRecord(int tile, int column, int row, int npc, int block) {
		// Holds at most five records; later calls are ignored.
		if (recordCount > 4)
			return;
		records[recordCount][0] = (byte) tile;
		records[recordCount][1] = (byte) column;
		records[recordCount][2] = (byte) row;
		records[recordCount][3] = (byte) npc;
		records[recordCount][4] = (byte) block;
		recordCount++;
	}

	public void setRequiredFlag(int flag) {
		requiredFlag = flag;
	}

	public void setBattle(int enemy0, int enemy1, int enemy2, int background) {
		battle[0] = (byte) enemy0;
		battle[1] = (byte) enemy1;
		battle[2] = (byte) enemy2;
		battle[3] = (byte) background;
	}

	public void addItem(int item, int amount) {
		for (int i = 0; i < 5; i++) {
			// A slot is free while its amount is 0, so an item stored with amount 0 may be
			// overwritten.
			if (itemAmounts[i] != 0)
				continue;
			itemIds[i] = (short) item;
			itemAmounts[i] = (short) amount;
			return;
		}
	}
}
