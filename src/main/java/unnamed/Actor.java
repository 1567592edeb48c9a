/*
 * Moves a sprite over a grid of 16-pixel tiles, one tile at a time, claiming the target tile in
 * the map's baseLayer when a step starts and freeing the old tile when it ends. A caller invokes
 * one update method per frame. The first call starts the step through a tryMove method, and later
 * calls slide the sprite moveStep pixels until remaining reaches zero, when row or col takes the
 * target. The facing direction picks the row of walk frames, and animate advances it every eight
 * pixels. While an event runs, each slide is redrawn and paced.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A walker on the map: the hero (PieceMover) and the view of every map event.
 * Its sheet has 3 columns and 4 rows (down, up, left, right); a direction is the first frame of its row.
 */
public class Actor extends Sprite {
    /**
     * Must be set before any Actor is built: both constructors hand it to Sprite, and loadSheet
     * falls back to it when the name is empty.
     */
    static Image emptyImage;

    /**
     * Walk cycle for each row of the 3x4 sheet: it starts at the middle column, which face also
     * shows, and returns to it between the two side columns.
     */
    static int[] downFrames = { 1, 0, 1, 2 };
    static int[] upFrames = { 4, 3, 4, 5 };
    static int[] leftFrames = { 7, 6, 7, 8 };
    static int[] rightFrames = { 10, 9, 10, 11 };

    MapData map;
    int row;
    int col;
    int targetRow;
    int targetCol;
    /**
     * Pixels moved per update; a step is 16 pixels, so speed 4 finishes a step in four updates.
     */
    int speed = 4;
    int moveStep;
    /**
     * Pixels left in the current step: enter sets it to 16 and step subtracts moveStep.
     */
    int remaining;
    int delay = 30;
    /**
     * First frame of the facing row: 0 down, 3 up, 6 left, 9 right, as face works it out.
     */
    int direction;
    private int walkStep;

    boolean upActive;
    boolean downActive;
    boolean leftActive;
    boolean rightActive;
    boolean animating = true;
    /**
     * Passed as through by the update methods, so the actor ignores occupied tiles and claims
     * none.
     */
    boolean force;
    boolean flagged;
    boolean stuck;
    boolean frozen;
    boolean busy;
    boolean pushable;

    String text;
    String actorId;
    int hp;
    int maxHp;
    int gold;

    public Actor(MapData map) {
        super(emptyImage);
        this.map = map;
        map.backgroundLayers.append(this);
    }

    public Actor(MapData map, String name) {
        super(emptyImage);
        this.map = map;
        this.actorId = name;
        this.text = name;
        this.loadSheet(name, 3, 4);
    }

    /**
     * A tile is free when it lies inside the map and is marked 0 in baseLayer, which is indexed
     * [row][col].
     */
    final boolean canEnter(int col, int row) {
        return col >= 0 && row >= 0 && col < this.map.tileWidth && row < this.map.tileHeight
                && this.map.baseLayer[row][col] == 0;
    }

    final void occupy(int col, int row) {
        this.map.baseLayer[row][col] = 1;
    }

    final void moveTo(int col, int row) {
        this.col = col;
        this.row = row;
        // Centres the frame across the 16-pixel tile and stands its bottom on the tile's bottom: a
        // 24x32 frame at col 2, row 3 goes to x 32 - 4 = 28, y 48 + 16 - 32 = 32.
        this.setPosition((col << 4) + (16 - this.getWidth()) / 2, (row << 4) + 16 - this.getHeight());
    }

    final void loadSheet(String name, int cols, int rows) {
        Image image = emptyImage;
        if (name != null && !name.equals("")) {
            image = GameScene.loadImage("/img_eidat", name);
        }
        // The frame size changes with the sheet, so the position is worked out again from the
        // tile.
        this.setImage(image, image.getWidth() / cols, image.getHeight() / rows);
        this.moveTo(this.col, this.row);
    }

    final void face(int frame) {
        // Rounds the frame down to its row's first frame: frame 7 gives direction 6, left.
        this.direction = frame - frame % 3;
        this.setFrame(frame);
    }

    final void faceDown() {
        this.face(downFrames[0]);
    }

    final void faceUp() {
        this.face(upFrames[0]);
    }

    final void faceLeft() {
        this.face(leftFrames[0]);
    }

