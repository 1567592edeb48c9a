/*
 * Runs a modal buy (mode 1) or sell (mode 2) screen over a paged list of ItemStats, ten per page
 * in two columns. run polls keys every 100 ms and moves selectedIndex and pageIndex together. Key
 * 16 or 64 switches into quantity mode, where keys 4 and 8 change the amount. Confirming a nonzero
 * amount opens runConfirmDialog, which changes the world's gold and items. drawScreen repaints
 * from this shared selection state each frame, also setting selectedItem to the item under the
 * cursor, and run returns on key 128 outside quantity mode.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import main.BattleHost;
import main.GameMIDlet;

public final class ShopScreen implements BattleHost {

	private Graphics graphics;

	private boolean isRunning = true;

	private int pageIndex, pageSize, pageCount;

	private Sprite cursor;

	private Sprite buttonPrev, buttonBack, buttonNext, buttonOk;

	private Sprite itemIcon;

	/**
	 * Per visible hero, the value from getDepth, compared with an item's equippableBy ids when
	 * drawing.
	 */
	private int[] slotIds;

	private Sprite[] slotSprites;

	private Sprite background;

	private Vector items;

	private int selectedIndex;

	private int itemCount;

	private int columnCount;

	private Sprite arrowLeftRight, arrowUpDown;

	private Sprite numberSprite, numberSpriteAlt;

	private Sprite subBackground;

	/**
	 * True while choosing an amount for selectedItem; keys 4 and 8 then change quantity instead of
	 * the selection.
	 */
	private boolean quantityMode;

	private ItemStats selectedItem;

	private int mode;

	private static final int titleX = CENTER_X;

	private String title;

	private int quantity;

	private int maxQuantity;

	private GameCanvas canvas;

	private Sprite preview;

	/**
	 * Buy prices are price times this value, sell prices price divided by it with integer
	 * division.
	 */
	private int costFactor;

	private String imageName;

	private int frameCounter;

	public ShopScreen(GameCanvas canvas, Graphics graphics2, Vector vector, int mode, int costFactor, String image, String name, String a, String b, String c, String dst) {
		frameCounter = 0;
		columnCount = 2;
		pageIndex = pageCount = 0;
		pageSize = 10;
		quantityMode = false;
		this.canvas = canvas;
		this.graphics = graphics2;
		this.mode = mode;
		this.costFactor = costFactor;
		this.imageName = image;
		title = name;
		loadSprites();
		// In sell mode the passed vector is replaced by the sellable items the world holds.
		if (mode == 2) vector = loadSellableItems();
		items = vector;
		// At least one page even when empty: 25 items give 2 full pages plus 1 for the remainder
		// of 5, so 3, while 20 give 2 and 0 give 1.
		pageCount = items.size() > 0 ? (int) (items.size() / pageSize) : 1;
		if (items.size() % pageSize != 0) pageCount++;
		pageIndex = 0;
		selectedIndex = 0;
		itemCount = items.size();
	}

	/**
	 * Builds the sell list from the world's item records, taking the id from element 0 of each and
	 * keeping items that are not locked and are sellable, in record order.
	 */
	private static Vector loadSellableItems() {
		Vector v = new Vector();
		Vector vector2 = GameMIDlet.instance.world.getItems();
		
		for (int i = 0; i < GameMIDlet.instance.world.getItems().size(); i++) {
			int[] a2 = (int[]) vector2.elementAt(i);
			ItemStats itemStats = ItemTable.getItem(a2[0]);
			if (!itemStats.locked && itemStats.sellable) {
				v.addElement(itemStats);
			}
		}
		
		return v;
	}

	private void loadSprites() {
		numberSprite = ImageLoader.loadSprite("", "number_s.png", 10, 1);
		numberSpriteAlt = ImageLoader.loadSprite("", "number_s1.png", 10, 1);
		cursor = ImageLoader.loadSprite("", "arrow.png", 1, 1);
		itemIcon = ImageLoader.ensureSprite(itemIcon, "", "item_icon.png", 20, 20);
		if (imageName != null && !imageName.trim().equals("")) {
			// Loaded only for a non-blank image name, and centred on the point 47, 80.
			preview = ImageLoader.loadSpriteGrid("/img_tidat", imageName, 1, 1);
			preview.setPosition(47 - preview.getWidth() / 2, 80 - preview.getHeight() / 2);
		}
		arrowUpDown = ImageLoader.loadSprite("", "arrow_ud.png", 2, 1);
		arrowLeftRight = ImageLoader.loadSprite("", "arrow_lr.png", 2, 1);
		background = ImageLoader.loadSprite("", "shop_bg.png", 1, 1);
		subBackground = ImageLoader.loadSprite("", "shop_sub.png", 1, 1);
		subBackground.setPosition(50, 100);
		buttonPrev = ImageLoader.loadSprite("", "button_3.png", 1, 1);
		buttonNext = ImageLoader.loadSprite("", "button_9.png", 1, 1);
		buttonOk = ImageLoader.loadSprite("", "button_ok.png", 1, 1);
		buttonOk.setPosition(0, SCREEN_HEIGHT - buttonOk.getHeight());
		buttonBack = ImageLoader.loadSprite("", "button_back.png", 1, 1);
		buttonBack.setPosition(SCREEN_WIDTH - buttonBack.getWidth(), SCREEN_HEIGHT - buttonBack.getHeight());
		// One sprite and one id per hero in the screen's visible list, in the same order, so
		// slotSprites and slotIds stay index-aligned.
		Vector heroes = GameMIDlet.instance.screen.visible;
		slotSprites = new Sprite[heroes.size()];
		slotIds = new int[heroes.size()];
		for (int i = 0; i < heroes.size(); i++) {
			Hero soldier = (Hero) heroes.elementAt(i);
			slotIds[i] = soldier.getDepth();
			slotSprites[i] = ImageLoader.loadSpriteGrid("/img_eidat", soldier.getSubLabel(), 3, 4);
			// Frames 6 to 8 of the 3 by 4 grid form the cycle drawScreen steps through for heroes
			// who can equip the item.
			slotSprites[i].setFrameSequence(new int[] {
					6,
					7,
					8
			});
		}
	}

	public final void run() {
		int keys;
		while (isRunning) {
			keys = canvas.getKeyStates();
			frameCounter++;
			// For the first two passes after start or after any key press, only the screen is
			// drawn and input is not handled, which limits key handling to about one action per
			// three 100 ms frames.
			if (frameCounter < 3) {
				drawScreen(true);
				canvas.flushGraphics();
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {

				if (keys != 0) {
					frameCounter = 0;
					// Latched keys are read below through consumeKey, one action per pass because
					// of the else-if chain.
					MainCanvas.latchKey(keys);
				}

				if (MainCanvas.consumeKey(1)) {
					if (!quantityMode) {
						quantity = 0;
						// Key 1 moves back one row; from the first slot of a page it moves back
						// only one item, so 10 goes to 9 on the previous page. Going below 0 wraps
						// to the last item and last page.
						if (selectedIndex > 0 && selectedIndex % pageSize == 0)
							selectedIndex -= 1;
						else selectedIndex -= columnCount;

						if (selectedIndex < 0) {
							selectedIndex = itemCount - 1;
							pageIndex = pageCount - 1;
						} else {
							pageIndex = selectedIndex / pageSize;
						}
					}
				} else if (MainCanvas.consumeKey(2)) {
					if (!quantityMode) {
						quantity = 0;
						// Key 2 moves forward one row, or by one from the last slot of a page, so
						// 9 goes to 10; moving past the last item wraps to the first page.
						if (selectedIndex > 0 && (selectedIndex + 1) % pageSize == 0)
							selectedIndex += 1;
						else selectedIndex += columnCount;
						if (selectedIndex > itemCount - 1) {
							selectedIndex = 0;
							pageIndex = 0;
						} else {
							pageIndex = selectedIndex / pageSize;
						}
					}
				} else if (MainCanvas.consumeKey(4)) {
					if (!quantityMode) {
						selectedIndex--;
						if (selectedIndex < 0) {
							selectedIndex = itemCount - 1;
							pageIndex = pageCount - 1;
						} else {
							pageIndex = selectedIndex / pageSize;
						}
					} else {
						quantity--;
						// The amount wraps between 0 and maxQuantity in both directions.
						if (quantity < 0) quantity = maxQuantity;
					}
				} else if (MainCanvas.consumeKey(8)) {
					if (!quantityMode) {
						selectedIndex++;
						if (selectedIndex > itemCount - 1) {
							selectedIndex = 0;
							pageIndex = 0;
						} else {
							pageIndex = selectedIndex / pageSize;
						}
					} else {
						quantity++;
						if (quantity > maxQuantity) quantity = 0;
					}
				} else if ((MainCanvas.consumeKey(16) || MainCanvas.consumeKey(64)) && itemCount > 0) {
					if (quantityMode == false) {
						selectedItem = (ItemStats) items.elementAt(selectedIndex);
						maxQuantity = 0;

						// Element 1 of the record findItem returns is used as the count already
						// held; a null record means none held.
						int[] quantites = GameMIDlet.instance.world.findItem(selectedItem.id);
						if (mode == 1) {
							int unitPrice = selectedItem.price * costFactor;

							// Buy limit is what the gold can pay for, at most 99, then cut to the
							// room left under 99: 500 gold at unit price 40 allows 12, and holding
							// 95 cuts that to 4.
							maxQuantity = Math.min(GameMIDlet.instance.world.getGold() / unitPrice, 99);

							if (quantites != null) {
								// at most 99 of one item can be held
								maxQuantity = Math.min(maxQuantity, 99 - quantites[1]);
							}
						} else if (mode == 2) {
							if (quantites != null) {
								// Sell limit is the held count; with no record it stays 0, so only
								// quantity 0 can be chosen, which just leaves quantity mode.
								maxQuantity = quantites[1];
							}
						}
						quantityMode = true;
					} else {
						// A zero amount just leaves quantity mode; a positive one goes to the
						// confirm dialog, which performs the trade.
						if (quantity == 0) {
							quantityMode = false;
						} else if (quantity > 0) {
							if (mode == 1) {
								runConfirmDialog();
							} else if (mode == 2) {
								runConfirmDialog();
							}
						}
					}
				} else {
					if (MainCanvas.consumeKey(128)) {
						if (!quantityMode) {
							// Key 128 backs out of quantity mode first, and ends the run loop only
							// from the list.
							isRunning = false;
						} else {
							quantityMode = false;
						}
					} else if (MainCanvas.consumeKey(512)) {
						if (!quantityMode) {
							pageIndex--;
							if (pageIndex < 0) pageIndex = 0;
							// Paging keys 512 and 2048 clamp to the first or last page and put the
							// selection on that page's first slot.
							selectedIndex = pageIndex * pageSize;
						}
					} else if (MainCanvas.consumeKey(2048)) {
						if (!quantityMode) {
							pageIndex++;
							if (pageIndex > pageCount - 1) pageIndex = pageCount - 1;
							selectedIndex = pageIndex * pageSize;
						}
					}
				}
				drawScreen(true);
				canvas.flushGraphics();
				try {
					Thread.sleep(100L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void drawScreen(boolean showButtons) {
		background.paint(graphics);
		if (preview != null) {
			preview.paint(graphics);
		}

		graphics.setColor(0xFFFFFF);
		TextRenderer.drawAligned(graphics, title, titleX, 15, 3);
		drawNumber(graphics, numberSprite, GameMIDlet.instance.world.getGold(), 218, 262);
		if (items.size() != 0) {
			int visibleCount;
			int itemIndex;
			int column;
			if (items.size() > 0) {
				// Only the last page can be partial: 25 items show 5 on page index 2, while an
				// exact multiple of ten shows a full page.
				if (pageIndex == pageCount - 1) {
					if (items.size() % pageSize != 0) {
						visibleCount = items.size() % pageSize;
					} else {
						visibleCount = pageSize;
					}
				} else {
					visibleCount = pageSize;
				}
				graphics.setColor(0xFFFFFF);

				for (int slot = 0; slot < visibleCount; slot++) {
					itemIndex = pageIndex * pageSize + slot;
					column = slot % columnCount;
					int row = slot / columnCount;
					ItemStats item = (ItemStats) items.elementAt(itemIndex);
					if (itemIndex == selectedIndex) {
						TextRenderer.drawWrapped(graphics, item.description, 90 + 12, 24 + 18, 100 + 24, 1, 20);
						if (quantityMode) {
							arrowLeftRight.setFrame(1);
							arrowLeftRight.setPosition(90 + 11, 260);
							arrowLeftRight.paint(graphics);
							arrowLeftRight.setFrame(0);
							arrowLeftRight.setPosition(90 + 42, 260);
							arrowLeftRight.paint(graphics);
							drawNumber(graphics, numberSprite, quantity, 90 + 35, 262);
							// Total shown is unit price times quantity, with sell prices divided
							// before multiplying, matching the amount runConfirmDialog charges.
							drawNumber(graphics, numberSprite, (mode == 1 ? item.price * costFactor : item.price / costFactor) * quantity, 90 - 2, 262);
						} else {
							drawNumber(graphics, numberSprite, mode == 1 ? item.price * costFactor : item.price / costFactor, 90 - 2, 262);
						}

						if (mode == 1) {
							if (slotSprites != null && item.equippableBy != null) {
								for (int heroIndex = 0; heroIndex < slotSprites.length; heroIndex++) {
									// Heroes are drawn in a row from x 170; each one whose id
									// appears in equippableBy advances a frame after painting, so
									// only those heroes animate across frames.
									slotSprites[heroIndex].setPosition(80 + 90 + (slotSprites[heroIndex].getWidth() + 5) * heroIndex, 100);
									slotSprites[heroIndex].paint(graphics);

									for (int k = 0; k < item.equippableBy.length; k++) {
										if (item.equippableBy[k] == slotIds[heroIndex]) {
											slotSprites[heroIndex].nextFrame();
											break;
										}
									}
								}
							}
						}

						// Drawing keeps selectedItem in step with the cursor, which the stat
						// numbers below and the quantity logic in run rely on.
						selectedItem = item;
						cursor.setPosition(24 + column * 100 - 18, 140 + row * 20 + 2);
						cursor.paint(graphics);
					}

					TextRenderer.drawAligned(graphics, item.name, 45 + column * 100, 142 + row * 20, 20);
					if (item.iconIndex >= 0 && item.iconIndex < itemIcon.getFrameSequenceLength()) {
						itemIcon.setFrame(item.iconIndex);
						itemIcon.setPosition(24 + column * 100, 140 + row * 20);
						itemIcon.paint(graphics);
					}
				}
			}

			if (pageIndex != 0) {
				buttonPrev.setPosition(215, 140);
				buttonPrev.paint(graphics);
			}

			if (pageIndex != pageCount - 1) {
				buttonNext.setPosition(215, 230);
				buttonNext.paint(graphics);
			}
		}

		if (selectedItem != null) {
			// Attack and defense bonuses are not drawn for type 5 items.
			if (selectedItem.type != 5) {
				drawNumber(graphics, numberSprite, selectedItem.attackBonus, 160, 93);
				drawNumber(graphics, numberSprite, selectedItem.defenseBonus, 160, 110);
			}
		}

		if (showButtons) {
			buttonOk.paint(graphics);
			buttonBack.paint(graphics);
		}

		GameScene.instance.c.onVisibilityChanged(false);
	}

	private void runConfirmDialog() {
		// Waits until all keys are released and clears latched keys, so the press that opened the
		// dialog does not also answer it.
		while (canvas.getKeyStates() != 0) {
		}

		canvas.getKeyStates();
		// The dialog starts on the second choice; key 4 selects the first choice and key 8 the
		// second.
		boolean confirmSelected = false;
		MainCanvas.clearKeys();

		while (true) {
			int keys;
			if ((keys = canvas.getKeyStates()) != 0) {
				MainCanvas.latchKey(keys);
			}
			drawScreen(false);
			graphics.setColor(16777215);
			subBackground.paint(graphics);
			if (mode == 1) {
				TextRenderer.drawAligned(graphics, Text.texts[31], 75 - 10, 115, 20);
			} else if (mode == 2) {
				TextRenderer.drawAligned(graphics, Text.texts[32], 75 - 10, 115, 20);
			}
			TextRenderer.drawAligned(graphics, Text.texts[1], 70, 130, 20);
			TextRenderer.drawAligned(graphics, Text.texts[2], 110, 130, 20);
			if (MainCanvas.consumeKey(4)) {
				confirmSelected = true;
			} else if (MainCanvas.consumeKey(8)) {
				confirmSelected = false;
			} else if (MainCanvas.consumeKey(16)) {
				if (confirmSelected) {
					int cost;
					if (mode == 1) {
						// Buying adds the items and takes price times quantity times costFactor,
						// so 20 times 3 times 2 costs 120 gold.
						cost = selectedItem.price * quantity * costFactor;
						GameMIDlet.instance.world.addItem(selectedItem.id, quantity);
						GameMIDlet.instance.world.subtractGold(cost);
					} else if (mode == 2) {
						// Selling divides before multiplying, so price 25 with costFactor 2 and
						// quantity 3 pays 12 times 3, which is 36.
						cost = selectedItem.price / costFactor * quantity;
						GameMIDlet.instance.world.adjustGold(cost);
						// When removeItem returns true, the list is rebuilt and paging recomputed
						// as in the constructor, with the selection back on the first item.
						if (GameMIDlet.instance.world.removeItem(selectedItem.id, quantity)) {
							selectedIndex = 0;
							items = loadSellableItems();
							itemCount = items.size();
							pageCount = itemCount > 0 ? itemCount / pageSize : 1;
							if (itemCount % pageSize != 0) pageCount++;
							pageIndex = 0;
						}
					}

					// Clearing the selection and quantity returns the screen to list browsing
					// after the trade.
					selectedItem = null;
					quantity = 0;
					quantityMode = false;
				} else {
					quantityMode = false;
					drawScreen(true);
				}
				canvas.flushGraphics();
				// Holds the final frame for a second, then waits for all keys to be released
				// before returning to run.
				MainCanvas.sleep(1000);

				while (canvas.getKeyStates() != 0) {

				}
				return;
			}

			if (confirmSelected) {
				cursor.setPosition(50, 130);
			} else {
				cursor.setPosition(50 + 40, 130);
			}
			cursor.paint(graphics);
			canvas.flushGraphics();
			MainCanvas.sleep(100);
		}
	}

	// Draws the number right to left, one digit frame per step.
	private static void drawNumber(Graphics g, Sprite sprite, int value, int x, int y) {
		sprite.setPosition(x, y);
		if (value == 0) {
			sprite.setFrame(0);
			sprite.paint(g);
		} else {
			for (int remaining = value; remaining > 0; remaining /= 10) {
				sprite.setFrame(remaining % 10);
				sprite.paint(g);
				sprite.move(-sprite.getWidth(), 0);
			}

		}
	}
}
