/*
 * Holds an image name, a frame count, two tile coordinates and a frame array in public fields that
 * the constructor fills; the array is kept by reference.
 */
package unnamed;

public final class SpriteData {
    public String imageName;
    public int frameCount;
    public int tileX;
    public int tileY;
    public int[] frames;

    public SpriteData(String imageName, int frameCount, int tileX, int tileY, int[] frames) {
        this.imageName = imageName;
        this.frameCount = frameCount;
        this.tileX = tileX;
        this.tileY = tileY;
        this.frames = frames;
    }
}
