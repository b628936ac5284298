/*
 * Parses a level description resource into fixed-size integer tables that other game code reads
 * through public fields. The constructor allocates only the tables that belong to the current
 * GameEngine.screenId (0x2000000, 0x4000000 or 0x8000000) and leaves the rest null, then loadLevel
 * streams the chosen file line by line. Each line's six-character key picks the table and column
 * that receive its value in the current row. One key per record type ends the record by advancing
 * that table's count, so a record's other lines must come before it. A TIME_F line writes
 * Stage.current.timeLimit directly instead of a table.
 */
import java.io.IOException;
import java.io.InputStream;

/**
 * Each instance parses exactly one level because loadLevel is private and called only from the
 * constructor, so every count field starts at Java's default of zero.
 */
public final class LevelLoader {
	/**
	 * Up to 32 SA rows; columns 3/5 and 4/6 hold the first and second SA_ENE and SA_AMO values,
	 * and the -1 fill in columns 0 to 8 marks a slot not yet written.
	 */
	public int[][] saData;
	/**
	 * Count of finished SA records, advanced only by SA_DIR; it is also the row that the next SA_*
	 * line writes into.
	 */
	public int saCount;

	/**
	 * Up to 24 DO rows laid out like saData but with other columns: X1 in 0, SPA in 1, TYP in 2,
	 * FLO in 5, ENE in 6/8, AMO in 7/9, RAT in 10, DIR in 11.
	 */
	public int[][] doData;
	public int doCount;

	/**
	 * Up to 30 BO rows: type in 0, X1 in 1, FLO in 2, up to three BO_CON codes in 3 to 5, and a
	 * count of 5 in column 6 for KNIVES5.
	 */
	public int[][] boData;
	public int boCount;

	public int[][] caData;
	public int caCount;

	public int[][] enData;
	public int enCount;

	public int[][] gaData;
	public int gaCount;

	public int[][] goData;
	public int goCount;

	/**
	 * Only index 0 is ever written, by SP_X1:, so index 1 stays 0.
	 */
	public int[] spData;

	public int[][] npData;
	public int npCount;

	public int[][] piData;
	public int piCount;

	public int[][] csData;
	public int csCount;

	public int[][] bnData;
	public int bnCount;

	/**
	 * SA_Y1: goes to column 1 and SA_Y2: to column 0, the reverse of the key order.
	 */
	public int[][] saYData;
	public int saYCount;

	public int[][] enYData;
	public int enYCount;

	public int[] spYData;
	public int[][] piYData;
	public int piYCount;
	public int[][] obData;
	public int obCount;

	/**
	 * Column 2 holds the file's Y value plus 1536; columns 3 to 6 are filled only for records that
	 * end with EN_RAT.
	 */
	public int[][] enPhaseData;
	public int enPhaseCount;
	public int[][] piPhaseData;
	public int piPhaseCount;

	/**
	 * Allocation must come first because loadLevel writes into these arrays; tables for other
	 * screen ids stay null and their counts stay 0.
	 */
	public LevelLoader(int level) {
		// loadLevel repeats this same screenId test, so the keys it accepts match the tables
		// allocated here.
		if (GameEngine.screenId == 0x2000000) {
			initSaTable();
			initDoTable();
			initBoTable();
			initCaTable();
			initEnTable();
			initGaTable();
			initGoTable();
			initSpTable();
			initNpTable();
			initPiTable();
			initCsTable();
			initBnTable();
		} else if (GameEngine.screenId == 0x4000000) {
			initSaYTable();
			initEnYTable();
			initSpYTable();
			initPiYTable();
			initObTable();
		} else if (GameEngine.screenId == 0x8000000) {
			initEnPhaseTable();
			initPiPhaseTable();
		}
		loadLevel(level);
	}

