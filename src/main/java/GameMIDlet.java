/*
 * Acts as the application's lifecycle entry point and switches the display between the splash,
 * menu, name and game screens. It loads two MIDI players whose playback depends on
 * Settings.getSetting(). It keeps the "MP2" record store, where record IDs 1 to 3 are the three
 * save slots. startNewGame and startGame each replace the single MenuCanvas2 and set newGame, and
 * endGame and saveGame read that flag to choose between asking for a slot and name or writing
 * straight back to the slot in play.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameMIDlet extends MIDlet {
	private MenuCanvas2 gameScreen = null;
	/**
	 * True after startNewGame and false after startGame. endGame uses it to choose between opening
	 * the Save slot list and saving directly, and saveGame uses it to decide whether to copy the
	 * typed name first.
	 */
	private boolean newGame = true;
	private final MenuCanvas menuCanvas;
	private NameScreen nameScreen = null;
	/**
	 * Record ID from 1 to 3 chosen on the Save slot list, set by showNameScreen.
	 */
	public int saveSlot = 0;
	public static Player splashPlayer,bgmPlayer;
	static final void playBgm() {
		if (Settings.getSetting())
			playPlayer(bgmPlayer);
	}
	static final void playSplash() {
		if (Settings.getSetting())
			playPlayer(splashPlayer);
	}
	/**
	 * Calls realize, prefetch and start in that order. A null player (a failed load) is skipped,
	 * and a MediaException is printed and dropped, so the game runs silently instead of failing.
	 */
	private static final void playPlayer(Player p) {
		
		if(p != null) {
			try {
				p.realize();
				p.prefetch();
				p.start();
			} catch(MediaException e) {
				System.out.println("MediaException");
			}
		}
	}
	/**
	 * Any exception, including one from a null player, is ignored. If stopping the splash player
	 * throws, the background player is not stopped.
	 */
	static final void stopMusic() {
		try{
			splashPlayer.stop();
			bgmPlayer.stop();
		}catch(Exception e){
			
		}
	}
	/**
	 * Returns null when the resource cannot be read or the format is rejected, so every use must
	 * handle null, as playPlayer does.
	 */
	private final Player loadPlayer(String name , String type ) {
        Player mediaPlayer=null;
        try {
        	mediaPlayer = Manager.createPlayer(getClass().getResourceAsStream(name), type);
        }
        catch(IOException e) {
            System.out.println("File IOException");
        }catch(MediaException e) {
            System.out.println("MediaException");
        }
        return mediaPlayer;
	}
	static {
		// Runs once when the class loads. It stores the current time as an 8-byte long in the
		// "clock" store only when that store is empty, so the first-run time is kept on later
		// launches. Failures are ignored.
		try {
			RecordStore rs = RecordStore.openRecordStore("clock", true);
			if (rs.getNumRecords() <= 0) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream data = new DataOutputStream(bo);
				data.writeLong(System.currentTimeMillis());
				data.flush();
				data.close();
				byte[] recData = bo.toByteArray();
				rs.addRecord(recData, 0, recData.length);
			}
			rs.closeRecordStore();
			rs = null;
		} catch (Exception e) {
		}
	}

	public GameMIDlet() {
		super();

		try {
			splashPlayer = loadPlayer("/splash.mid" ,"audio/midi");
			bgmPlayer = loadPlayer("/bgm.mid" ,"audio/midi");
		} catch (Exception e) {
		}
		menuCanvas = new MenuCanvas(this);
		nameScreen = new NameScreen(this);
		// prepare the record store if it is not existing
		try {
			// Each record holds three UTF strings, two longs and seven ints. The same default
			// record is added three times, only into an empty store, so existing saves are kept
			// and the new records get IDs 1, 2 and 3, matching slot numbers selectedIndex+1.
			RecordStore rs = RecordStore.openRecordStore("MP2", true);
			if (rs.getNumRecords() <= 0) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				DataOutputStream dataos = new DataOutputStream(bo);

				dataos.writeUTF("None");
				dataos.writeUTF("Owner");
                dataos.writeUTF("00001100000");
				dataos.writeLong(0);
				dataos.writeLong(0);
				dataos.writeInt(0);
				dataos.writeInt(0);
				dataos.writeInt(0);
				dataos.writeInt(0);
				dataos.writeInt(0);
				dataos.writeInt(0);
				dataos.writeInt(0);

				dataos.flush();
				dataos.close();

				byte[] data = bo.toByteArray();
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
			rs = null;

		} catch (Exception e) {
		}

	}
	/**
	 * Overwrites record ID slot with the same default record used for seeding. An ID outside 1 to
	 * 3 makes setRecord throw, which is silently ignored, and the finally block still closes the
	 * store.
	 */
	public final void resetRecord(int slot){
		try {
			RecordStore rs = RecordStore.openRecordStore("MP2", true);

			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			DataOutputStream dataos = new DataOutputStream(bo);

			dataos.writeUTF("None");
			dataos.writeUTF("Owner");
            dataos.writeUTF("00001100000");
			dataos.writeLong(0);
			dataos.writeLong(0);
			dataos.writeInt(0);
			dataos.writeInt(0);
			dataos.writeInt(0);
			dataos.writeInt(0);
			dataos.writeInt(0);
			dataos.writeInt(0);
			dataos.writeInt(0);

			dataos.flush();
			dataos.close();

			byte[] data = bo.toByteArray();
			try {
				rs.setRecord(slot, data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
			rs = null;


		} catch (Exception e) {
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (gameScreen != null) {
			gameScreen.stop();
		}
	}

	/**
	 * On a loss, the slot in play is reset and the game screen is discarded before the menu shows
	 * a message. Otherwise a new game opens the Save slot list through showMessage, and a loaded
	 * game saves straight back to gameScreen.selection.
	 */
	final void endGame(boolean lost) {
		if (lost) {
			// show game lost screen here
			resetRecord(gameScreen.selection);
			System.gc();
			gameScreen.stop();
			gameScreen = null;
			menuCanvas.resumeAnimation();
			menuCanvas.showMessage("Your Pet dead");
			Display.getDisplay(this).setCurrent(menuCanvas);
			return;
		} else {
			try {
				if (newGame) {

					menuCanvas.showMessage("Save");
					menuCanvas.resumeAnimation();
					Display.getDisplay(this).setCurrent(menuCanvas);
				} else {
					saveGame(gameScreen.selection);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Stops and drops any previous game screen before building the new one, so only one runs at a
	 * time. Clearing newGame makes endGame save back to slotNo.
	 */
	final void startGame(int slotNo) {
		newGame = false;
		
		if (gameScreen != null) {
			gameScreen.stop();
		}
		gameScreen = null;
		System.gc();
		gameScreen = new MenuCanvas2(this,slotNo);

		gameScreen.start();
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	final void quit() {
		destroyApp(false);
		notifyDestroyed();
	}

	final void startNewGame() {
		newGame = true;
		// Both entries are null. The array is passed as is to the MenuCanvas2 constructor.
		String[] name = new String[2];
		if (gameScreen != null) {
			gameScreen.stop();
		}
		gameScreen = null;
		System.gc();
		gameScreen = new MenuCanvas2(this, name);

		gameScreen.start();
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	final void showMenu() {
		menuCanvas.resumeAnimation();
		Display.getDisplay(this).setCurrent(menuCanvas);
	}

	/**
	 * A fresh NameScreen is built on each call, so earlier text is not shown again.
	 */
	public final void showNameScreen(int slotNo) {
		saveSlot = slotNo;
		try {
			nameScreen = null;
			nameScreen = new NameScreen(this);
			System.out.println("name Screen show : midlet");
			Display.getDisplay(this).setCurrent(nameScreen);
		} catch (Exception e) {
			System.out.println("Exception in nameScreen :" + e);
		}

	}

	public final void pauseApp() {
		if (gameScreen != null) {
			gameScreen.pause();
		}
	}

	/**
	 * Overwrites record slotNo with the game's state bytes and closes the store in the finally
	 * block. Any failure, including a null state, shows "Not Saved". Both outcomes restart the
	 * menu animation and show the menu.
	 */
	public final void saveGame(int slotNo) {
		if (newGame) {
			gameScreen.setPetName(nameScreen.getString());
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("MP2", true);
			byte[] data = null;
			try {
				data = gameScreen.getState();
				rs.setRecord(slotNo, data, 0, data.length);
			} finally {
				rs.closeRecordStore();
			}
			rs = null;
			menuCanvas.showMessage("Game Saved");

		} catch (Exception e) {
			System.out.println("Exception on updateRecord " + slotNo + e);
			System.out.println("line no : ");
			menuCanvas.showMessage("Not Saved");
		}
		menuCanvas.resumeAnimation();
		Display.getDisplay(this).setCurrent(menuCanvas);
	}

	/**
	 * On the first start there is no current displayable, so the splash is shown. After a pause,
	 * the previous screen is shown again, and the game is resumed only if that screen was the
	 * game.
	 */
	public final void startApp() {
		Displayable screen = Display.getDisplay(this).getCurrent();
		if (screen == null) {

			SplashCanvas sc = new SplashCanvas(this);
			Display.getDisplay(this).setCurrent(sc);
		} else {
			Display.getDisplay(this).setCurrent(screen);
			if (gameScreen != null) {
				if (screen == gameScreen) {
					gameScreen.resume();
				}
			}
		}

	}
}
