import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The player's profile: name, money, upgrades, career, records and settings, kept in an RMS record store. */
public final class Profile {
	public static final String storeName = "profile";

	public char[] playerName = {' ', ' ', ' ', ' ', ' ', ' '};
	public boolean hasName;
	public int money;
	/** -1 until chosen */
	public int difficulty = -1;
	/** the next career race 0..17, -1 before the first */
	public int currentRace = -1;
	public boolean careerComplete;
	/** place 1..6 of each driver (0 the player) in each career race, 0 = not run */
	public int[][] raceResults = new int[6][18];
	public int engineLevel;
	public int chassisLevel;
	public int tyreLevel;
	public int techLevel;
	/** best lap per track, in the order of RaceScreen.careerTracks */
	public int[] bestTimes = new int[6];
	/** the lap-record reward paid per track */
	public int[] lapRewards = new int[6];
	/** best score of each challenge */
	public int[] challengeScores = new int[3];
	/** the reward paid per challenge */
	public int[] modeRewards = new int[3];
	/** sound level 0 off, 1 low, 2 medium, 3 high */
	public int volume = 2;
	/** show the controls panel at the next race start */
	public boolean tutorial = true;
	public boolean support;
	public boolean training;

	/**
	 * Writes the fields in the order load reads them. A field added to one method must go in the
	 * same place in the other, or every later value is read wrong.
	 */
	public final void save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF(new String(playerName));
		out.writeBoolean(hasName);
		out.writeInt(money);
		out.writeInt(difficulty);
		out.writeInt(currentRace);
		out.writeBoolean(careerComplete);
		for (int i = 0; i < 6; i++) {
			writeInts(out, raceResults[i]);
		}
		out.writeInt(engineLevel);
		out.writeInt(chassisLevel);
		out.writeInt(tyreLevel);
		out.writeInt(techLevel);
		writeInts(out, bestTimes);
		writeInts(out, lapRewards);
		writeInts(out, challengeScores);
		writeInts(out, modeRewards);
		out.writeInt(volume);
		out.writeBoolean(tutorial);
		out.writeBoolean(support);
		out.writeBoolean(training);
		byte[] data = bytes.toByteArray();

		// Creates the store when it is missing. The profile lives in record 1, the ID that the
		// first record added to a new store gets, and later saves overwrite it.
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			// Closes the store even when writing throws.
			store.closeRecordStore();
		}
	}

	/** The saved profile, or a new one when none was saved. */
	public static final Profile load() throws Exception {
		Profile p = new Profile();
		RecordStore store = RecordStore.openRecordStore(storeName, true);
		try {
			// An empty store gives the defaults: difficulty and currentRace -1, volume 2, tutorial
			// on.
			if (store.getNumRecords() == 0) {
				return p;
			}
			// A record shorter than this read order expects throws an EOFException to the caller
			// instead of giving defaults.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// The name keeps the saved string's length, which can differ from six characters.
			p.playerName = in.readUTF().toCharArray();
			p.hasName = in.readBoolean();
			p.money = in.readInt();
			p.difficulty = in.readInt();
			p.currentRace = in.readInt();
			p.careerComplete = in.readBoolean();
			for (int i = 0; i < 6; i++) {
				readInts(in, p.raceResults[i]);
			}
			p.engineLevel = in.readInt();
			p.chassisLevel = in.readInt();
			p.tyreLevel = in.readInt();
			p.techLevel = in.readInt();
			readInts(in, p.bestTimes);
			readInts(in, p.lapRewards);
			readInts(in, p.challengeScores);
			readInts(in, p.modeRewards);
			p.volume = in.readInt();
			p.tutorial = in.readBoolean();
			p.support = in.readBoolean();
			p.training = in.readBoolean();
			return p;
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * No length is written, so save and load must use arrays of the same size.
	 */
	private static void writeInts(DataOutputStream out, int[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws Exception {
		for (int i = 0; i < values.length; i++) {
			values[i] = in.readInt();
		}
	}
}