	private void initSaTable() {
		// Columns 0 to 8 start at -1 so SA_ENE and SA_AMO can tell a first entry (slot still -1)
		// from a second one; columns 9 to 11 start at 0 and the parser never writes them.
		saData = new int[32][12];
		for (int i = 0; i < 32; i++)
			for (int j = 0; j < 12; j++)
				saData[i][j] = (j >= 9 ? 0 : -1);
	}

	private void initDoTable() {
		// Columns 0 to 11 start at -1 for the same first/second test that DO_ENE and DO_AMO make
		// on columns 6 and 7; columns 12 to 14 are 0.
		doData = new int[24][15];
		for (int i = 0; i < 24; i++)
			for (int j = 0; j < 15; j++)
				doData[i][j] = (j >= 12 ? 0 : -1);
	}

	private void initBoTable() {
		// Every cell starts at -1 so BO_CON can find its first free slot among columns 3, 4 and 5;
		// column 7 is never written and always reads -1.
		boData = new int[30][8];
		for (int i = 0; i < 30; i++)
			for (int j = 0; j < 8; j++)
				boData[i][j] = -1;
	}

	private void initCaTable() {
		// Column 2 is never written by the parser and stays 0.
		caData = new int[20][3];
		for (int i = 0; i < 20; i++)
			for (int j = 0; j < 3; j++)
				caData[i][j] = 0;
	}

	private void initEnTable() {
		// The row count is the capacity: a level with more than 20 EN records fails with
		// ArrayIndexOutOfBoundsException while parsing, and the same limit holds for every table
		// by its row count.
		enData = new int[20][4];
		for (int i = 0; i < 20; i++)
			for (int j = 0; j < 4; j++)
				enData[i][j] = 0;
	}

