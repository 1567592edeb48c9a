/*
 * Runs small bytecode scripts that position and paint MIDP sprites for one frame: each row of
 * commands holds opcodes, each followed inline by its operands. The mode field picks the entry
 * point and the opcode set: renderFrame handles modes 0–7, and renderFrameWithSprites sends modes
 * 16–23 to one runScript method each. Opcode 1 computes anchors (alignToPivot writes
 * offsetX/offsetY, collectPositions fills positions), and later opcodes read them: 5 and 13 use
 * the offset, 6 uses the position list. A script must therefore issue 1 before 6, or 12 before 5
 * and 13 when it sets the offset directly. This state is static, so it carries over between calls
 * and scripts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Interprets a per-frame bytecode "scene script" stored as a table of short arrays.
 * Each opcode gets zero or more operands inline.
 */
public final class SceneScriptRenderer {
	/**
	 * Script table indexed by scriptIndex. Operands are read at p+1..p+3 with no length check, so
	 * a row that ends part way through an opcode's operands throws ArrayIndexOutOfBoundsException.
	 */
	public static short[][] commands = null;
	/**
	 * Values 0–7 are honoured by renderFrame and 16–23 by renderFrameWithSprites; any other value
	 * draws nothing.
	 */
	public static int mode;
	/**
	 * Shared cursor written by alignToPivot and opcode 12 and read by opcodes 5 and 13; being
	 * static it keeps its last value between frames.
	 */
	private static int offsetX;
	private static int offsetY;
	// Anchor points filled by collectPositions, one int[2] per target actor
	private static Vector positions = new Vector();

