/*
 * Loads one map from binary resources and builds a MapData from it: header values, three tile
 * sheets and tiled layers, a byte grid, and a stream of event opcodes. loadMap finds the map by
 * walking an index of id and length records, then hands the same stream to readLayers and
 * loadMapEvents in that order, because the layer bytes come before the event stream. loadMapEvents
 * works like a small builder: opcodes create events, pages, actions and numbered queues in MapData
 * fields, and later opcodes attach whichever was made most recently, so the order in the file
 * decides the structure. readPage, readCommand and readMoveStep each decode one record whose
 * layout depends on a leading flag or kind. Read errors are printed and swallowed, so callers may
 * get partly filled objects.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public class MapLoader extends ReaderBase {

	static {
		new Hashtable();
	}
	
	/**
	 * Returns null when the id is not in its file or when reading the index throws. For example,
	 * map 23 is looked up in "/d_map.dat2". Errors inside readLayers or loadMapEvents are caught
	 * there, so the map is still returned.
	 */
	public static MapData loadMap(int m){
		// map data is split over files holding ten maps each
		DataInputStream input = new DataInputStream(
				MapLoader.class.getResourceAsStream("/d_map.dat" + (m / 10))
				);
		try {
			if (input.available() > 0) {
				// The file holds count entries, each an id, a byte length, and then that many
				// bytes of map body.
				int count = input.readInt();
				for (; count > 0; count--) {
					int mid = input.readInt();
					int offset = input.readInt();
					
					if (mid == m) {
						MapData data = new MapData();
						data.mapId = mid;
						// Reads and discards a string only so the stream stays aligned.
						readString(input);
						data.tileImageNames = new String[input.readInt()];
						for (int i = 0; i < data.tileImageNames.length; i++){
							data.tileImageNames[i] = readString(input);
						}
						// Each row has seven ints but only the first five come from the file, so
						// columns 5 and 6 start at zero. Column 0 is the static tile later passed
						// to createAnimatedTile.
						data.animsLayer1 = new int[input.readInt()][7];
						for (int i = 0; i < data.animsLayer1.length; i++){
							for (int j = 0; j < 5; j++){
								data.animsLayer1[i][j] = input.readInt();
							}
						}
						data.animsLayer2 = new int[input.readInt()][7];
						for (int i = 0; i < data.animsLayer2.length; i++){
							for (int j = 0; j < 5; j++){
								data.animsLayer2[i][j] = input.readInt();
							}
						}
						data.animsLayer3 = new int[input.readInt()][7];
						for (int i = 0; i < data.animsLayer3.length; i++){
							for (int j = 0; j < 5; j++){
								data.animsLayer3[i][j] = input.readInt();
							}
						}
						data.layoutMode = input.readInt();
						// These are the map size in tiles, used as the column and row counts of
						// each TiledLayer.
						data.tileWidth = input.readInt();
						data.tileHeight = input.readInt();
						// Read and discarded to keep alignment.
						input.readInt();
						int length = input.readInt();
						// When the count is zero, neither encounter array is assigned here.
						// Otherwise ids and weights are two parallel arrays of the same length,
						// read one after the other.
						if (length > 0) {
							data.encounterIds = new int[length];
							for (int i = 0; i < length; i++){
								data.encounterIds[i] = input.readInt();
							}
							data.encounterWeights = new int[length];
							for (int i = 0; i < length; i++){
								data.encounterWeights[i] = input.readInt();
							}
						}
						data.encounterStepBase = input.readInt();
						data.encounterStepRandom = input.readInt();
						data.bgmName = readString(input);
						readLayers(input, data);
						loadMapEvents(input, data);
						input.close();
						return data;
					}
					// Jumps over a non-matching body straight to the next entry's id, so entries
					// are searched in file order without parsing them.
					input.skipBytes(offset);
				}
			}
			input.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return null;
	}

	private static void readLayers(DataInputStream input, MapData data) {
		try {
			// Needs at least three tile image names. With fewer, the index fails and the catch
			// below prints it, leaving the layers unset.
			data.tileSheet0 = GameScene.loadImage("/img_midat", data.tileImageNames[0]);
			data.tileSheet1 = GameScene.loadImage("/img_midat", data.tileImageNames[1]);
			data.tileSheet2 = GameScene.loadImage("/img_midat", data.tileImageNames[2]);

			// Each layer has 16x16 pixel cells on a grid of tileWidth columns by tileHeight rows.
			data.groundLayer = new TiledLayer(data.tileWidth, data.tileHeight, data.tileSheet0, 16, 16);
			data.objectLayer = new TiledLayer(data.tileWidth, data.tileHeight, data.tileSheet1, 16, 16);
			data.topLayer = new TiledLayer(data.tileWidth, data.tileHeight, data.tileSheet2, 16, 16);

			int i;
			// Pixel size is tiles times 16. For example, 20 tiles wide gives a width of 320.
			data.width = data.tileWidth << 4;
			data.height = data.tileHeight << 4;
			// overlayLayer is only allocated here, with every cell zero. baseLayer is filled
			// below, indexed as [row][column].
			data.overlayLayer = new int[data.tileHeight][data.tileWidth];
			data.baseLayer = new int[data.tileHeight][data.tileWidth];

			// Animated tiles are made in file order, so by the TiledLayer API the n-th row becomes
			// animated index -n (-1, -2, ...), which the cell data can then refer to.
			for (i = 0; i < data.animsLayer1.length; i++){
				data.groundLayer.createAnimatedTile(data.animsLayer1[i][0]);
			}
			for (i = 0; i < data.animsLayer2.length; i++){
				data.objectLayer.createAnimatedTile(data.animsLayer2[i][0]);
			}
			for (i = 0; i < data.animsLayer3.length; i++){
				data.topLayer.createAnimatedTile(data.animsLayer3[i][0]);
			}
			for (int y = 0; y < data.tileHeight; y++) {
				for (int x = 0; x < data.tileWidth; x++) {
					// readByte is signed, so stored values above 127 come back negative.
					data.baseLayer[y][x] = input.readByte();
				}
			}

			// The cells of the three layers follow in the fixed order ground, object, top.
			MapData.readMapLayer(data.tileWidth, data.tileHeight, input, data.groundLayer);
			MapData.readMapLayer(data.tileWidth, data.tileHeight, input, data.objectLayer);
			MapData.readMapLayer(data.tileWidth, data.tileHeight, input, data.topLayer);
		}
		catch (Exception ex2) {
			System.err.println("Map.loadMapImage() Map's DataInputStream err!!");
			ex2.printStackTrace();
		}
	}

	private static void loadMapEvents(DataInputStream input, MapData data) {
		try {
			// The event stream starts with the number of opcodes. An opcode not listed below
			// consumes only its own type int.
			for (int count = input.readInt(); count >= 1; count--) {
				int eventType = input.readInt();
				
				switch (eventType) {
					case 2:
						// The false value is always overwritten by the read that follows.
						boolean dig = false;
						int r = input.readInt();
						dig = input.readBoolean();
						int rid = input.readInt();
						// When the flag is set, the action takes the move, effect and wait queues
						// at index rid, which earlier opcodes 113-115 and 119-121 must have built.
						// Otherwise those arguments are null.
						if (dig) {
							data.action = new Action(
									new int[] { r }, 
									data.moveQueues[rid], 
									data.effectQueues[rid], 
									data.waitQueues[rid], 
									2);
						} else {
							data.action = new Action(
									new int[] { r }, 
									null, 
									null, 
									null, 2);
						}
						break;
					case 3:
						String ss0,ss1,ss2,ss3,ss4,ss5;
						ss0 = readString(input);
						ss1 = readString(input);
						ss2 = readString(input);
						ss3 = readString(input);
						ss4 = readString(input);
						ss5 = readString(input);
						int cc = input.readInt();
						int uncc = input.readInt();
						// Uses the item list built by opcodes 108 and 109 before this one.
						data.action = new Action(
								data.pendingEvents, 
								ss0, 
								ss1, 
								ss2, 
								ss3, 
								ss4, 
								ss5, 
								cc, uncc, 3);
						break;
					case 9:
						// Java evaluates arguments left to right, so the int is read before the
						// two booleans. This matches the file layout.
						data.action = new Action(
								data.currentEvent, 
								input.readInt(), 
								input.readBoolean(), 
								input.readBoolean());
						break;
					case 19: {
						int gid = input.readInt();
						String str0 = readString(input);
						String str1 = readString(input);
						String str2 = readString(input);
						int v0 = input.readInt();
						int v1 = input.readInt();
						// Combines the three queues at index gid, which opcodes 110-112 and
						// 116-118 fill.
						data.action = new Action(
								data.pendingQueues[gid], 
								data.spriteQueues[gid], 
								data.actorQueues[gid], 
								str0, 
								str1, 
								str2, 
								v0, v1, 19);
						break;
					}
					case 37: {
						int sid = input.readInt();
						int subType = input.readInt();
						// The subtype decides what follows: 0-4 carry two ints, 5 and 7 carry one
						// int, and 6 carries two strings. Any other subtype reads nothing more and
						// leaves data.action as it was.
						switch (subType) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4: {
								int p0 = input.readInt();
								int p1 = input.readInt();
								data.action = new Action(
										new Trigger(data.moveQueues[sid], data.effectQueues[sid], p0, p1, subType), 37);
								break;
							}
							case 5:
							case 7: {
								int p0 = input.readInt();
								data.action = new Action(
										new Trigger(data.moveQueues[sid], data.effectQueues[sid], p0, subType), 37);
								break;
							}
							case 6: {
								String t0 = readString(input);
								String t1 = readString(input);
								data.action = new Action(
										new Trigger(data.moveQueues[sid], data.effectQueues[sid], t0, t1, 6), 37);
								break;
							}
						}
						break;
					}
					case 100:
						// The three ints are read left to right as the constructor arguments. The
						// event becomes the current target for opcodes 101, 102 and 104.
						data.event = new MapEvent(data, input.readInt(), input.readInt(), input.readInt());
						break;
					case 101:
						data.events.addElement(data.event);
						break;
					case 102:
						switch (input.readInt()) {
							case 0:
								// Mode 1 passes the move-step list built by opcodes 103 and 107
								// into the page. Mode 0 passes none.
								data.page = readPage(input, data.event, null);
								break;
							case 1:
								data.page = readPage(input, data.event, data.currentEvent);
								break;
						}
						break;
					case 103:
						data.currentEvent = new Vector();
						break;
					case 104:
						// Attaches the most recently read page to the current event.
						data.event.children.addElement(data.page);
						break;
					case 105:
						// Actions are first held in data.action, then placed by opcode 106 into
						// the page or by 116-121 into a numbered queue.
						data.action = readCommand(input);
						break;
					case 106:
						data.page.list.addElement(data.action);
						break;
					case 107:
						data.currentEvent.addElement(readMoveStep(input));
						break;
					case 108:
						data.pendingEvents = new Vector();
						break;
					case 109:
						data.pendingEvents.addElement(ItemTable.getItem(input.readInt()));
						break;
					case 110:
						// Opcodes 110-115 replace the queue at the given index with an empty one.
						// Opcodes 116-121 append the current action to a queue that must already
						// exist.
						data.pendingQueues[input.readInt()] = new Vector();
						break;
					case 111:
						data.spriteQueues[input.readInt()] = new Vector();
						break;
					case 112:
						data.actorQueues[input.readInt()] = new Vector();
						break;
					case 113:
						data.moveQueues[input.readInt()] = new Vector();
						break;
					case 114:
						data.effectQueues[input.readInt()] = new Vector();
						break;
					case 115:
						data.waitQueues[input.readInt()] = new Vector();
						break;
					case 116:
						data.pendingQueues[input.readInt()].addElement(data.action);
						break;
					case 117:
						data.spriteQueues[input.readInt()].addElement(data.action);
						break;
					case 118:
						data.actorQueues[input.readInt()].addElement(data.action);
						break;
					case 119:
						data.moveQueues[input.readInt()].addElement(data.action);
						break;
					case 120:
						data.effectQueues[input.readInt()].addElement(data.action);
						break;
					case 121:
						data.waitQueues[input.readInt()].addElement(data.action);
						break;
					default:
						break;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the page even if reading fails partway, with later fields left at their defaults.
	 */
	private static EventPage readPage(DataInputStream input, MapEvent list, Vector checks) {
		EventPage option = new EventPage();

		try {
			option.owner = list;
			option.items = checks;
			// When this flag is false, the extended block is absent from the file and those fields
			// are not set.
			boolean isSkip = input.readBoolean();
			option.mode = input.readInt();
			option.targetA = input.readInt();
			option.targetB = input.readInt();
			option.param1 = input.readInt();
			option.param2 = input.readInt();
			option.param3 = input.readInt();
			// The index is the number of pages the event already has, so it equals the page's
			// position if opcode 104 appends it before another page is read.
			option.index = list.children.size();
			if (isSkip) {
				option.textId = input.readInt();
				option.textId2 = input.readInt();
				option.choiceCount = input.readInt();
				option.flagA = input.readBoolean();
				option.flagB = input.readBoolean();
				option.label = readString(input);
				option.labelIndex = input.readInt();
				option.flagC = input.readBoolean();
				option.flagD = input.readBoolean();
				option.flagE  = input.readBoolean();
				option.flagF  = input.readBoolean();
				option.flagG  = input.readBoolean();
				option.flagH  = input.readBoolean();
				option.extraA = input.readInt();
				option.extraB = input.readInt();
			} 
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return option;
	}

	/**
	 * The kind decides which fields follow. Kinds not listed read nothing more, and a failed read
	 * returns the action partly filled.
	 */
	private static Action readCommand(DataInputStream input) {
		Action action = new Action();
		try {
			action.kind = input.readInt();
			
			switch (action.kind) {
				case 0:
					action.value = input.readInt();
					action.speed = input.readInt();
					action.duration = input.readInt();
					action.position = input.readInt();
					action.enabled = input.readBoolean();
					action.wait = input.readBoolean();
					
					break;
				case 1:
					action.text = readString(input);
					action.label = readString(input);
					action.value = input.readInt();
					
					break;
				case 13:
					int frameId = input.readInt();
					action.value = input.readInt();
					
					action.enabled = input.readBoolean();
					action.wait = input.readBoolean();
					action.speed = input.readInt();
					// Needs GameScene.instance and its ds table to exist, since the frame entry is
					// looked up while the map loads.
					action.frameInfo = GameScene.instance.ds.getEntry(frameId);
					// If Action has not set troopIds, it defaults to five entries of 150.
					if (action.troopIds == null){
						action.troopIds = new int[]{
								150,
								150,
								150,
								150,
								150,
						};
					}
					Image image = GameScene.loadImage("/img_aedat", action.frameInfo.imageName);
					// Frames are laid out side by side across the image. For example, a 240 pixel
					// wide image with 4 frames gives 60 pixel frames at the image's full height.
					int frameNum = image.getWidth() / action.frameInfo.frameCount;
					action.sprite = new Sprite(
							image, 
							frameNum, 
							image.getHeight());
					
					break;
				case 4:
					action.text = readString(input);
					
					break;
				case 8:
				case 11:
					action.value = input.readInt();
					action.enabled = input.readBoolean();
					
					break;
				case 12:
					action.value = input.readInt();
					action.text = readString(input);
					
					break;
				case 14:
					action.value = input.readInt();
					action.text = readString(input);
					action.speed = input.readInt();
					
					break;
				case 5:
				case 34:
					action.enabled = input.readBoolean();
					action.value = input.readInt();
					
					break;
				case 16:
					action.enabled = input.readBoolean();
					action.value = input.readInt();
					action.speed = input.readInt();
					
					break;
				case 7:
				case 25:
				case 26:
					action.value = input.readInt();
					action.speed = input.readInt();
					action.duration = input.readInt();
					action.position = input.readInt();
					action.count = input.readInt();
					
					break;
				case 6:
					action.value = input.readInt();
					action.enabled = input.readBoolean();
					
					break;
				case 15:
					action.value = input.readInt();
					action.enabled = input.readBoolean();
					action.speed = input.readInt();
					action.duration = input.readInt();
					
					break;
				case 22:
					action.value = input.readInt();
					
					break;
				case 41:
					action.enabled = input.readBoolean();
					
					break;
				case 17:
					action.text = readString(input);
					action.value = input.readInt();
					action.speed = input.readInt();
					
					break;
				case 18:
					action.value = input.readInt();
					
					break;
				case 21:
				case 44:
					action.value = input.readInt();
					
					break;
				case 23:
				case 24:
					action.value = input.readInt();
					action.speed = input.readInt();
					action.duration = input.readInt();
					
					break;
				case 42:
					action.value = input.readInt();
					action.speed = input.readInt();
					
					break;
				case 30:
					action.text = readString(input);
					
					break;
				case 27:
					action.text = readString(input);
					action.value = input.readInt();
					action.speed = input.readInt();
					action.duration = input.readInt();
					action.position = input.readInt();
					action.count = input.readInt();
					action.timeout = input.readInt();
					
					break;
				case 39:
					action.enabled = input.readBoolean();
					
					break;
				case 20:
					action.enabled = input.readBoolean();
					
					break;
				case 47:
					action.value = input.readInt();
					action.speed = input.readInt();
					
					break;
				case 46:
					action.enabled = input.readBoolean();
					action.value = input.readInt();
					action.speed = input.readInt();
					
					break;
				case 35:
					action.value = input.readInt();
					
					break;
				case 48:
					action.value = input.readInt();
					action.enabled = input.readBoolean();
					
					break;
				case 45:
					action.text = readString(input);
					action.label = readString(input);
					action.value = input.readInt();
					action.speed = input.readInt();
					
					break;
				default:
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return action;
	}

	/**
	 * Kinds 0-8, and any unlisted kind, carry no data. Kind 9 carries a column and a row, and
	 * kinds 10, 15 and 16 carry one int.
	 */
	public static MoveStep readMoveStep(DataInputStream input) {
		MoveStep step = new MoveStep();
		try {
			step.kind = input.readInt();
			switch (step.kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				default:
					break;
				case 15:
				case 16:
					step.value = input.readInt();
					break;
				case 9:
					step.col = input.readInt();
					step.row = input.readInt();
					break;
				case 10:
					step.value = input.readInt();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return step;
	}

}