	private void initGaTable() {
		gaData = new int[3][2];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 2; j++)
				gaData[i][j] = 0;
	}

	private void initGoTable() {
		goData = new int[5][4];
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 4; j++)
				goData[i][j] = 0;
	}

	private void initSpTable() {
		spData = new int[2];
		for (int i = 0; i < 2; i++)
			spData[i] = 0;
	}

	private void initNpTable() {
		npData = new int[5][4];
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 4; j++)
				npData[i][j] = 0;
	}

	private void initPiTable() {
		piData = new int[20][4];
		for (int i = 0; i < 20; i++)
			for (int j = 0; j < 4; j++)
				piData[i][j] = 0;
	}

	private void initCsTable() {
		csData = new int[5][3];
		for (int i = 0; i < 5; i++)
			for (int j = 0; j < 3; j++)
				csData[i][j] = 0;
	}

	private void initBnTable() {
		bnData = new int[3][3];
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				bnData[i][j] = 0;
	}

	private void initSaYTable() {
		saYData = new int[10][2];
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 2; j++)
				saYData[i][j] = 0;
	}

	private void initEnYTable() {
		enYData = new int[30][5];
		for (int i = 0; i < 30; i++)
			for (int j = 0; j < 5; j++)
				enYData[i][j] = 0;
	}

	private void initSpYTable() {
		spYData = new int[2];
		for (int i = 0; i < 2; i++)
			spYData[i] = 0;
	}

	private void initPiYTable() {
		piYData = new int[20][3];
		for (int i = 0; i < 20; i++)
			for (int j = 0; j < 3; j++)
				piYData[i][j] = 0;
	}

	private void initObTable() {
		// At 75 rows this is the largest table; column 4 is never written and stays 0.
		obData = new int[75][5];
		for (int i = 0; i < 75; i++)
			for (int j = 0; j < 5; j++)
				obData[i][j] = 0;
	}

	private void initEnPhaseTable() {
		// Column 7 is never written by the parser and stays 0.
		enPhaseData = new int[60][8];
		for (int i = 0; i < 60; i++)
			for (int j = 0; j < 8; j++)
				enPhaseData[i][j] = 0;
	}

	private void initPiPhaseTable() {
		piPhaseData = new int[10][3];
		for (int i = 0; i < 10; i++)
			for (int j = 0; j < 3; j++)
				piPhaseData[i][j] = 0;
	}

	/**
	 * Maps the level number to a resource name, then fills the tables allocated by the
	 * constructor, one row per record, advancing each table's count at that record's terminating
	 * key.
	 */
	private void loadLevel(int level) {
		// Only these two counts are reset here; all the others rely on starting at zero in a new
		// instance.
		boCount = saCount = 0;
		String str = "";
		// Levels 1 to 6 map to l1.des through l6.des.
		switch (level) {
		case 1:
			str = "l1.des";
			break;
		case 2:
			str = "l2.des";
			break;
		case 3:
			str = "l3.des";
			break;
		case 4:
			str = "l4.des";
			break;
		case 5:
			str = "l5.des";
			break;
		case 6:
			str = "l6.des";
		}
		InputStream stream = null;
		// line gathers one text line, and key receives that line's first six characters.
		StringBuffer line = new StringBuffer(32);
		StringBuffer key = new StringBuffer(6);
		try {
			// A relative name resolves against the class's package; LevelLoader has no package
			// declaration, so the file is looked up at the classpath root.
			stream = getClass().getResourceAsStream(str);
			byte[] oneByte = new byte[1];
			// Reads the file one byte at a time; each complete line is dispatched by its first six characters.
			while (stream.read(oneByte) != -1) {
				// Each byte is decoded on its own with the platform default charset, which suits
				// single-byte ASCII files.
				String ch = new String(oneByte);
				// The '\n' byte itself is never added to line.
				if (!ch.endsWith(String.valueOf('\n')))
					line.insert(line.length(),
							ch);
				if (ch.endsWith(String.valueOf('\n'))) {
					// This drops the last character before the newline, which for a CRLF file is
					// '\r': "SA_X1:120\r\n" becomes "SA_X1:120". Each line therefore needs at
					// least one character before its '\n', and a final line without '\n' is never
					// processed.
					line.setLength(line.length() - 1);
					key.append(line);
					key.setLength(6);
					int i;
					int k;
					if (GameEngine.screenId == 0x2000000) {
						// The value starts at index 19; Integer.parseInt throws
						// NumberFormatException on anything left over such as spaces, and that
						// unchecked exception escapes the IOException handler below.
						if (key.toString().compareTo("TIME_F") == 0) {
							line.delete(0, 19);
							Stage.current.timeLimit = Integer.parseInt(line
									.toString());
						}
						// The independent if blocks never clash, because key holds one
						// six-character string and each test compares it to a distinct literal.
						if (key.toString().compareTo("SA_X1:") == 0) {
							line.delete(0, 6);
							saData[saCount][0] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("SA_X2:") == 0) {
							line.delete(0, 6);
							saData[saCount][1] = Integer.parseInt(line
									.toString());
						}
						// The SA_FLO label is nine characters long, so the number starts at index
						// 9.
						if (key.toString().compareTo("SA_FLO") == 0) {
							line.delete(0, 9);
							saData[saCount][2] = Integer.parseInt(line
									.toString());
						}
						// A1 to A4 map to 0 to 3, B1 to B4 to 4 to 7, and M to 8; any other text
						// also gives 0, the same as A1.
						if (key.toString().compareTo("SA_ENE") == 0) {
							line.delete(0, 9);
							i = 0;
							if (line.toString().compareTo("A1") == 0)
								i = 0;
							if (line.toString().compareTo("A2") == 0)
								i = 1;
							if (line.toString().compareTo("A3") == 0)
								i = 2;
							if (line.toString().compareTo("A4") == 0)
								i = 3;
							if (line.toString().compareTo("B1") == 0)
								i = 4;
							if (line.toString().compareTo("B2") == 0)
								i = 5;
							if (line.toString().compareTo("B3") == 0)
								i = 6;
							if (line.toString().compareTo("B4") == 0)
								i = 7;
							if (line.toString().compareTo("M") == 0)
								i = 8;
							// The first SA_ENE of a record fills column 3 and any later one fills
							// column 5, so a third entry overwrites the second.
							if (saData[saCount][3] == -1)
								saData[saCount][3] = i;
							else
								saData[saCount][5] = i;
						}
						if (key.toString().compareTo("SA_AMO") == 0) {
							line.delete(0, 10);
							// Pairs with SA_ENE in the same way: the first amount goes to column 4
							// and later ones to column 6.
							if (saData[saCount][4] == -1)
								saData[saCount][4] = Integer.parseInt(line
										.toString());
							else
								saData[saCount][6] = Integer.parseInt(line
										.toString());
						}
						if (key.toString().compareTo("SA_RAT") == 0) {
							line.delete(0, 8);
							saData[saCount][7] = Integer.parseInt(line
									.toString());
						}
						// Ends the SA record, so every other SA_* line for it must come earlier;
						// LEFT gives 0, RIGHT 1, BOTH 2, and unknown text gives 0.
						if (key.toString().compareTo("SA_DIR") == 0) {
							line.delete(0, 7);
							i = 0;
							if (line.toString().compareTo("LEFT") == 0)
								i = 0;
							if (line.toString().compareTo("RIGHT") == 0)
								i = 1;
							if (line.toString().compareTo("BOTH") == 0)
								i = 2;
							saData[saCount][8] = i;
							saCount += 1;
						}
						if (key.toString().compareTo("DO_X1:") == 0) {
							line.delete(0, 6);
							doData[doCount][0] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("DO_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("BIG") == 0)
								i = 0;
							if (line.toString().compareTo("SMALL") == 0)
								i = 1;
							doData[doCount][2] = i;
						}
						// The DO_SPA label is 17 characters long, so the number starts at index
						// 17.
						if (key.toString().compareTo("DO_SPA") == 0) {
							line.delete(0, 17);
							doData[doCount][1] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("DO_FLO") == 0) {
							line.delete(0, 9);
							doData[doCount][5] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("DO_ENE") == 0) {
							line.delete(0, 9);
							i = 0;
							if (line.toString().compareTo("A1") == 0)
								i = 0;
							if (line.toString().compareTo("A2") == 0)
								i = 1;
							if (line.toString().compareTo("A3") == 0)
								i = 2;
							if (line.toString().compareTo("A4") == 0)
								i = 3;
							if (line.toString().compareTo("B1") == 0)
								i = 4;
							if (line.toString().compareTo("B2") == 0)
								i = 5;
							if (line.toString().compareTo("B3") == 0)
								i = 6;
							if (line.toString().compareTo("B4") == 0)
								i = 7;
							if (line.toString().compareTo("M") == 0)
								i = 8;
							// The same first/second rule as SA_ENE, here using columns 6 and 8.
							if (doData[doCount][6] == -1)
								doData[doCount][6] = i;
							else
								doData[doCount][8] = i;
						}
						if (key.toString().compareTo("DO_AMO") == 0) {
							line.delete(0, 10);
							if (doData[doCount][7] == -1)
								doData[doCount][7] = Integer.parseInt(line
										.toString());
							else
								doData[doCount][9] = Integer.parseInt(line
										.toString());
						}
						if (key.toString().compareTo("DO_RAT") == 0) {
							line.delete(0, 8);
							doData[doCount][10] = Integer.parseInt(line
									.toString());
						}
						// Ends the DO record, so its other lines must come earlier.
						if (key.toString().compareTo("DO_DIR") == 0) {
							line.delete(0, 7);
							i = 0;
							if (line.toString().compareTo("LEFT") == 0)
								i = 0;
							if (line.toString().compareTo("RIGHT") == 0)
								i = 1;
							if (line.toString().compareTo("BOTH") == 0)
								i = 2;
							doData[doCount][11] = i;
							doCount += 1;
						}
						if (key.toString().compareTo("BO_X1:") == 0) {
							line.delete(0, 6);
							boData[boCount][1] = Integer.parseInt(line
									.toString());
						}
						// compareTo tests for an exact match, so "COVERED" does not match
						// "UNCOVERED"; the codes are UNCOVERED 7, DOUBLE_UNCOVERED 8 and COVERED
						// 9, and other text gives 0.
						if (key.toString().compareTo("BO_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("UNCOVERED") == 0)
								i = 7;
							if (line.toString().compareTo("COVERED") == 0)
								i = 9;
							if (line.toString().compareTo("DOUBLE_UNCOVERED") == 0)
								i = 8;
							boData[boCount][0] = i;
						}
						// The code goes into the first of columns 3, 4, 5 that is still -1; a
						// fourth BO_CON overwrites column 5.
						if (key.toString().compareTo("BO_CON") == 0) {
							line.delete(0, 11);
							i = 0;
							if (line.toString().compareTo("HEALTH") == 0)
								i = 0;
							if (line.toString().compareTo("LIVE") == 0)
								i = 3;
							// KNIVES5 also puts 5 in column 6, whichever slot receives the code 2.
							if (line.toString().compareTo("KNIVES5") == 0) {
								i = 2;
								boData[boCount][6] = 5;
							}
							// NOTHING stores -1, which the next BO_CON treats as a free slot:
							// NOTHING followed by HEALTH leaves column 3 at 0.
							if (line.toString().compareTo("NOTHING") == 0)
								i = -1;
							if (boData[boCount][3] == -1)
								boData[boCount][3] = i;
							else if (boData[boCount][4] == -1)
								boData[boCount][4] = i;
							else
								boData[boCount][5] = i;
						}
						// Ends the BO record, so BO_X1, BO_TYP and BO_CON must come before it.
						if (key.toString().compareTo("BO_FLO") == 0) {
							line.delete(0, 9);
							boData[boCount][2] = Integer.parseInt(line
									.toString());
							boCount += 1;
						}
						if (key.toString().compareTo("EN_X1:") == 0) {
							line.delete(0, 6);
							enData[enCount][1] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("EN_FLO") == 0) {
							line.delete(0, 9);
							enData[enCount][2] = Integer.parseInt(line
									.toString());
						}
						// Ends the EN record, so EN_X1 and EN_FLO must come first; the code table
						// matches SA_ENE.
						if (key.toString().compareTo("EN_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("A1") == 0)
								i = 0;
							if (line.toString().compareTo("A2") == 0)
								i = 1;
							if (line.toString().compareTo("A3") == 0)
								i = 2;
							if (line.toString().compareTo("A4") == 0)
								i = 3;
							if (line.toString().compareTo("B1") == 0)
								i = 4;
							if (line.toString().compareTo("B2") == 0)
								i = 5;
							if (line.toString().compareTo("B3") == 0)
								i = 6;
							if (line.toString().compareTo("B4") == 0)
								i = 7;
							if (line.toString().compareTo("M") == 0)
								i = 8;
							enData[enCount][0] = i;
							enCount += 1;
						}
						if (key.toString().compareTo("GA_X1:") == 0) {
							line.delete(0, 6);
							gaData[gaCount][0] = Integer.parseInt(line
									.toString());
						}
						// GA_X2 ends the record, and the table holds three rows.
						if (key.toString().compareTo("GA_X2:") == 0) {
							line.delete(0, 6);
							gaData[gaCount][1] = Integer.parseInt(line
									.toString());
							gaCount += 1;
						}
						if (key.toString().compareTo("CA_X1:") == 0) {
							line.delete(0, 6);
							caData[caCount][0] = Integer.parseInt(line
									.toString());
						}
						// CA_FLO ends the record after CA_X1 has set column 0.
						if (key.toString().compareTo("CA_FLO") == 0) {
							line.delete(0, 9);
							caData[caCount][1] = Integer.parseInt(line
									.toString());
							caCount += 1;
						}
						if (key.toString().compareTo("GO_X1:") == 0) {
							line.delete(0, 6);
							goData[goCount][0] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("GO_SPE") == 0) {
							line.delete(0, 9);
							goData[goCount][2] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("GO_DIS") == 0) {
							line.delete(0, 12);
							goData[goCount][3] = Integer.parseInt(line
									.toString());
						}
						// Ends the GO record; only LEFT (0) and RIGHT (1) are recognised, and
						// anything else gives 0.
						if (key.toString().compareTo("GO_DIR") == 0) {
							line.delete(0, 7);
							i = 0;
							if (line.toString().compareTo("LEFT") == 0)
								i = 0;
							if (line.toString().compareTo("RIGHT") == 0)
								i = 1;
							goData[goCount][1] = i;
							goCount += 1;
						}
						// A single value with no count, so a later SP_X1: line overwrites it.
						if (key.toString().compareTo("SP_X1:") == 0) {
							line.delete(0, 6);
							spData[0] = Integer.parseInt(line.toString());
						}
						if (key.toString().compareTo("NP_X1:") == 0) {
							line.delete(0, 6);
							npData[npCount][1] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("NP_FLO") == 0) {
							line.delete(0, 9);
							npData[npCount][2] = Integer.parseInt(line
									.toString());
						}
						// ZORZI is the only recognised name and maps to 0, the same as unmatched
						// text, so every NP row gets 0 in column 0.
						if (key.toString().compareTo("NP_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("ZORZI") == 0)
								i = 0;
							npData[npCount][0] = i;
							npCount += 1;
						}
						if (key.toString().compareTo("PI_X1:") == 0) {
							line.delete(0, 6);
							piData[piCount][1] = Integer.parseInt(line
									.toString());
						}
						// KNIVES5 to KNIVES10 store code 2 with the number 5 to 10 in column 3;
						// HEALTH (0) and LIVE (3) leave column 3 at 0. PI_TYP does not end the
						// record on this screen.
						if (key.toString().compareTo("PI_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							k = 0;
							if (line.toString().compareTo("HEALTH") == 0)
								i = 0;
							if (line.toString().compareTo("LIVE") == 0)
								i = 3;
							if (line.toString().compareTo("KNIVES5") == 0) {
								i = 2;
								k = 5;
							}
							if (line.toString().compareTo("KNIVES6") == 0) {
								i = 2;
								k = 6;
							}
							if (line.toString().compareTo("KNIVES7") == 0) {
								i = 2;
								k = 7;
							}
							if (line.toString().compareTo("KNIVES8") == 0) {
								i = 2;
								k = 8;
							}
							if (line.toString().compareTo("KNIVES9") == 0) {
								i = 2;
								k = 9;
							}
							if (line.toString().compareTo("KNIVES10") == 0) {
								i = 2;
								k = 10;
							}
							piData[piCount][0] = i;
							piData[piCount][3] = k;
						}
						// Ends the PI record here, so PI_X1 and PI_TYP must come first.
						if (key.toString().compareTo("PI_FLO") == 0) {
							line.delete(0, 9);
							piData[piCount][2] = Integer.parseInt(line
									.toString());
							piCount += 1;
						}
						if (key.toString().compareTo("CS_X1:") == 0) {
							line.delete(0, 6);
							csData[csCount][1] = Integer.parseInt(line
									.toString());
						}
						// The scene names map to 0, 2, 192 and 224 as written; any other text
						// gives 0, the same as SCENE_1_1.
						if (key.toString().compareTo("CS_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("SCENE_1_1") == 0)
								i = 0;
							if (line.toString().compareTo("SCENE_1_2") == 0)
								i = 2;
							if (line.toString().compareTo("SCENE_3_1") == 0)
								i = 192;
							if (line.toString().compareTo("SCENE_3_2") == 0)
								i = 224;
							csData[csCount][0] = i;
							csCount += 1;
						}
						if (key.toString().compareTo("BN_X1:") == 0) {
							line.delete(0, 6);
							bnData[bnCount][1] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("BN_FLO") == 0) {
							line.delete(0, 9);
							bnData[bnCount][2] = Integer.parseInt(line
									.toString());
						}
						// PASSWORD gives 1 and anything else 0; this line ends the BN record.
						if (key.toString().compareTo("BN_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("PASSWORD") == 0)
								i = 1;
							bnData[bnCount][0] = i;
							bnCount += 1;
						}
					} else if (GameEngine.screenId == 0x4000000) {
						// Y1 fills column 1 and Y2 fills column 0 and ends the record.
						if (key.toString().compareTo("SA_Y1:") == 0) {
							line.delete(0, 6);
							saYData[saYCount][1] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("SA_Y2:") == 0) {
							line.delete(0, 6);
							saYData[saYCount][0] = Integer.parseInt(line
									.toString());
							saYCount += 1;
						}
						// On this screen EN_Y1 and EN_X1 fill columns 2 and 1 of enYData, the
						// table allocated for 0x4000000.
						if (key.toString().compareTo("EN_Y1:") == 0) {
							line.delete(0, 6);
							enYData[enYCount][2] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("EN_X1:") == 0) {
							line.delete(0, 6);
							enYData[enYCount][1] = Integer.parseInt(line
									.toString());
						}
						// 99 for CHOPPER is a temporary marker that EN_POS replaces, so EN_TYP
						// must come before EN_POS.
						if (key.toString().compareTo("EN_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("ENEMYBOAT") == 0)
								i = 1;
							if (line.toString().compareTo("POLICEBOAT") == 0)
								i = 2;
							if (line.toString().compareTo("CHOPPER") == 0)
								i = 99;
							enYData[enYCount][0] = i;
						}
						// EN_POS ends the record; a CHOPPER becomes 9 at TOP and 10 at BOTTOM, so
						// CHOPPER then BOTTOM leaves column 0 at 10. Unknown positions count as
						// TOP.
						if (key.toString().compareTo("EN_POS") == 0) {
							line.delete(0, 7);
							i = 0;
							if (line.toString().compareTo("TOP") == 0)
								i = 0;
							if (line.toString().compareTo("BOTTOM") == 0)
								i = 1;
							enYData[enYCount][3] = i;
							if (i == 0) {
								if (enYData[enYCount][0] == 99)
									enYData[enYCount][0] = 9;
							} else if (enYData[enYCount][0] == 99)
								enYData[enYCount][0] = 10;
							enYCount += 1;
						}
						if (key.toString().compareTo("SP_Y1:") == 0) {
							line.delete(0, 6);
							spYData[0] = Integer.parseInt(line.toString());
						}
						if (key.toString().compareTo("PI_Y1:") == 0) {
							line.delete(0, 6);
							piYData[piYCount][2] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("PI_X1:") == 0) {
							line.delete(0, 6);
							piYData[piYCount][1] = Integer.parseInt(line
									.toString());
						}
						// On this screen PI_TYP ends the record, so PI_Y1 and PI_X1 must come
						// first.
						if (key.toString().compareTo("PI_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("HEALTH") == 0)
								i = 0;
							if (line.toString().compareTo("LIVE") == 0)
								i = 3;
							piYData[piYCount][0] = i;
							piYCount += 1;
						}
						// OB_Y1, OB_X1 and OB_DIR fill columns 2, 1 and 3 of the current row, and
						// OB_TYP ends it.
						if (key.toString().compareTo("OB_Y1:") == 0) {
							line.delete(0, 6);
							obData[obCount][2] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("OB_X1:") == 0) {
							line.delete(0, 6);
							obData[obCount][1] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("OB_DIR") == 0) {
							line.delete(0, 7);
							i = 0;
							if (line.toString().compareTo("LEFT") == 0)
								i = 0;
							if (line.toString().compareTo("RIGHT") == 0)
								i = 1;
							obData[obCount][3] = i;
						}
						// Maps names to the codes written here; unrecognised text gives 0. This
						// line advances obCount.
						if (key.toString().compareTo("OB_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("TOURISTBOAT") == 0)
								i = 3;
							if (line.toString().compareTo("DOCK1") == 0)
								i = 17;
							if (line.toString().compareTo("DOCK2") == 0)
								i = 18;
							if (line.toString().compareTo("DOCK3") == 0)
								i = 19;
							if (line.toString().compareTo("DOCK4") == 0)
								i = 20;
							if (line.toString().compareTo("JUMPPLATFORM") == 0)
								i = 16;
							obData[obCount][0] = i;
							obCount += 1;
						}
					} else if (GameEngine.screenId == 0x8000000) {
						// 1536 is added to each Y read on this screen, so "EN_Y1:100" stores 1636.
						if (key.toString().compareTo("EN_Y1:") == 0) {
							line.delete(0, 6);
							enPhaseData[enPhaseCount][2] = (Integer.parseInt(line
									.toString()) + 1536);
						}
						if (key.toString().compareTo("EN_X1:") == 0) {
							line.delete(0, 6);
							enPhaseData[enPhaseCount][1] = Integer.parseInt(line
									.toString());
						}
						// MARCHINI3 (13) and MARCHINI4 (14) end the record at once. STRAIGHT (1)
						// and unmatched text (0) keep the row open so EN_ANG, EN_SPE, EN_SHE and
						// EN_RAT can fill it.
						if (key.toString().compareTo("EN_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("STRAIGHT") == 0)
								i = 1;
							if (line.toString().compareTo("MARCHINI3") == 0)
								i = 13;
							if (line.toString().compareTo("MARCHINI4") == 0)
								i = 14;
							enPhaseData[enPhaseCount][0] = i;
							if ((i == 13) || (i == 14)) {
								enPhaseCount += 1;
							}
						}
						// These three labels are nine characters long and fill columns 3, 4 and 5.
						if (key.toString().compareTo("EN_ANG") == 0) {
							line.delete(0, 9);
							enPhaseData[enPhaseCount][3] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("EN_SPE") == 0) {
							line.delete(0, 9);
							enPhaseData[enPhaseCount][4] = Integer.parseInt(line
									.toString());
						}
						if (key.toString().compareTo("EN_SHE") == 0) {
							line.delete(0, 9);
							enPhaseData[enPhaseCount][5] = Integer.parseInt(line
									.toString());
						}
						// Ends a record that is still open after EN_TYP; its eight-character label
						// leaves the rate in column 6.
						if (key.toString().compareTo("EN_RAT") == 0) {
							line.delete(0, 8);
							enPhaseData[enPhaseCount][6] = Integer.parseInt(line
									.toString());
							enPhaseCount += 1;
						}
						// The same +1536 offset as EN_Y1 on this screen.
						if (key.toString().compareTo("PI_Y1:") == 0) {
							line.delete(0, 6);
							piPhaseData[piPhaseCount][2] = (Integer.parseInt(line
									.toString()) + 1536);
						}
						if (key.toString().compareTo("PI_X1:") == 0) {
							line.delete(0, 6);
							piPhaseData[piPhaseCount][1] = Integer.parseInt(line
									.toString());
						}
						// PI_TYP ends the record, so PI_Y1 and PI_X1 must come first.
						if (key.toString().compareTo("PI_TYP") == 0) {
							line.delete(0, 8);
							i = 0;
							if (line.toString().compareTo("HEALTH") == 0)
								i = 0;
							if (line.toString().compareTo("LIVE") == 0)
								i = 3;
							piPhaseData[piPhaseCount][0] = i;
							piPhaseCount += 1;
						}
					}
					// Both buffers must be emptied: otherwise key.append would add after the old
					// six characters and setLength(6) would keep the previous key.
					line.delete(0, line.length());
					key.delete(0, key.length());
				}
			}
			// Reached only on a clean read. An IOException is swallowed, leaving the rows read so
			// far, while NumberFormatException and index errors are not IOExceptions and propagate
			// out of the constructor.
			stream.close();
		} catch (IOException e) {
		}
		// This only asks the JVM to collect garbage, such as the per-byte String objects made by
		// the loop.
		System.gc();
	}
}
