/*
 * Moves an actor one tile at a time on the map grid, optionally dragging an attached owner view.
 * One of the four moving flags gives the owner's position relative to the actor. Each updateX call
 * is one frame: if no step is under way it asks the matching tryMoveX to check and reserve the
 * destination cells. It then shifts both sprites by moveStep pixels and, once remaining reaches
 * zero, commits the new row or column, repositions the owner with syncOwner and scrolls the scene.
 * Cell reservations live in map.baseLayer; occupy writes them and storing 0 clears them. Completed
 * tiles are counted in steps, which checkEncounter compares with a randomized threshold before
 * starting a fight.
 */
package unnamed;


public final class PieceMover extends Actor {

    boolean actionPressed = false;
    MapEvent owner;
    /**
     * These flags mark the side of the actor where owner.view sits (movingUp means the row above),
     * not the direction of travel. When several are set, the first in the order up, down, left,
     * right wins. Setting any of them requires a non-null owner, because those branches read
     * owner.view.
     */
    public boolean movingUp;
    public boolean movingDown;
    public boolean movingLeft;
    public boolean movingRight;

    /**
     * Tile count that steps must exceed before checkEncounter starts a fight.
     */
    private int encounterSteps;
    /**
     * Tiles completed since the last reset, incremented each time a step finishes.
     */
    private int steps;

    /**
     * Draws the first encounter threshold, which relies on the Actor constructor having already
     * stored the map.
     */
    public PieceMover(MapData mapData, String name) {
        super(mapData, name);
        this.resetEncounterSteps();
    }

    /**
     * Restarts the count and draws a new threshold: encounterStepBase plus a random remainder. A
     * zero encounterStepRandom skips the remainder, which would otherwise divide by zero. Java's %
     * keeps the sign of the random value, so with base 20 and range 10 the threshold falls
     * anywhere from 11 to 29 if the generator yields both signs.
     */
    final void resetEncounterSteps() {
        this.steps = 0;
        if (super.map.encounterStepRandom != 0) {
            this.encounterSteps = super.map.encounterStepBase + GameScene.random.nextInt() % super.map.encounterStepRandom;
        } else {
            this.encounterSteps = super.map.encounterStepBase;
        }
    }

