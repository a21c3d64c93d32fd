import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's engine and the MIDlet that starts it: the states, the menu, the resource pack, the
 * value table, and the records and settings kept in RMS.
 *
 * The pack /res.raw holds the numbered resources. It starts with the entry count as an unsigned
 * 16-bit value, then one 32-bit length per entry (0 where there is no entry), then the entries'
 * bytes one after another in id order. Entries are PNG images, sounds in getSoundFormat's format,
 * level maps (176 + level) and, as entry 1, the value table: unsigned 16-bit values, value n at
 * bytes 2n and 2n + 1. All numbers are big-endian.
 *
 * The texts are in /sr.ini, which GameCanvas.getString reads: the locale count, then for each
 * locale its prefix (UTF) and the offset of its block; a block holds the string count, a spare int,
 * then each string's id (int) and text (UTF).
 */
public class GameContext extends MIDlet implements CommandListener {

	static final int STATE_MENU = 1;
	static final int STATE_PLAY = 2;
	static final int STATE_LOADING = 7;
	static final int VALUE_TABLE = 1;

	static byte[] pack;
	static int[] offsets;
	static boolean caching = true;
	static Hashtable imageCache = new Hashtable();
	static Random random = new Random();

	public int menuState;
	public int screen;
	public boolean assetsLoaded = false;
	public boolean soundEnabled;
	public boolean vibraEnabled;

	GameCanvas canvas;
	List menu;
	boolean sessionActive = false;
	byte[] values;
	Hashtable settings = new Hashtable();
	Hashtable records = new Hashtable();

