/*
 * Tracks one map event: an Actor placed at the given map coordinates and a list of EventPage
 * entries.
 */
package unnamed;

import java.util.Vector;

public final class MapEvent {

	int index;
	int lastIndex;

    public MapEvent(MapData mapData, int index, int x, int y) {
        lastIndex = -1;
        children = new Vector();
        this.index = index;
        view = new Actor(mapData);
        view.moveTo(x, y);
    }
    
    public Vector children;
    
    Actor view;

	public final void update(boolean isAnimationFinished) {
		// Scans from the last page back and stops at the first whose update returns true, so
		// earlier pages are skipped.
		int current = children.size() - 1;
		if (current >= 0) {
			do {
				EventPage page = (EventPage) children.elementAt(current);
				if (page.update(isAnimationFinished)) {
					break;
				}
			} while(--current >= 0);
		}
	}
}
