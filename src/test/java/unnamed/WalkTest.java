/*
 * Plays the start map through Host and checks hero movement, blocking, camera clamping, tile
 * animation and grabbing a crate. newGame puts the hero on tile (11, 15), where the play-based
 * tests also start; Host.step and walk press keys and advance the game. The tests read
 * GameScene.instance for the hero, the camera offsets and the map events. Positions are tile
 * columns and rows, while cameraX and cameraY are pixel offsets, sixteen per tile as the camera
 * test shows.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** New game and walking on the start map (d_map.dat0, map 0), as the shipped data lays it out. */
public class WalkTest {

    @After
    public void tearDown() throws Exception {
        Host.stop();
    }

    @Test
    public void newGameFromTheMenuLandsOnTheStartTile() throws Exception {
        Host.newGame();
        PieceMover hero = GameScene.instance.hero;
        assertEquals(11, hero.col);
        assertEquals(15, hero.row);
        assertEquals(1, hero.getFrame());
        // Event 0 is the person two rows above the start. The sampled point lies 16 right and 20
        // down of its sprite on screen, where screen position is sprite position plus camera
        // offset. That pixel must stop being the path colour 0xC8B478 within five seconds.
        Actor person = ((MapEvent) GameScene.instance.map.events.elementAt(0)).view;
        final int x = person.getX() + GameScene.instance.cameraX + 16;
        final int y = person.getY() + GameScene.instance.cameraY + 20;
        Host.waitFor("the person two tiles up drawn over the path", 5000, () -> Host.pixel(x, y) != 0xC8B478);
    }

    @Test
    public void aStepMovesOneTileWithTheWalkingAnimation() throws Exception {
        GameScene scene = Host.play();
        int y = scene.hero.getY();
        Host.tap(Host.LEFT);
        // leftActive turning true marks the step as begun, so the frame read next is taken
        // mid-walk; Host.step(0) is then called before the landing tile is checked.
        Host.waitFor("a step to start", 1000, new Host.Check() {
            public boolean holds() {
                return GameScene.instance.hero.leftActive;
            }
        });
        int walking = scene.hero.getFrame();
        Host.step(0);
        assertEquals(10, scene.hero.col);
        assertEquals(15, scene.hero.row);
        assertTrue("a left-facing walking frame", walking >= 6 && walking <= 8);
        // A horizontal step leaves the hero's pixel y unchanged.
        assertEquals(y, scene.hero.getY());
    }

    @Test
    public void treesAndPeopleStopTheHero() throws Exception {
        GameScene scene = Host.play();
        // From column 11 the first RIGHT reaches 12, and the second meets the tree at 13: the hero
        // stays put but turns, to direction 9.
        Host.step(Host.RIGHT);
        Host.step(Host.RIGHT);
        assertEquals("the tree at (13, 15) stops the hero", 12, scene.hero.col);
        assertEquals("the hero turned to the tree", 9, scene.hero.direction);
        Host.step(Host.LEFT);
        // Back at (11, 15), UP reaches row 14 and the next UP meets the person at row 13.
        Host.step(Host.UP);
        Host.step(Host.UP);
        assertEquals("the person at (11, 13) stops the hero", 14, scene.hero.row);
        assertEquals(11, scene.hero.col);
    }

    @Test
    public void theCameraFollowsTheHeroAndStopsAtTheMapEdge() throws Exception {
        GameScene scene = Host.play();
        // cameraX is 112 minus 16 per column: column 11 gives -64, column 10 gives -48, and column
        // 6 would give 16, which is clamped to 0.
        assertEquals("the hero's tile is centred", -64, scene.cameraX);
        Host.step(Host.LEFT);
        assertEquals(-48, scene.cameraX);
        for (int i = 0; i < 4; i++) {
            Host.step(Host.LEFT);
        }
        assertEquals(6, scene.hero.col);
        assertEquals("the camera stops at the left edge", 0, scene.cameraX);
        int cameraY = scene.cameraY;
        // Twelve DOWN steps take row 15 to 27. The bottom clamp 320 - 30 × 16 = -160 is checked,
        // and the offset must differ from the starting one, so the camera did move.
        for (int i = 0; i < 12; i++) {
            Host.step(Host.DOWN);
        }
        assertEquals(27, scene.hero.row);
        assertEquals("the camera stops at the bottom edge", 320 - 30 * 16, scene.cameraY);
        assertNotEquals(cameraY, scene.cameraY);
    }

    @Test
    public void animatedTilesAnimate() throws Exception {
        final GameScene scene = Host.play();
        // getAnimatedTile(-1) is sampled once, then polled until it differs, for up to two
        // seconds.
        final int first = scene.map.groundLayer.getAnimatedTile(-1);
        Host.waitFor("the water to change", 2000, new Host.Check() {
            public boolean holds() {
                return scene.map.groundLayer.getAnimatedTile(-1) != first;
            }
        });
    }

    @Test
    public void aGrabbedCrateMovesWithTheHero() throws Exception {
        GameScene scene = Host.play();
        MapEvent crate = (MapEvent) scene.map.events.elementAt(2);
        assertNotNull(crate);
        // Event 2 is the crate at row 17; one DOWN brings the hero to row 16 facing it, and FIRE
        // then sets hero.owner to the crate.
        Host.step(Host.DOWN);
        Host.step(Host.FIRE);
        assertTrue("FIRE facing the crate grabs it", scene.hero.owner == crate);
        // While grabbed, DOWN pushes the crate a row ahead (hero 17, crate 18) and UP pulls it
        // back (hero 16, crate 17).
        Host.step(Host.DOWN);
        assertEquals(17, scene.hero.row);
        assertEquals(18, crate.view.row);
        Host.step(Host.UP);
        assertEquals(16, scene.hero.row);
        assertEquals("pulled back", 17, crate.view.row);
        Host.step(Host.FIRE);
        assertEquals(null, scene.hero.owner);
        // Once released, the crate at row 17 blocks the hero at row 16.
        Host.step(Host.DOWN);
        assertEquals("let go, the crate blocks the way", 16, scene.hero.row);
        // grabbed from its left, it is pushed on to the right
        Host.walk(Host.LEFT, Host.DOWN, Host.RIGHT, Host.FIRE, Host.RIGHT);
        // LEFT goes to column 10, DOWN to row 17 beside the crate, RIGHT only turns the hero
        // towards it, FIRE grabs it, and the last RIGHT moves the hero to 11 and the crate to 12.
        assertEquals(11, scene.hero.col);
        assertEquals("pushed right", 12, crate.view.col);
    }

    @Test
    public void theMapStillDrawsAfterItsImagesAreReleasedAndReloaded() throws Exception {
        // the left soft key releases the map's images around the in-game menu, as a battle does
        GameScene scene = Host.play();
        // SOFT_LEFT opens the in-game menu and SOFT_RIGHT leaves it; the check then waits for more
        // than 20,000 pixels of 0x50A050 to come back.
        Host.tap(Host.SOFT_LEFT);
        Host.gameMenuKey(Host.SOFT_RIGHT);
        Host.waitFor("the map drawn again", 3000, new Host.Check() {
            public boolean holds() {
                return Host.count(0x50A050) > 20000;
            }
        });
        Host.step(Host.LEFT);
        assertEquals("the map loop goes on", 10, scene.hero.col);
    }
}