	/**
	 * Walks commands[scriptIndex] once from the start, with p stepping past each opcode plus its
	 * operand count. An opcode the current mode does not handle advances p by only one, so any
	 * operands it has are then read as opcodes. Opcodes 3 and 4 use sprite without the null check
	 * that opcode 1 performs.
	 */
	public final void renderFrame(Graphics g, int scriptIndex, int frameA, int frameB, ActorView[] setsA, ActorView[] setsB, Sprite sprite, Sprite auxSprite,
			int[][] flags, boolean[] offsets) {
		switch (mode) {
		case 0: {
			// Mode 0 pairs the actor setsA[frameA] with the target setsB[frameB]; flags[frameB] is
			// the target's pixel array and offsets[0] decides whether layer opcodes move anything.
			Sprite actorSprite = setsA[frameA].getSprite();
			ActorView actor = setsA[frameA];
			Sprite targetSprite = setsB[frameB].getSprite();
			ActorView target = setsB[frameB];
			int[] targetRgb = flags[frameB];
			boolean enabled = offsets[0];

			for (int p = 0; p < commands[scriptIndex].length; ++p) {
				switch (commands[scriptIndex][p]) {
				case 1:
					// The offset comes from the target's pivot, but sprite is synced to the actor
					// sprite's own position, not to the offset.
					alignToPivot(actor, target);
					if (sprite != null) {
						sprite.setPosition(actorSprite.getX(), actorSprite.getY());
					}
					break;
				case 2:
					// Operand 1 shows and paints the actor sprite. Operand 0 hides it, and the
					// paint call then draws nothing because Sprite paints only when visible.
					actorSprite.setVisible(commands[scriptIndex][p + 1] != 0);
					++p;
					actorSprite.paint(g);
					break;
				case 3:
					sprite.setFrame(commands[scriptIndex][p + 1]);
					++p;
					break;
				case 4:
					sprite.paint(g);
					break;
				case 5:
					// Operands are frame, dx and dy. With the offset at (100, 50), [5, 3, 4, -2]
					// draws aux frame 3 at (104, 48).
					setFrameAndPlace(g, auxSprite, commands[scriptIndex][p + 1], offsetX, offsetY, commands[scriptIndex][p + 2], commands[scriptIndex][p + 3]);
					p += 3;
					break;
				case 7:
					// Moves the target sprite by (dx, dy) and blits targetRgb over its new bounds;
					// opcode 8 below only moves it. Neither does anything when offsets[0] is
					// false.
					moveAndDrawLayer(g, enabled, targetRgb, targetSprite, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2]);
					p += 2;
					break;
				case 8:
					moveAndDrawLayer(g, enabled, (int[]) null, targetSprite, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2]);
					p += 2;
					break;
				case 13:
					// Places the aux sprite at the offset without painting it, leaving a later
					// opcode 4-style paint or frame change to other code.
					auxSprite.setPosition(offsetX, offsetY);
					break;
				// Unknown opcodes are skipped one slot at a time.
				default:
					break;
				}
			}

			return;
		}
		// Mode 1 works on the whole of setsB: opcode 1 builds one anchor per entry, 6 draws aux at
		// each, and 9/10 shift every visible actor.
		case 1: {
			Sprite actorSprite = setsA[frameA].getSprite();
			ActorView actor = setsA[frameA];

			for (int p = 0; p < commands[scriptIndex].length; ++p) {
				switch (commands[scriptIndex][p]) {
				case 1:
					collectPositions(actor, setsB);
					if (sprite != null) {
						sprite.setPosition(actorSprite.getX(), actorSprite.getY());
					}
					break;
				case 2:
					actorSprite.setVisible(commands[scriptIndex][p + 1] != 0);
					++p;
					actorSprite.paint(g);
					break;
				case 3:
					sprite.setFrame(commands[scriptIndex][p + 1]);
					++p;
					break;
				case 4:
					sprite.paint(g);
					break;
				case 6:
					drawAtPositions(g, setsB, auxSprite, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2], commands[scriptIndex][p + 3]);
					p += 3;
					break;
				case 9:
					// flags supplies a pixel array per actor and offsets a per-actor enable, both
					// indexed like setsB.
					drawGroup(g, setsB, offsets, flags, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2]);
					p += 2;
					break;
				case 10:
					drawGroup(g, setsB, offsets, (int[][]) null, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2]);
					p += 2;
					break;
				case 13:
					auxSprite.setPosition(offsetX, offsetY);
					break;
				default:
					break;
				}
			}

			return;
		}
		// Mode 2 takes both the actor and its anchor from setsA, at frameA and frameB.
		case 2: {
			Sprite actorSprite = setsA[frameA].getSprite();
			ActorView actor = setsA[frameA];
			ActorView target = setsA[frameB];

			for (int p = 0; p < commands[scriptIndex].length && commands != null; ++p) {
				switch (commands[scriptIndex][p]) {
				case 1:
					alignToPivot(actor, target);
					if (sprite != null) {
						sprite.setPosition(actorSprite.getX(), actorSprite.getY());
					}
					break;
				case 2:
					actorSprite.setVisible(commands[scriptIndex][p + 1] != 0);
					++p;
					actorSprite.paint(g);
					break;
				case 3:
					sprite.setFrame(commands[scriptIndex][p + 1]);
					++p;
					break;
				case 4:
					sprite.paint(g);
					break;
				case 5:
					setFrameAndPlace(g, auxSprite, commands[scriptIndex][p + 1], offsetX, offsetY, commands[scriptIndex][p + 2], commands[scriptIndex][p + 3]);
					p += 3;
					break;
				case 13:
					auxSprite.setPosition(offsetX, offsetY);
					break;
				default:
					break;
				}
			}

			return;
		}
		// Mode 3 gathers anchors against setsA itself, so the actor's own entry contributes an
		// anchor too.
		case 3: {
			Sprite actorSprite = setsA[frameA].getSprite();
			ActorView actor = setsA[frameA];

			for (int p = 0; p < commands[scriptIndex].length; ++p) {
				switch (commands[scriptIndex][p]) {
				case 1:
					collectPositions(actor, setsA);
					if (sprite != null) {
						sprite.setPosition(actorSprite.getX(), actorSprite.getY());
					}
					break;
				case 2:
					actorSprite.setVisible(commands[scriptIndex][p + 1] != 0);
					++p;
					actorSprite.paint(g);
					break;
				case 3:
					sprite.setFrame(commands[scriptIndex][p + 1]);
					++p;
					break;
				case 4:
					sprite.paint(g);
					break;
				case 5:
					setFrameAndPlace(g, auxSprite, commands[scriptIndex][p + 1], offsetX, offsetY, commands[scriptIndex][p + 2], commands[scriptIndex][p + 3]);
					p += 3;
					break;
				case 6:
					drawAtPositions(g, setsA, auxSprite, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2], commands[scriptIndex][p + 3]);
					p += 3;
					break;
				case 13:
					auxSprite.setPosition(offsetX, offsetY);
					break;
				default:
					break;
				}
			}

			return;
		}
		// Mode 4 has no pivot step: opcode 1 only syncs sprite to the actor, and opcode 12
		// supplies the offset.
		case 4: {
			Sprite actorSprite = setsA[frameA].getSprite();
			Sprite targetSprite = setsB[frameB].getSprite();
			int[] targetRgb = flags[frameB];
			boolean enabled = offsets[0];

			for (int p = 0; p < commands[scriptIndex].length && commands != null; ++p) {
				switch (commands[scriptIndex][p]) {
				case 1:
					if (sprite != null) {
						sprite.setPosition(actorSprite.getX(), actorSprite.getY());
					}
					break;
				case 2:
					actorSprite.setVisible(commands[scriptIndex][p + 1] != 0);
					++p;
					actorSprite.paint(g);
					break;
				case 3:
					sprite.setFrame(commands[scriptIndex][p + 1]);
					++p;
					break;
				case 4:
					sprite.paint(g);
					break;
				case 5:
					setFrameAndPlace(g, auxSprite, commands[scriptIndex][p + 1], offsetX, offsetY, commands[scriptIndex][p + 2], commands[scriptIndex][p + 3]);
					p += 3;
					break;
				case 7:
					moveAndDrawLayer(g, enabled, targetRgb, targetSprite, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2]);
					p += 2;
					break;
				case 8:
					moveAndDrawLayer(g, enabled, (int[]) null, targetSprite, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2]);
					p += 2;
					break;
				case 12:
					// Absolute offset from operands, for example [12, 30, 40, 13] leaves the aux
					// sprite at (30, 40).
					offsetX = commands[scriptIndex][p + 1];
					offsetY = commands[scriptIndex][p + 2];
					p += 2;
					break;
				case 13:
					auxSprite.setPosition(offsetX, offsetY);
					break;
				default:
					break;
				}
			}

			return;
		}
		// Mode 5 combines the direct offset of opcode 12 with group moves over setsB.
		case 5: {
			Sprite actorSprite = setsA[frameA].getSprite();

			for (int p = 0; p < commands[scriptIndex].length && commands != null; ++p) {
				switch (commands[scriptIndex][p]) {
				case 1:
					if (sprite != null) {
						sprite.setPosition(actorSprite.getX(), actorSprite.getY());
					}
					break;
				case 2:
					actorSprite.setVisible(commands[scriptIndex][p + 1] != 0);
					++p;
					actorSprite.paint(g);
					break;
				case 3:
					sprite.setFrame(commands[scriptIndex][p + 1]);
					++p;
					break;
				case 4:
					sprite.paint(g);
					break;
				case 5:
					setFrameAndPlace(g, auxSprite, commands[scriptIndex][p + 1], offsetX, offsetY, commands[scriptIndex][p + 2], commands[scriptIndex][p + 3]);
					p += 3;
					break;
				case 9:
					drawGroup(g, setsB, offsets, flags, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2]);
					p += 2;
					break;
				case 10:
					drawGroup(g, setsB, offsets, (int[][]) null, commands[scriptIndex][p + 1], commands[scriptIndex][p + 2]);
					p += 2;
					break;
				case 12:
					offsetX = commands[scriptIndex][p + 1];
					offsetY = commands[scriptIndex][p + 2];
					p += 2;
					break;
				case 13:
					auxSprite.setPosition(offsetX, offsetY);
					break;
				default:
					break;
				}
			}

			return;
		}
		// Mode 6 handles only the common opcodes 1–5 plus 12 and 13, with no actor alignment.
		case 6: {
			Sprite actorSprite = setsA[frameA].getSprite();

			for (int p = 0; p < commands[scriptIndex].length && commands != null; ++p) {
				switch (commands[scriptIndex][p]) {
				case 1:
					if (sprite != null) {
						sprite.setPosition(actorSprite.getX(), actorSprite.getY());
					}
					break;
				case 2:
					actorSprite.setVisible(commands[scriptIndex][p + 1] != 0);
					++p;
					actorSprite.paint(g);
					break;
				case 3:
					sprite.setFrame(commands[scriptIndex][p + 1]);
					++p;
					break;
				case 4:
					sprite.paint(g);
					break;
				case 5:
					setFrameAndPlace(g, auxSprite, commands[scriptIndex][p + 1], offsetX, offsetY, commands[scriptIndex][p + 2], commands[scriptIndex][p + 3]);
					p += 3;
					break;
				case 12:
					offsetX = commands[scriptIndex][p + 1];
					offsetY = commands[scriptIndex][p + 2];
					p += 2;
					break;
				case 13:
					auxSprite.setPosition(offsetX, offsetY);
					break;
				default:
					break;
				}
			}

			return;
		}
		// Mode 7 accepts the same opcodes as mode 6; leaving by break rather than return has the
		// same effect here.
		case 7: {
			Sprite actorSprite = setsA[frameA].getSprite();

			for (int p = 0; p < commands[scriptIndex].length && commands != null; ++p) {
				switch (commands[scriptIndex][p]) {
				case 1:
					if (sprite != null) {
						sprite.setPosition(actorSprite.getX(), actorSprite.getY());
					}
					break;
				case 2:
					actorSprite.setVisible(commands[scriptIndex][p + 1] != 0);
					++p;
					actorSprite.paint(g);
					break;
				case 3:
					sprite.setFrame(commands[scriptIndex][p + 1]);
					++p;
					break;
				case 4:
					sprite.paint(g);
					break;
				case 5:
					setFrameAndPlace(g, auxSprite, commands[scriptIndex][p + 1], offsetX, offsetY, commands[scriptIndex][p + 2], commands[scriptIndex][p + 3]);
					p += 3;
					break;
				case 12:
					offsetX = commands[scriptIndex][p + 1];
					offsetY = commands[scriptIndex][p + 2];
					p += 2;
					break;
				case 13:
					auxSprite.setPosition(offsetX, offsetY);
					break;
				default:
					break;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Offset = anchor position + the anchor's slot pair for the actor's step index − the actor's
	 * frame values 0 and 1. Step index 2 reads slots 4 and 5; with the anchor at (100, 60), slots
	 * 12 and -8, and frame values 5 and 3, the offset becomes (107, 49).
	 */
	private static void alignToPivot(ActorView actor, ActorView anchor) {
		offsetX = anchor.getPosX() + anchor.getSlotValue(actor.getStepIndex() << 1) - actor.getFrame(0);
		offsetY = anchor.getPosY() + anchor.getSlotValue((actor.getStepIndex() << 1) + 1) - actor.getFrame(1);
	}

	/**
	 * Uses the same formula as alignToPivot once per anchor. Entry i matches anchors[i], which
	 * lets drawAtPositions look anchors up by actor index; the list is cleared first so stale
	 * anchors do not remain.
	 */
	private static void collectPositions(ActorView actor, ActorView[] anchors) {
		positions.removeAllElements();

		for (int i = 0; i < anchors.length; ++i) {
			int[] pos;
			(pos = new int[2])[0] = anchors[i].getPosX() + anchors[i].getSlotValue(actor.getStepIndex() << 1) - actor.getFrame(0);
			pos[1] = anchors[i].getPosY() + anchors[i].getSlotValue((actor.getStepIndex() << 1) + 1) - actor.getFrame(1);
			positions.addElement(pos);
		}
	}

	/**
	 * When enabled is false the sprite is not moved either. drawRGB uses offset 0 and scan length
	 * equal to the width, so rgb must hold at least width × height row-major pixels; alpha is
	 * processed.
	 */
	private static void moveAndDrawLayer(Graphics g, boolean enabled, int[] rgb, Sprite sprite, int dx, int dy) {
		if (enabled) {
			sprite.move(dx, dy);
			if (rgb != null) {
				g.drawRGB(rgb, 0, sprite.getWidth(), sprite.getX(), sprite.getY(), sprite.getWidth(), sprite.getHeight(),
						true);
			}
		}

	}

	/**
	 * flags[i] and frames[i] run parallel to actors[i]. Actors whose sprite is hidden are neither
	 * moved nor drawn; the two loops differ only in whether a pixel array is passed.
	 */
	private void drawGroup(Graphics g, ActorView[] actors, boolean[] flags, int[][] frames, int x, int y) {
		if (frames == null) {
			for (int i = 0; i < actors.length; ++i) {
				if (actors[i].isSpriteVisible()) {
					moveAndDrawLayer(g, flags[i], (int[]) null, actors[i].getSprite(), x, y);
				}
			}

		} else {
			for (int i = 0; i < actors.length; ++i) {
				if (actors[i].isSpriteVisible()) {
					moveAndDrawLayer(g, flags[i], frames[i], actors[i].getSprite(), x, y);
				}
			}
		}
	}

	/**
	 * setPosition followed by move yields the absolute point (x + dx, y + dy); the frame is set
	 * before painting so the new frame is what gets drawn.
	 */
	private static void setFrameAndPlace(Graphics g, Sprite sprite, int frame, int x, int y, int dx, int dy) {
		sprite.setFrame(frame);
		sprite.setPosition(x, y);
		sprite.move(dx, dy);
		sprite.paint(g);
	}

	/**
	 * Draws at positions[i] shifted by (x, y) for each actor whose getMode() is 0 or whose sprite
	 * is visible. positions must already hold at least actors.length entries from
	 * collectPositions, or elementAt throws.
	 */
	private void drawAtPositions(Graphics g, ActorView[] actors, Sprite sprite, int frame, int x, int y) {
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i].getMode() == 0 || actors[i].isSpriteVisible()) {
				int[] pos = (int[]) positions.elementAt(i);
				setFrameAndPlace(g, sprite, frame, pos[0], pos[1], x, y);
			}
		}

	}

	/**
	 * Index roles differ from renderFrame: setsB[frameA] is the acting entry and flags[frameA] its
	 * pixel array, while frameB indexes setsA, or setsB in mode 18. It prints the index and draws
	 * nothing when commands is null, or when the row at a positive scriptIndex is null.
	 */
	public final void renderFrameWithSprites(Graphics g, int scriptIndex, int frameA, int frameB, ActorView[] setsA, ActorView[] setsB, Sprite[] sprites, Sprite sprite,
			int[][] flags, boolean[] offsets) {
		if (commands != null && (commands[scriptIndex] != null || scriptIndex <= 0)) {
			switch (mode) {
			case 16:
				runScriptPair(g, scriptIndex, setsB[frameA].getSprite(), setsB[frameA], setsA[frameB].getSprite(), setsA[frameB], sprites[0], sprite, offsets[0], flags[frameA]);
				return;
			case 17:
				runScriptGroup(g, scriptIndex, setsB[frameA].getSprite(), setsB[frameA], setsA, sprites, sprite, offsets, flags[frameA]);
				return;
			case 18:
				runScriptLinked(g, scriptIndex, setsB[frameA].getSprite(), setsB[frameA], setsB[frameB], sprite, flags[frameA]);
				return;
			case 19:
				runScriptGroupSingle(g, scriptIndex, setsB[frameA].getSprite(), setsB[frameA], setsB, sprite, flags[frameA]);
				return;
			case 20:
				runScriptLayers(g, scriptIndex, setsB[frameA].getSprite(), setsA[frameB].getSprite(), sprites[0], sprite, offsets[0], flags[frameA]);
				return;
			case 21:
				runScriptFrames(g, scriptIndex, setsB[frameA].getSprite(), setsA, sprites, sprite, offsets, flags[frameA]);
				return;
			case 22:
				runScriptSprite(g, scriptIndex, setsB[frameA].getSprite(), sprite, flags[frameA]);
				return;
			case 23:
				runScriptSpriteAlt(g, scriptIndex, setsB[frameA].getSprite(), sprite, flags[frameA]);
				break;
			default:
				break;
			}
			return;
		}
		System.out.println(new StringBuffer("null counter = ").append(scriptIndex).toString());
	}

	/**
	 * Mode 16 script: opcode 15 moves the first sprite silently and 16 moves it and blits offsets;
	 * unlike renderFrame, the blit is not gated by the enable flag. Opcodes 17 and 21 act only
	 * when flag is true, and 19 snaps the follower to the second sprite.
	 */
	private void runScriptPair(Graphics g, int index, Sprite moveSprite, ActorView fromA, Sprite moveSprite2, ActorView fromB, Sprite followerSprite, Sprite sprite,
			boolean flag, int[] offsets) {
		for (int p = 0; p < commands[index].length && commands != null; ++p) {
			switch (commands[index][p]) {
			case 1:
				alignToPivot(fromA, fromB);
				break;
			case 5:
				setFrameAndPlace(g, sprite, commands[index][p + 1], offsetX, offsetY, commands[index][p + 2], commands[index][p + 3]);
				p += 3;
				break;
			case 12:
				offsetX = commands[index][p + 1];
				offsetY = commands[index][p + 2];
				p += 2;
				break;
			case 13:
				sprite.setPosition(offsetX, offsetY);
				break;
			case 15:
				moveSprite.move(commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 16:
				moveAndDrawLayer(g, true, offsets, moveSprite, commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 17:
				// Hides or shows and paints the second sprite, consuming one operand.
				setVisibleAndPaint(g, moveSprite2, flag, commands[index][p + 1] != 0);
				++p;
				break;
			case 19:
				followerSprite.setPosition(moveSprite2.getX(), moveSprite2.getY());
				break;
			case 21:
				// Operand is the follower's frame; it is painted only when flag is true.
				paintFrameIf(g, followerSprite, flag, commands[index][p + 1]);
				++p;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Mode 19 script: anchors come from the targets array, and it has no visibility or follower
	 * opcodes.
	 */
	private void runScriptGroupSingle(Graphics g, int index, Sprite moveSprite, ActorView from, ActorView[] targets, Sprite sprite, int[] offsets) {
		for (int p = 0; p < commands[index].length && commands != null; ++p) {
			switch (commands[index][p]) {
			case 1:
				collectPositions(from, targets);
				break;
			case 6:
				drawAtPositions(g, targets, sprite, commands[index][p + 1], commands[index][p + 2], commands[index][p + 3]);
				p += 3;
				break;
			case 12:
				offsetX = commands[index][p + 1];
				offsetY = commands[index][p + 2];
				p += 2;
				break;
			case 13:
				sprite.setPosition(offsetX, offsetY);
				break;
			case 15:
				moveSprite.move(commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 16:
				moveAndDrawLayer(g, true, offsets, moveSprite, commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Mode 20 script: the same as runScriptPair without opcode 1, so the offset can come only from
	 * opcode 12.
	 */
	private void runScriptLayers(Graphics g, int index, Sprite moveSprite, Sprite moveSprite2, Sprite followerSprite, Sprite sprite, boolean flag, int[] offsets) {
		for (int p = 0; p < commands[index].length && commands != null; ++p) {
			switch (commands[index][p]) {
			case 5:
				setFrameAndPlace(g, sprite, commands[index][p + 1], offsetX, offsetY, commands[index][p + 2], commands[index][p + 3]);
				p += 3;
				break;
			case 12:
				offsetX = commands[index][p + 1];
				offsetY = commands[index][p + 2];
				p += 2;
				break;
			case 13:
				sprite.setPosition(offsetX, offsetY);
				break;
			case 15:
				moveSprite.move(commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 16:
				moveAndDrawLayer(g, true, offsets, moveSprite, commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 17:
				setVisibleAndPaint(g, moveSprite2, flag, commands[index][p + 1] != 0);
				++p;
				break;
			case 19:
				followerSprite.setPosition(moveSprite2.getX(), moveSprite2.getY());
				break;
			case 21:
				paintFrameIf(g, followerSprite, flag, commands[index][p + 1]);
				++p;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Mode 18 script: aligns the offset to the pivot of a second entry from the same array, then
	 * offers offset, aux and move opcodes.
	 */
	private void runScriptLinked(Graphics g, int index, Sprite moveSprite, ActorView from, ActorView to, Sprite sprite, int[] offsets) {
		for (int p = 0; p < commands[index].length && commands != null; ++p) {
			switch (commands[index][p]) {
			case 1:
				alignToPivot(from, to);
				break;
			case 5:
				setFrameAndPlace(g, sprite, commands[index][p + 1], offsetX, offsetY, commands[index][p + 2], commands[index][p + 3]);
				p += 3;
				break;
			case 12:
				offsetX = commands[index][p + 1];
				offsetY = commands[index][p + 2];
				p += 2;
				break;
			case 13:
				sprite.setPosition(offsetX, offsetY);
				break;
			case 15:
				moveSprite.move(commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 16:
				moveAndDrawLayer(g, true, offsets, moveSprite, commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Mode 17 script: group counterpart of runScriptPair, where flags, sprites and targets are
	 * parallel by index.
	 */
	private void runScriptGroup(Graphics g, int index, Sprite moveSprite, ActorView from, ActorView[] targets, Sprite[] sprites, Sprite sprite, boolean[] flags,
			int[] offsets) {
		for (int p = 0; p < commands[index].length && commands != null; ++p) {
			switch (commands[index][p]) {
			case 1:
				collectPositions(from, targets);
				break;
			case 6:
				drawAtPositions(g, targets, sprite, commands[index][p + 1], commands[index][p + 2], commands[index][p + 3]);
				p += 3;
				break;
			case 12:
				offsetX = commands[index][p + 1];
				offsetY = commands[index][p + 2];
				p += 2;
				break;
			case 13:
				sprite.setPosition(offsetX, offsetY);
				break;
			case 15:
				moveSprite.move(commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 16:
				moveAndDrawLayer(g, true, offsets, moveSprite, commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 18:
				setGroupVisible(g, targets, flags, commands[index][p + 1] != 0);
				++p;
				break;
			case 20:
				// Snaps each present overlay sprite to its target's sprite position; null entries
				// are skipped.
				for (int i = 0; i < targets.length; ++i) {
					if (sprites[i] != null) {
						sprites[i].setPosition(targets[i].getSprite().getX(), targets[i].getSprite().getY());
					}
				}
				break;
			case 22:
				paintFrameGroup(g, targets, sprites, flags, commands[index][p + 1]);
				++p;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Mode 21 script: like runScriptGroup without the anchor opcodes 1 and 6. Opcode 20 here needs
	 * every sprites[i] below targets.length to be non-null.
	 */
	private void runScriptFrames(Graphics g, int index, Sprite moveSprite, ActorView[] targets, Sprite[] sprites, Sprite sprite, boolean[] flags, int[] offsets) {
		for (int p = 0; p < commands[index].length && commands != null; ++p) {
			switch (commands[index][p]) {
			case 5:
				setFrameAndPlace(g, sprite, commands[index][p + 1], offsetX, offsetY, commands[index][p + 2], commands[index][p + 3]);
				p += 3;
				break;
			case 12:
				offsetX = commands[index][p + 1];
				offsetY = commands[index][p + 2];
				p += 2;
				break;
			case 13:
				sprite.setPosition(offsetX, offsetY);
				break;
			case 15:
				moveSprite.move(commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 16:
				moveAndDrawLayer(g, true, offsets, moveSprite, commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 18:
				setGroupVisible(g, targets, flags, commands[index][p + 1] != 0);
				++p;
				break;
			case 20:
				for (int i = 0; i < targets.length; ++i) {
					sprites[i].setPosition(targets[i].getSprite().getX(), targets[i].getSprite().getY());
				}
				break;
			case 22:
				paintFrameGroup(g, targets, sprites, flags, commands[index][p + 1]);
				++p;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Mode 22 script: accepts only the offset, aux-sprite and move opcodes 5, 12, 13, 15 and 16.
	 */
	private void runScriptSprite(Graphics g, int index, Sprite moveSprite, Sprite sprite, int[] offsets) {
		for (int p = 0; p < commands[index].length && commands != null; ++p) {
			switch (commands[index][p]) {
			case 5:
				setFrameAndPlace(g, sprite, commands[index][p + 1], offsetX, offsetY, commands[index][p + 2], commands[index][p + 3]);
				p += 3;
				break;
			case 12:
				offsetX = commands[index][p + 1];
				offsetY = commands[index][p + 2];
				p += 2;
				break;
			case 13:
				sprite.setPosition(offsetX, offsetY);
				break;
			case 15:
				moveSprite.move(commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 16:
				moveAndDrawLayer(g, true, offsets, moveSprite, commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Mode 23 script: handles exactly the same opcodes in the same way as runScriptSprite.
	 */
	private void runScriptSpriteAlt(Graphics g, int index, Sprite moveSprite, Sprite sprite, int[] offsets) {
		for (int p = 0; p < commands[index].length && commands != null; ++p) {
			switch (commands[index][p]) {
			case 5:
				setFrameAndPlace(g, sprite, commands[index][p + 1], offsetX, offsetY, commands[index][p + 2], commands[index][p + 3]);
				p += 3;
				break;
			case 12:
				offsetX = commands[index][p + 1];
				offsetY = commands[index][p + 2];
				p += 2;
				break;
			case 13:
				sprite.setPosition(offsetX, offsetY);
				break;
			case 15:
				moveSprite.move(commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			case 16:
				moveAndDrawLayer(g, true, offsets, moveSprite, commands[index][p + 1], commands[index][p + 2]);
				p += 2;
				break;
			default:
				break;
			}
		}

	}

	/**
	 * When enabled is false the sprite's visibility is left as it was; when visible is false the
	 * sprite is hidden and not painted.
	 */
	private static void setVisibleAndPaint(Graphics g, Sprite sprite, boolean enabled, boolean visible) {
		if (enabled) {
			sprite.setVisible(visible);
			if (visible) {
				sprite.paint(g);
			}
		}

	}

	/**
	 * Actors whose getFrameState() returns 2 are skipped; the others use flags[i] as their enable.
	 */
	private void setGroupVisible(Graphics g, ActorView[] actors, boolean[] flags, boolean visible) {
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i].getFrameState() != 2) {
				setVisibleAndPaint(g, actors[i].getSprite(), flags[i], visible);
			}
		}

	}

	/**
	 * frame must be a valid index into the sprite's frame sequence, or Sprite.setFrame throws
	 * IndexOutOfBoundsException.
	 */
	private static void paintFrameIf(Graphics g, Sprite sprite, boolean flag, int frame) {
		if (flag) {
			sprite.setFrame(frame);
			sprite.paint(g);
		}
	}

	/**
	 * Skips actors whose getFrameState() is 2. Every other sprites[i] whose flags[i] is true must
	 * be non-null.
	 */
	private void paintFrameGroup(Graphics g, ActorView[] actors, Sprite[] sprites, boolean[] flags, int frame) {
		for (int i = 0; i < actors.length; ++i) {
			if (actors[i].getFrameState() != 2) {
				paintFrameIf(g, sprites[i], flags[i], frame);
			}
		}

	}
}
