/*
 * Holds one map's tile grids, layers, event queues and encounter settings, and hosts static
 * helpers for background music. The music helpers share the static player: playMusic creates it
 * once and afterwards only restarts it, stopMusic pauses it, and fadeOutMusic closes and clears it
 * so the next playMusic builds a new one. loadMapImages loads three tile sheets and registers
 * animated tiles on the three TiledLayers. releaseMapImages drops those sheets from the shared
 * pool, and addLayers stacks the layers around a PieceMover in one of two orders chosen by
 * layoutMode.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MapData
{
    /**
     * Shared by all maps; while it is non-null, playMusic restarts this player whatever name it is
     * given.
     */
    public static Player player;
    /**
     * Separate from player; only stopSound touches it here.
     */
    static Player musicPlayer;
    static Class resourceClass;
    static String musicName;
    public LayerManager foregroundLayers;
    public LayerManager backgroundLayers;
    public Vector events;
    public String bgmName;
    public int mapId;
    public int width;
    public int height;
    public int tileWidth;
    public int tileHeight;
    public int layoutMode;
    public String[] tileImageNames;
    public int[][] baseLayer;
    public int[][] overlayLayer;
    public int[][] animsLayer1;
    public int[][] animsLayer2;
    public int[][] animsLayer3;
    public int[] encounterIds;
    public int[] selfSwitches;
    public int[] encounterWeights;
    public int encounterStepBase;
    public int encounterStepRandom;
    public TiledLayer groundLayer;
    public TiledLayer objectLayer;
    public TiledLayer topLayer;
    public Image tileSheet0;
    public Image tileSheet1;
    public Image tileSheet2;
    public MapEvent event;
    public EventPage page;
    public Action action;
    public Vector pendingEvents;
    public Vector[] pendingQueues;
    public Vector[] spriteQueues;
    public Vector[] actorQueues;
    public Vector[] moveQueues;
    public Vector[] effectQueues;
    public Vector[] waitQueues;
    public Vector currentEvent;

    public MapData() {
        super();
        this.events = new Vector();
        this.foregroundLayers = new LayerManager();
        this.backgroundLayers = new LayerManager();
        // Each of these six arrays has ten slots that start null, so the Vectors themselves must
        // be created before use.
        this.pendingQueues = new Vector[10];
        this.spriteQueues = new Vector[10];
        this.actorQueues = new Vector[10];
        this.moveQueues = new Vector[10];
        this.effectQueues = new Vector[10];
        this.waitQueues = new Vector[10];
        this.currentEvent = null;
    }

    /**
     * If a player exists, it is restarted only while MainCanvas.musicOn is set, and s is ignored.
     * Otherwise a non-empty s becomes a new looping player. The content type comes from the text
     * after the first dot: x.mid gives mid and so audio/midi, while a.b.mid gives b.mid, matches
     * nothing and leaves the type null.
     */
    public static void playMusic(final String s, final int n) {
        System.out.println("CanvasMain.isMusic = "+MainCanvas.musicOn);
        if (MapData.player != null) {
            try {
                if (!MainCanvas.musicOn) {
                    return;
                }
                MapData.player.start();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
        else if (!s.equals("")) {
            System.out.println("startMusic :: " + s);
            final String substring = s.substring(s.indexOf(".") + 1, s.length());
            InputStream resourceAsStream = null;
            String str = null;
            if (substring.toLowerCase().equals("mid")) {
                str = "audio/midi";
            }
            else if (substring.toLowerCase().equals("wav")) {
                str = "audio/x-wav";
            }
            else if (substring.toLowerCase().equals("mp3")) {
                str = "audio/mpeg";
            }
            // musicName is recorded before the musicOn check, so it is set even when music is off
            // and nothing plays.
            MapData.musicName = s;
            try {
                if (!MainCanvas.musicOn) {
                    return;
                }
                // The GameScene class is looked up once and cached in resourceClass; its
                // getResourceAsStream resolves the /music/ path.
                Class forName = MapData.resourceClass;
                if (forName == null) {
                    try {
                        forName = Class.forName("unnamed.GameScene");
                    }
                    catch (ClassNotFoundException ex) {
                        throw new NoClassDefFoundError(ex.getMessage());
                    }
                    MapData.resourceClass = forName;
                }
                resourceAsStream = forName.getResourceAsStream("/music/" + MapData.musicName);
                MapData.player = Manager.createPlayer(resourceAsStream, str);
                MapData.player.realize();
                // A loop count of -1 repeats the track without end; the volume is applied after
                // start, from MainCanvas.getMusicVolume.
                MapData.player.setLoopCount(-1);
                MapData.player.prefetch();
                MapData.player.start();
                ((VolumeControl)MapData.player.getControl("VolumeControl")).setLevel(MainCanvas.getMusicVolume());
            }
            catch (IOException ex) {
                System.out.println("load music err!");
            }
            catch (MediaException ex) {
                System.out.println("play music err!");
                // Only a MediaException clears player; after the other failures the field keeps
                // whatever was assigned before the throw.
                MapData.player = null;
            }
            catch (Exception ex) {
                System.out.println("music method err!");
            }
        }
    }

    /**
     * Pauses without closing or clearing the player, so a later playMusic resumes this same track.
     */
    public static void stopMusic() {
        if (MapData.player != null) {
            try {
                MapData.player.stop();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Clears musicName, then, if b is set, fades over n one-second steps, blocking the caller for
     * n seconds. The step is level / n with integer division: level 60 and n 3 give 40, 20, 0;
     * level 50 and n 3 give 34, 18, 2. With b true, n must be above 0, since 0 throws an
     * ArithmeticException that the MediaException handler does not catch.
     */
    public static void fadeOutMusic(final boolean b, final int n) {
        MapData.musicName = "";
        if (MapData.player != null) {
            try {
                if (b) {
                    // lower the volume in n steps, one per second
                    final VolumeControl volumeControl = (VolumeControl)MapData.player.getControl("VolumeControl");
                    int level = volumeControl.getLevel();
                    final int step = level / n;
                    for (int i = 0; i < n; ++i) {
                        level -= step;
                        volumeControl.setLevel(level);
                        try {
                            Thread.sleep(1000L);
                        }
                        catch (Exception ex) {
                        }
                    }
                }
                MapData.player.stop();
                MapData.player.close();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
            // Cleared even when stop or close failed, so the next playMusic creates a new player.
            MapData.player = null;
        }
    }

    public static void stopSound() {
        if (MapData.musicPlayer != null) {
            try {
                MapData.musicPlayer.stop();
                MapData.musicPlayer.close();
            }
            catch (MediaException ex) {
                ex.printStackTrace();
            }
            MapData.musicPlayer = null;
        }
    }

    /**
     * Fills n columns by n2 rows row by row, one readShort per cell: n 3 and n2 2 read six values,
     * cells (0,0), (1,0), (2,0) and then the next row. A read failure is printed and leaves the
     * remaining cells untouched, with the stream part-way through the grid.
     */
    public static void readMapLayer(final int n, final int n2, final DataInputStream dataInputStream, final TiledLayer tiledLayer) {
        try {
            for (int i = 0; i < n2; ++i) {
                for (int j = 0; j < n; ++j) {
                    tiledLayer.setCell(j, i, dataInputStream.readShort());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In a LayerManager the first appended layer draws on top. Mode 1 puts topLayer over
     * objectLayer in front and pieceMover over groundLayer behind; mode 2 moves objectLayer behind
     * pieceMover. Any other layoutMode appends nothing.
     */
    public final void addLayers(final PieceMover pieceMover) {
        if (this.layoutMode == 1) {
            this.foregroundLayers.append(this.topLayer);
            this.foregroundLayers.append(this.objectLayer);
            this.backgroundLayers.append(pieceMover);
            this.backgroundLayers.append(this.groundLayer);
        }
        else if (this.layoutMode == 2) {
            this.foregroundLayers.append(this.topLayer);
            this.backgroundLayers.append(pieceMover);
            this.backgroundLayers.append(this.objectLayer);
            this.backgroundLayers.append(this.groundLayer);
        }
    }

    /**
     * Drops the three sheet names from GameScene.instance.pool and nulls the three image fields,
     * then asks for garbage collection; tileImageNames needs at least three entries.
     */
    public final void releaseMapImages() {
        System.out.println("Map.id(" + this.mapId + ") :: releaseMapImage");
        GameScene.instance.pool.remove(this.tileImageNames[0]);
        GameScene.instance.pool.remove(this.tileImageNames[1]);
        GameScene.instance.pool.remove(this.tileImageNames[2]);
        this.tileSheet0 = null;
        this.tileSheet1 = null;
        this.tileSheet2 = null;
        System.gc();
    }

    /**
     * Column 0 of each row in animsLayer1..3 gives the start tile of one animated tile. TiledLayer
     * numbers these -1, -2 and so on in creation order, which is how negative cell values in the
     * grids refer to them. The layers must already exist, and each call creates further animated
     * tiles.
     */
    public final void loadMapImages() {
        System.out.println("Map.id(" + this.mapId + ") :: loadMapImage");
        this.tileSheet0 = GameScene.loadImage("/img_midat", this.tileImageNames[0]);
        this.tileSheet1 = GameScene.loadImage("/img_midat", this.tileImageNames[1]);
        this.tileSheet2 = GameScene.loadImage("/img_midat", this.tileImageNames[2]);
        for (int i = 0; i < this.animsLayer1.length; ++i) {
            this.groundLayer.createAnimatedTile(this.animsLayer1[i][0]);
        }
        for (int j = 0; j < this.animsLayer2.length; ++j) {
            this.objectLayer.createAnimatedTile(this.animsLayer2[j][0]);
        }
        for (int k = 0; k < this.animsLayer3.length; ++k) {
            this.topLayer.createAnimatedTile(this.animsLayer3[k][0]);
        }
    }
}
