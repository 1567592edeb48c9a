/*
 * Looks up battle data by id in two resources that share one layout: a record count, then records
 * of id, byte size and body. getTroop parses the matching body of /d_p.dat into a Troop or returns
 * null. getBattleEvents parses the matching body of /d_fe.dat into a Vector of BattleEvent
 * conditions, each carrying GameEffect actions constructed with the given FightScene. Both methods
 * scan from the start on every call, skip non-matching bodies by size, and close the stream in
 * finally.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class TroopTable extends ReaderBase {
	private static Class anchorClass;

	static {
		new Vector();
	}

	private static Troop readTroop(DataInputStream dis, int id) {
		try {
			int length = dis.readInt();
			int[] frameIndices = new int[length];
			// Frame data is kept in parallel arrays; rects holds two ints per frame, so with
			// length 3 it has 6 slots and frame 2 uses indices 4 and 5.
			int[] rects = new int[length << 1];
			boolean[] flags = new boolean[length];
			boolean[] flags2 = new boolean[length];

			for (int j = 0; j < length; j++) {
				frameIndices[j] = dis.readInt();

				rects[(j << 1)] = dis.readInt();

				rects[(j << 1) + 1] = dis.readInt();

				flags[j] = dis.readBoolean();

				flags2[j] = dis.readBoolean();
			}

			boolean looping = dis.readBoolean();

			// These two strings are decoded with new String(bytes), which uses the platform
			// default charset, unlike readString's UTF-8.
			byte[] name = new byte[dis.readInt()];
			dis.readFully(name);

			byte[] name2 = new byte[dis.readInt()];
			dis.readFully(name2);

			return new Troop(id, length, frameIndices, rects, flags, flags2, looping, new String(name),
					new String(name2));
		} catch (Exception e) {
			// Any exception during the read ends here, so callers receive null instead of a
			// partial Troop.
			e.printStackTrace();
		}
		return null;
	}

	public static Troop getTroop(int id) {
		Class anchor = anchorClass;
		if (anchor == null) {
			try {
				anchor = Class.forName("unnamed.TroopTable");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			anchorClass = anchor;
		}

		DataInputStream dis = new DataInputStream(anchor.getResourceAsStream("/d_p.dat"));
		try {
			if (dis.available() > 0) {
				for (int max = dis.readInt(); max > 0; max--) {
					int id2 = dis.readInt();
					int size = dis.readInt();

					if (id2 == id) {
						// Returning here still runs the finally block, so the stream is closed on
						// a match too.
						return readTroop(dis, id2);
					}
					dis.skipBytes(size);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		return null;
	}

	public static Vector getBattleEvents(int id, FightScene parent) {
		Class anchor = anchorClass;
		if (anchor == null) {
			try {
				anchor = Class.forName("unnamed.TroopTable");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			anchorClass = anchor;
		}

		DataInputStream dis = new DataInputStream(anchor.getResourceAsStream("/d_fe.dat"));
		Vector v = new Vector();
		try {
			if (dis.available() > 0) {
				for (int max = dis.readInt(); max > 0; max--) {
					int id2 = dis.readInt();
					int size = dis.readInt();

					if (id2 == id) {
						// A matching body starts with a condition count. Each condition is five
						// ints for BattleEvent, then an action count, then actions, each a type
						// int followed by a payload that depends on the type.
						int count = dis.readInt();
						for (int j = 0; j < count; j++) {
							BattleEvent condition = new BattleEvent(dis.readInt(), dis.readInt(), dis.readInt(),
									dis.readInt(), dis.readInt());

							int count2 = dis.readInt();

							for (int i = 0; i < count2; i++) {
								GameEffect gEffect = null;
								int type = dis.readInt();

								// Every case must read exactly its payload, in order; a wrong read
								// shifts the stream and corrupts every later action and condition
								// in this record.
								switch (type) {
								case 0:
									gEffect = new GameEffect(0, parent);
									break;
								case 1:
									gEffect = new GameEffect(1, parent);
									gEffect.setText(readString(dis));
									break;
								case 2:
									gEffect = new GameEffect(2, parent);

									// The music name is present only when the music-off flag is
									// false; both fade flags follow either way.
									gEffect.setMusicOff(dis.readBoolean());
									if (!gEffect.isMusicOff()) {
										gEffect.setMusicName(readString(dis));
									}
									gEffect.setFadeOut(dis.readBoolean());

									gEffect.setFadeIn(dis.readBoolean());
									break;
								case 3:
									gEffect = new GameEffect(3, parent);

									gEffect.setImageName(readString(dis));
									break;
								case 4:
									gEffect = new GameEffect(4, parent);

									// Payload: increase flag, one stat-type byte, step int, team
									// int.
									gEffect.setIncrease(dis.readBoolean());

									gEffect.setStatType(dis.readByte());

									gEffect.setStep(dis.readInt());

									gEffect.setTeam(dis.readInt());
									break;
								case 5:
									gEffect = new GameEffect(5, parent);

									gEffect.setIncrease(dis.readBoolean());

									// The team int is stored only when the apply-to-all flag is
									// false.
									gEffect.setStateId(dis.readInt());

									gEffect.setApplyToAll(dis.readBoolean());
									if (!gEffect.isApplyToAll()) {
										gEffect.setTeam(dis.readInt());
									}
									break;
								case 6:
									gEffect = new GameEffect(6, parent);

									gEffect.setIncrease(dis.readBoolean());

									gEffect.setStep(dis.readInt());

									gEffect.setApplyToAll(dis.readBoolean());
									if (!gEffect.isApplyToAll()) {
										gEffect.setTeam(dis.readInt());
									}
									// This trailing allow-zero flag is what separates this payload
									// from type 7's.
									gEffect.setAllowZero(dis.readBoolean());
									break;
								case 7:
									gEffect = new GameEffect(7, parent);

									gEffect.setIncrease(dis.readBoolean());

									gEffect.setStep(dis.readInt());

									gEffect.setApplyToAll(dis.readBoolean());
									if (!gEffect.isApplyToAll()) {
										gEffect.setTeam(dis.readInt());
									}
									break;
								case 8:
									gEffect = new GameEffect(8, parent);

									gEffect.setIndex(dis.readInt());

									gEffect.setSpriteId(dis.readInt());
									break;
								case 9:
									gEffect = new GameEffect(9, parent);
									break;
								case 10:
									gEffect = new GameEffect(10, parent);

									gEffect.setIncrease(dis.readBoolean());

									gEffect.setStep(dis.readInt());
									if (!gEffect.isApplyToAll()) {
										gEffect.setIndex(dis.readInt());
									}
									break;
								case 11:
									gEffect = new GameEffect(11, parent);

									gEffect.setIncrease(dis.readBoolean());

									gEffect.setStep(dis.readInt());

									// Here the optional int after the apply-to-all flag goes to
									// setIndex, not setTeam.
									gEffect.setApplyToAll(dis.readBoolean());
									if (!gEffect.isApplyToAll()) {
										gEffect.setIndex(dis.readInt());
									}
									break;
								case 12:
									gEffect = new GameEffect(12, parent);

									gEffect.setIncrease(dis.readBoolean());

									gEffect.setItemName(readString(dis));

									gEffect.setTeam(dis.readInt());
									break;
								case 13:
									gEffect = new GameEffect(13, parent);

									gEffect.setIncrease(dis.readBoolean());

									gEffect.setStatType(dis.readByte());

									gEffect.setStep(dis.readInt());

									gEffect.setIndex(dis.readInt());
									break;
								// Type 14 reads no payload and leaves gEffect null, so no action
								// is added.
								case 14:

									break;
								case 15:
									gEffect = new GameEffect(15, parent);

									gEffect.setIndex(dis.readInt());
									break;
								case 16:
									gEffect = new GameEffect(16, parent);

									gEffect.setIncrease(dis.readBoolean());

									gEffect.setStateId(dis.readInt());

									gEffect.setIndex(dis.readInt());
									break;
								case 17:
									gEffect = new GameEffect(17, parent);

									gEffect.setApplyToAll(dis.readBoolean());
									if (!gEffect.isApplyToAll()) {
										gEffect.setTeam(dis.readInt());
									}
									break;
								case 18:
									gEffect = new GameEffect(18, parent);

									gEffect.setApplyToAll(dis.readBoolean());
									if (!gEffect.isApplyToAll()) {
										gEffect.setIndex(dis.readInt());
									}
									break;
								case 19:
									gEffect = new GameEffect(19, parent);

									gEffect.setTeam(dis.readInt());

									gEffect.setTargetId(dis.readInt());
									break;
								case 20:
									gEffect = new GameEffect(20, parent);

									gEffect.setFrameWidth(dis.readInt());

									gEffect.setFrameHeight(dis.readInt());

									gEffect.setFrameCount(dis.readInt());

									gEffect.setOffsetX(dis.readInt());

									gEffect.setOffsetY(dis.readInt());

									// The frame sequence is a count followed by that many ints,
									// and the delay after it is an 8-byte long.
									int countY = dis.readInt();
									int[] arrayY = new int[countY];

									for (int m = 0; m < arrayY.length; m++) {
										arrayY[m] = dis.readInt();
									}
									gEffect.setFrameSequence(arrayY);

									gEffect.setFrameDelay(dis.readLong());

									gEffect.setAnimName(readString(dis));

									gEffect.setLoopBack(dis.readBoolean());
									break;
								case 21:
									gEffect = new GameEffect(21, parent);

									// Type 21's delay is likewise a long, followed by two ints.
									gEffect.setBounceDelay(dis.readLong());

									gEffect.setBounceFrames(dis.readInt());

									gEffect.setBounceRange(dis.readInt());
									break;
								case 22:
									gEffect = new GameEffect(22, parent);

									// Scope 1 is followed by an index, and any other scope by a
									// team. Action type 1 adds an effect id; other action types
									// add nothing before the fixed position.
									gEffect.setScope(dis.readInt());
									if (gEffect.getScope() == 1) {
										gEffect.setIndex(dis.readInt());
									} else {
										gEffect.setTeam(dis.readInt());
									}

									gEffect.setActionType(dis.readByte());
									if (gEffect.getActionType() == 0) {
									} else if (gEffect.getActionType() == 1) {
										gEffect.setEffectId(dis.readInt());
									}

									gEffect.setFixedPosition(dis.readInt());

									gEffect.setSwapOrder(dis.readBoolean());
									break;
								case 23:
									gEffect = new GameEffect(23, parent);

									break;
								case 24:
									gEffect = new GameEffect(24, parent);
								}

								// Type numbers without a case read no payload and are dropped
								// here, like type 14.
								if (gEffect != null) {
									condition.addAction(gEffect);
								}
							}
							v.addElement(condition);
						}
						// Only the first record with this id is read; the loop ends without
						// skipping its size.
						break;
					}
					dis.skipBytes(size);
				}
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			try {
				dis.close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}

		// An id with no record, or an error before any condition was added, returns an empty
		// Vector; conditions parsed before an error stay in it.
		return v;
	}
}