	protected void startApp() {
		// startApp runs again after every pause; a canvas already made means the pack, the
		// settings and the canvas are loaded only on the first call.
		if (canvas != null) {
			return;
		}

		loadPack(this, "/res.raw");
		values = loadData(VALUE_TABLE);

		// The record is an int count, then that many key and value UTF pairs, as save writes it. A
		// missing or short record ends in the catch, which keeps the pairs read so far.
		byte[] stored = readRecord("settings", 1);
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(stored));
			for (int n = in.readInt(); n > 0; --n) {
				settings.put(in.readUTF(), in.readUTF());
			}
		} catch (Exception ex) {
		}
		// Any value but "off" turns the option on, including a setting that was never stored.
		soundEnabled = !"off".equals(getSetting("sound"));
		vibraEnabled = !"off".equals(getSetting("vibra"));

		canvas = new GameCanvas(this);
		changeState(STATE_LOADING);
	}

	protected void pauseApp() {
		// Pausing mid-game stops the game loop and shows the menu, where Continue resumes the
		// game.
		if (screen == STATE_PLAY) {
			changeState(STATE_MENU);
		}
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null) {
			canvas.stop();
		}
		save();
	}

	/** 7 loading, 1 the menu, 2 playing; leaving 2 stops the game loop. */
	public void changeState(int state) {
		if (screen == STATE_PLAY && state != STATE_PLAY) {
			canvas.stop();
		}
		// menuState and screen are always set together, so they always hold the same value.
		menuState = screen = state;

		if (state == STATE_MENU) {
			showMenu();
		} else {
			// Every state but the menu, loading included, shows the canvas and runs its loop.
			Display.getDisplay(this).setCurrent(canvas);
			canvas.start();
		}
	}

	void showMenu() {
		menu = new List("Menu", List.IMPLICIT);
		menu.append("New game", null);
		if (sessionActive) {
			menu.append("Continue", null);
		}
		menu.append(soundEnabled ? "Sound: on" : "Sound: off", null);
		menu.append(vibraEnabled ? "Vibration: on" : "Vibration: off", null);
		menu.append("Exit", null);
		menu.setCommandListener(this);
		Display.getDisplay(this).setCurrent(menu);
	}

	public void commandAction(Command command, Displayable displayable) {
		// Items are told apart by their labels, so a label changed in showMenu or in the level
		// list must be changed in the matching comparison below.
		String item = menu.getString(menu.getSelectedIndex());

		if (item.equals("New game")) {
			canvas.resetGame();
			if (canvas.areaSaved > 3) {
				// a level reached before is offered beside level 1
				menu = new List(canvas.getString(230), List.IMPLICIT);
				menu.append("Level 1", null);
				menu.append("Level " + canvas.areaSaved, null);
				menu.setCommandListener(this);
				Display.getDisplay(this).setCurrent(menu);
			} else {
				changeState(STATE_PLAY);
			}
		} else if (item.startsWith("Level ")) {
			// "Level 1" keeps the level that resetGame set; the other item loads the saved level's
			// map first.
			if (!item.equals("Level 1")) {
				canvas.level = canvas.areaSaved;
				canvas.loadLevel(canvas.level);
			}
			changeState(STATE_PLAY);
		} else if (item.equals("Continue")) {
			changeState(STATE_PLAY);
		} else if (item.startsWith("Sound")) {
			soundEnabled = !soundEnabled;
			putSetting("sound", soundEnabled ? "on" : "off", true);
			showMenu();
		} else if (item.startsWith("Vibration")) {
			vibraEnabled = !vibraEnabled;
			putSetting("vibra", vibraEnabled ? "on" : "off", true);
			showMenu();
		} else if (item.equals("Exit")) {
			destroyApp(true);
			notifyDestroyed();
		}
	}

	/** A new game begins: the menu offers Continue from now on. */
	public void resetSession() {
		sessionActive = true;
	}

	/** The game is over: back to the menu, with nothing to continue. */
	public void endGame() {
		sessionActive = false;
		changeState(STATE_MENU);
	}

	/** A value of the value table; an index past the table reads 0. */
	public int getInt(int id) {
		// Two bytes per value: a 6-byte table reads ids 0 to 2, and id 3 reads 0.
		if (values == null || id * 2 + 1 >= values.length) {
			return 0;
		}
		// The value is unsigned: bytes 0xff and 0xfa give 65530, not a negative number.
		return ((values[id * 2] & 0xff) << 8) | (values[id * 2 + 1] & 0xff);
	}

	public static int randomInt(int n) {
		return random.nextInt(n);
	}

	/** 4 (WAV, Sound type 5) where the phone plays WAV, else 2 (tone, Sound type 1). */
	public int getSoundFormat() {
		int[] formats = Sound.getSupportedFormats();
		for (int i = 0; i < formats.length; ++i) {
			if (formats[i] == Sound.FORMAT_WAV) {
				return 4;
			}
		}
		return 2;
	}

	/** Reads the pack through the owner's class, as MIDP reads resources. */
	public static void loadPack(Object owner, String name) {
		try {
			DataInputStream in = new DataInputStream(owner.getClass().getResourceAsStream(name));
			int count = in.readUnsignedShort();
			// starts are running totals of the lengths: lengths 5, 0 and 3 give 0, 5, 5 and 8, and
			// entry i spans starts[i] up to starts[i + 1].
			int[] starts = new int[count + 1];
			for (int i = 0; i < count; ++i) {
				starts[i + 1] = starts[i] + in.readInt();
			}
			byte[] data = new byte[starts[count]];
			// A file shorter than the lengths promise throws here.
			in.readFully(data);
			in.close();
			// offsets and pack are set only once the whole file is read, so a failed read leaves
			// both as they were, null on a first load.
			offsets = starts;
			pack = data;
		} catch (Exception ex) {
		}
	}

	/** An entry's bytes, or null where the pack has no such entry. */
	public static byte[] loadData(int id) {
		// An entry of length 0 reads as null, the same as an id past the table.
		if (pack == null || id < 0 || id + 1 >= offsets.length || offsets[id + 1] == offsets[id]) {
			return null;
		}
		byte[] data = new byte[offsets[id + 1] - offsets[id]];
		System.arraycopy(pack, offsets[id], data, 0, data.length);
		return data;
	}

	public static InputStream openResource(int id) {
		byte[] data = loadData(id);
		return data == null ? null : new ByteArrayInputStream(data);
	}

	public static void setCaching(boolean on) {
		caching = on;
	}

	public static void freeCache() {
		imageCache.clear();
	}

	/** An image from a PNG entry, kept for later calls while caching is on; null if missing. */
	public Image loadImage(int id) {
		Integer key = new Integer(id);
		Image image = (Image) imageCache.get(key);
		byte[] data;
		if (image == null && (data = loadData(id)) != null) {
			image = Image.createImage(data, 0, data.length);
			// With caching off, each call decodes the PNG again. freeCache drops the images kept
			// so far.
			if (caching) {
				imageCache.put(key, image);
			}
		}
		return image;
	}

	/** A record by id (record 1 holds the highest hint shown), or null when there is none yet. */
	public byte[] loadRecord(int id) {
		Integer key = new Integer(id);
		// RMS is read once per id; after that the kept copy is returned, including one that
		// saveRecord stored but has not yet written.
		if (!records.containsKey(key)) {
			byte[] data = readRecord("records", id);
			if (data == null) {
				return null;
			}
			records.put(key, data);
		}
		return (byte[]) records.get(key);
	}

	/** Keeps the record; save true writes the store now. */
	public void saveRecord(int id, byte[] data, boolean save) {
		records.put(new Integer(id), data);
		if (save) {
			save();
		}
	}

	public String getSetting(String key) {
		return (String) settings.get(key);
	}

	/** Keeps the setting; save true writes the store now. */
	public void putSetting(String key, String value, boolean save) {
		settings.put(key, value);
		if (save) {
			save();
		}
	}

	/** Writes the settings, as record 1 of the store "settings", and every record kept. */
	void save() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(settings.size());
			for (Enumeration e = settings.keys(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) settings.get(key));
			}
			writeRecord("settings", 1, bytes.toByteArray());

			// Every kept record is written on each save, not only the changed ones.
			for (Enumeration e = records.keys(); e.hasMoreElements();) {
				Integer key = (Integer) e.nextElement();
				writeRecord("records", key.intValue(), (byte[]) records.get(key));
			}
		} catch (Exception ex) {
		}
	}

	static byte[] readRecord(String store, int id) {
		try {
			// false: a store that does not exist yet throws, and the catch returns null instead of
			// creating the store.
			RecordStore rs = RecordStore.openRecordStore(store, false);
			try {
				return rs.getRecord(id);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			return null;
		}
	}

	static void writeRecord(String store, int id, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, true);
		try {
			// RMS numbers records from 1 in the order they are added.
			while (rs.getNextRecordID() <= id) {
				rs.addRecord(null, 0, 0);
			}
			// For id 3 in a new store, the loop has added empty records 1, 2 and 3, and setRecord
			// replaces record 3.
			rs.setRecord(id, data, 0, data.length);
		} finally {
			rs.closeRecordStore();
		}
	}
}
