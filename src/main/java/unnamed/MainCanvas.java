/*
 * Runs the title screen and front menu, and owns the static key state used across the game. The
 * constructor goes full screen and loads menu assets. run shows an optional sound prompt and two
 * logos, then polls keys every 200 ms in a loop. That loop moves a six-entry selection and
 * launches a new game, continues from a save, toggles music, shows text screens or exits. A
 * GameScene is built with this canvas, its Graphics, its pixel buffer and the shared Settings. Its
 * loop runs on this thread, and the menu assets are reloaded when it returns. keyPressed and
 * latchKey OR bits into pressedKeys and pendingKeys, and consumeKey, consumePending and clearKeys
 * read and clear them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import main.BattleHost;
import main.GameMIDlet;

public final class MainCanvas extends GameCanvas implements Runnable {
	public static boolean musicOn = true;
	public static boolean ready = false;
	private static int musicVolume = 70;
	private int tickCount = 0;
	/**
	 * Indexes menu entries 0 to 5 and is also used as the frame of menuTextSprite, which is loaded
	 * with six frames. Moving past either end wraps around.
	 */
	private int selectedItem = 0;
	private Sprite coverSprite;
	private Sprite subMenuSprite;
	private Sprite menuTextSprite;
	private Sprite arrowSprite;
	private boolean running = true;
	static int unusedCounterC = 0;
	static int unusedCounterD = 0;
	private Graphics graphics = this.getGraphics();
	static int fontCharWidth;
	static int fontLineHeight;
	/**
	 * Holds 640 ints that are handed to every GameScene and reused by playTransition, which zeroes
	 * them first.
	 */
	private int[] pixelBuffer;
	private Settings gameState;
	private SaveManager saveManager;
	static int talkLineCount;
	/**
	 * Counts menu frames since input was last handled. Input is read only once it passes 2.
	 */
	private int idleTicks = 0;
	/**
	 * Holds mapped key bits ORed in by keyPressed and latchKey. keyReleased and clearKeys are what
	 * remove them.
	 */
	private static int pressedKeys;
	/**
	 * Holds the bits that the menu and message loops test. Any successful consume empties the
	 * whole mask.
	 */
	private static int pendingKeys;
	private int[][] menuPositions = { { 50, 170 }, { 5, 215 }, { 94, 215 }, { 50, 259 } };
	public static boolean pointerHeld = false;
	
	
	public MainCanvas() {
		super(true);
		
		this.setFullScreenMode(true);
		Display.getDisplay(GameMIDlet.instance).setCurrent(this);
		// full-screen mode may give the canvas a new buffer: draw into that one
		this.graphics = this.getGraphics();
		
		// This must run after graphics is refreshed, because the clip and SaveManager are bound to
		// that Graphics.
		this.loadAssets();
	}
	
	
	/**
	 * Runs at construction and again after each game session, because releaseSprites nulls the
	 * menu sprites that are reloaded here. GameDataLoader.load runs first so that gameState refers
	 * to its data before anything else uses it.
	 */
	private void loadAssets() {
		GameDataLoader.load();
		
		this.gameState = GameDataLoader.data;
		
		// When no sound prompt is shown, music starts off and menu entry 2 only displays text.
		if (!Settings.soundPrompt) {
			MainCanvas.musicOn = false;
		}
		
		MainCanvas.talkLineCount = 4;
		
		this.graphics.setClip(0, 0, Settings.screenWidth, Settings.screenHeight);
		
		fontLineHeight = TextRenderer.getLineHeight();
		fontCharWidth = TextRenderer.getCharWidth();
		
		Text.load();
		FontLoader.load();
		
		this.pixelBuffer = new int[640];
		this.saveManager = new SaveManager(this, this.graphics);
		
		this.coverSprite = ImageLoader.loadSprite("", "cover.png", 1, 1);
		this.subMenuSprite = ImageLoader.loadSprite("", "menu_sub.png", 1, 1);
		this.menuTextSprite = ImageLoader.loadSprite("", "menu_text.png", 6, 1);
		
		// Centres the menu text horizontally at y 256.
		this.menuTextSprite.setPosition((BattleHost.SCREEN_WIDTH - this.menuTextSprite.getWidth()) / 2, 256);
		
		this.arrowSprite = ImageLoader.loadSprite("", "arrow.png", 1, 1);
		
		GameScene.initParticles(120);
	}
	
	
	/**
	 * The order is: sound prompt if enabled, each logo for one second on white, a further
	 * one-second pause, then a wait until no key is held. After that comes the title music and the
	 * menu loop, which runs while running is true.
	 */
	public final void run() {
		int keyStates;
		if (Settings.soundPrompt) {
			// sound on/off prompt, left/right to choose, confirm to continue
			keyStates = this.getKeyStates();
			boolean isOn = true;
			// The loop ends only when getKeyStates is exactly FIRE_PRESSED (256). LEFT_PRESSED (4)
			// picks on and RIGHT_PRESSED (32) picks off, and the chosen state becomes musicOn.
			while (keyStates != 256) {
				switch (keyStates = this.getKeyStates()) {
				case 4:
					isOn = true;
					break;
				case 32:
					isOn = false;
					break;
				}
				
				MainCanvas.fillBackground(this.graphics, 0);
				this.graphics.setColor(16777215);
				
				TextRenderer.drawAligned(this.graphics, Text.texts[7], 0, 0, 20);
				this.graphics.drawLine(0, TextRenderer.getCharWidth() + 3, Settings.getScreenWidth(),
						TextRenderer.getCharWidth() + 3);
				
				if (isOn) {
					this.graphics.setColor(16777215);
					TextRenderer.drawAligned(this.graphics, Text.texts[24], 10, 20, 20);
					this.graphics.setColor(10658466);
					TextRenderer.drawAligned(this.graphics, Text.texts[25], 40, 20, 20);
				} else {
					this.graphics.setColor(10658466);
					TextRenderer.drawAligned(this.graphics, Text.texts[24], 10, 20, 20);
					this.graphics.setColor(16777215);
					TextRenderer.drawAligned(this.graphics, Text.texts[25], 40, 20, 20);
				}
				
				this.flushGraphics();
				MainCanvas.sleep(100);
			}
			MainCanvas.musicOn = isOn;
		}
		
		Sprite[] logos = new Sprite[2];
		logos[0] = ImageLoader.loadSprite("", "logo1.png", 1, 1);
		logos[0].setPosition((Settings.getScreenWidth() - logos[0].getWidth()) / 2,
				(Settings.getScreenHeight() - logos[0].getHeight()) / 2);
		logos[1] = ImageLoader.loadSprite("", "logo2.png", 1, 1);
		logos[1].setPosition((Settings.getScreenWidth() - logos[1].getWidth()) / 2,
				(Settings.getScreenHeight() - logos[1].getHeight()) / 2);
		
		for (int i = 0; i < logos.length; ++i) {
			MainCanvas.fillBackground(this.graphics, 16777215);
			logos[i].paint(this.graphics);
			this.flushGraphics();
			MainCanvas.sleep(1000);
		}
		MainCanvas.sleep(1000);
		
		MainCanvas.waitForKeyRelease(this);
		MapData.playMusic("Systen_Open.mid", -1);
		
		this.menuTextSprite.setVisible(true);
		this.updateMenuFrame();
		
		// Each frame paints the cover, the current menu frame, the sound label for entry 2 and the
		// sparks, then flushes and handles input.
		while (this.running) {
			MainCanvas.fillBackground(this.graphics, 0);
			
			this.coverSprite.paint(this.graphics);
			
			this.menuTextSprite.paint(this.graphics);
			
			// Entry 2 shows on or off text when the sound prompt exists, and otherwise a fixed
			// text.
			if (this.selectedItem == 2) {
				this.graphics.setColor(0);
				
				if (Settings.soundPrompt) {
					if (MainCanvas.musicOn) {
						TextRenderer.drawAligned(this.graphics, Text.texts[24], BattleHost.CENTER_X, 280, 3);
					} else {
						TextRenderer.drawAligned(this.graphics, Text.texts[25], BattleHost.CENTER_X, 280, 3);
					}
				} else {
					TextRenderer.drawAligned(this.graphics, Text.texts[37], BattleHost.CENTER_X, 280, 3);
				}
			}
			GameScene.drawSparks(this.graphics, 0, 0, this.getWidth(), this.getHeight(), 0, 0);
			
			this.flushGraphics();
			
			keyStates = this.getKeyStates();
			// After a handled key, idleTicks drops to 0, so the next two frames ignore input. At
			// 200 ms per frame that gives roughly a 400 ms repeat gap.
			if (++this.idleTicks > 2) {
				if (keyStates != 0) {
					MainCanvas.latchKey(keyStates);
				}
				if (MainCanvas.hasPending()) {
					this.idleTicks = 0;
				}
				// Latched bits 1 and 4 (up or left) select the previous entry, 2 and 8 (down or
				// right) the next, and 16 (fire) activates the entry. Each successful consumeKey
				// clears all pending bits.
				if (!MainCanvas.consumeKey(1) && !MainCanvas.consumeKey(4)) {
					if (!MainCanvas.consumeKey(2) && !MainCanvas.consumeKey(8)) {
						if (MainCanvas.consumeKey(16)) {
							switch (this.selectedItem) {
							case 0: {
								// Starts a new game: game data is reloaded, and the three stores
								// are created when missing. The app exits if any store is still
								// missing. Then the GameScene loop runs and the menu is restored
								// when it returns.
								this.resetState();
								boolean bl = true;
								SaveManager saveManager = new SaveManager(this, this.graphics);
								
								// PackedRecord gets the name, so it is set to an empty string when
								// null.
								if (this.gameState.name == null) {
									this.gameState.name = "";
								}
								byte[] menuData = new PackedRecord(this.gameState.name, this.gameState.index,
										this.gameState.lineHeight, this.gameState.charWidth, this.gameState.margin,
										this.gameState.padding, this.gameState.spacing, "").toBytes();
								
								if (!saveManager.hasUprmsData(false)) {
									saveManager.saveSlot(true, false);
								}
								if (!saveManager.hasSaveData(false)) {
									saveManager.save(this.gameState, menuData, true, false);
								}
								if (!saveManager.hasInitData(false)) {
									saveManager.backupStore(saveManager.openUprmsStore(), true);
								}
								
								// A store that still reports no data after the write attempts ends
								// the application.
								if (!saveManager.hasUprmsData(false) || !saveManager.hasSaveData(false)
										|| !saveManager.hasInitData(false)) {
									MainCanvas.exitApp();
								}
								// In test mode with no pending update, the game starts from the
								// init store when it has data, and otherwise bl is false and the
								// menu stays up.
								if (Settings.testMode && !saveManager.hasPendingUpdate()) {
									if (saveManager.hasInitData(true)) {
										saveManager.load(saveManager.openInitStore());
									} else {
										bl = false;
									}
								}
								
								if (bl) {
									this.releaseSprites();
									MapData.fadeOutMusic(false, 0);
									
									GameScene gameScene = new GameScene(this, this.graphics, this.arrowSprite,
											this.pixelBuffer, this.gameState);
									// This runs after the GameScene is constructed, so the flags
									// it sets land in the state that scene uses.
									this.loadUnlockedFlags();
									
									Action.showFlashEffect(10, 587202560);
									
									MainCanvas.waitForKeyRelease(this);
									gameScene.runLoop();
									GameScene.instance = null;
									
									// Sprites were released before the session, so they are
									// reloaded before playTransition paints coverSprite.
									this.loadAssets();
									
									MapData.fadeOutMusic(false, 0);
									MapData.playMusic("Systen_Open.mid", -1);
									this.playTransition();
								}
								
								this.updateMenuFrame();
								break;
							}
							case 1: {
								SaveManager saveManager = new SaveManager(this, this.graphics);
								
								// Without save data, a notice is redrawn until any key is pressed,
								// and the menu continues.
								if (!saveManager.hasSaveData(true)) {
									
									MainCanvas.waitForKeyRelease(this);
									while (this.getKeyStates() == 0) {
										this.subMenuSprite.paint(this.graphics);
										
										this.graphics.setColor(16777215);
										TextRenderer.drawAligned(this.graphics, Text.texts[30], this.getWidth() >> 1,
												this.getHeight() >> 1, 3);
										TextRenderer.drawAligned(this.graphics, Text.texts[3], this.getWidth() >> 1,
												(this.getHeight() >> 1) + (TextRenderer.getLineHeight() << 1), 3);
										
										this.flushGraphics();
									}
									
									this.updateMenuFrame();
									break;
								}
								
								this.resetState();
								
								this.releaseSprites();
								MapData.fadeOutMusic(false, 0);
								
								// The save store is read twice: once by SaveManager.load, and once
								// here for records 8 to 11, which this method closes afterwards.
								saveManager.load(saveManager.openSaveStore());
								RecordStore recordStore = saveManager.openSaveStore();
								
								this.loadSettings(recordStore, 8);
								this.loadProgressFlags(recordStore, 9);
								this.loadScores(recordStore, 10);
								this.loadLevelData(recordStore, 11);
								
								SaveManager.closeStore(recordStore);
								
								GameScene gameScene = new GameScene(this, this.graphics, this.arrowSprite,
										this.pixelBuffer, this.gameState);
								
								Action.fadeInScreen(5);
								MainCanvas.waitForKeyRelease(this);
								gameScene.runLoop();
								GameScene.instance = null;
								
								this.loadAssets();
								
								MapData.fadeOutMusic(false, 0);
								MapData.playMusic("Systen_Open.mid", -1);
								this.playTransition();
								this.updateMenuFrame();
								break;
							}
							// Music toggling is only possible when the sound prompt is enabled.
							case 2:
								if (Settings.soundPrompt) {
									MainCanvas.setMusicEnabled(!MainCanvas.musicOn);
									this.updateMenuFrame();
								}
								break;
							case 3:
								this.showMessage(Text.texts[29]);
								this.updateMenuFrame();
								break;
							case 4:
								this.showMessage(Text.texts[6]);
								this.updateMenuFrame();
								break;
							case 5:
								MainCanvas.exitApp();
								this.updateMenuFrame();
								break;
							default:
								this.updateMenuFrame();
								break;
							}
						}
					} else {
						++this.selectedItem;
						if (this.selectedItem > 5) {
							this.selectedItem = 0;
						}
						this.updateMenuFrame();
					}
				} else {
					--this.selectedItem;
					if (this.selectedItem < 0) {
						this.selectedItem = 5;
					}
					this.updateMenuFrame();
				}
			}
			MainCanvas.sleep(200);
		}
		return;
	}
	
	
	/**
	 * Splits the text on newline characters and shows the lines over the sub-menu image until a
	 * key is pressed.
	 */
	private void showMessage(String string) {
		MainCanvas.waitForKeyRelease(this);
		String[] stringArray;
		String string2 = "\n";
		if (string == null || string.trim().equals("")) {
			stringArray = new String[0];
		} else if (string.indexOf(string2) != -1) {
			int n = 0;
			Vector vector = new Vector();
			int n3 = 0;
			while ((n3 = string.indexOf(string2, n)) != -1) {
				vector.addElement(string.substring(n, n3));
				n = n3 + string2.length();
			}
			// A trailing newline adds no empty last line: "a\nb\n" gives two lines, while "a\n\nb"
			// gives three, the middle one empty.
			if (!string.endsWith(string2)) {
				vector.addElement(string.substring(n, string.length()));
			}
			String[] stringArray2 = new String[vector.size()];
			for (int i = 0; i < vector.size(); ++i) {
				stringArray2[i] = (String) vector.elementAt(i);
			}
			stringArray = stringArray2;
		} else {
			String[] stringArray3 = new String[] { string };
			stringArray = stringArray3;
		}
		
		// Stale latched bits are cleared first, so the press that opened the message does not also
		// close it.
		MainCanvas.clearKeys();
		int keyStates;
		// The loop exits on a pending bit from keyPressed or on any currently held game key.
		while (!MainCanvas.consumePending() && (keyStates = this.getKeyStates()) == 0) {
			MainCanvas.fillBackground(this.graphics, 16777215);
			this.subMenuSprite.paint(this.graphics);
			for (int i = 0; i < stringArray.length; ++i) {
				TextRenderer.drawAligned(this.graphics, stringArray[i], 50, 80 + (TextRenderer.getLineHeight() + 1) * i,
						20);
			}
			this.flushGraphics();
			
			MainCanvas.sleep(200);
		}
	}
	
	
	private void updateMenuFrame() {
		this.menuTextSprite.setVisible(true);
		this.menuTextSprite.setFrame(this.selectedItem);
	}
	
	
	/**
	 * destroyApp(true) runs before notifyDestroyed.
	 */
	private static void exitApp() {
		GameMIDlet mIDlet;
		GameMIDlet gameMIDlet = mIDlet = GameMIDlet.instance;
		mIDlet.destroyApp(true);
		gameMIDlet.notifyDestroyed();
	}
	
	
	/**
	 * Replaces the world and screen objects and clears GameDataLoader.loaded, so load reads the
	 * data afresh. gameState is then rebound to the new data.
	 */
	private void resetState() {
		EventPage.eventRunning = false;
		GameMIDlet.instance.world = new PlayerState();
		GameMIDlet.instance.screen = new Roster();
		GameDataLoader.loaded = false;
		GameDataLoader.load();
		this.gameState = GameDataLoader.data;
	}
	
	
	/**
	 * Drops the menu images before a game session so they can be collected. loadAssets must run
	 * before they are painted again.
	 */
	private void releaseSprites() {
		this.coverSprite = null;
		this.menuTextSprite = null;
		this.subMenuSprite = null;
		System.gc();
	}
	
	
	/**
	 * Draws five frames 200 ms apart. Frame i repaints the cover and then draws the zeroed pixel
	 * buffer 5 - i times, so the passes fall from five to one.
	 */
	private void playTransition() {
		Action.fillArray(this.pixelBuffer, 0);
		this.coverSprite.setPosition(0, 0);
		for (int i = 0; i < 5; ++i) {
			this.coverSprite.paint(this.graphics);
			for (int j = i; j < 5; ++j) {
				Action.drawBuffer(0, 0, this.graphics, this.pixelBuffer);
			}
			this.flushGraphics();
			MainCanvas.sleep(200);
		}
		this.coverSprite.setPosition(0, 0);
	}
	
	
	/**
	 * Always reads record 8, whatever n is. The layout is a UTF string, six ints, then a UTF
	 * string.
	 */
	private void loadSettings(RecordStore recordStore, int n) {
		PackedRecord packedRecord = new PackedRecord();
		try {
			byte[] byArray = recordStore.getRecord(8);
			try {
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				packedRecord.name = dataInputStream.readUTF();
				packedRecord.id = dataInputStream.readInt();
				packedRecord.maxValue = dataInputStream.readInt();
				packedRecord.minValue = dataInputStream.readInt();
				packedRecord.cost = dataInputStream.readInt();
				packedRecord.power = dataInputStream.readInt();
				packedRecord.range = dataInputStream.readInt();
				packedRecord.description = dataInputStream.readUTF();
				dataInputStream.close();
				byteArrayInputStream.close();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			// The copy runs even after a read error, so fields not yet read keep PackedRecord's
			// defaults.
			this.gameState.name = packedRecord.name;
			this.gameState.margin = packedRecord.cost;
			this.gameState.index = packedRecord.id;
			this.gameState.lineHeight = packedRecord.maxValue;
			this.gameState.charWidth = packedRecord.minValue;
			this.gameState.padding = packedRecord.power;
			this.gameState.spacing = packedRecord.range;
			MapData.musicName = packedRecord.description;
		} catch (RecordStoreNotOpenException recordStoreNotOpenException) {
			recordStoreNotOpenException.printStackTrace();
		} catch (InvalidRecordIDException invalidRecordIDException) {
			invalidRecordIDException.printStackTrace();
		} catch (RecordStoreException recordStoreException) {
			recordStoreException.printStackTrace();
		}
	}
	
	
	/**
	 * Used only in test mode. It opens and closes its own handle to the save store.
	 */
	private void loadUnlockedFlags() {
		if (!Settings.testMode) {
			return;
		}
		RecordStore recordStore = this.saveManager.openSaveStore();
		try {
			byte[] byArray = recordStore.getRecord(9);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			for (int i = 0; i < this.gameState.flags.length; ++i) {
				byte by = dataInputStream.readByte();
				// A zero byte marks flag i, but only when i appears in gameState.sizes. Nonzero
				// bytes leave the flag unchanged.
				if (by != 0) continue;
				for (int j = 0; j < this.gameState.sizes.length; ++j) {
					if (i != this.gameState.sizes[j]) continue;
					this.gameState.flags[i] = true;
				}
			}
			dataInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		SaveManager.closeStore(recordStore);
	}
	
	
	/**
	 * Reads one byte per flag from record 9, whatever n is. Each zero byte sets its flag to true.
	 * The caller closes the store.
	 */
	private void loadProgressFlags(RecordStore recordStore, int n) {
		try {
			byte[] byArray = recordStore.getRecord(9);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			for (int i = 0; i < this.gameState.flags.length; ++i) {
				byte by = dataInputStream.readByte();
				if (by != 0) continue;
				this.gameState.flags[i] = true;
			}
			dataInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	
	/**
	 * Reads one int per offsets entry from record 10, whatever n is. An exception leaves the
	 * remaining entries unchanged.
	 */
	private void loadScores(RecordStore recordStore, int n) {
		try {
			byte[] byArray = recordStore.getRecord(10);
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
			DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
			for (int i = 0; i < this.gameState.offsets.length; ++i) {
				int n2 = dataInputStream.readInt();
				this.gameState.offsets[i] = n2;
			}
			dataInputStream.close();
			byteArrayInputStream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	
	/**
	 * Fills each non-null array named by widths from consecutive records starting at 11.
	 */
	private void loadLevelData(RecordStore recordStore, int n) {
		try {
			int n2 = 0;
			for (int i = 0; i < this.gameState.widths.length; ++i) {
				int[] nArray = this.gameState.getIntArray(this.gameState.widths[i]);
				if (nArray == null) continue;
				// Record numbers advance only for non-null arrays. If widths entries 0, 1 and 2
				// yield null, an array and an array, entries 1 and 2 read records 11 and 12.
				byte[] byArray = recordStore.getRecord(n2 + 11);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(byArray);
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				for (int j = 0; j < nArray.length; ++j) {
					int n3 = dataInputStream.readInt();
					nArray[j] = n3;
				}
				++n2;
				dataInputStream.close();
				byteArrayInputStream.close();
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	
	/**
	 * Reports the Settings size instead of the canvas size, so layout code here follows Settings.
	 */
	public final int getWidth() {
		return Settings.screenWidth;
	}
	
	
	public final int getHeight() {
		return Settings.screenHeight;
	}
	
	
	/**
	 * Busy-waits with no sleep until no game key is held.
	 */
	public static void waitForKeyRelease(GameCanvas gameCanvas) {
		while (gameCanvas.getKeyStates() != 0) {
		}
	}
	
	
	public static void sleep(int n) {
		try {
			Thread.sleep(n);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	
	/**
	 * Fills the BattleHost screen size, not the clip or getWidth.
	 */
	public static void fillBackground(Graphics graphics, int n) {
		graphics.setColor(n);
		graphics.fillRect(0, 0, BattleHost.SCREEN_WIDTH, BattleHost.SCREEN_HEIGHT);
	}
	
	
	/**
	 * Enabling music restarts MapData.musicName on a loop (-1). Disabling it stops playback.
	 */
	public static void setMusicEnabled(boolean bl) {
		MainCanvas.musicOn = bl;
		if (bl) {
			MapData.playMusic(MapData.musicName, -1);
		} else {
			MapData.stopMusic();
		}
	}
	
	
	public static int getMusicVolume() {
		return musicVolume;
	}
	
	
	/**
	 * Maps a single GameCanvas key state to the bit layout used by keyPressed: UP_PRESSED to 1,
	 * LEFT_PRESSED to 4, RIGHT_PRESSED to 8, DOWN_PRESSED to 2 and FIRE_PRESSED to 16. Combined
	 * states fall to 32768, which the menu ignores.
	 */
	public static void latchKey(int n) {
		int n2;
		switch (n) {
		case 2:
			n2 = 1;
			break;
		case 4:
			n2 = 4;
			break;
		case 32:
			n2 = 8;
			break;
		case 64:
			n2 = 2;
			break;
		case 256:
			n2 = 16;
			break;
		default:
			n2 = 32768;
		}
		pressedKeys |= n2;
		pendingKeys |= n2;
	}
	
	
	public static boolean consumePending() {
		if (pendingKeys != 0) {
			pendingKeys = 0;
			return true;
		}
		return false;
	}
	
	
	public static void clearKeys() {
		pressedKeys = 0;
		pendingKeys = 0;
	}
	
	
	public static boolean hasPending() {
		if (pendingKeys != 0) {
			return true;
		}
		return false;
	}
	
	
	public static boolean hasPendingKey(int n) {
		if ((pendingKeys & n) != 0) {
			return true;
		}
		return false;
	}
	
	
	/**
	 * Tests only the bits in n, but clears every pending bit on a match, so one press triggers at
	 * most one action.
	 */
	public static boolean consumeKey(int n) {
		if ((pendingKeys & n) != 0) {
			pendingKeys = 0;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Digit keys '2', '8', '4', '6' and '5' map to the same bits as up, down, left, right and fire
	 * in latchKey. The other digits, '*' and '#' get higher bits.
	 */
	public final void keyPressed(int n) {
		System.out.println(new StringBuffer().append("keyPressed() : key = ").append(n).toString());
		int n2;
		if (n == 53) {
			n2 = 16;
		} else if (n == -6) {
			n2 = 64;
		} else if (n == -7) {
			n2 = 128;
		} else if (n == 50) {
			n2 = 1;
		} else if (n == 56) {
			n2 = 2;
		} else if (n == 52) {
			n2 = 4;
		} else if (n == 54) {
			n2 = 8;
		} else if (n == 49) {
			n2 = 256;
		} else if (n == 51) {
			n2 = 512;
		} else if (n == 55) {
			n2 = 1024;
		} else if (n == 57) {
			n2 = 2048;
		} else if (n == 42) {
			n2 = 4096;
		} else if (n == 35) {
			n2 = 8192;
		} else if (n == 48) {
			n2 = 16384;
		} else {
			// The values 1, 2, 5, 6 and 8 equal Canvas UP, LEFT, RIGHT, DOWN and FIRE, and they
			// map to the matching direction and fire bits.
			switch (n) {
			case 1:
				n2 = 1;
				break;
			case 2:
				n2 = 4;
				break;
			case 5:
				n2 = 8;
				break;
			case 6:
				n2 = 2;
				break;
			case 8:
				n2 = 16;
				break;
			default:
				n2 = 32768;
			}
		}
		pressedKeys |= n2;
		pendingKeys |= n2;
	}
	
	
	/**
	 * Only pressedKeys is changed, so a pending press survives its release until something
	 * consumes it.
	 */
	public final void keyReleased(int n) {
		try {
			pressedKeys &= ~n;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	
	public final void onVisibilityChanged(boolean bl) {
	}
	
	
	public final void pointerPressed(int x, int y) {
	}
	
	
	public final void pointerDragged(int x, int y) {
	}
	
	
	/**
	 * Lifting the pointer discards every latched and pending key.
	 */
	public final void pointerReleased(int x, int y) {
		pointerHeld = false;
		MainCanvas.clearKeys();
		System.out.println("pointerReleased");
	}
	
	
	/**
	 * Collects garbage first, then reports free bytes shifted right by 10: for example, 204800
	 * bytes gives "200 K".
	 */
	public static String getFreeMemoryText() {
		System.gc();
		return new StringBuffer().append(Runtime.getRuntime().freeMemory() >> 10).append(" K").toString();
	}
	
	
	public static String getTotalMemoryText() {
		return new StringBuffer().append(Runtime.getRuntime().totalMemory() >> 10).append(" K").toString();
	}
	
	
}
