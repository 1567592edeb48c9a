package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import main.BattleHost;
import main.GameMIDlet;

/**
 * One event command. kind selects which of the shared fields a command uses, and the same field
 * means different things per kind: speed is a red component in flashScreen, an x tile in switchMap
 * and a portrait slot in typeText.
 */
public final class Action {
	public int kind;
	public String text;
	public String label;
	public boolean enabled;
	public int value;
	private String caption;
	private String path;
	private String hint;
	private String tag;
	private Vector branchA;
	private Vector branchB;
	private Vector branchC;
	public int[] troopIds;
	public Sprite sprite;
	public SpriteData frameInfo;
	public int speed;
	public int duration;
	public int position;
	public int count;
	public int timeout;
	public boolean wait;
	private Trigger condition;

	
	public Action() {}
	
	/**
	 * Reads one command from event data. After the kind, each case reads its fields in a fixed
	 * order that must match the writer exactly; kinds 5 and 6 read the same two fields in opposite
	 * order. A kind not listed reads nothing more. A failed read is printed and leaves the rest of
	 * the fields at their defaults.
	 */
	public Action(DataInputStream s)
	{
		try
		{
	  		this.kind  = s.readInt();
			switch (this.kind) {
				
				case 0 :
					this.value    = s.readInt();
					this.speed    = s.readInt();
					this.duration = s.readInt();
					this.position = s.readInt();
					this.enabled  = s.readBoolean();
					this.wait     = s.readBoolean();
					return;
				
				case 1 :
					this.text = s.readUTF();
					this.label = s.readUTF();
					this.value = s.readInt();
					return;
				
				case 4 :
					this.text = s.readUTF();
					return;
				
				case 5 :
					this.enabled = s.readBoolean();
					this.value   = s.readInt();
					return;
				
				case 6 :
					this.value   = s.readInt();
					this.enabled = s.readBoolean();
					return;
				
				case 7 :
					this.value    = s.readInt();
					this.speed    = s.readInt();
					this.duration = s.readInt();
					this.position = s.readInt();
					this.count    = s.readInt();
					return;
				
				case 8 :
					this.value   = s.readInt();
					this.enabled = s.readBoolean();
					return;
				
				case 11 :
					this.value   = s.readInt();
					this.enabled = s.readBoolean();
					return;
				
				case 12 :
					this.value = s.readInt();
					this.text  = s.readUTF();
					return;
				
				case 13 : {
					// The sprite id is used only to look up frame data here; it is not stored.
					int spriteId = s.readInt();
					this.value   = s.readInt();
					this.enabled = s.readBoolean();
					this.wait    = s.readBoolean();
					this.speed   = s.readInt();
					this.frameInfo = GameScene.instance.ds.getEntry(spriteId);
					if (this.troopIds == null) {
						// The default troop list applies only when none was set.
						this.troopIds = new int[]{150, 150, 150, 150, 150};
					}
					Image image = GameScene.loadImage("/img_aedat", this.frameInfo.imageName);
					// Frames lie in one row, so each frame is the image width divided by
					// frameCount; a 192-pixel strip with 4 frames gives 48-pixel frames.
					this.sprite = new Sprite(image, image.getWidth() / this.frameInfo.frameCount, image.getHeight());
					return;
				}
				
				case 14 :
					this.value = s.readInt();
					this.text  = s.readUTF();
					this.speed = s.readInt();
					return;
				
				case 15 :
					this.value    = s.readInt();
					this.enabled  = s.readBoolean();
					this.speed    = s.readInt();
					this.duration = s.readInt();
					return;
				
				case 16 :
					this.enabled = s.readBoolean();
					this.value   = s.readInt();
					this.speed   = s.readInt();
					return;
				
				case 17 :
					this.text  = s.readUTF();
					this.value = s.readInt();
					this.speed = s.readInt();
					return;
				
				case 18 :
					this.value = s.readInt();
					return;
				
				case 20 :
					this.enabled = s.readBoolean();
					return;
				
				case 21 :
					this.value = s.readInt();
					return;
				
				case 22 :
					this.value = s.readInt();
					return;
				
				case 23 :
					this.value    = s.readInt();
					this.speed    = s.readInt();
					this.duration = s.readInt();
					return;
				
				case 24 :
					this.value    = s.readInt();
					this.speed    = s.readInt();
					this.duration = s.readInt();
					return;
				
				case 25 :
					this.value    = s.readInt();
					this.speed    = s.readInt();
					this.duration = s.readInt();
					this.position = s.readInt();
					this.count    = s.readInt();
					return;
				
				case 26 :
					this.value    = s.readInt();
					this.speed    = s.readInt();
					this.duration = s.readInt();
					this.position = s.readInt();
					this.count    = s.readInt();
					return;
				
				case 27 :
					this.text     = s.readUTF();
					this.value    = s.readInt();
					this.speed    = s.readInt();
					this.duration = s.readInt();
					this.position = s.readInt();
					this.count    = s.readInt();
					this.timeout  = s.readInt();
					return;
				
				case 30 :
					this.text = s.readUTF();
					return;
				
				case 34 :
					this.enabled = s.readBoolean();
					this.value   = s.readInt();
					return;
				
				case 35 :
					this.value = s.readInt();
					return;
				
				case 36 :
					return;
				
				case 39 :
					this.enabled = s.readBoolean();
					return;
				
				case 41 :
					this.enabled = s.readBoolean();
					return;
				
				case 42 :
					this.value = s.readInt();
					this.speed = s.readInt();
					return;
				
				case 44 :
					this.value = s.readInt();
					break;
				
				case 45 :
					this.text  = s.readUTF();
					this.label = s.readUTF();
					this.value = s.readInt();
					this.speed = s.readInt();
					return;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Commands built from parsed lists rather than the stream fix their own kind: 9 here, then 3,
	 * 2, 19 and 37 below.
	 */
	public Action(Vector vector, int value, boolean flag, boolean wait) {		
		this.branchA = vector;
		this.kind = 9;
		this.value = value;
		this.enabled = flag;
		this.wait = wait;
	}

	public Action(Vector vector, String text, String label, String caption, String path, String hint, String tag, int value, int speed, int unused) {
		
		this.branchA = vector;
		this.value = value;
		this.speed = speed;
		this.text = text;
		this.label = label;
		this.caption = caption;
		this.path = path;
		this.hint = hint;
		this.tag = tag;
		this.kind = 3;
	}
	
	public Action(int[] iarr, Vector vector, Vector vector2, Vector vector3, int unused) {
		
		this.troopIds = iarr;
		this.branchA = vector;
		this.branchB = vector2;
		this.branchC = vector3;
		this.kind = 2;
	}
	
	public Action(Vector vector, Vector vector2, Vector vector3, String text, String label, String caption, int value, int speed, int unused) {
		
		this.branchA = vector;
		this.branchB = vector2;
		this.branchC = vector3;
		this.text = text;
		this.label = label;
		this.caption = caption;
		this.value = value;
		this.speed = speed;
		this.kind = 19;
	}
	
	public Action(Trigger condition, int unused) {
		
		this.condition = condition;
		this.kind = 37;
	}
		
	/**
	 * Runs list1 when the condition holds and list2 otherwise, so exactly one of them runs. Kinds
	 * 1 to 4 test only party members whose getDepth matches valueD. Their comparisons with valueB
	 * are strict, while the gold test in kind 5 is inclusive.
	 */
	final void evaluate(EventPage dialogoption) {
		
		switch (this.condition.kind) {
			case 0:
				PlayerState world = GameMIDlet.instance.world;
				Vector vector = world.getItems();
				for (int i = 0; i < GameMIDlet.instance.world.getItems().size(); i++) {
					int[] k = (int[]) vector.elementAt(i);
					if (k[0] == this.condition.valueA && k[1] > this.condition.valueB) {
						dialogoption.runList(this.condition.list1);
						return;
					}
				}
				dialogoption.runList(this.condition.list2);
				return;
						
			case 1:
				for (int i = 0; i < GameMIDlet.instance.screen.visible.size(); i++) {
					Hero k = (Hero) GameMIDlet.instance.screen.visible.elementAt(i);
					if (k.getDepth() == this.condition.valueD && k.hasItem(this.condition.valueC)) {
						dialogoption.runList(this.condition.list1);
						return;
					}
				}
				dialogoption.runList(this.condition.list2);
				return;
			
			case 2:
				for (int i = 0; i < GameMIDlet.instance.screen.visible.size(); i++) {
					Hero k = (Hero) GameMIDlet.instance.screen.visible.elementAt(i);
					if (k.getDepth() == this.condition.valueD && k.getLevel() > this.condition.valueB) {
						dialogoption.runList(this.condition.list1);
						return;
					}
				}
				dialogoption.runList(this.condition.list2);
				return;
				
			case 3:
				for (int i = 0; i < GameMIDlet.instance.screen.visible.size(); i++) {
					Hero k = (Hero) GameMIDlet.instance.screen.visible.elementAt(i);
					if (k.getDepth() == this.condition.valueD && k.getHp() > this.condition.valueB) {
						dialogoption.runList(this.condition.list1);
						return;
					}
				}
				dialogoption.runList(this.condition.list2);
				return;
				
			case 4:
				for (int i = 0; i < GameMIDlet.instance.screen.visible.size(); i++) {
					Hero k = (Hero) GameMIDlet.instance.screen.visible.elementAt(i);
					if (k.getDepth() == this.condition.valueD && k.getMp() > this.condition.valueB) {
						dialogoption.runList(this.condition.list1);
						return;
					}
				}
				dialogoption.runList(this.condition.list2);
				return;
				
			case 5:
				if (GameMIDlet.instance.world.getGold() >= this.condition.amount) {
					dialogoption.runList(this.condition.list1);
					return;
				}
				dialogoption.runList(this.condition.list2);
				return;
			
			case 6:
				AssetCache assetcache = AssetCache.getInstance();
				assetcache.load(this.condition.label1, this.condition.label2);
				// The loader runs on its own thread, but join blocks this call until it finishes,
				// so the branch sees the final load state.
				Thread thread = new Thread(assetcache);
				thread.start();
				
				try {
					thread.join();
				} catch (Exception e) {
					e.printStackTrace();
				}
			
				if (AssetCache.isLoaded()) {
					dialogoption.runList(this.condition.list1);
					// Flags are saved only after a successful load, and only after list1 has run.
					new SaveManager().saveFlags(GameScene.instance.ds);
					return;
				}
				dialogoption.runList(this.condition.list2);
				return;
			
		case 7:
			if(GameScene.instance.ds.flags[this.condition.amount2]) {
				dialogoption.runList(this.condition.list1);
				return;
			}
			dialogoption.runList(this.condition.list2);
		break;
		}
	
	}
	
	final void changeParty() {
		
		boolean add = this.enabled;
		int id = this.value;
		Roster roster = GameMIDlet.instance.screen;
		
		if (add) {
			// the party holds at most three members
			if (roster.visible.size() != 3) {
				// Only heroes in objects can join, and a hero already in visible is not added a
				// second time.
				for (int k = 0; k < roster.objects.size(); k++) {
					Hero p = (Hero) roster.objects.elementAt(k);
					if (p.getDepth() == id) {
						boolean contains = false;
						for (int k2 = 0; k2 < roster.visible.size(); k2++) {
							Hero member = (Hero) roster.visible.elementAt(k2);
							if (member.getDepth() == id) {
								contains = true;
								break;
							}
						}
						
						if (!contains) {
							p.setInParty(true);
							roster.visible.addElement(p);
						}
					}
				}
			}
			return;
		}
		
		if (roster.visible.size() != 0) {
			for (int k = 0; k < roster.visible.size(); k++) {
				Hero k2 = (Hero) roster.visible.elementAt(k);
				if (k2.getDepth() == id) {
					k2.setInParty(false);
					roster.visible.removeElementAt(k);
				}
			}
		}
	
	}
	
	static void healParty() {
		
		for (int k = 0; k < GameMIDlet.instance.screen.visible.size(); k++) {
			Hero k2 = (Hero) GameMIDlet.instance.screen.visible.elementAt(k);
			k2.setHp(k2.getTotalMaxHp(0));
			k2.setMp(k2.getTotalMaxMp());
		}
	
	}
	
	static void eraseAnimation() {
		GameScene.instance.effect = null;
		GameScene.instance.animDelay = 0;
		GameScene.instance.effectDurations = null;
	}
	
	static void clearTint() {
		GameScene.instance.overlayPixels = null;
	}
	
	final void turnPicture() {
		int transform = this.value;
		// value is passed as a Sprite transform, one of the TRANS_ constants. With no picture
		// shown nothing happens.
		if (GameScene.instance.layerSprite != null) {
			GameScene.instance.layerSprite.setTransform(transform);
		}
	}
	
	static void eraseRollImage() {
		GameScene.instance.layerManager = null;
	}

	static void erasePicture() {
		GameScene.instance.layerSprite = null;
	}
	
	/**
	 * Scrolls an image through an sw by sh window drawn at (x, y). It moves one pixel per step
	 * with delay ms between steps and blocks until the far edge is in view. Direction 0 scrolls
	 * up, 1 down, 2 left and 3 right.
	 */
	final void showRollImage() {
		
		String imageName = text;
 
        int direction = value;
 
        int sw = speed;
        int sh = duration;
        int x = position;
        int y = count;
        int delay = timeout;
 
        GameCanvas canvas = GameScene.instance.c;
        
        GameScene.instance.layerManager = new LayerManager();
        GameScene.instance.layerY = y;
        GameScene.instance.layerX = x;

        try {
            Image image = ImageLoader.loadTmpImage("/img_sidat", imageName);
            Sprite s = new Sprite(image);
            GameScene.instance.layerManager.append(s);
 
            // The travel distance is the part of the image outside the window: a 300-pixel-tall
            // image in a 200-pixel window moves 100 pixels in 100 steps.
            int dy = s.getHeight() - sh;
            int dx = s.getWidth() - sw;
            switch (direction) {
                case 0:
                    // Move up
                    GameScene.instance.layerManager.setViewWindow(0, 0, sw, sh);
                    while (s.getY() > -dy) {
                    	GameScene.instance.layerManager.paint(GameScene.instance.g, x, y);
                        s.move(0, -1);
                        MainCanvas.sleep(delay);
                    	canvas.flushGraphics();
                    }
                    return;
 
                case 1:
                    GameScene.instance.layerManager.setViewWindow(0, dy, sw, sh);
                    while (s.getY() < dy) {
                    	GameScene.instance.layerManager.paint(GameScene.instance.g, x, y);
                        s.move(0, 1);
                        MainCanvas.sleep(delay);
                    	canvas.flushGraphics();
                    }
                    return;
 
                case 2:
                	GameScene.instance.layerManager.setViewWindow(0, 0, sw, sh);
                    while (s.getX() > -dx) {
                    	GameScene.instance.layerManager.paint(GameScene.instance.g, x, y);
                        s.move(-1, 0);
                        MainCanvas.sleep(delay);
                    	canvas.flushGraphics();
                    }
                    return;
 
                case 3:
                	GameScene.instance.layerManager.setViewWindow(dx, 0, sw, sh);
                    while (s.getX() < dx) {
                    	GameScene.instance.layerManager.paint(GameScene.instance.g, x, y);
                        s.move(1, 0);
                        MainCanvas.sleep(delay);
                    	canvas.flushGraphics();
                    }
                    return;
            }
 
        } catch (Exception e) {
            System.out.println("actionShowRollImage err!");
            e.printStackTrace();
        }
	}

	final void flashScreen() {
		
		int red   = speed;
		int green = duration;
		int blue  = position;
		int step  = count;
		// Precedence makes this (255 / step) << 24; step 5 gives alpha 51. count must be at least
		// 1.
		int alpha = 255 / step << 24;
		int color = alpha | red << 16 | green << 8 | blue;
		fillArray(GameScene.instance.backgroundPixels, color);
		
	    // Frame i stacks the overlay step - i times over a fresh scene, so the flash starts
	    // strongest and thins to one layer by the last frame.
	    for (int i = 0; i < step; i++) {
	    	
	    	GameScene.instance.drawFrame();
	 
	        for (int j = i; j < step; j++)
	            drawBuffer(0, 0, GameScene.instance.g, GameScene.instance.backgroundPixels);
	        
	        GameScene.instance.flushCanvas();
	        MainCanvas.sleep(30);
	    }
	}
	
	
	/**
	 * Fades a colour over the screen in count frames, then leaves it as a steady overlay with
	 * alpha value.
	 */
	final void tintScreen() {
	 
	    int g = value;
	    int red   = speed;
	    int green = duration;
	    int blue  = position;
	    int step  = count;
	 
	    int[] g2 = new int[GameScene.instance.backgroundPixels.length];
	 
	    // Each frame adds one layer of alpha value / step without redrawing the scene, so the
	    // layers build towards the full tint: value 120 and step 4 give four layers of alpha 30.
	    int alpha1 = g / step << 24;
	    int alpha2 = g << 24;
	 
	    int color1 = alpha1 | red << 16 | green << 8 | blue;
	    int color2 = alpha2 | red << 16 | green << 8 | blue;
	 
	    fillArray(GameScene.instance.backgroundPixels, color1);
	    fillArray(g2, color2);
	 
	    for (int i = 0; i < step; i++) {
	    	drawBuffer(0, 0, GameScene.instance.g, GameScene.instance.backgroundPixels);
	    	GameScene.instance.flushCanvas();
	        MainCanvas.sleep(100);
	    }
	 
	    // g2 holds the single full-strength layer kept on screen afterwards; clearTint drops it.
	    GameScene.instance.overlayPixels = g2;
	}
		
	/**
	 * Sets up falling particles. duration picks the style: 0 clears everything, 1 is snow, 2 rain,
	 * 3 rain with the background buffer turned translucent white, and 4 to 6 leaves, petals or
	 * sand. value is the particle count and must not be negative.
	 */
	final void initWeather() {
		
		int p = value;
		int flag = speed;
		int t = duration;
		GameScene.instance.weather = t;
	
		try {
			
			if (t == 0) {
				GameScene.instance.style7Img = null;
				GameScene.instance.style8Img = null;
				GameScene.star = null;
				GameScene.starFrame = null;
				GameScene.StarColor = null;
				GameScene.StartSpeed = null;
				GameScene.star_x = null;
				GameScene.star_y = null;
		
			} else if (t == 1) {
				GameScene.instance.style7Img = ImageLoader.ensureSprite(GameScene.instance.style7Img, "", "snow.png", 10, 10);
				GameScene.star_count = p;
				GameScene.vy = flag;
				GameScene.starFrame = new int[p];
				GameScene.StartSpeed = new float[p];
				GameScene.StarColor = new int[p];
				GameScene.star_x  = new int[p];
				GameScene.star_y  = new int[p];
				// cloudSpeed holds the sprite's frame count and is the modulus for each particle's
				// start frame.
				GameScene.cloudSpeed = GameScene.instance.style7Img.getFrameSequenceLength();
		
				for (int i = 0; i < p; i++) {
					GameScene.StarColor[i] = Math.abs(GameScene.random.nextInt() % 3) + 1;
					GameScene.StartSpeed[i] = GameScene.random.nextInt() % 20;
					// nextInt can be negative and only y goes through Math.abs, so x starts
					// anywhere from -(width - 1) to width - 1.
					GameScene.star_x[i] = GameScene.random.nextInt() % GameScene.instance.map.width;
					GameScene.star_y[i] = Math.abs(GameScene.random.nextInt() % GameScene.instance.map.height);
					GameScene.starFrame[i] = Math.abs(GameScene.random.nextInt() % GameScene.cloudSpeed);
				}
			} else if (t == 2 || t == 3) {
				
				GameScene.instance.style8Img = ImageLoader.ensureSprite(GameScene.instance.style8Img, "", "rain.png", 16, 16);
		
				if (t == 3) {
					for (int i = 0; i < GameScene.instance.backgroundPixels.length; i++) {
						// Every pixel gets the same value, which keeps fillArray's first-pixel
						// check true for the whole buffer.
						GameScene.instance.backgroundPixels[i] = 0x88FFFFFF;
					}
				}
				
				GameScene.star_count  = p;
				GameScene.vy = flag;
				GameScene.starFrame    = new int[p];
				GameScene.StartSpeed   = new float[p];
				GameScene.StarColor   = new int[p];
				GameScene.star_x    = new int[p];
				GameScene.star_y    = new int[p];
				GameScene.cloudSpeed = GameScene.instance.style8Img.getFrameSequenceLength();
		
				for (int i = 0; i < p; i++) {
					GameScene.star_x[i] = GameScene.random.nextInt() % GameScene.instance.map.width;
					GameScene.star_y[i] = GameScene.random.nextInt() % GameScene.instance.map.height;
					GameScene.StarColor[i] = flag;
					GameScene.starFrame[i] = Math.abs(GameScene.random.nextInt() % GameScene.cloudSpeed);
				}
			} else if (t == 4 || t == 5 || t == 6) {
				
				String name = "";
				if (t == 4) {
					name = "leaf.png";
				} else if (t == 5) {
					name = "sakura.png";
				} else {
					name = "sand.png";
				}
				
				GameScene.star = ImageLoader.ensureSprite(null, "", name, 10, 10);
				GameScene.star_count = p;
				GameScene.StartSpeed = new float[p];
				GameScene.StarColor = new int[p];
				GameScene.star_x  = new int[p];
				GameScene.star_y  = new int[p];
				GameScene.starFrame = new int[p];
				GameScene.starType	= new int[p];
				GameScene.cloudSpeed = GameScene.star.getFrameSequenceLength();
		
				for (int i = 0; i < p; i++) {
					GameScene.StarColor[i] = Math.abs(GameScene.random.nextInt() % 3) + 1;
					GameScene.StartSpeed[i] = Math.abs(GameScene.random.nextInt() % 3) + 1;
					// Leaves, petals and sand are spread over the screen size, not the map size
					// used for snow and rain.
					GameScene.star_x[i] = GameScene.random.nextInt() % BattleHost.SCREEN_WIDTH;
					GameScene.star_y[i] = Math.abs(GameScene.random.nextInt() % BattleHost.SCREEN_HEIGHT);
					GameScene.starFrame[i] = Math.abs(GameScene.random.nextInt() % GameScene.cloudSpeed);
					GameScene.starType[i]	= Math.abs(GameScene.random.nextInt() % 8);
				}
			}
			
		} catch (Exception e) {
			System.out.println("actionWinter err!");
			e.printStackTrace();
		}
	}

	final void setMenuEnabled() {
		boolean enabled = this.enabled;
		GameScene.instance.enableMenu = enabled;
	}
	
	final void setFlush() {
		boolean enabled = this.enabled;
		GameScene.instance.shouldFlush = enabled;
	}
	
	final void vibrate() {
		
		int duration = value;
		Display.getDisplay(GameMIDlet.instance).vibrate(duration);
	
	}
	
	final void shakeScreen() {
		
		int shakeAmount   = value;
		int shakeInterval  = speed;
		int shakeDuration = duration;
		
		int origX = GameScene.instance.cameraX;
		boolean b = true;
		
		// There is one frame per interval: duration 300 with interval 50 gives six frames
		// alternating left and right. interval must be positive for the loop to advance.
		for (int i = 0; i < shakeDuration; i += shakeInterval) {
			
			if (b) {
				GameScene.instance.cameraX = GameScene.instance.cameraX - shakeAmount;
				b = false;
			} else {
				GameScene.instance.cameraX = GameScene.instance.cameraX + shakeAmount;
				b = true;
			}
			
			MainCanvas.fillBackground(GameScene.instance.g, 0);
			GameScene.instance.drawFrame();
			GameScene.instance.flushCanvas();
			MainCanvas.sleep(shakeInterval);
			// The camera is put back after each frame, so the offsets never add up and the shake
			// ends where it began.
			GameScene.instance.cameraX = origX;
	
		}
	}

	/**
	 * Moves the hero to map value at tile (speed, duration). enabled controls the music change and
	 * wait controls the fades. A negative position keeps the current facing.
	 */
	final void switchMap() {
		
		int mapid = value;
		int x     = speed;
		int y     = duration;
		int direction   = position;
		boolean useSound  = enabled;
		boolean doEffect =  wait;

		System.out.println("actionSwitchMap :: " + mapid);

		if (doEffect) {
			fadeOutScreen(5);
			MainCanvas.fillBackground(GameScene.instance.g, 0);
			GameScene.instance.flushCanvas();
		}

		if (useSound) {
			MapData.fadeOutMusic(false, 0);
		}

		// The old map state is cleared before the new map loads, so both are not held in memory at
		// once.
		GameScene.instance.clearMapState();
		System.out.println(MainCanvas.getFreeMemoryText() + "/" + MainCanvas.getTotalMemoryText());
		showLoadingScreen(15);

		GameScene.instance.map = MapLoader.loadMap(mapid);
		GameScene.instance.hero.map = GameScene.instance.map;
		GameScene.instance.hero.resetEncounterSteps();
		// Self switches come from saved data by map id, so they last across visits.
		GameScene.instance.map.selfSwitches = GameScene.instance.ds.getIntArray(mapid);

		GameScene.instance.map.addLayers(GameScene.instance.hero);
		GameScene.instance.hero.moveTo(x, y);

		if (direction >= 0) {
			switch (direction) {
				case 0: GameScene.instance.hero.faceUp(); break;
				case 1: GameScene.instance.hero.faceLeft(); break;
				case 2: GameScene.instance.hero.faceDown(); break;
				case 3: GameScene.instance.hero.faceRight(); break;
			}
		}

		MainCanvas.clearKeys();
		GameScene.instance.updateScroll();

		// Music starts only after the new map is loaded, because bgmName is read from that map.
		if (useSound) {
			MapData map2 = GameScene.instance.map;
			MapData.stopMusic();
			MapData.playMusic(map2.bgmName, -1);
		}

		GameScene.instance.initNpcs();

		if (doEffect) {
			fadeInScreen(5);
		}

		GameScene.instance.repeatUpdate = true;
		System.gc();
		
	}
	
	/**
	 * Types text one character at a time into the talk bar, value ms per character, with frames
	 * paced at 33 ms. label names an optional portrait and speed gives its slot. The call blocks
	 * until the text is done. Unless keys are locked, it also waits for a key on every full page
	 * and at the end.
	 */
	final void typeText() {
		int typeDelay = value;
		String text = this.text;
		String portraitName = label;
		int portraitSlot = speed;
		long lastFrameMs = 0L;
		// Starting far above any usual delay lets the first character appear without waiting.
		int elapsed = 10000;
		int pageStart = 0;
		Image portrait = null;

		if (portraitName != null && !portraitName.trim().equals("")) {
			portrait = GameScene.loadImage("/img_tidat", portraitName);
		}

		int charPixWidth = MainCanvas.fontCharWidth;
		// This is the number of characters per row after a 30-pixel margin. A 240-pixel bar with
		// 12-pixel characters fits 17, and the row block is then centred at textX 18.
		int lineLength = (GameScene.instance.talkBar.getWidth() - 30) / charPixWidth;
		int textX = 0 + (GameScene.instance.talkBar.getWidth() - lineLength * charPixWidth) / 2;
		int boxY = GameScene.instance.talkBarY;
		// The next-page arrow sits 10 pixels left of the end of the row block.
		int arrowX = lineLength * charPixWidth + textX - 10;
		int arrowBaseY = boxY + GameScene.instance.talkBar.getHeight() - 20;

		MainCanvas.fillBackground(GameScene.instance.g, 0);
		GameScene.instance.drawFrame();
		GameScene.instance.flushCanvas();

		int charsDrawn = 0;
		while (charsDrawn < text.length()) {
			// wait until the typing delay has passed before revealing the next character
			if (elapsed < typeDelay) {
				long dt = System.currentTimeMillis() - lastFrameMs;
				if (dt < 33L) {
					try {
						Thread.sleep((int) (33L - dt));
						continue;
					} catch (Exception e) {
						continue;
					}
				}
				elapsed = (int) (elapsed + dt);
				continue;
			}

			charsDrawn++;
			elapsed = 0;
			lastFrameMs = System.currentTimeMillis();

			GameScene.instance.g.setColor(0xFFFFFF);
			boolean pageFull = drawRichTextSimple(text, GameScene.instance.g, portrait, textX, pageStart, charsDrawn, lineLength, portraitSlot);
			GameScene.instance.flushCanvas();

			if (charsDrawn >= text.length()) break;

			if (pageFull) {
				int flashTick = 0;
				GameScene.instance.redraw();
				MainCanvas.clearKeys();

				int arrowY = arrowBaseY;

				if (!GameScene.instance.keysLocked) {
					while (!MainCanvas.consumePending()) {
						int key = GameScene.instance.c.getKeyStates();
						if (key != 0) MainCanvas.latchKey(key);

						// The arrow drops 3 pixels for ticks 11 to 20 and returns at 21, a blink
						// cycle of about 20 frames.
						if (++flashTick > 10) arrowY = arrowBaseY + 3;
						if (flashTick > 20) { flashTick = 0; arrowY = arrowBaseY; }

						lastFrameMs = System.currentTimeMillis();
						GameScene.instance.g.setColor(0xFFFFFF);
						drawRichTextSimple(text, GameScene.instance.g, portrait, textX, pageStart, charsDrawn, lineLength, portraitSlot);
						GameScene.instance.g.drawImage(GameScene.instance.nextArrow, arrowX, arrowY, 0);
						GameScene.instance.flushCanvas();
						syncFrame(lastFrameMs);
					}
				}

				// The next page starts right after the last character shown.
				pageStart = charsDrawn;
				GameScene.instance.redraw();
				MainCanvas.clearKeys();
			} else {
				syncFrame(lastFrameMs);
			}

			int key = GameScene.instance.c.getKeyStates();
			if (key != 0) MainCanvas.latchKey(key);

			// skip ahead to the end of the current page
			if (!GameScene.instance.keysLocked && MainCanvas.consumeKey(16)) {
				// A page holds lineLength * talkLineCount - 1 cells because the last row is one
				// character shorter.
				charsDrawn = Math.min(pageStart + (lineLength * MainCanvas.talkLineCount - 1) - 1, text.length() - 1);

				// Control codes take no cells, so the end is pushed past them: each /x adds 2, and
				// /f with its six hex digits adds 8.
				for (int j = pageStart; j <= charsDrawn; j++) {
					char c = text.charAt(j);
					if (c == '/') {
						charsDrawn += 2;
						if (text.charAt(++j) == 'f') charsDrawn += 6;
						if (charsDrawn >= text.length()) { charsDrawn = text.length() - 1; break; }
					}
				}
			}
		}

		GameScene.instance.redraw();
		MainCanvas.clearKeys();

		// With keys locked, the text closes as soon as it is typed.
		if (!GameScene.instance.keysLocked) {
			while (!MainCanvas.consumePending()) {
				int key = GameScene.instance.c.getKeyStates();
				if (key != 0) MainCanvas.latchKey(key);

				long drawStart = System.currentTimeMillis();
				GameScene.instance.g.setColor(0xFFFFFF);
				drawRichTextSimple(text, GameScene.instance.g, portrait, textX, pageStart, text.length(), lineLength, portraitSlot);
				GameScene.instance.flushCanvas();

				long drawEnd = System.currentTimeMillis();
				long dt = drawEnd - drawStart;
				if (dt < 33L) {
					long s2 = (int) (33L - dt);
					try { Thread.sleep(s2); } catch (Exception e) { }
				}
			}
		}

		GameScene.instance.redraw();
		MainCanvas.clearKeys();
	}

	
	/**
	 * This is the same typing loop as typeText, but the portrait sits inside the talk bar at its
	 * left, and the row width shrinks by the portrait width.
	 */
	final void typeTextWithWidth() {
		int talkSpeed = value;
		String s = text;
		String portraitName = label;
		long l = 0L;
		int l2 = 10000;
		int pageStart = 0;
		Image portrait = null;
		int portraitWidth = 0;

		if (portraitName != null && !portraitName.equals("")) {
			portrait = GameScene.loadImage("/img_tidat", portraitName);
			portraitWidth = portrait.getWidth();
		}

		int charWidth = MainCanvas.fontCharWidth;
		// The row width leaves room for the portrait: a 240-pixel bar, a 48-pixel portrait and
		// 12-pixel characters give 13 characters.
		int textWidth = (GameScene.instance.talkBar.getWidth() - portraitWidth - 30) / charWidth;
		int l3 = 0 + (GameScene.instance.talkBar.getWidth() - textWidth * charWidth) / 2;
		int offsetY = GameScene.instance.talkBarY;

		int textRightX  = textWidth * charWidth + l3 - 10;
		int textBottomY = offsetY + GameScene.instance.talkBar.getHeight() - 20;

		MainCanvas.fillBackground(GameScene.instance.g, 0);
		GameScene.instance.drawFrame();
		GameScene.instance.flushCanvas();

		int k3 = 0;
		while(k3 < s.length()) {
			// wait until the typing delay has passed before revealing the next character
			if(l2 < talkSpeed) {
				long l1 = System.currentTimeMillis() - l;
				if(l1 < 33L) {
					try {
						Thread.sleep((int)(33L - l1));
						continue;
					}
					catch(Exception _ex) {
						continue;
					}
				}
				l2 = (int)(l2 + l1);
				continue;
			}
			k3++;
			l2 = 0;
			l = System.currentTimeMillis();
			GameScene.instance.g.setColor(0xffffff);
			boolean flag = drawRichTextSidePortrait(s, GameScene.instance.g, portrait, l3, pageStart, k3, textWidth);
			GameScene.instance.flushCanvas();
			if(k3 >= s.length())
				break;
			if(flag) {
				int k = 0;
				GameScene.instance.redraw();
				MainCanvas.clearKeys();
				int k1 = textBottomY;
				if(!GameScene.instance.keysLocked)
					while(!MainCanvas.consumePending()) {
						System.out.println("asdfadsf");
						int j2 = GameScene.instance.c.getKeyStates();
						if(j2 != 0)
							MainCanvas.latchKey(j2);
						if(++k > 10)
							k1 = textBottomY + 3;
						if(k > 20) {
							k = 0;
							k1 = textBottomY;
						}
						l = System.currentTimeMillis();
						GameScene.instance.g.setColor(0xffffff);
						drawRichTextSidePortrait(s, GameScene.instance.g, portrait, l3, pageStart, k3, textWidth);
						GameScene.instance.g.drawImage(GameScene.instance.nextArrow, textRightX, k1, 0);
						GameScene.instance.flushCanvas();
						syncFrame(l);
					}
				pageStart = k3;
				GameScene.instance.redraw();
				MainCanvas.clearKeys();
			} else
			{
				syncFrame(l);
			}
			int j1 = GameScene.instance.c.getKeyStates();
			if(j1 != 0)
				MainCanvas.latchKey(j1);
			// skip ahead to the end of the current page
			if(!GameScene.instance.keysLocked && MainCanvas.consumeKey(16)) {
				k3 = Math.min(pageStart + (textWidth * MainCanvas.talkLineCount - 1) - 1, s.length() - 1);
				for(int i4 = pageStart; i4 <= k3; i4++)
					if(s.charAt(i4) == '/')
					{
						k3 += 2;
						if(s.charAt(++i4) == 'f')
							k3 += 6;
						if(k3 >= s.length())
						{
							k3 = s.length() - 1;
							break;
						}
					}
			}
		}

		GameScene.instance.redraw();
		MainCanvas.clearKeys();
		if(!GameScene.instance.keysLocked)
		{
			while(!MainCanvas.consumePending())
			{
				int l1 = GameScene.instance.c.getKeyStates();
				if(l1 != 0)
					MainCanvas.latchKey(l1);
				long l2a = System.currentTimeMillis();
				GameScene.instance.g.setColor(0xffffff);
				drawRichTextSidePortrait(s, GameScene.instance.g, portrait, l3, pageStart, s.length(), textWidth);
				GameScene.instance.flushCanvas();
				long l7 = System.currentTimeMillis();
				long l12 = l7 - l2a;
				if(l12 < 33L)
				{
					long l17 = (int)(33L - l12);
					try
					{
						Thread.sleep(l17);
					}
					catch(Exception _ex) { }
				}
			}
		}
		GameScene.instance.redraw();
		MainCanvas.clearKeys();
	}

	
	/**
	 * state is passed to layoutRows, and enabled shows or hides the talk bar.
	 */
	final void setTalkBox() {

		int state = value;
		boolean flag  = enabled;

		GameScene.instance.layoutRows(state);
		GameScene.instance.visible = flag;
	}
	
	/**
	 * Runs a battle, then the branch for its outcome: an escape runs branchC, a win branchA and a
	 * loss branchB. Returns true only when a loss with no branchB ends the game.
	 */
	final boolean runBattle(EventPage options) {

		int[] troopIds = this.troopIds;
		Vector actions1 = this.branchA;
		Vector actions2 = this.branchB;
		Vector actions3 = this.branchC;

		MapData.stopMusic();
		// Map images are released before the battle and reloaded after it, so the two scenes never
		// hold their images together.
		GameScene.instance.map.releaseMapImages();
		System.gc();

		showLoadingScreen(15);

		FightScene combat = new FightScene(GameScene.instance.c, GameScene.instance.g, troopIds);
		combat.run();

		boolean won = combat.won;
		boolean escaped = combat.escaped;

		System.gc();

		GameScene.instance.map.loadMapImages();

		// Escape is checked before victory, so a result with both set counts as an escape.
		if (escaped) {
			if (actions3 != null) {
				options.runList(actions3);
			}
			MapData.playMusic(MapData.musicName, -1);
		}

		else if (won) {
			if (actions1 != null) {
				options.runList(actions1);
			}
			MapData.playMusic(MapData.musicName, -1);
		} else if (actions2 == null) {
			GameScene.instance.gameOver();
			return true;
		} else {
			// After a handled loss the map music is not restarted.
			options.runList(actions2);
		}

		return false;
	}

	final void startTrade() {
		Vector items = branchA;
		int count_value = value;
		int offset = speed;
		String a = text;
		String b = label;
		String c = caption;
		String d = path;
		String e = hint;
		String f = tag;
		
		System.out.println("交易");
		try {
			ShopScreen shop = new ShopScreen(GameScene.instance.c, GameScene.instance.g, items, count_value, offset, a, b, c, d, e, f);
			shop.run();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		System.gc();
		GameScene.instance.redraw();
	}

	/**
	 * Plays the effect once at the target, holding each frame for frames[f] ms. value -1 targets
	 * the hero; any other value targets the event with that index. If enabled or wait is set, the
	 * sprite stays in the scene as an effect until eraseAnimation.
	 */
	final void showAnimation() {
		
		int itemIndex = value;
		int axis      = speed;
		int[] frames = frameInfo.frames;
		boolean loop = enabled;
        boolean wait = this.wait;
        
        int targetX   = 0;
        int targetY   = 0;

        for(int idx = 0; idx < GameScene.instance.map.events.size(); ++idx) {
            MapEvent list = (MapEvent) GameScene.instance.map.events.elementAt(idx);
            if(itemIndex == -1) {
                // Each tile offset is 16 pixels: tileX 2 and tileY 3 shift the effect 32 pixels
                // left and 32 up from the target.
                targetX = GameScene.instance.hero.getX() - (frameInfo.tileX << 4);
                targetY = GameScene.instance.hero.getY() - ((frameInfo.tileY - 1) << 4);
                break;
            }

            if(list.index == itemIndex) {
                targetX = list.view.getX() - (frameInfo.tileX << 4);
                targetY = list.view.getY() - ((frameInfo.tileY - 1) << 4);
                break;
            }
        }

        // The camera shift applies only to this drawing pass; effectX and effectY keep the
        // unshifted target.
        sprite.setPosition(targetX + GameScene.instance.cameraX, targetY + GameScene.instance.cameraY);

        for(int f = 0; f < frameInfo.frameCount; ++f) {
        	GameScene.instance.drawFrame();
            sprite.paint(GameScene.instance.g);
            GameScene.instance.flushCanvas();
            sprite.nextFrame();
            MainCanvas.sleep(frames[f]);
        }

        if(loop) {
        	sprite.setFrame(axis);
        	GameScene.instance.effectX = targetX;
            GameScene.instance.effectY = targetY;
            GameScene.instance.effect = this.sprite;
            GameScene.instance.eventActive = true;
            GameScene.instance.effectDurations = frames;
        }

        if(wait) {
        	sprite.setFrame(axis);
        	GameScene.instance.effectX = targetX;
            GameScene.instance.effectY = targetY;
            GameScene.instance.eventActive = wait;
            GameScene.instance.effect = this.sprite;
            GameScene.instance.effectDurations = frames;
        }
	}

	final void playBgm() {
		
		String a = text;
		if (a == null) {
			a = "";
		}
		
		MapData.fadeOutMusic(false, 0);
		MapData.playMusic(a, -1);
	}
	
	final void showMenu() {
		boolean reset = enabled;
		int waitTime = value;
     	MapData.fadeOutMusic(reset, waitTime);
	}

	/**
	 * Plays one sound from /music and blocks until the player stops. value is the loop count given
	 * to the player. An empty name only stops the current sound.
	 */
	final void playSound() {
	    int loopMode = value;
	    String filename = text;

	    MapData.stopSound();

	    if (!filename.equals("")) {
	        System.out.println("音效播放" + filename);
	        
	        String contentType = null;
	        // The type comes from the text after the first dot. A name other than .mid or .wav is
	        // passed with a null type.
	        String extension = filename.substring(filename.indexOf(".") + 1, filename.length());
	        
	        if (extension.toLowerCase().equals("mid")) {
	            contentType = "audio/midi";
	        } else if (extension.toLowerCase().equals("wav")) {
	            contentType = "audio/x-wav";
	        }

	        try {
	            // With music off, the previous sound is still stopped but nothing new plays.
	            if (!MainCanvas.musicOn) {
	                return;
	            }

	            // load InputStream for the audio resource
				Class musicClass = GameScene.class;
				InputStream stream = musicClass.getResourceAsStream("/music/" + filename);

				MapData.musicPlayer = Manager.createPlayer(stream, contentType);
				MapData.musicPlayer.realize();
				MapData.musicPlayer.setLoopCount(loopMode);
				MapData.musicPlayer.prefetch();
				MapData.musicPlayer.start();

				VolumeControl core = (VolumeControl) MapData.musicPlayer.getControl("VolumeControl");
				core.setLevel(MainCanvas.getMusicVolume());

				// Wait for playback to finish
				while (MapData.musicPlayer.getState() == Player.STARTED) {
					MainCanvas.sleep(10);
				}

	        } catch (IOException e) {
	            System.out.println("取得音效檔案資源有誤");
	        } catch (MediaException e) {
	            System.out.println("音效播放有問題");
	        } catch (Exception e) {
	            System.out.println("音效方法有問題");
	        }
	    }
	}

	/**
	 * Sets or clears one of four self switches on the event. Each side owns one bit, three apart:
	 * 0x0001, 0x0008, 0x0040 and 0x0200.
	 */
	final void setSelfSwitch(MapEvent list) {
		int side = value;
		boolean enabled = this.enabled;

		int currentFlags = GameScene.instance.map.selfSwitches[list.index];

		switch (side) {

			case 0:
				if (enabled) {
					currentFlags |= 0x0001;
				} else {
					// Clearing keeps the other three switches and drops every other bit. Flags
					// 0x0049 cleared on side 0 become 0x0048.
					currentFlags &= 0x0248;
				}
				break;

			case 1:
				if (enabled) {
					currentFlags |= 0x0008;
				} else {
					currentFlags &= 0x0241;
				}
				break;

			case 2:
				if (enabled) {
					currentFlags |= 0x0040;
				} else {
					currentFlags &= 0x0209;
				}
				break;

			case 3:
				if (enabled) {
					currentFlags |= 0x0200;
				} else {
					currentFlags &= 0x0049;
				}
				break;
		}

		GameScene.instance.map.selfSwitches[list.index] = currentFlags;
	}

	
	/**
	 * Changes variable value. duration chooses the operand: 0 is the constant position, 1 the
	 * variable numbered position, and 2 a random number from position to count. speed chooses set,
	 * add, subtract, multiply, divide or remainder.
	 */
	final void setVariable() {
		
		int flagIndex = value;
		int mode    = speed;
		int source    = duration;
        int min       = position;
        int max       = count;
        
        int effective = 0;

        switch(source) {
            case 0:  
                effective = min; 
                break;
                
            case 1:
            	effective = GameScene.instance.ds.offsets[min]; 
                break;
                
            case 2:  
            	// The range is inclusive: position 3 and count 5 give 3, 4 or 5.
            	effective = Math.abs(GameScene.random.nextInt()) % (max - min + 1) + min; 
                break;
        }

        switch(mode) {
            case 0:  
            	GameScene.instance.ds.offsets[flagIndex] = effective; 
                break;
                
            case 1:  
            	GameScene.instance.ds.offsets[flagIndex] += effective; 
                break;
            
            case 2:  
            	GameScene.instance.ds.offsets[flagIndex] -= effective; 
                break;
            
            case 3:  
            	GameScene.instance.ds.offsets[flagIndex] *= effective; 
                break;
            
            case 4:  
            	// A zero operand throws ArithmeticException in modes 4 and 5.
            	GameScene.instance.ds.offsets[flagIndex] /= effective; 
                break;
            
            case 5:  
            	GameScene.instance.ds.offsets[flagIndex] %= effective; 
                break;
        }
	}

	final void setSwitch() {
		
		int targetId     = value;
        boolean effectState = enabled;

        GameScene.instance.ds.flags[targetId] = effectState;
	}

	/**
	 * Runs a move route on the hero (value -1) or on the event with that index. An event whose
	 * graphic text is null is left alone.
	 */
	final void moveEvent() {
		
		int textId = value;
        Vector frames     = branchA;
        int layerCount = 0;

        while(layerCount < GameScene.instance.map.events.size()) {
            MapEvent currentLayer = (MapEvent) GameScene.instance.map.events.elementAt(layerCount);
            if(textId == -1) {
            	runSequence(GameScene.instance.hero, frames);
                return;
            }

            if(currentLayer.index == textId) {
            	if(currentLayer.view.text != null) {
            		runSequence(currentLayer.view, frames);
                }
                break;
            }

            ++layerCount;
        }
	}
	
	/**
	 * Changes the graphic of the hero (value -1) or of the event with that index, then uses speed
	 * as both frame and facing. A null name gives the hero an empty sheet name, while an event
	 * gets null and keeps its frame.
	 */
	final void setGraphic() {
		
		int value    = this.value;
        int frameIndex = this.speed;
        String text  = this.text;

        int counter = 0;
        while(counter < GameScene.instance.map.events.size()) {
            MapEvent current = (MapEvent) GameScene.instance.map.events.elementAt(counter);
            
            if(value == -1) {
                if(text == null) {
                	GameScene.instance.hero.text = "";
                	GameScene.instance.hero.loadSheet(GameScene.instance.hero.text, 3, 4);
                    return;
                }

                GameScene.instance.hero.text = text;
                GameScene.instance.hero.loadSheet(GameScene.instance.hero.text, 3, 4);
                ((Sprite) GameScene.instance.hero).setFrame(frameIndex);
                GameScene.instance.hero.face(frameIndex);
                return;
            }

            if(current.index == value) {
                if(text == null) {
                    current.view.text = text;
                    current.view.loadSheet(current.view.text, 3, 4);
                    return;
                }

                current.view.text = text;
                current.view.loadSheet(current.view.text, 3, 4);
                ((Sprite) current.view).setFrame(frameIndex);
                current.view.face(frameIndex);
                return;
            }
            ++counter;
        }
	}
	
	final void changeItems() {
		
		boolean modifyTeam = enabled;
        int id         = value;
        int mode      = speed;
        int targetValue     = duration;

        int effectiveValue = 0;
        switch(mode) {
            
            case 0:  
            	effectiveValue = targetValue; 
                break;
            
            case 1:  
            	// In mode 1, duration is the number of a variable whose value gives the amount.
            	effectiveValue = GameScene.instance.ds.offsets[targetValue]; 
                break;
        }

        if(modifyTeam) {
        	GameMIDlet.instance.world.addItem(id, effectiveValue);
        } else {
        	GameMIDlet.instance.world.removeItem(id, effectiveValue);
        }
	}
	
	final void changeGold() {
		
		boolean add   = enabled;
		int mode      = value;
		int amount    = speed;
		
		int effectiveValue = 0;
		switch(mode) {
			
			case 0:
				effectiveValue = amount;
				break;
			
			case 1:
				effectiveValue = GameScene.instance.ds.offsets[amount];
				break;
		}
		
		if(add) {
			GameMIDlet.instance.world.addGold(effectiveValue);
		} else {
			GameMIDlet.instance.world.subtractGold(effectiveValue);
		}
	}
	
	final void showPicture() {

		String n = this.text;
		int x = this.value;
        int y = this.speed;
        Image img = null;

        try {
            img = ImageLoader.loadTmpImage("/img_sidat", n);
        } catch (Exception e) {
            e.printStackTrace();
        }

        GameScene.instance.layerSprite = new Sprite(img, img.getWidth(), img.getHeight());
        GameScene.instance.layerSprite.setPosition(x, y);
        // The reference pixel at the image centre keeps the picture centred in place when
        // turnPicture applies a transform.
        GameScene.instance.layerSprite.defineReferencePixel(img.getWidth() / 2, img.getHeight() / 2);
        
        GameScene.instance.drawFrame();
        GameScene.instance.flushCanvas();	
	}
	
	/**
	 * Steps through one direction's frame list at 50 ms per frame. value 0 is up, 3 down, 6 right
	 * and 9 left; any other value does nothing.
	 */
	final void playDirectionFrames(Sprite sprite) {
		int direction = this.value;
		int i = 0;
		switch (direction) {
			case 0:
				while (i < Actor.upFrames.length) {
					sprite.setFrame(Actor.upFrames[i]);
					i++;
					GameScene.instance.updateNpcs();
					MainCanvas.sleep(50);
				}
				return;
			case 3:
				while (i < Actor.downFrames.length) {
					sprite.setFrame(Actor.downFrames[i]);
					i++;
					GameScene.instance.updateNpcs();
					MainCanvas.sleep(50);
				}
				return;
			case 6:
				while (i < Actor.rightFrames.length) {
					sprite.setFrame(Actor.rightFrames[i]);
					i++;
					GameScene.instance.updateNpcs();
					MainCanvas.sleep(50);
				}
				return;
			case 9:
				while (i < Actor.leftFrames.length) {
					sprite.setFrame(Actor.leftFrames[i]);
					i++;
					GameScene.instance.updateNpcs();
					MainCanvas.sleep(50);
				}
				break;
		}
	}
	
	/**
	 * Shows up to three options and blocks until one is confirmed. value is the option count and
	 * must be at least 1; up and down wrap around it. Confirming index speed runs no list.
	 */
	final void showChoice(EventPage dialogoption) {
		Vector actions1 = this.branchA;
		Vector actions2 = this.branchB;
		Vector actions3 = this.branchC;
		String option1 = this.text;
		String option2 = this.label;
		String option3 = this.caption;
		int optionCount = this.value;
		int cancelIndex = this.speed;
		int selected = 0;
		int boxY = GameScene.instance.talkBarY;
		int[] rowY = GameScene.instance.line_y;
		int textX = 4 + GameScene.instance.cursorSprite.getWidth();
		GameScene.instance.g.setColor(0xFFFFFF);
		
		while (true) {
			MainCanvas.fillBackground(GameScene.instance.g, 0);
			GameScene.instance.drawFrame();
			GameScene.instance.g.setColor(0xFFFFFF);
			GameScene.instance.g.drawImage(GameScene.instance.talkBar, 0, boxY, 0);
			
			int key = GameScene.instance.getKeys();
			if (key != 0) {
				MainCanvas.latchKey(key);
			}
			
			if (!option1.equals("")) {
				if (selected == 0) {
					GameScene.instance.cursorSprite.setPosition(0, rowY[0]);
					GameScene.instance.cursorSprite.paint(GameScene.instance.g);
				}
				TextRenderer.drawAligned(GameScene.instance.g, option1, textX, rowY[0], 0);
			}
			
			if (!option2.equals("")) {
				if (selected == 1) {
					GameScene.instance.cursorSprite.setPosition(0, rowY[1]);
					GameScene.instance.cursorSprite.paint(GameScene.instance.g);
				}
				TextRenderer.drawAligned(GameScene.instance.g, option2, textX, rowY[1], 0);
			}
			
			if (!option3.equals("")) {
				if (selected == 2) {
					GameScene.instance.cursorSprite.setPosition(0, rowY[2]);
					GameScene.instance.cursorSprite.paint(GameScene.instance.g);
				}
				TextRenderer.drawAligned(GameScene.instance.g, option3, textX, rowY[2], 0);
			}
			
			if (MainCanvas.consumeKey(1)) {
				if (--selected < 0) {
					selected = optionCount - 1;
				}
			} else if (MainCanvas.consumeKey(2)) {
				selected = (selected + 1) % optionCount;
			} else if (MainCanvas.consumeKey(16)) {
				GameScene.instance.redraw();
				MainCanvas.clearKeys();
				// choosing the cancel entry runs no list
				if (selected != cancelIndex) {
					switch (selected) {
						case 0:
							if (actions1 != null) {
								dialogoption.runList(actions1);
								return;
							}
							break;
						case 1:
							if (actions2 != null) {
								dialogoption.runList(actions2);
								return;
							}
							break;
						case 2:
							if (actions3 != null) {
								dialogoption.runList(actions3);
							}
							break;
					}
				}
				return;
			}
			
			// Input is checked about ten times a second.
			MainCanvas.sleep(100);
			GameScene.instance.flushCanvas();
		}
	}
	
	static void saveGame() {
        GameScene.instance.saveGame();
    }
	
	/**
	 * Shows the end text centred and waits for any key, redrawing every 500 ms, then stops the
	 * scene.
	 */
	final void showTheEnd() {
		MainCanvas.fillBackground(GameScene.instance.g, 0);
        String message = Text.texts[3];
        int textX = (Settings.screenWidth - message.length() * MainCanvas.fontCharWidth) / 2;
        int textY = Settings.screenHeight / 2;
        GameScene.instance.redraw();

        while(GameScene.instance.getKeys() == 0) {
        	GameScene.instance.g.setColor(255, 255, 255);
            TextRenderer.drawAligned(GameScene.instance.g, message, textX, textY, 0);
            GameScene.instance.flushCanvas();
            MainCanvas.sleep(500);
        }

        GameScene.instance.stop(true);
    }


	/**
	 * While locked, text commands skip every wait for a key.
	 */
	final void setAutoText() {
		boolean locked = this.enabled;
        GameScene.instance.keysLocked = locked;
	}
	
	final void fadeOutIn() {
		fadeOutScreen(5);
		fadeInScreen(5);
	}
	
	final void waitMillis() {
		MainCanvas.sleep(value);
	}
	
	final void setNumberText() {
	    boolean titleOrLabel = enabled;      // true=title, false=subLabel
	    int targetId = value;
	    
	    // Convert the int to a String.
	    String content = new StringBuffer(String.valueOf(speed)).toString();

	    Hero target = GameMIDlet.instance.screen.findById(targetId);

	    if (target == null) {
	    	return;
	    }

	    if (titleOrLabel) {
	    	target.setTitle(content);
	    } else {
	    	target.setSubLabel(content);
	    }
	}

	final void setHeroLevel() {
		int id = value;
        int level = speed;
        Hero actor = GameMIDlet.instance.screen.findById(id);
        if(actor == null) {
            return;
        }
        
        actor.setTagList(new Vector());
        UnitDataLoader.applyLevelStats(actor, level);
	}

	final void setPartyFlag() {
        boolean addPartyMode = this.enabled;
        int unitId = this.value;

        if(addPartyMode) {
        	GameMIDlet.instance.world.addId(unitId);
        } else {
        	GameMIDlet.instance.world.removeId(unitId);
        }
	}

	/**
	 * Runs move steps for an actor, each one finishing its movement before the next. The actor's
	 * own cell is cleared first so it does not block itself, and its final cell is occupied again
	 * at the end.
	 */
	private void runSequence(Actor actor, Vector vector) {
		MoveStep t;
		boolean alert = this.wait;

		actor.map.baseLayer[actor.row][actor.col] = 0;

		for (int i = 0; i < vector.size(); i++) {
			t = (MoveStep) vector.elementAt(i);
			switch (t.kind) {
				case 0: // MOVE_UP
					if (actor.tryMoveUp(alert)) {
						runMoveUp(actor);
					}
					break;

				case 1: // MOVE_DOWN
					if (actor.tryMoveDown(alert)) {
						runMoveDown(actor);
					}
					break;

				case 2: // MOVE_LEFT
					if (actor.tryMoveLeft(alert)) {
						runMoveLeft(actor);
					}
					break;

				case 3: // MOVE_RIGHT
					if (actor.tryMoveRight(alert)) {
						runMoveRight(actor);
					}
					break;

				case 4: // RANDOM MOVE
					// nextInt() % 10 ranges from -9 to 9, and only 0, 3, 6 and 9 move the actor,
					// so most draws leave it in place.
					runDirection(actor, GameScene.random.nextInt() % 10);
					break;

				case 5: // CHASE
					if (!(actor instanceof PieceMover)) {
						if (GameScene.instance.hero.row < actor.row) {
							if (actor.tryMoveUp(alert)) {
								runMoveUp(actor);
							}
						} else if (GameScene.instance.hero.row > actor.row) {
							if (actor.tryMoveDown(alert)) {
								runMoveDown(actor);
							}
						} else if (GameScene.instance.hero.col < actor.col) {
							if (actor.tryMoveLeft(alert)) {
								runMoveLeft(actor);
							}
						} else if (GameScene.instance.hero.col > actor.col) {
							if (actor.tryMoveRight(alert)) {
								runMoveRight(actor);
							}
						}
					}
					break;

				case 6: // AVOID
					if (!(actor instanceof PieceMover)) {
						if (GameScene.instance.hero.row > actor.row) {
							if (actor.tryMoveUp(alert)) {
								runMoveUp(actor);
							}
						} else if (GameScene.instance.hero.row < actor.row) {
							if (actor.tryMoveDown(alert)) {
								runMoveDown(actor);
							}
						} else if (GameScene.instance.hero.col >= actor.col) {
							if (actor.tryMoveLeft(alert)) {
								runMoveLeft(actor);
							}
						} else if (GameScene.instance.hero.col <= actor.col) {
							if (actor.tryMoveRight(alert)) {
								runMoveRight(actor);
							}
						}
					}
					break;

				case 7: // step in the actor's direction
					// runDirection maps 0 to down and 3 to up, the reverse of case 8 and
					// playDirectionFrames; 6 and 9 are swapped as well.
					runDirection(actor, actor.direction);
					break;

				case 8: { // step in the actor's direction, alternate mapping
					int direction = actor.direction;
					boolean busyAlert = this.wait;
					// busy is held for the whole step and released even when the move is refused.
					actor.busy = true;
					switch (direction) {
						case 0:
							if (actor.tryMoveUp(busyAlert)) {
								runMoveUp(actor);
							}
							break;
						case 3:
							if (actor.tryMoveDown(busyAlert)) {
								runMoveDown(actor);
							}
							break;
						case 6:
							if (actor.tryMoveRight(busyAlert)) {
								runMoveRight(actor);
							}
							break;
						case 9:
							if (actor.tryMoveLeft(busyAlert)) {
								runMoveLeft(actor);
							}
							break;
					}
					actor.busy = false;
					break;
				}

				case 9: // MOVE_TO
					actor.moveTo(t.col, t.row);
					break;

				case 10: // DELAY_TIMER
					try {
						Thread.sleep(t.value);
					} catch (Exception e) {
					}
					break;

				case 11: // FACE_UP
					actor.faceUp();
					break;

				case 12: // FACE_LEFT
					actor.faceLeft();
					break;

				case 13: // FACE_DOWN
					actor.faceDown();
					break;

				case 14: // FACE_RIGHT
					actor.faceRight();
					break;

				case 15: // SET_DELAY
					actor.setDelay(t.value);
					break;

				case 16: // SET_SPEED
					actor.setSpeed(t.value);
					break;

				case 17:
					actor.loadSheet(null, 3, 4);
					break;
			}

			actor.ensureVisible();
			GameScene.instance.updateNpcs();
		}

		actor.occupy(actor.col, actor.row);
	}

	/**
	 * Advances the move frame by frame until upActive drops, updating the other events each frame.
	 */
	private static void runMoveUp(Actor actor) {
		while (actor.upActive) {
			actor.updateUp();
			GameScene.instance.updateNpcs();
		}
	}

	private static void runMoveDown(Actor actor) {
		while (actor.downActive) {
			actor.updateDown();
			GameScene.instance.updateNpcs();
		}
	}

	private static void runMoveLeft(Actor actor) {
		while (actor.leftActive) {
			actor.updateLeft();
			GameScene.instance.updateNpcs();
		}
	}

	private static void runMoveRight(Actor actor) {
		while (actor.rightActive) {
			actor.updateRight();
			GameScene.instance.updateNpcs();
		}
	}

	/**
	 * The direction codes here are 0 down, 3 up, 6 left and 9 right.
	 */
	private void runDirection(Actor actor, int i) {
		boolean baseline = this.wait;
		actor.busy = true;

		switch (i) {
			case 0:
				if (actor.tryMoveDown(baseline)) {
					runMoveDown(actor);
				}
				break;

			case 3:
				if (actor.tryMoveUp(baseline)) {
					runMoveUp(actor);
				}
				break;

			case 6:
				if (actor.tryMoveLeft(baseline)) {
					runMoveLeft(actor);
				}
				break;

			case 9:
				if (actor.tryMoveRight(baseline)) {
					runMoveRight(actor);
				}
				break;
		}

		actor.busy = false;
	}
	
	
	
	/**
	 * Draws the loading image and a pulsing caption for the given number of frames, 33 ms each.
	 */
	public static void showLoadingScreen(int frames) {
		int currentR = 255, currentG = 255, currentB = 255;
		Image img = null;

		try {
		    img = Image.createImage("/images/loading.png");
		} catch (IOException e) {
		    e.printStackTrace();
		}

		int baseX = Settings.getScreenWidth() / 2;
		int baseY = Settings.getScreenHeight() / 2;
		int textY = Settings.getScreenHeight() - TextRenderer.getLineHeight();

		for(int i = 0; i < frames; ++i) {
		    MainCanvas.fillBackground(GameScene.instance.g, 0);
		    if(img != null) {
		        GameScene.instance.g.drawImage(img, baseX, baseY, 3);
		    }

		    GameScene.instance.g.setColor(currentR, currentG, currentB);
		    TextRenderer.drawAligned(GameScene.instance.g, Text.texts[33], baseX, textY, 3);
		    // Each frame keeps 3/4 of the brightness and resets once it falls below 125. The
		    // caption shows 255, 190, 142, then 255 again, a three-frame pulse.
		    currentR = currentR / 2 + currentR / 4;
		    currentG = currentG / 2 + currentG / 4;
		    currentB = currentB / 2 + currentB / 4;
		    if(currentR < 125) {
		        currentR = currentG = currentB = 255;
		    }

		    GameScene.instance.flushCanvas();
		    MainCanvas.sleep(33);
		}

		System.gc();
	}
	
	
	
	/**
	 * Fades from the mask colour back to the scene. Frame i draws the overlay 5 - i times over a
	 * fresh scene, from 5 layers down to 1, then a clean frame follows.
	 */
	public static void fadeInScreen(int frames) {
		
        fillArray(GameScene.instance.backgroundPixels, GameScene.instance.colorMask);
        
        for (int i = 0; i < 5; i++) {
        	
        	GameScene.instance.drawFrame();
 
            for (int j = i; j < 5; j++)
            	drawBuffer(0, 0, GameScene.instance.g, GameScene.instance.backgroundPixels);
            GameScene.instance.flushCanvas();
 
            MainCanvas.sleep(33);
        }
 
        GameScene.instance.drawFrame();
        GameScene.instance.flushCanvas();
    }

    // 閃爍動畫
    public static void showFlashEffect(int count, int bgColor) {

        fillArray(GameScene.instance.backgroundPixels, bgColor);

        for (int i = 0; i < 10; i++) {
        	GameScene.instance.drawFrame();
 
            for (int j = i; j < 10; j++) 
            	drawBuffer(0, 0, GameScene.instance.g, GameScene.instance.backgroundPixels);
            GameScene.instance.flushCanvas();

            MainCanvas.sleep(33);
        }
 
        GameScene.instance.drawFrame();
        GameScene.instance.flushCanvas();
    }

    /**
     * Frame i stacks i more layers without redrawing the scene, so the overlay builds on what is
     * already there. The screen is then cleared to black.
     */
    public static void fadeOutScreen(int frames) {
        fillArray(GameScene.instance.backgroundPixels, GameScene.instance.colorMask);
 
        for (int i = 0; i < frames; i++) {
            for (int j = 0; j < i; j++)
            	drawBuffer(0, 0, GameScene.instance.g, GameScene.instance.backgroundPixels);
            
            GameScene.instance.flushCanvas();
            MainCanvas.sleep(33);
        }
 
        MainCanvas.fillBackground(GameScene.instance.g, 0);
        GameScene.instance.flushCanvas();
    }

    /**
     * Only the first pixel is checked, so callers must keep the whole buffer one colour. The array
     * must not be empty.
     */
    public static void fillArray(int[] pixels, int v) {
        if (pixels[0] != v) {
            for (int i = pixels.length - 1; i >= 0; i--) 
            	pixels[i] = v;
        }
    }
    
    /**
     * With a scan length of 1, each row starts one element after the previous one, which gives a
     * correct picture only because the buffers are one colour. Alpha is applied.
     */
    public static void drawBuffer(int x, int y, Graphics g, int[] pixels) {
        g.drawRGB(pixels, 0, 1, x, y, BattleHost.SCREEN_WIDTH, BattleHost.SCREEN_HEIGHT, true);
    }
	
	
	static {
		new StringBuffer();
	}
	
	
	/**
	 * Draws the page of text from startIndex up to endIndex and returns true once every talk row
	 * is full. A '/' starts a control code: r, y, b, g, w or o set a text colour, e starts a new
	 * row, and f is followed by six hex digits for the background colour.
	 */
	private boolean drawRichTextSimple(String text, Graphics g, Image portrait, int x, int startIndex, int endIndex, int lineLength, int position) {
		
		String textToDraw = text;
	    boolean finish = false;
	    int row = 0;
	    int col = 0;
	    int[] rowY = GameScene.instance.line_y;
	    int[] rowBuffer = GameScene.instance.cache;

	    // Every row holds lineLength characters except the last, which holds one fewer.
	    for(int i = 0; i < rowBuffer.length; ++i) {
	        rowBuffer[i] = lineLength;
	        if(i == rowBuffer.length - 1) {
	        	--rowBuffer[i];
	        }
	    }

	    int fontSize = MainCanvas.fontCharWidth;
	    int portraitSlot = position;

	    GameScene.instance.drawFrame();
	    if(portrait != null) {
	        int pAnchor = 0;
	        int pX = 0;
	        int pY = 0;
	        // Slot 0 puts the portrait bottom-left, 1 bottom-centre and 2 bottom-right. Any other
	        // slot draws it at the top-left corner.
	        if(portraitSlot == 0) {
	            pAnchor = Graphics.TOP | Graphics.LEFT;
	            pX = 0;
	            pY = BattleHost.SCREEN_HEIGHT - portrait.getHeight();
	        } else if(portraitSlot == 1) {
	            pAnchor = Graphics.HCENTER | Graphics.VCENTER;
	            pX = BattleHost.CENTER_X;
	            // With a centre anchor, placing the centre half the height above the bottom puts
	            // the portrait's bottom edge on the screen edge.
	            pY = BattleHost.SCREEN_HEIGHT - (portrait.getHeight() >>> 1);
	        } else if(portraitSlot == 2) {
	            pAnchor = Graphics.TOP | Graphics.RIGHT;
	            pX = BattleHost.SCREEN_WIDTH;
	            pY = BattleHost.SCREEN_HEIGHT - portrait.getHeight();
	        }

	        GameScene.instance.g.drawImage(portrait, pX, pY, pAnchor);
	    }

	    drawBackground(0, GameScene.instance.talkBarY);

	    for(int i = startIndex; i < endIndex; ++i) {
	        char c = textToDraw.charAt(i);
	        String line;
	        if(c == 47) {
	            ++i;
	            char cmd = textToDraw.charAt(i);
	            if(cmd == 114) {
	            	GameScene.instance.setTextColor(204, 51, 51);
	            } else if(cmd == 121) {
	            	GameScene.instance.setTextColor(255, 255, 0);
	            } else if(cmd == 98) {
	            	GameScene.instance.setTextColor(0, 51, 153);
	            } else if(cmd == 103) {
	            	GameScene.instance.setTextColor(102, 102, 102);
	            } else if(cmd == 119) {
	            	GameScene.instance.setTextColor(255, 255, 255);
	            } else if(cmd == 111) {
	            	GameScene.instance.setTextColor(58, 60, 39);
	            } else if(cmd == 101) {
	                ++row;
	                col = 0;
	            } else if(cmd == 102) {
	                ++i;
	                line = textToDraw.substring(i, i + 1);
	                // Each channel takes two hex digits: "/fFF8000" sets red 255, green 128 and
	                // blue 0.
	                GameScene.instance.bgRed = (Integer.parseInt(line, 16) << 4) + Integer.parseInt(textToDraw.substring(i + 1, i + 2), 16);
	                i += 2;
	                line = textToDraw.substring(i, i + 1);
	                GameScene.instance.bgGreen = (Integer.parseInt(line, 16) << 4) + Integer.parseInt(textToDraw.substring(i + 1, i + 2), 16);
	                i += 2;
	                line = textToDraw.substring(i, i + 1);
	                GameScene.instance.bgBlue = (Integer.parseInt(line, 16) << 4) + Integer.parseInt(textToDraw.substring(i + 1, i + 2), 16);
	                ++i;
	                GameScene.instance.g.setColor(GameScene.instance.bgRed, GameScene.instance.bgGreen, GameScene.instance.bgBlue);
	            }
	        } else if(row < MainCanvas.talkLineCount) {
	            if(row < MainCanvas.talkLineCount) {
	                // Characters past the last row are not drawn, but they still set finish.
	                TextRenderer.drawChar(g, textToDraw.charAt(i), x + col * fontSize, rowY[row]);
	                ++col;
	                if(col >= rowBuffer[row]) {
	                    ++row;
	                    col = 0;
	                }
	            }

	            if(row >= MainCanvas.talkLineCount) {
	                finish = true;
	            }
	        } else if(row >= MainCanvas.talkLineCount) {
	            finish = true;
	        }
	    }

	    return finish;
	}
	
	/**
	 * Uses the same parser as drawRichTextSimple; the portrait is drawn inside the talk bar at its
	 * left edge.
	 */
	private boolean drawRichTextSidePortrait(String text, Graphics g, Image portrait, int x, int startIndex, int endIndex, int lineLength) {
		
		String textToDraw = text;
	    boolean finish = false;
	    int row = 0;
	    int col = 0;
	    int[] rowY = GameScene.instance.line_y;
	    int[] rowBuffer = GameScene.instance.cache;

	    for(int i = 0; i < rowBuffer.length; ++i) {
	        rowBuffer[i] = lineLength;
	        if(i == rowBuffer.length - 1) {
	        	--rowBuffer[i];
	        }
	    }

	    int fontSize = MainCanvas.fontCharWidth;

	    GameScene.instance.drawFrame();
	    drawBackground(0, GameScene.instance.talkBarY);
	    if(portrait != null) {
	        GameScene.instance.g.drawImage(portrait, 4, GameScene.instance.talkBarY + 3, 0);
	    }
	    GameScene.instance.g.setColor(0xFFFFFF);

	    for(int i = startIndex; i < endIndex; ++i) {
	        char c = textToDraw.charAt(i);
	        String line;
	        if(c == 47) {
	            ++i;
	            char cmd = textToDraw.charAt(i);
	            if(cmd == 114) {
	            	GameScene.instance.setTextColor(204, 51, 51);
	            } else if(cmd == 121) {
	            	GameScene.instance.setTextColor(255, 255, 0);
	            } else if(cmd == 98) {
	            	GameScene.instance.setTextColor(0, 51, 153);
	            } else if(cmd == 103) {
	            	GameScene.instance.setTextColor(102, 102, 102);
	            } else if(cmd == 119) {
	            	GameScene.instance.setTextColor(255, 255, 255);
	            } else if(cmd == 111) {
	            	GameScene.instance.setTextColor(58, 60, 39);
	            } else if(cmd == 101) {
	                ++row;
	                col = 0;
	            } else if(cmd == 102) {
	                ++i;
	                line = textToDraw.substring(i, i + 1);
	                GameScene.instance.bgRed = (Integer.parseInt(line, 16) << 4) + Integer.parseInt(textToDraw.substring(i + 1, i + 2), 16);
	                i += 2;
	                line = textToDraw.substring(i, i + 1);
	                GameScene.instance.bgGreen = (Integer.parseInt(line, 16) << 4) + Integer.parseInt(textToDraw.substring(i + 1, i + 2), 16);
	                i += 2;
	                line = textToDraw.substring(i, i + 1);
	                GameScene.instance.bgBlue = (Integer.parseInt(line, 16) << 4) + Integer.parseInt(textToDraw.substring(i + 1, i + 2), 16);
	                ++i;
	                GameScene.instance.g.setColor(GameScene.instance.bgRed, GameScene.instance.bgGreen, GameScene.instance.bgBlue);
	            }
	        } else if(row < MainCanvas.talkLineCount) {
	            if(row < MainCanvas.talkLineCount) {
	                TextRenderer.drawChar(g, textToDraw.charAt(i), x + col * fontSize, rowY[row]);
	                ++col;
	                if(col >= rowBuffer[row]) {
	                    ++row;
	                    col = 0;
	                }
	            }

	            if(row >= MainCanvas.talkLineCount) {
	                finish = true;
	            }
	        } else if(row >= MainCanvas.talkLineCount) {
	            finish = true;
	        }
	    }

	    return finish;
	}
	
	/**
	 * The talk bar is drawn only while setTalkBox has made it visible.
	 */
	private static void drawBackground(int x, int y) {
		if (GameScene.instance.visible) {
			GameScene.instance.g.drawImage(GameScene.instance.talkBar, x, y, 0);
		}
	}
	
	// sleeps for the rest of a 33 ms frame started at frameStart
	private static void syncFrame(long frameStart) {
		long elapsed = System.currentTimeMillis() - frameStart;
		if (elapsed < 33L) {
			MainCanvas.sleep((int) (33L - elapsed));
		}
	}
	
}
