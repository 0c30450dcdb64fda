/*
 * Tests the scheduler's rules directly on negative ids. A map is due once its interval has passed
 * since its last update, and its task carries its dirty pixels. Intervals never drop below one
 * tick, and registering a map again keeps its last update tick. Cleanup drops only entries older
 * than the maximum age, together with their dirty regions.
 */
package com.meltalia.mapboost;

import static com.meltalia.mapboost.MapBoostModTest.pending;
import static com.meltalia.mapboost.MapBoostModTest.registered;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/** 任务 8、11：调度器的规则。ID 取负数，不与地图分配的 ID 冲突。 */
class MapUpdateSchedulerTest {
    private final MapUpdateScheduler scheduler = MapUpdateScheduler.getInstance();

    @Test
    void pendingUpdatesListDueMapsWithTheirDirtyPixels() {
        scheduler.registerMap(-1);
        scheduler.markUpdated(-1, 100);
        scheduler.setUpdateInterval(-1, 5);
        DirtyPixelTracker.getInstance().markPixelDirty(-1, 42);
        // Last updated at 100 with an interval of 5, the map is not due at 104 but is due at 105.
        assertFalse(pending(-1, 104));
        List<MapUpdateScheduler.MapUpdateTask> due = scheduler.getPendingUpdates(105);
        assertTrue(due.contains(new MapUpdateScheduler.MapUpdateTask(-1, List.of(42), List.of())));
    }

    @Test
    void intervalIsAtLeastOneTick() {
        scheduler.setUpdateInterval(-2, 0);
        assertEquals(1, scheduler.getUpdateInterval(-2));
    }

    @Test
    void registeringAgainKeepsTheLastUpdateTick() {
        scheduler.markUpdated(-3, 500);
        scheduler.registerMap(-3);
        // If registering again reset the last update tick, the map could already be due at 505.
        assertFalse(pending(-3, 505));
    }

    @Test
    void cleanupKeepsEntriesExactlyMaxAgeOld() {
        scheduler.registerMap(-4);
        scheduler.markUpdated(-4, 10_000);
        scheduler.registerMap(-5);
        scheduler.markUpdated(-5, 9_999);
        DirtyPixelTracker.getInstance().markPixelDirty(-5, 1);
        // At tick 10,600 with a maximum age of 600, map -4 is exactly 600 ticks old and stays,
        // while map -5 is 601 ticks old and is dropped along with its dirty region.
        scheduler.cleanupStaleMaps(10_600, 600);
        assertTrue(registered(-4));
        assertFalse(registered(-5));
        assertNull(DirtyPixelTracker.getInstance().getDirtyRegion(-5));
    }
}
