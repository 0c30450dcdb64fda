/*
 * Records which pixels of each 128 by 128 map have changed, keyed by an integer map id, in one
 * singleton shared across threads. A ConcurrentHashMap holds one MapDirtyRegion per id, created
 * lazily on the first mark, and each region keeps a BitSet of changed indices guarded by its own
 * monitor. Indices are row-major, x + z * 128, so they run from 0 to 16383. Clearing keeps the
 * region object while removeMap drops it, so a mark after removal starts a fresh region.
 */
package com.meltalia.mapboost;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 地图脏区域追踪器
 *
 * 追踪每张地图中发生变化的像素。
 * 线程安全，支持并发访问。
 */
public class DirtyPixelTracker {

    public static final int MAP_SIZE = 128;
    /**
     * 128 * 128 = 16384 indices; pixel (5, 2) has index 5 + 2 * 128 = 261.
     */
    public static final int PIXEL_COUNT = MAP_SIZE * MAP_SIZE;

    /** 每张地图的脏区域，key = map unique ID */
    private final ConcurrentHashMap<Integer, MapDirtyRegion> regions = new ConcurrentHashMap<>();

    private static final DirtyPixelTracker INSTANCE = new DirtyPixelTracker();

    private DirtyPixelTracker() {}

    public static DirtyPixelTracker getInstance() {
        return INSTANCE;
    }

    /** 获取或创建地图的脏区域 */
    public MapDirtyRegion getOrCreate(int mapId) {
        // computeIfAbsent creates at most one region per id even when several threads mark the
        // same new map at once.
        return regions.computeIfAbsent(mapId, k -> new MapDirtyRegion());
    }

    /** 标记某个像素为脏 */
    public void markPixelDirty(int mapId, int pixelIndex) {
        getOrCreate(mapId).markDirty(pixelIndex);
    }

    /** 获取地图的脏区域 */
    public MapDirtyRegion getDirtyRegion(int mapId) {
        // Unlike getOrCreate this never creates a region, so it returns null for an id that was
        // never marked or was removed.
        return regions.get(mapId);
    }

    /** 清除地图的脏区域 */
    public void clearRegion(int mapId) {
        MapDirtyRegion region = regions.get(mapId);
        if (region != null) {
            region.clear();
        }
    }

    /** 清除所有脏区域 */
    public void clearAllRegions() {
        // Each region is cleared under its own lock, so this is not atomic across maps: a
        // concurrent mark may survive or be wiped.
        for (MapDirtyRegion region : regions.values()) {
            region.clear();
        }
    }

    /** 移除地图（清理过期地图条目时调用） */
    public void removeMap(int mapId) {
        regions.remove(mapId);
    }

    /** 获取所有脏像素列表 */
    public List<Integer> getDirtyPixels(int mapId) {
        MapDirtyRegion region = regions.get(mapId);
        // An unknown id yields a new empty list rather than null.
        if (region == null) return new ArrayList<>();
        return region.getDirtyPixels();
    }

    /** 总地图数量 */
    public int size() {
        return regions.size();
    }

    // ======================== MapDirtyRegion ========================

    /** 单张地图的脏区域，使用 BitSet 追踪变化像素 */
    public static class MapDirtyRegion {
        private final BitSet changedPixels = new BitSet(PIXEL_COUNT);
        /**
         * Volatile so hasChanges can be read without taking the region lock.
         */
        private volatile boolean hasChanges = false;

        public synchronized void markDirty(int pixelIndex) {
            // Out-of-range indices are ignored, so a negative index never reaches BitSet.set,
            // which would throw.
            if (pixelIndex < 0 || pixelIndex >= PIXEL_COUNT) return;
            changedPixels.set(pixelIndex);
            hasChanges = true;
        }

        public synchronized void markDirty(int x, int z) {
            // Each axis is checked before combining, since x = 200, z = 0 would otherwise become
            // index 200, a different in-range pixel.
            if (x < 0 || x >= MAP_SIZE || z < 0 || z >= MAP_SIZE) return;
            markDirty(x + z * MAP_SIZE);
        }

        public synchronized List<Integer> getDirtyPixels() {
            List<Integer> result = new ArrayList<>();
            // nextSetBit visits only set bits in ascending order and returns -1 when none remain,
            // which ends the loop.
            for (int i = changedPixels.nextSetBit(0); i >= 0; i = changedPixels.nextSetBit(i + 1)) {
                result.add(i);
            }
            return result;
        }

        public synchronized void clear() {
            changedPixels.clear();
            hasChanges = false;
        }

        public boolean hasChanges() {
            return hasChanges;
        }
    }
}