    final void faceRight() {
        this.face(rightFrames[0]);
    }

    final void prepareDown() {
        // Turns only when the direction changes, so a walk in progress keeps its frame instead of
        // snapping back to the row's first.
        if (this.direction != 0) {
            this.faceDown();
        }
    }

    final void prepareUp() {
        if (this.direction != 3) {
            this.faceUp();
        }
    }

    final void prepareLeft() {
        if (this.direction != 6) {
            this.faceLeft();
        }
    }

    final void prepareRight() {
        if (this.direction != 9) {
            this.faceRight();
        }
    }

    final void animateStep() {
        int[] frames = this.direction == 3 ? upFrames : this.direction == 6 ? leftFrames
                : this.direction == 9 ? rightFrames : downFrames;
        this.walkStep = (this.walkStep + 1) % frames.length;
        this.setFrame(frames[this.walkStep]);
    }

    final void setHp(int hp) {
        this.hp = hp;
    }

    final void setSpeed(int speed) {
        this.speed = speed;
    }

    final void setDelay(int delay) {
        this.delay = delay;
    }

    final void stopMoving() {
        this.upActive = false;
        this.downActive = false;
        this.leftActive = false;
        this.rightActive = false;
    }

    /** While an event runs, each step of a scripted move is drawn and paced. */
    final void refreshView() {
        if (EventPage.eventRunning) {
            GameScene.instance.redraw();
            MainCanvas.sleep(this.delay);
        }
    }

    public void ensureVisible() {
        this.refreshView();
    }

    private boolean enter(int col, int row, boolean through) {
        this.moveStep = this.speed;
        if (col < 0 || row < 0 || col >= this.map.tileWidth || row >= this.map.tileHeight) {
            return false;
        }
        // A through move neither checks nor claims the target. A normal move claims it at once, so
        // nothing else can enter it during the step.
        if (!through) {
            if (!this.canEnter(col, row)) {
                return false;
            }
            this.occupy(col, row);
        }
        this.remaining = 16;
        return true;
    }

    public boolean tryMoveUp(boolean through) {
        // The target is stored before the check, and the flag records whether a step is now under
        // way.
        this.targetRow = this.row - 1;
        return this.upActive = this.enter(this.col, this.targetRow, through);
    }

    public boolean tryMoveDown(boolean through) {
        this.targetRow = this.row + 1;
        return this.downActive = this.enter(this.col, this.targetRow, through);
    }

    public boolean tryMoveLeft(boolean through) {
        this.targetCol = this.col - 1;
        return this.leftActive = this.enter(this.targetCol, this.row, through);
    }

    public boolean tryMoveRight(boolean through) {
        this.targetCol = this.col + 1;
        return this.rightActive = this.enter(this.targetCol, this.row, through);
    }

    private boolean step(boolean started, int dx, int dy) {
        if (!started) {
            return false;
        }
        this.ensureVisible();
        this.move(dx * this.moveStep, dy * this.moveStep);
        this.remaining -= this.moveStep;
        if (this.remaining <= 0) {
            // Frees the tile being left while row and col still name it, before they move on to
            // the target.
            this.map.baseLayer[this.row][this.col] = 0;
            if (dx == 0) {
                this.row = this.targetRow;
            } else {
                this.col = this.targetCol;
            }
            this.stopMoving();
        }
        return true;
    }

    private void animate() {
        // Runs before step. With speed 4, remaining is 0, 12, 8 and 4 on the four updates of a
        // step, so the frame advances on the first and third.
        if (this.remaining % 8 == 0 && this.animating) {
            this.animateStep();
        }
    }

    public boolean updateUp() {
        this.prepareUp();
        this.animate();
        // A step already under way continues; otherwise a new one is tried, passing through when
        // force is set.
        return this.step(this.upActive || this.tryMoveUp(this.force), 0, -1);
    }

    public boolean updateDown() {
        this.prepareDown();
        this.animate();
        return this.step(this.downActive || this.tryMoveDown(this.force), 0, 1);
    }

    public boolean updateLeft() {
        this.prepareLeft();
        this.animate();
        return this.step(this.leftActive || this.tryMoveLeft(this.force), -1, 0);
    }

    public boolean updateRight() {
        this.prepareRight();
        this.animate();
        return this.step(this.rightActive || this.tryMoveRight(this.force), 1, 0);
    }
}
