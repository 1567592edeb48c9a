/*
 * Saves the party and world progress into MIDP record stores and loads them back. Records 1 to 6
 * hold one party member each, record 7 holds gold, an id list and item pairs, and higher record
 * ids hold settings data and a boolean flag record. Every write goes through writeRecord, which
 * appends or overwrites by id, so records must be written in ascending id order for the ids to
 * line up. The field order in writeRoles and writeProgress must match the read order in load
 * exactly, because the records carry no field tags. When save draws its progress bar, it paints on
 * the canvas and graphics passed to the first constructor.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import main.BattleHost;
import main.GameMIDlet;

public final class SaveManager {
	private String initStoreName;
	private String saveStoreName;
	private String uprmsStoreName;
	/**
	 * Per-slot marker reused across writeRoles iterations; it is set before each slot and written
	 * as that record's first byte.
	 */
	private boolean hasRole;
	private GameCanvas canvas;
	private Graphics graphics;
	/**
	 * Top-left corner of the 114 by 29 progress box, centred on the canvas by the first
	 * constructor.
	 */
	private int barX;
	private int barY;
	/**
	 * Three-frame sprite (left end, middle, right end) that drawProgressBar stamps one pixel at a
	 * time.
	 */
	private Sprite barSprite;

	/**
	 * Writes a full save into the main store in the order 1-6 roles, 7 progress, 8 abyte0, 9
	 * flags, 10 offsets, 11 onward width arrays, then the boolean flag record at id 8 +
	 * Settings.instances. When flag1 is true, it also shows a progress box and waits for a key at
	 * the end. Every exception is printed and swallowed, so the caller gets no sign of failure.
	 */
	final void save(Settings settings, byte[] abyte0, boolean flag, boolean flag1) {
		try {
			RecordStore recordStore = openStore(saveStoreName, false);
			writeRoles(recordStore);
			writeProgress(recordStore);
			// Clear the box area, then outline it, before any bar segments are drawn inside it.
			if (flag1) {
				graphics.setColor(0x121212);
				graphics.fillRect(barX, barY, 114, 29);
				graphics.setColor(0xffffff);
				graphics.drawRect(barX, barY, 114, 29);
				canvas.flushGraphics();
			}
			try {
				if (recordStore != null) {
					if (flag1) {
						// The bar length grows in steps of 100 / Settings.instances pixels; for
						// example, with 10 instances it reaches 10, 20 and 30 here, then 40, 50
						// and so on in the width loop.
						drawProgressBar(100 / Settings.instances,
								barX, barY);
					}
					writeRecord(recordStore, abyte0, 8);
					// Booleans are stored inverted, one byte each: true becomes 0 and false
					// becomes 1. saveFlags uses the same encoding.
					byte abyte1[] = new byte[settings.flags.length];
					if (flag1) {
						drawProgressBar(200 / Settings.instances,
								barX, barY);
					}
					for (int i = 0; i < settings.flags.length; i++) {
						if (settings.flags[i]) {
							abyte1[i] = 0;
						} else {
							abyte1[i] = 1;
						}
					}

					writeRecord(recordStore, abyte1, 9);
					// Each int becomes four big-endian bytes. Because >> binds tighter than &,
					// each line is (value >> n) & 255, so 0x01020304 is stored as 1, 2, 3, 4.
					byte abyte2[] = new byte[4 * settings.offsets.length];
					if (flag1) {
						drawProgressBar(300 / Settings.instances,
								barX, barY);
					}
					for (int j = 0; j < settings.offsets.length; j++) {
						abyte2[0 + j * 4] = (byte) (255 & settings.offsets[j] >> 24);
						abyte2[1 + j * 4] = (byte) (255 & settings.offsets[j] >> 16);
						abyte2[2 + j * 4] = (byte) (255 & settings.offsets[j] >> 8);
						abyte2[3 + j * 4] = (byte) (255 & settings.offsets[j]);
					}

					writeRecord(recordStore, abyte2, 10);
					// Counts only the arrays actually written, so a null array from getIntArray
					// shifts the later arrays down to lower record ids instead of leaving a gap.
					int written = 0;
					for (int l = 0; l < settings.widths.length; l++) {
						int ai[] = settings.getIntArray(settings.widths[l]);
						if (flag1) {
							drawProgressBar(100 * (l + 4)
									/ Settings.instances, barX, barY);
						}
						if (ai != null) {
							byte abyte3[] = new byte[4 * ai.length];
							for (int j1 = 0; j1 < ai.length; j1++) {
								abyte3[0 + j1 * 4] = (byte) (255 & ai[j1] >> 24);
								abyte3[1 + j1 * 4] = (byte) (255 & ai[j1] >> 16);
								abyte3[2 + j1 * 4] = (byte) (255 & ai[j1] >> 8);
								abyte3[3 + j1 * 4] = (byte) (255 & ai[j1]);
							}

							writeRecord(recordStore, abyte3,
									written++ + 11);
						}
					}

				}
				// The half-second pause comes after the last data record; if it is interrupted,
				// the stack trace is printed and the flag record below is still written.
				Thread.sleep(500L);
			} catch (InterruptedException interruptedexception) {
				interruptedexception.printStackTrace();
			}
			// The flag record sits just past the last width record. For example, with
			// Settings.instances = 10 it is record 18, the same id that hasSaveData checks.
			writeFlagRecord(recordStore, 7 + Settings.instances + 1,
					flag);
			if (flag1) {
				graphics.setColor(0xffffff);
				TextRenderer.drawAligned(graphics, Text.texts[35], BattleHost.CENTER_X,
						160, 3);
				canvas.flushGraphics();
				// wait until a key is pressed
				do {
					if (canvas.getKeyStates() != 0) {
						break;
					}
				} while (true);
			}
			closeStore(recordStore);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
	
	/**
	 * Serialises a single boolean into one byte with DataOutputStream and stores it at the given
	 * record id. readFlag reads it back.
	 */
	private void writeFlagRecord(RecordStore r, int slot, boolean flag) {
		ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(outputstream);
		try {
			dataoutputstream.writeBoolean(flag);
			byte abyte2[] = outputstream.toByteArray();
			writeRecord(r, abyte2, slot);
			dataoutputstream.close();
			outputstream.close();
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
	}

	/**
	 * Writes one record per party slot, ids 1 to 6, taking element i-1 of screen.objects. A slot
	 * with no member gets a record holding only a false boolean, so load can tell empty slots
	 * apart from filled ones.
	 */
	private void writeRoles(RecordStore r) {
		Vector vctForces = GameMIDlet.instance.screen.objects;
		try {
			for (int i = 1; i < 7; i++) {
				System.out.println("i = " + i);
				ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
				DataOutputStream dataoutputstream = new DataOutputStream(
						outputstream);
				Hero role = null;
				if (i - 1 < vctForces.size()) {
					role = (Hero) vctForces.elementAt(i - 1);
				}
				if (role != null) {
					hasRole = true;
					// Each stat is clamped to 0 when negative before it is written, so a saved
					// record never holds a negative value for these fields, although the raw
					// getters might return one.
					int iNo = role.getDepth();
					System.out.println("iNo = " + iNo);
					if (iNo < 0) {
						iNo = 0;
					}
					int iLevel = role.getLevel();
					if (iLevel < 0) {
						iLevel = 0;
					}
					int iWisdom = role.getBaseWisdom();
					if (iWisdom < 0) {
						iWisdom = 0;
					}
					int iHp = role.getHp();
					if (iHp < 0) {
						iHp = 0;
					}
					int iPhysicalPower = role.getBaseStrength();
					if (iPhysicalPower < 0) {
						iPhysicalPower = 0;
					}
					int iMp = role.getMp();
					if (iMp < 0) {
						iMp = 0;
					}
					int iPolice = role.getMaxExp();
					if (iPolice < 0) {
						iPolice = 0;
					}
					int iEvil = role.getMaxMp();
					if (iEvil < 0) {
						iEvil = 0;
					}
					int iUndead = role.getMaxHp();
					if (iUndead < 0) {
						iUndead = 0;
					}
					int iInsect = role.getRank();
					if (iInsect < 0) {
						iInsect = 0;
					}
					int iBlood = role.getBaseAttack();
					if (iBlood < 0) {
						iBlood = 0;
					}
					int iMira = role.getBaseDefense();
					if (iMira < 0) {
						iMira = 0;
					}
					int iExp = role.getExp();
					if (iExp < 0) {
						iExp = 0;
					}
					int iNextLevelExp = role.getNextLevelExp();
					if (iNextLevelExp < 0) {
						iNextLevelExp = 0;
					}
					int iArtifactPower = role.getExtraC();
					if (iArtifactPower < 0) {
						iArtifactPower = 0;
					}
					int iRole = role.getBaseLuck();
					if (iRole < 0) {
						iRole = 0;
					}
					int iMaxRockNum = role.getBaseMp();
					if (iMaxRockNum < 0) {
						iMaxRockNum = 0;
					}
					int iSuccessRate = role.getExpMax();
					if (iSuccessRate < 0) {
						iSuccessRate = 0;
					}
					int iModifyRoleId = role.getExtraA();
					if (iModifyRoleId < 0) {
						iModifyRoleId = 0;
					}
					int iMaxLevel = role.getMaxLevel();
					if (iMaxLevel < 0) {
						iMaxLevel = 0;
					}
					int iAlive;
					if (role.isInParty()) {
						iAlive = 1;
					} else {
						iAlive = 0;
					}

					dataoutputstream.writeBoolean(hasRole);
					dataoutputstream.writeInt(iNo);
					// writeUTF stores a two-byte length and then modified UTF-8, so each string
					// field must be non-null and at most 65535 encoded bytes.
					dataoutputstream.writeUTF(role.getLabel());
					dataoutputstream.writeUTF(role.getSubLabel());
					dataoutputstream.writeUTF(role.portrait);
					dataoutputstream.writeUTF(role.faceName);
					dataoutputstream.writeUTF(role.animation);
					dataoutputstream.writeUTF(role.icon);
					dataoutputstream.writeUTF(role.sound);
					dataoutputstream.writeUTF(role.description);
					dataoutputstream.writeUTF(role.tip);
					dataoutputstream.writeUTF(role.image);
					dataoutputstream.writeUTF(role.model);
					dataoutputstream.writeInt(role.getLevelA());
					dataoutputstream.writeInt(role.getLevelB());
					dataoutputstream.writeInt(role.getLevelC());
					dataoutputstream.writeInt(role.getLevelD());
					dataoutputstream.writeInt(role.getLevelE());
					dataoutputstream.writeInt(role.getLevelF());
					int[] slotIds = role.levelStats;
					if (slotIds == null) {
						slotIds = new int[0];
					}
					// Variable-length arrays are written as a count followed by the elements; a
					// null array is saved as length 0, so after load it comes back as an empty
					// array rather than null.
					dataoutputstream.writeInt(slotIds.length);
					for (int k = 0; k < slotIds.length; k++) {
						dataoutputstream.writeInt(slotIds[k]);
					}

					int[] slotLevels = role.levelCaps;
					if (slotLevels == null) {
						slotLevels = new int[0];
					}
					dataoutputstream.writeInt(slotLevels.length);
					for (int l = 0; l < slotLevels.length; l++) {
						dataoutputstream.writeInt(slotLevels[l]);
					}
					// No length is written for statMods, so load reads as many ints as a freshly
					// constructed Hero's statMods array holds; the two lengths must match or every
					// later field is misread.
					for (int m = 0; m < role.statMods.length; m++) {
						dataoutputstream.writeInt(role.statMods[m]);
					}

					// Each skill is an int[] with at least three entries, and only the first three
					// are saved.
					int iSkillCnt = role.getSkillList().size();
					dataoutputstream.writeInt(iSkillCnt);
					for (int iSkill = 0; iSkill < role.getSkillList().size(); iSkill++) {
						int[] iSkillInfo = (int[]) role.getSkillList()
								.elementAt(iSkill);
						dataoutputstream.writeInt(iSkillInfo[0]);
						dataoutputstream.writeInt(iSkillInfo[1]);
						dataoutputstream.writeInt(iSkillInfo[2]);
					}
					dataoutputstream.writeInt(iLevel);
					dataoutputstream.writeInt(iWisdom);
					dataoutputstream.writeInt(iHp);
					dataoutputstream.writeInt(iPhysicalPower);
					dataoutputstream.writeInt(iMp);
					dataoutputstream.writeInt(iPolice);
					dataoutputstream.writeInt(iEvil);
					dataoutputstream.writeInt(iUndead);
					dataoutputstream.writeInt(iInsect);
					dataoutputstream.writeInt(iBlood);
					dataoutputstream.writeInt(iMira);
					dataoutputstream.writeInt(iExp);
					dataoutputstream.writeInt(iNextLevelExp);
					dataoutputstream.writeInt(iArtifactPower);
					dataoutputstream.writeInt(iRole);
					dataoutputstream.writeInt(iMaxRockNum);
					dataoutputstream.writeInt(iSuccessRate);
					dataoutputstream.writeInt(iModifyRoleId);
					dataoutputstream.writeInt(iMaxLevel);
					dataoutputstream.writeInt(iAlive);
					if (role != null) {
						// The equip count is written as 5, and load reads back exactly that many
						// slot ids through setEquipSlot.
						dataoutputstream.writeInt(5);
						int equips[] = role.getEquipSlots();
						for (int i2 = 0; i2 < 5; i2++) {
							dataoutputstream.writeInt(equips[i2]);
						}

						int effectCount = role.getTagList().size();
						dataoutputstream.writeInt(effectCount);
						for (int i3 = 0; i3 < effectCount; i3++) {
							String strEffectInfo = (String) role.getTagList()
									.elementAt(i3);
							dataoutputstream.writeUTF(strEffectInfo);
						}

					} else {
						for (int i2 = 0; i2 < 5; i2++) {
							String strEquipNo = "0";
							dataoutputstream.writeUTF(strEquipNo);
						}

						dataoutputstream.writeInt(8);
						for (int k2 = 0; k2 < 8; k2++) {
							String strEffectNo = "0";
							dataoutputstream.writeUTF(strEffectNo);
						}

					}
				} else {
					hasRole = false;
					dataoutputstream.writeBoolean(hasRole);
				}
				// Each slot's record is replaced or appended with writeRecord under id i, so the
				// six role records keep ids 1 to 6 as long as they are written first into a store.
				byte abyte1[] = outputstream.toByteArray();
				writeRecord(r, abyte1, i);
				dataoutputstream.close();
				outputstream.close();
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Writes record 7: gold, clamped to 0 when negative, then the id list as a count plus ints,
	 * then the item list as a count plus two ints per item.
	 */
	private void writeProgress(RecordStore r) {
		PlayerState s = GameMIDlet.instance.world;
		try {
			ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
			DataOutputStream dataoutputstream = new DataOutputStream(
					outputstream);
			int iGold = s.getGold();
			if (iGold < 0) {
				iGold = 0;
			}
			dataoutputstream.writeInt(iGold);
			Vector vEvents = s.getIds();
			int eventCount = vEvents.size();
			dataoutputstream.writeInt(eventCount);
			for (int i = 0; i < eventCount; i++) {
				int eventNo = ((Integer) vEvents.elementAt(i)).intValue();
				dataoutputstream.writeInt(eventNo);
			}

			// Only the first two entries of each item int[] are saved, matching the int[2] that
			// load builds.
			int itemCount = s.getItems().size();
			Vector vItems = s.getItems();
			dataoutputstream.writeInt(itemCount);
			for (int j = 0; j < itemCount; j++) {
				int itemInfo[] = (int[]) vItems.elementAt(j);
				dataoutputstream.writeInt(itemInfo[0]);
				dataoutputstream.writeInt(itemInfo[1]);
			}

			byte abyte1[] = outputstream.toByteArray();
			writeRecord(r, abyte1, 7);
			dataoutputstream.close();
			outputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Rebuilds the party and world from records 1 to 7 of an already opened store, then closes it.
	 * The party vectors are cleared first, so the loaded members replace the current ones.
	 */
	final void load(RecordStore r) {
		PlayerState s = GameMIDlet.instance.world;
		try {
			GameMIDlet.instance.screen.objects.removeAllElements();
			GameMIDlet.instance.screen.visible.removeAllElements();
			for (int i = 1; i < 7; i++) {
				System.out.println("i = " + i);
				byte byte1[] = r.getRecord(i);
				ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
						byte1);
				DataInputStream datainputstream = new DataInputStream(
						bytearrayinputstream);
				Hero role =  new Hero();
				Vector tagList = new Vector();
				// Only slots whose first byte is true produce a Hero. Empty slots are skipped, so
				// screen.objects ends up packed without gaps; for example, filled slots 1 and 3
				// become elements 0 and 1.
				if (datainputstream.readBoolean()) {
					role.setDepth(datainputstream.readInt());
					System.out.println("role.getNo = "
							+ role.getDepth());
					role.setLabel(datainputstream.readUTF());
					role.setSubLabel(datainputstream.readUTF());
					role.portrait = datainputstream.readUTF();
					role.faceName = datainputstream.readUTF();
					role.animation = datainputstream.readUTF();
					role.icon = datainputstream.readUTF();
					role.sound = datainputstream.readUTF();
					role.description = datainputstream.readUTF();
					role.tip = datainputstream.readUTF();
					role.image = datainputstream.readUTF();
					role.model = datainputstream.readUTF();
					role.setLevelA(datainputstream.readInt());
					role.setLevelB(datainputstream.readInt());
					role.setLevelC(datainputstream.readInt());
					role.setLevelD(datainputstream.readInt());
					role.setLevelE(datainputstream.readInt());
					role.setLevelF(datainputstream.readInt());
					int slotIdLen = datainputstream.readInt();
					int coppiedSlotIds[] = new int[slotIdLen];
					for (int k = 0; k < coppiedSlotIds.length; k++) {
						coppiedSlotIds[k] = datainputstream
								.readInt();
					}

					role.levelStats = coppiedSlotIds;
					int slotLvlLen = datainputstream.readInt();
					int coppiedSlotLvls[] = new int[slotLvlLen];
					for (int l = 0; l < coppiedSlotLvls.length; l++) {
						coppiedSlotLvls[l] = datainputstream
								.readInt();
					}

					role.levelCaps = coppiedSlotLvls;
					// Relies on the new Hero already having a statMods array of the saved length;
					// see the matching note in writeRoles.
					for (int m = 0; m < role.statMods.length; m++) {
						role.statMods[m] = datainputstream.readInt();
					}
					int iSkillCnt = datainputstream.readInt();
					Vector skillList = new Vector();
					for (int iSkill = 0; iSkill < iSkillCnt; iSkill++) {
						int[] information = {
								datainputstream.readInt(),
								datainputstream.readInt(),
								datainputstream.readInt() };
						skillList.addElement(information);
					}
					role.setSkillList(skillList);
					role.setLevel(datainputstream.readInt());
					role.setBaseWisdom(datainputstream.readInt());
					role.setHp(datainputstream.readInt());
					role.setBaseStrength(datainputstream.readInt());
					role.setMp(datainputstream.readInt());
					role.setMaxExp(datainputstream.readInt());
					role.setMaxMp(datainputstream.readInt());
					role.setMaxHp(datainputstream.readInt());
					role.setRank(datainputstream.readInt());
					role.setBaseAttack(datainputstream.readInt());
					role.setBaseDefense(datainputstream.readInt());
					role.setExp(datainputstream.readInt());
					role.setNextLevelExp(datainputstream.readInt());
					role.setExtraC(datainputstream.readInt());
					role.setBaseLuck(datainputstream.readInt());
					role.setBaseMp(datainputstream.readInt());
					role.setExpMax(datainputstream.readInt());
					role.setExtraA(datainputstream.readInt());
					role.setMaxLevel(datainputstream.readInt());
					// Only the value 1 marks the member as in the party; any other stored int
					// counts as out of the party.
					if (datainputstream.readInt() == 1) {
						role.setInParty(true);
					} else {
						role.setInParty(false);
					}
					int i2 = datainputstream.readInt();
					for (int j2 = 0; j2 < i2; j2++) {
						role.setEquipSlot(j2, datainputstream.readInt());
					}

					int i3 = datainputstream.readInt();
					for (int k3 = 0; k3 < i3; k3++) {
						String effValue = datainputstream.readUTF();
						tagList.addElement(effValue);
					}

					role.setTagList(tagList);
					GameMIDlet.instance.screen.objects.addElement(role);
				}
				datainputstream.close();
				bytearrayinputstream.close();
			}

			// Recomputes the visible list from the newly filled objects list, which was cleared at
			// the start.
			GameMIDlet.instance.screen.refreshVisible();
			byte byte2[] = r.getRecord(7);
			ByteArrayInputStream bytearrayinputstream1 = new ByteArrayInputStream(
					byte2);
			DataInputStream datainputstream1 = new DataInputStream(
					bytearrayinputstream1);
			Vector vItems = new Vector();
			int iGold = datainputstream1.readInt();
			s.setGold(iGold);
			int iEventCount = datainputstream1.readInt();
			// Ids are passed to addId one at a time; this loop does not clear the ids already held
			// by the world state.
			for (int i = 0; i < iEventCount; i++) {
				int iNo = datainputstream1.readInt();
				s.addId(iNo);
			}

			int itemCount = datainputstream1.readInt();
			for (int j = 0; j < itemCount; j++) {
				int itemInfo[] = new int[2];
				itemInfo[0] = datainputstream1.readInt();
				itemInfo[1] = datainputstream1.readInt();
				vItems.addElement(itemInfo);
			}

			// Unlike the ids, the item list is replaced as a whole.
			s.setItems(vItems);
			datainputstream1.close();
			bytearrayinputstream1.close();
			closeStore(r);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Writes roles, progress and a true flag at record 8 into the shared uprms store, creating it
	 * if needed. Any exception is printed, and the method returns false in every case.
	 */
	final boolean saveSlot(boolean flag, boolean flag1) {
		RecordStore recordstore = openStore(uprmsStoreName, true);
		try {
			if (recordstore != null) {
				writeRoles(recordstore);
				writeProgress(recordstore);
				writeFlagRecord(recordstore, 8, true);
				closeStore(recordstore);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	/**
	 * Rewrites record 9 of the existing save store, but encodes only the flag indices listed in
	 * settings.sizes; every other byte stays 0. For example, sizes = {2} with flags[2] false gives
	 * a 1 at byte 2 and zeros elsewhere.
	 */
	final void saveFlags(Settings settings) {
		RecordStore r = openSaveStore();
		byte abyte0[] = new byte[settings.flags.length];
		for (int i = 0; i < settings.flags.length; i++) {
			for (int j = 0; j < settings.sizes.length; j++) {
				if (i == settings.sizes[j]) {
					if (settings.flags[i]) {
						abyte0[i] = 0;
					} else {
						abyte0[i] = 1;
					}
				}
			}
		}

		writeRecord(r, abyte0, 9);
		closeStore(r);
	}

	/**
	 * Copies records 1 to 7 from the given store into the init store (created if missing), then
	 * marks record 8 true and closes both stores. If a RecordStoreException occurs, both stores
	 * are closed through closeStore and the result is false.
	 */
	final boolean backupStore(RecordStore uprmsrecord, boolean flag) {
		RecordStore initRecord = null;
		try {
			initRecord = openStore(initStoreName, false);
			for (int i = 1; i <= 7; i++) {
				byte abyte2[] = uprmsrecord.getRecord(i);
				writeRecord(initRecord, abyte2, i);
			}

			writeFlagRecord(initRecord, 8, true);
			uprmsrecord.closeRecordStore();
			initRecord.closeRecordStore();
			return true;
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			recordstorenotfoundexception.printStackTrace();
		} catch (RecordStoreException recordstoreexception) {
			recordstoreexception.printStackTrace();
		}
		closeStore(uprmsrecord);
		closeStore(initRecord);
		return false;
	}

	/**
	 * Appends when the id is beyond the current record count, otherwise overwrites in place.
	 * addRecord takes the store's next id, so the requested id is honoured only when every lower
	 * id already exists; for example, with 7 records, writing id 8 appends and writing id 3
	 * overwrites.
	 */
	private static void writeRecord(RecordStore r, byte byte0[], int iRecID) {
		try {
			if (iRecID > r.getNumRecords()) {
				r.addRecord(byte0, 0, byte0.length);
			} else {
				r.setRecord(iRecID, byte0, 0, byte0.length);
			}
		} catch (RecordStoreNotOpenException recordstorenotopenexception) {
			recordstorenotopenexception.printStackTrace();
		} catch (RecordStoreFullException recordstorefullexception) {
			recordstorefullexception.printStackTrace();
		} catch (RecordStoreException recordstoreexception) {
			recordstoreexception.printStackTrace();
		}
	}

	/**
	 * Opens the init store only if it already exists, without creating it; otherwise, or on error,
	 * it returns null.
	 */
	final RecordStore openInitStore() {
		RecordStore r = null;
		try {
			if (storeExists(initStoreName)) {
				r = RecordStore.openRecordStore(initStoreName, false);
			} 
		} catch (RecordStoreFullException recordstorefullexception) {
			recordstorefullexception.printStackTrace();
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			recordstorenotfoundexception.printStackTrace();
		} catch (RecordStoreException recordstoreexception) {
			recordstoreexception.printStackTrace();
		}
		return r;
	}

	/**
	 * Same as openInitStore, but for the main save store.
	 */
	final RecordStore openSaveStore() {
		RecordStore r = null;
		try {
			if (storeExists(saveStoreName)) {
				r = RecordStore.openRecordStore(saveStoreName, false);
			}
		} catch (RecordStoreFullException recordstorefullexception) {
			recordstorefullexception.printStackTrace();
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			recordstorenotfoundexception.printStackTrace();
		} catch (RecordStoreException recordstoreexception) {
			recordstoreexception.printStackTrace();
		}
		return r;
	}

	/**
	 * Same as openInitStore, but for this suite's uprms store.
	 */
	final RecordStore openUprmsStore() {
		RecordStore r = null;
		try {
			if (storeExists(uprmsStoreName)) {
				r = RecordStore.openRecordStore(uprmsStoreName, false);
			} 
		} catch (RecordStoreFullException recordstorefullexception) {
			recordstorefullexception.printStackTrace();
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			recordstorenotfoundexception.printStackTrace();
		} catch (RecordStoreException recordstoreexception) {
			recordstoreexception.printStackTrace();
		}
		return r;
	}

	/**
	 * Uses the three-string MIDP overload, which opens the store named uprmsStoreName owned by
	 * another suite, passing Settings.suffix as the vendor name and Settings.prefix as the suite
	 * name. If that store does not exist, this returns null.
	 */
	private RecordStore createUprmsStore() {
		RecordStore r = null;
		try {
			r = RecordStore.openRecordStore(uprmsStoreName,
					Settings.suffix, Settings.prefix);
		} catch (RecordStoreNotFoundException recordstorenotfoundexception) {
			recordstorenotfoundexception.printStackTrace();
		} catch (RecordStoreException recordstoreexception) {
			recordstoreexception.printStackTrace();
		}
		return r;
	}

	/**
	 * Draws j one-pixel steps of the bar sprite, starting 7 pixels in from x and 15 pixels down
	 * from y. The first step uses frame 0, the last uses frame 2, and the rest use frame 1; when j
	 * is 1 only frame 0 is drawn, and when j is 0 nothing is drawn before the flush.
	 */
	private void drawProgressBar(int j, int i, int k) {
		for (int i2 = 0; i2 < j; i2++) {
			if (i2 == 0) {
				barSprite.setFrame(0);
			} else if (i2 == j - 1) {
				barSprite.setFrame(2);
			} else {
				barSprite.setFrame(1);
			}
			barSprite.setPosition(i + i2 + 7, k + 15);
			barSprite.paint(graphics);
		}

		canvas.flushGraphics();
	}

	/**
	 * Opens a store, creating it if missing. When bFull is true, the store is shareable with
	 * AUTHMODE_ANY but not writable by other suites; otherwise it is private. Names over MIDP's
	 * 32-character limit return null without calling the record store API.
	 */
	private static RecordStore openStore(String sName, boolean bFull) {
		if (sName.length() > 32) {
			return null;
		}
		RecordStore rs = null;
		try {
			if (bFull) {
				rs = RecordStore.openRecordStore(sName, true,
						RecordStore.AUTHMODE_ANY, false);
			} else {
				rs = RecordStore.openRecordStore(sName, true);
			}

		} catch (RecordStoreFullException ex) {
			ex.printStackTrace();
		} catch (RecordStoreNotFoundException ex1) {
			ex1.printStackTrace();
		} catch (RecordStoreException ex2) {
			ex2.printStackTrace();
		}
		return rs;
	}

	/**
	 * Null-tolerant close that prints and swallows errors, so it can be called on stores that
	 * failed to open.
	 */
	public static void closeStore(RecordStore r) {
		if (r == null) {
			return;
		}
		try {
			r.closeRecordStore();
		} catch (RecordStoreNotOpenException rs) {
			rs.printStackTrace();
		} catch (RecordStoreException rs) {
			rs.printStackTrace();
		}
	}

	/**
	 * listRecordStores returns null when this suite owns no stores, and that case is treated the
	 * same as no match.
	 */
	private static boolean storeExists(String name) {
		String names[] = RecordStore.listRecordStores();
		if (names != null) {
			for (int count = 0; count < names.length; count++) {
				if (names[count].equals(name)) {
					return true;
				}
			}

			return false;
		} else {
			return false;
		}
	}

	/**
	 * True when the other suite's uprms store has at least 8 records and record 8 reads false.
	 * Because readFlag returns false on any error, an unreadable record 8 also counts as pending.
	 */
	final boolean hasPendingUpdate() {
		RecordStore recordstore = createUprmsStore();
		boolean flag = false;
		if (recordstore != null) {
			try {
				if (recordstore.getNumRecords() >= 8 && !readFlag(recordstore, 8)) {
					flag = true;
				}
			} catch (RecordStoreNotOpenException recordstorenotopenexception) {
				recordstorenotopenexception.printStackTrace();
			}
			closeStore(recordstore);
		}
		return flag;
	}

	/**
	 * Needs at least 8 records; when flag is true, record 8 must also read false for the result to
	 * be true.
	 */
	final boolean hasInitData(boolean flag) {
		RecordStore recordStore = openInitStore();
		boolean flag1 = false;
		if (recordStore != null) {
			try {
				if (recordStore.getNumRecords() >= 8) {
					if (flag) {
						if (!readFlag(recordStore, 8)) {
							flag1 = true;
						}
					} else {
						flag1 = true;
					}
				}
			} catch (RecordStoreNotOpenException recordstorenotopenexception) {
				recordstorenotopenexception.printStackTrace();
			}
			closeStore(recordStore);
		}
		return flag1;
	}

	/**
	 * The same test as hasInitData, but the threshold and flag id are 8 + Settings.instances,
	 * where save puts its flag record.
	 */
	final boolean hasSaveData(boolean flag) {
		RecordStore recordStore = openSaveStore();
		boolean flag1 = false;
		if (recordStore != null) {
			try {
				if (recordStore.getNumRecords() >= 7 + Settings.instances
						+ 1) {
					if (flag) {
						if (!readFlag(recordStore, 7
								+ Settings.instances + 1)) {
							flag1 = true;
						}
					} else {
						flag1 = true;
					}
				}
			} catch (RecordStoreNotOpenException recordstorenotopenexception) {
				recordstorenotopenexception.printStackTrace();
			}
			closeStore(recordStore);
		}
		return flag1;
	}

	/**
	 * True when this suite's uprms store exists and holds at least 8 records; the flag record's
	 * value is not checked.
	 */
	final boolean hasUprmsData(boolean flag) {
		RecordStore recordstore = openUprmsStore();
		boolean flag1 = false;
		if (recordstore != null) {
			try {
				if (recordstore.getNumRecords() >= 8) {
					flag1 = true;
				}
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			closeStore(recordstore);
		}
		return flag1;
	}

	/**
	 * Reads the first byte of the record as a boolean. Any failure, including a missing or empty
	 * record, yields false.
	 */
	private static boolean readFlag(RecordStore r, int slot) {
		try {
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(
					r.getRecord(slot));
			DataInputStream datainputstream = new DataInputStream(
					bytearrayinputstream);
			boolean flag = datainputstream.readBoolean();
			return flag;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return false;
	}

	SaveManager(GameCanvas gameCanvas, Graphics g) {
		initStoreName = "initRMS";
		saveStoreName = "jusheji";
		uprmsStoreName = "jushejiuprms";
		hasRole = false;
		graphics = g;
		canvas = gameCanvas;
		try {
			Image bar = Image.createImage("/images/bar_save.png");
			// The strip is cut into three equal-width frames, which are the frames 0, 1 and 2 that
			// drawProgressBar selects.
			barSprite = new Sprite(bar, bar.getWidth() / 3, bar.getHeight());
		} catch (IOException ioexception) {
			ioexception.printStackTrace();
		}
		// Centres the 114 by 29 box; for example, a 240-wide canvas gives barX = (240 - 114) / 2 =
		// 63.
		barX = (canvas.getWidth() - 114) / 2;
		barY = (canvas.getHeight() - 29) / 2;
	}

	/**
	 * Sets only the store names; canvas, graphics and the bar sprite stay null with this
	 * constructor.
	 */
	SaveManager() {
		initStoreName = "initRMS";
		saveStoreName = "jusheji";
		uprmsStoreName = "jushejiuprms";
		hasRole = false;
	}
}
