/*
 * Checks that a map's dirty region drops pixels outside the 128-wide map, lists the rest by
 * ascending index, and empties on clearRegion.
 */
package com.meltalia.mapboost;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** 任务 12：脏像素追踪的规则。ID 取负数，不与地图分配的 ID 冲突。 */
class DirtyPixelTrackerTest {
    private final DirtyPixelTracker tracker = DirtyPixelTracker.getInstance();

    @Test
    void pixelsOutsideTheMapAreDroppedAndTheRestListAscending() {
        DirtyPixelTracker.MapDirtyRegion region = tracker.getOrCreate(-10);
        region.markDirty(-1);
        region.markDirty(DirtyPixelTracker.PIXEL_COUNT);
        region.markDirty(128, 0);
        region.markDirty(0, 128);
        region.markDirty(-1, 5);
        assertFalse(region.hasChanges());
        // (3, 2) is index 3 + 2 * 128 = 259, so it is listed after 7 even though it was marked
        // first.
        region.markDirty(3, 2);
        region.markDirty(7);
        assertEquals(List.of(7, 259), tracker.getDirtyPixels(-10));
        // A map that was never marked lists nothing.
        assertEquals(List.of(), tracker.getDirtyPixels(-11));
    }

    @Test
    void clearRegionEmptiesIt() {
        tracker.markPixelDirty(-12, 9);
        tracker.clearRegion(-12);
        assertFalse(tracker.getDirtyRegion(-12).hasChanges());
        assertEquals(List.of(), tracker.getDirtyPixels(-12));
    }
}