    /**
     * Checks and reserves the cells for a one-tile move up and arms the step; when blocked it
     * returns false and reserves nothing. forceMode lifts the check and the cell clearing for the
     * actor's own cell, and owner.view.force does the same for the owner's cell. Three cases
     * follow from the owner's side. An owner ahead needs only the cell beyond it, because the
     * actor moves into the owner's cell. An owner behind needs only the actor's target, because
     * the owner moves into the actor's cell. An owner beside needs both cells in the new row.
     */
    public final boolean tryMoveUp(boolean forceMode) {
        // moveStep is refreshed from speed on every attempt, including one that is refused.
        int p0 = super.speed;
        this.moveStep = p0;
        super.targetRow = super.row - 1;
        if (this.movingUp) {
            // Owner ahead: only the cell two rows up is checked and reserved, for the owner.
            int destRow = super.targetRow - 1;
            if (destRow >= 0) {
                int destCol = super.col;
                if (this.owner.view.force || ((Actor) this).canEnter(destCol, destRow)) {
                    ((Actor) this).occupy(super.col, destRow);
                    if (!forceMode) {
                        // Frees the actor's current cell; the owner's old cell becomes the
                        // actor's, so it stays marked.
                        super.map.baseLayer[super.row][super.col] = 0;
                    }
                    super.upActive = true;
                    // One tile of travel. Each update subtracts moveStep, so speed 4 finishes the
                    // step in four frames.
                    super.remaining = 16;
                    return true;
                }
            }
        } else {
            if (this.movingDown) {
                // Owner behind: the actor checks its own target, and since the owner moves into
                // the actor's old cell, only the owner's cell at row + 1 is freed.
                int rowPlusOne = super.row + 1;
                if (super.targetRow >= 0) {
                    if (forceMode || ((Actor) this).canEnter(super.col, super.targetRow)) {
                        ((Actor) this).occupy(super.col, super.targetRow);
                        if (!this.owner.view.force) {
                            super.map.baseLayer[rowPlusOne][super.col] = 0;
                        }
                        super.upActive = true;
                        super.remaining = 16;
                        return true;
                    }
                }
            } else if (this.movingLeft) {
                int destCol = super.col - 1;
                // Owner beside: the actor's target must be free unless forceMode, and the owner's
                // target must be free unless owner.view.force. Both new cells are reserved and
                // both old cells freed under those same flags.
                if (!forceMode && !((Actor) this).canEnter(super.col, super.targetRow)) {
                    // fall through
                } else if (this.owner.view.force || ((Actor) this).canEnter(destCol, super.targetRow)) {
                    ((Actor) this).occupy(super.col, super.targetRow);
                    ((Actor) this).occupy(destCol, super.targetRow);
                    if (!forceMode) {
                        super.map.baseLayer[super.row][super.col] = 0;
                    }
                    if (!this.owner.view.force) {
                        super.map.baseLayer[super.row][destCol] = 0;
                    }
                    super.upActive = true;
                    super.remaining = 16;
                    return true;
                }
            } else if (this.movingRight) {
                int destCol = super.col + 1;
                if (!forceMode && !((Actor) this).canEnter(super.col, super.targetRow)) {
                    // fall through
                } else if (this.owner.view.force || ((Actor) this).canEnter(destCol, super.targetRow)) {
                    ((Actor) this).occupy(super.col, super.targetRow);
                    ((Actor) this).occupy(destCol, super.targetRow);
                    if (!forceMode) {
                        super.map.baseLayer[super.row][super.col] = 0;
                    }
                    if (!this.owner.view.force) {
                        super.map.baseLayer[super.row][destCol] = 0;
                    }
                    super.upActive = true;
                    super.remaining = 16;
                    return true;
                }
            } else {
                // No owner attached: in forceMode the step is armed without reserving the target
                // cell.
                if (super.targetRow >= 0) {
                    if (forceMode || ((Actor) this).canEnter(super.col, super.targetRow)) {
                        if (!forceMode) {
                            ((Actor) this).occupy(super.col, super.targetRow);
                        }
                        super.upActive = true;
                        super.remaining = 16;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mirror of tryMoveUp for one row down, bounded by map.tileHeight. The target is row + 1, and
     * row + 2 is the cell beyond a leading owner.
     */
    public final boolean tryMoveDown(boolean forceMode) {
        int p0 = super.speed;
        this.moveStep = p0;
        super.targetRow = super.row + 1;
        if (this.movingUp) {
            int rowMinusOne = super.row - 1;
            if (super.targetRow < super.map.tileHeight) {
                if (forceMode || ((Actor) this).canEnter(super.col, super.targetRow)) {
                    ((Actor) this).occupy(super.col, super.targetRow);
                    if (!this.owner.view.force) {
                        super.map.baseLayer[rowMinusOne][super.col] = 0;
                    }
                    super.downActive = true;
                    super.remaining = 16;
                    return true;
                }
            }
        } else {
            if (this.movingDown) {
                // Owner below and ahead: only row + 2 is checked and reserved.
                int destRow = super.targetRow + 1;
                if (destRow < super.map.tileHeight) {
                    if (this.owner.view.force || ((Actor) this).canEnter(super.col, destRow)) {
                        ((Actor) this).occupy(super.col, destRow);
                        if (!forceMode) {
                            super.map.baseLayer[super.row][super.col] = 0;
                        }
                        super.downActive = true;
                        super.remaining = 16;
                        return true;
                    }
                }
            } else if (this.movingLeft) {
                if (super.targetRow < super.map.tileHeight) {
                    int destCol = super.col - 1;
                    if (!forceMode && !((Actor) this).canEnter(super.col, super.targetRow)) {
                        // fall through
                    } else if (this.owner.view.force || ((Actor) this).canEnter(destCol, super.targetRow)) {
                        ((Actor) this).occupy(super.col, super.targetRow);
                        ((Actor) this).occupy(destCol, super.targetRow);
                        if (!forceMode) {
                            super.map.baseLayer[super.row][super.col] = 0;
                        }
                        if (!this.owner.view.force) {
                            super.map.baseLayer[super.row][destCol] = 0;
                        }
                        super.downActive = true;
                        super.remaining = 16;
                        return true;
                    }
                }
            } else {
                if (this.movingRight) {
                    if (super.targetRow < super.map.tileHeight) {
                        int destCol = super.col + 1;
                        if (!forceMode && !((Actor) this).canEnter(super.col, super.targetRow)) {
                            // fall through
                        } else if (this.owner.view.force || ((Actor) this).canEnter(destCol, super.targetRow)) {
                            ((Actor) this).occupy(super.col, super.targetRow);
                            ((Actor) this).occupy(destCol, super.targetRow);
                            if (!forceMode) {
                                super.map.baseLayer[super.row][super.col] = 0;
                            }
                            if (!this.owner.view.force) {
                                super.map.baseLayer[super.row][destCol] = 0;
                            }
                            super.downActive = true;
                            super.remaining = 16;
                            return true;
                        }
                    }
                } else {
                    if (super.targetRow < super.map.tileHeight) {
                        if (forceMode || ((Actor) this).canEnter(super.col, super.targetRow)) {
                            if (!forceMode) {
                                ((Actor) this).occupy(super.col, super.targetRow);
                            }
                            super.downActive = true;
                            super.remaining = 16;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mirror of tryMoveUp along columns, with targetCol at col - 1 and kept at or above 0. An
     * owner above or below travels beside the actor here, so both cells in the target column are
     * checked and reserved.
     */
    public final boolean tryMoveLeft(boolean forceMode) {
        int p0 = super.speed;
        this.moveStep = p0;
        super.targetCol = super.col - 1;
        if (this.movingUp) {
            if (super.targetCol >= 0) {
                int rowMinusOne = super.row - 1;
                if (forceMode || ((Actor) this).canEnter(super.targetCol, super.row)) {
                    if (this.owner.view.force || ((Actor) this).canEnter(super.targetCol, rowMinusOne)) {
                        ((Actor) this).occupy(super.targetCol, super.row);
                        ((Actor) this).occupy(super.targetCol, rowMinusOne);
                        if (!forceMode) {
                            super.map.baseLayer[super.row][super.col] = 0;
                        }
                        if (!this.owner.view.force) {
                            super.map.baseLayer[rowMinusOne][super.col] = 0;
                        }
                        super.leftActive = true;
                        super.remaining = 16;
                        return true;
                    }
                }
            }
        } else {
            if (this.movingDown) {
                int rowPlusOne = super.row + 1;
                if (super.targetCol >= 0) {
                    if (forceMode || ((Actor) this).canEnter(super.targetCol, super.row)) {
                        if (this.owner.view.force || ((Actor) this).canEnter(super.targetCol, rowPlusOne)) {
                            ((Actor) this).occupy(super.targetCol, super.row);
                            ((Actor) this).occupy(super.targetCol, rowPlusOne);
                            if (!forceMode) {
                                super.map.baseLayer[super.row][super.col] = 0;
                            }
                            if (!this.owner.view.force) {
                                super.map.baseLayer[rowPlusOne][super.col] = 0;
                            }
                            super.leftActive = true;
                            super.remaining = 16;
                            return true;
                        }
                    }
                }
            } else if (this.movingLeft) {
                // Owner to the left is ahead: only col - 2 is checked and reserved.
                int destCol = super.targetCol - 1;
                if (destCol >= 0) {
                    if (this.owner.view.force || ((Actor) this).canEnter(destCol, super.row)) {
                        ((Actor) this).occupy(destCol, super.row);
                        if (!forceMode) {
                            super.map.baseLayer[super.row][super.col] = 0;
                        }
                        super.leftActive = true;
                        super.remaining = 16;
                        return true;
                    }
                }
            } else {
                if (this.movingRight) {
                    if (super.targetCol >= 0) {
                        // Owner to the right trails and moves into the actor's cell, so only its
                        // own cell at col + 1 is freed.
                        int colPlusOne = super.col + 1;
                        if (forceMode || ((Actor) this).canEnter(super.targetCol, super.row)) {
                            ((Actor) this).occupy(super.targetCol, super.row);
                            if (!this.owner.view.force) {
                                super.map.baseLayer[super.row][colPlusOne] = 0;
                            }
                            super.leftActive = true;
                            super.remaining = 16;
                            return true;
                        }
                    }
                } else {
                    if (super.targetCol >= 0) {
                        if (forceMode || ((Actor) this).canEnter(super.targetCol, super.row)) {
                            if (!forceMode) {
                                ((Actor) this).occupy(super.targetCol, super.row);
                            }
                            super.leftActive = true;
                            super.remaining = 16;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Mirror of tryMoveLeft toward col + 1, bounded by map.tileWidth.
     */
    public final boolean tryMoveRight(boolean forceMode) {
        int p0 = super.speed;
        this.moveStep = p0;
        super.targetCol = super.col + 1;
        if (this.movingUp) {
            if (super.targetCol < super.map.tileWidth) {
                int rowMinusOne = super.row - 1;
                if (forceMode || ((Actor) this).canEnter(super.targetCol, super.row)) {
                    if (this.owner.view.force || ((Actor) this).canEnter(super.targetCol, rowMinusOne)) {
                        ((Actor) this).occupy(super.targetCol, super.row);
                        ((Actor) this).occupy(super.targetCol, rowMinusOne);
                        if (!forceMode) {
                            super.map.baseLayer[super.row][super.col] = 0;
                        }
                        if (!this.owner.view.force) {
                            super.map.baseLayer[rowMinusOne][super.col] = 0;
                        }
                        super.rightActive = true;
                        super.remaining = 16;
                        return true;
                    }
                }
            }
        } else {
            if (this.movingDown) {
                if (super.targetCol < super.map.tileWidth) {
                    int rowPlusOne = super.row + 1;
                    if (forceMode || ((Actor) this).canEnter(super.targetCol, super.row)) {
                        if (this.owner.view.force || ((Actor) this).canEnter(super.targetCol, rowPlusOne)) {
                            ((Actor) this).occupy(super.targetCol, super.row);
                            ((Actor) this).occupy(super.targetCol, rowPlusOne);
                            if (!forceMode) {
                                super.map.baseLayer[super.row][super.col] = 0;
                            }
                            if (!this.owner.view.force) {
                                super.map.baseLayer[rowPlusOne][super.col] = 0;
                            }
                            super.rightActive = true;
                            super.remaining = 16;
                            return true;
                        }
                    }
                }
            } else if (this.movingLeft) {
                // destCol holds col - 1, the trailing owner's cell, which is the one freed; the
                // actor's target is col + 1.
                int destCol = super.col - 1;
                if (super.targetCol < super.map.tileWidth) {
                    if (forceMode || ((Actor) this).canEnter(super.targetCol, super.row)) {
                        ((Actor) this).occupy(super.targetCol, super.row);
                        if (!this.owner.view.force) {
                            super.map.baseLayer[super.row][destCol] = 0;
                        }
                        super.rightActive = true;
                        super.remaining = 16;
                        return true;
                    }
                }
            } else {
                if (this.movingRight) {
                    // Owner ahead on the right: only col + 2 is checked and reserved.
                    int destCol = super.targetCol + 1;
                    if (destCol < super.map.tileWidth) {
                        if (this.owner.view.force || ((Actor) this).canEnter(destCol, super.row)) {
                            ((Actor) this).occupy(destCol, super.row);
                            if (!forceMode) {
                                super.map.baseLayer[super.row][super.col] = 0;
                            }
                            super.rightActive = true;
                            super.remaining = 16;
                            return true;
                        }
                    }
                } else {
                    if (super.targetCol < super.map.tileWidth) {
                        if (forceMode || ((Actor) this).canEnter(super.targetCol, super.row)) {
                            if (!forceMode) {
                                ((Actor) this).occupy(super.targetCol, super.row);
                            }
                            super.rightActive = true;
                            super.remaining = 16;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Advances one frame of an upward step. Returns false only when no step was under way and
     * tryMoveUp refused to start one. The owner's sprite shifts by the same amount, keeping both
     * aligned pixel for pixel. When remaining hits zero or below, the old cell is cleared before
     * row is committed, and syncOwner then marks the owner's cell again.
     */
    public final boolean updateUp() {
        ((Actor) this).prepareUp();
        // Checked before a new step is armed. With speed 4 and a step starting from remaining 0,
        // this sees 0, 12, 8 and 4, so the sprite animates on the first and third frames.
        if (super.remaining % 8 == 0 && super.animating) {
            ((Actor) this).animateStep();
        }
        if (!super.upActive) {
            // super.force is passed as forceMode.
            if (!this.tryMoveUp(super.force)) {
                return false;
            }
        }
        this.ensureVisible();
        this.move(0, -this.moveStep);
        if (this.owner != null) {
            this.owner.view.move(0, -this.moveStep);
        }
        super.remaining -= this.moveStep;
        // A speed that does not divide 16 overshoots and leaves remaining negative: speed 3 ends
        // the step at -2.
        if (super.remaining <= 0) {
            ++this.steps;
            // Clears the actor's old cell; when the owner is behind, syncOwner re-marks this same
            // cell for it.
            super.map.baseLayer[super.row][super.col] = 0;
            super.row = super.targetRow;
            if (this.owner != null) {
                this.syncOwner();
            }
            if (super.flagged) {
                super.flagged = false;
                super.stuck = false;
            }
            super.upActive = false;
        }
        // A vertical move refreshes only the vertical scroll.
        GameScene.instance.updateScrollY();
        return true;
    }

    /**
     * Same frame logic as updateUp, moving down one row.
     */
    public final boolean updateDown() {
        ((Actor) this).prepareDown();
        if (super.remaining % 8 == 0 && super.animating) {
            ((Actor) this).animateStep();
        }
        if (!super.downActive) {
            if (!this.tryMoveDown(super.force)) {
                return false;
            }
        }
        this.ensureVisible();
        this.move(0, this.moveStep);
        if (this.owner != null) {
            this.owner.view.move(0, this.moveStep);
        }
        super.remaining -= this.moveStep;
        if (super.remaining <= 0) {
            ++this.steps;
            super.map.baseLayer[super.row][super.col] = 0;
            super.row = super.targetRow;
            if (this.owner != null) {
                this.syncOwner();
            }
            if (super.flagged) {
                super.flagged = false;
                super.stuck = false;
            }
            super.downActive = false;
        }
        GameScene.instance.updateScrollY();
        return true;
    }

    /**
     * Same frame logic as updateUp along columns: it commits col and refreshes the horizontal
     * scroll.
     */
    public final boolean updateLeft() {
        ((Actor) this).prepareLeft();
        if (super.remaining % 8 == 0 && super.animating) {
            ((Actor) this).animateStep();
        }
        if (!super.leftActive) {
            if (!this.tryMoveLeft(super.force)) {
                return false;
            }
        }
        this.ensureVisible();
        this.move(-this.moveStep, 0);
        if (this.owner != null) {
            this.owner.view.move(-this.moveStep, 0);
        }
        super.remaining -= this.moveStep;
        if (super.remaining <= 0) {
            ++this.steps;
            super.map.baseLayer[super.row][super.col] = 0;
            super.col = super.targetCol;
            if (this.owner != null) {
                this.syncOwner();
            }
            if (super.flagged) {
                super.flagged = false;
                super.stuck = false;
            }
            super.leftActive = false;
        }
        GameScene.instance.updateScrollX();
        return true;
    }

    /**
     * Same frame logic as updateLeft, moving right one column.
     */
    public final boolean updateRight() {
        ((Actor) this).prepareRight();
        if (super.remaining % 8 == 0 && super.animating) {
            ((Actor) this).animateStep();
        }
        if (!super.rightActive) {
            if (!this.tryMoveRight(super.force)) {
                return false;
            }
        }
        this.ensureVisible();
        this.move(this.moveStep, 0);
        if (this.owner != null) {
            this.owner.view.move(this.moveStep, 0);
        }
        super.remaining -= this.moveStep;
        if (super.remaining <= 0) {
            ++this.steps;
            super.map.baseLayer[super.row][super.col] = 0;
            super.col = super.targetCol;
            if (this.owner != null) {
                this.syncOwner();
            }
            if (super.flagged) {
                super.flagged = false;
                super.stuck = false;
            }
            super.rightActive = false;
        }
        GameScene.instance.updateScrollX();
        return true;
    }

    /**
     * Places owner.view in the cell next to the actor's committed position, on the side named by
     * the first set flag, then reserves that cell. With no flag set, the owner keeps its row and
     * col and its current cell is reserved. Must run after the actor's old cell is cleared and its
     * row or col committed.
     */
    private void syncOwner() {
        if (!this.movingUp) {
            if (this.movingDown) {
                this.owner.view.col = super.col;
                this.owner.view.row = super.row + 1;
            } else if (this.movingLeft) {
                this.owner.view.col = super.col - 1;
                this.owner.view.row = super.row;
            } else if (this.movingRight) {
                this.owner.view.col = super.col + 1;
                this.owner.view.row = super.row;
            }
        } else {
            this.owner.view.col = super.col;
            this.owner.view.row = super.row - 1;
        }
        ((Actor) this).occupy(this.owner.view.col, this.owner.view.row);
    }

    /**
     * Refreshes the actor's view unless frozen is set.
     */
    public final void ensureVisible() {
        if (!super.frozen) {
            ((Actor) this).refreshView();
        }
    }

    /**
     * Starts a random fight only when all guards pass: the setting is on, the step has finished,
     * the map lists encounter ids, and more tiles than the threshold have been walked. A failed
     * guard returns with nothing changed. The threshold is redrawn before the fight, so the next
     * count starts from zero whatever the outcome.
     */
    public final void checkEncounter() {
        if (!Settings.randomEncounters) return;
        if (super.remaining > 0) return;
        if (super.map.encounterIds == null) return;
        if (super.map.encounterIds.length <= 0) return;
        if (this.steps <= this.encounterSteps) return;
        this.resetEncounterSteps();
        // Music and map images are released and garbage collection is requested; the fight then
        // runs to completion inside fight.run().
        MapData.stopMusic();
        GameScene.instance.map.releaseMapImages();
        System.gc();
        Action.showLoadingScreen(15);
        FightScene fight = new FightScene(
            GameScene.instance.c,
            GameScene.instance.g,
            super.map.encounterIds, super.map.encounterWeights
        );
        fight.run();
        boolean won = fight.won;
        System.gc();
        // On a loss gameOver is called and the map images and music are not restored.
        if (!won) {
            GameScene.instance.gameOver();
            return;
        }
        GameScene.instance.map.loadMapImages();
        MapData.playMusic(MapData.musicName, -1);
    }
}
