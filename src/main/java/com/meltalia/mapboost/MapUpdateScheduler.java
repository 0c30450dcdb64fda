/*
 * Decides per map id whether a carried map is due for its vanilla update, from the last tick it
 * was allowed and a per-map interval, and tracks each player's last block position to tell moving
 * from stationary. All state sits in concurrent maps on one singleton: registered ids, last update
 * ticks, intervals and player positions. The mixins register maps and set intervals from movement,
 * then call shouldUpdate and, when allowed, markUpdated. The mod's tick handler polls
 * getPendingUpdates and periodically calls cleanupStaleMaps, which also drops the map from
 * DirtyPixelTracker.
 */
package com.meltalia.mapboost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

/**
 * 地图更新调度器
 *
 * 智能调度地图更新：
 * - 玩家移动 → 高频更新（5 tick）
 * - 玩家静止 → 低频更新（20 tick）
 * - 跳过 <1 格移动
 */
public class MapUpdateScheduler {

    private static final MapUpdateScheduler INSTANCE = new MapUpdateScheduler();

    /** 默认更新间隔（tick） */
    public static final int UPDATE_INTERVAL_TICKS = 10;

    /** 移动中更新间隔 */
    public static final int MOVING_INTERVAL_TICKS = 5;

    /** 静止时更新间隔 */
    public static final int STATIONARY_INTERVAL_TICKS = 20;

    /** 每张地图的上次更新 tick */
    private final ConcurrentHashMap<Integer, Long> lastUpdateTick = new ConcurrentHashMap<>();

    /** 每张地图的更新间隔 */
    private final ConcurrentHashMap<Integer, Integer> updateInterval = new ConcurrentHashMap<>();

    /** 已注册的地图 ID */
    private final ConcurrentHashMap<Integer, Boolean> registeredMaps = new ConcurrentHashMap<>();

    /** 上一次玩家位置（用于检测移动），连同记录它的 tick 与该 tick 的移动判断 */
    private final ConcurrentHashMap<UUID, PlayerPosition> lastPlayerPos = new ConcurrentHashMap<>();

    private MapUpdateScheduler() {}

    public static MapUpdateScheduler getInstance() {
        return INSTANCE;
    }

    /**
     * 检查地图是否应该更新
     */
    public boolean shouldUpdate(int mapId, long currentTick) {
        // A map never marked counts as last updated at tick 0, so with the default interval 10 it
        // is due from tick 10 onward.
        long last = lastUpdateTick.getOrDefault(mapId, 0L);
        int interval = updateInterval.getOrDefault(mapId, UPDATE_INTERVAL_TICKS);
        // Example: last = 100, interval = 20 gives false at tick 119 (gap 19) and true at tick
        // 120.
        return (currentTick - last) >= interval;
    }

    /**
     * 标记地图已更新
     */
    public void markUpdated(int mapId, long currentTick) {
        lastUpdateTick.put(mapId, currentTick);
    }

    /**
     * 获取需要更新的地图列表
     */
    public List<MapUpdateTask> getPendingUpdates(long currentTick) {
        List<MapUpdateTask> pending = new ArrayList<>();

        // Iteration over a ConcurrentHashMap key set tolerates maps being registered or removed
        // while it runs.
        for (Integer mapId : registeredMaps.keySet()) {
            if (shouldUpdate(mapId, currentTick)) {
                // 获取脏区域数据
                List<Integer> dirtyPixels = DirtyPixelTracker.getInstance().getDirtyPixels(mapId);
                pending.add(new MapUpdateTask(mapId, dirtyPixels, new ArrayList<>()));
            }
        }

        return pending;
    }

    /**
     * 注册一张地图
     */
    public void registerMap(int mapId) {
        registeredMaps.put(mapId, true);
        // putIfAbsent keeps an existing tick, so registering the same map on every inventory tick
        // never resets its throttling; new maps start at 0 and are therefore due immediately.
        lastUpdateTick.putIfAbsent(mapId, 0L);
    }

    /**
     * 取消注册地图
     */
    public void unregisterMap(int mapId) {
        registeredMaps.remove(mapId);
        lastUpdateTick.remove(mapId);
        // Removes the map from this scheduler only; its pixel marks stay in DirtyPixelTracker.
        updateInterval.remove(mapId);
    }

    /**
     * 设置地图的更新间隔
     */
    public void setUpdateInterval(int mapId, int ticks) {
        // Values below 1 are clamped, so 0 or -5 become 1, meaning the map may update at most once
        // per tick.
        updateInterval.put(mapId, Math.max(1, ticks));
    }

    /**
     * 获取地图的更新间隔
     */
    public int getUpdateInterval(int mapId) {
        return updateInterval.getOrDefault(mapId, UPDATE_INTERVAL_TICKS);
    }

    /**
     * 获取已注册地图数量
     */
    public int registeredCount() {
        return registeredMaps.size();
    }

    /**
     * 玩家移动检测：更新玩家位置并判断是否处于移动状态。
     * 同一 tick 内的后续调用（玩家携带多张地图时）沿用该 tick 首次调用的结果。
     * 返回 true 表示玩家正在移动。
     */
    public boolean updatePlayerPosition(UUID uuid, BlockPos currentPos, long currentTick) {
        PlayerPosition last = lastPlayerPos.get(uuid);
        // A later map in the same tick would otherwise compare against the position this tick stored.
        if (last != null && last.tick() == currentTick) return last.moving();

        if (last == null) {
            // 首次记录位置，视为静止
            lastPlayerPos.put(uuid, new PlayerPosition(currentPos, currentTick, false));
            return false;
        }
        BlockPos lastPos = last.pos();

        // 水平移动判断（忽略 Y 轴变化，如跳跃）
        int dx = currentPos.getX() - lastPos.getX();
        int dz = currentPos.getZ() - lastPos.getZ();
        // Only block coordinates are compared, so motion inside one block and vertical-only motion
        // count as stationary: (10, 64, 5) to (10, 70, 5) gives false. The delta spans back to the
        // previous stored call, not necessarily the previous tick.
        boolean moving = dx != 0 || dz != 0;
        // The next tick compares against the position stored here.
        lastPlayerPos.put(uuid, new PlayerPosition(currentPos, currentTick, moving));
        return moving;
    }

    /**
     * 玩家登出时清理位置缓存
     */
    public void cleanupPlayer(UUID uuid) {
        // Drops only the position cache; map entries are left to cleanupStaleMaps.
        lastPlayerPos.remove(uuid);
    }

    /**
     * 清理超过指定 tick 数未更新的地图条目，防止内存泄漏。
     *
     * @param currentTick 当前服务器 tick
     * @param maxAge 地图条目最大存活 tick 数
     * @return 移除的条目数
     */
    public int cleanupStaleMaps(long currentTick, long maxAge) {
        int removed = 0;
        // Only maps with a recorded last-update tick are examined; removing through the iterator
        // is supported on a ConcurrentHashMap view while iterating.
        Iterator<Map.Entry<Integer, Long>> it = lastUpdateTick.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> entry = it.next();
            long lastUpdate = entry.getValue();
            // Strict comparison: with maxAge 600 a gap of exactly 600 keeps the entry.
            if ((currentTick - lastUpdate) > maxAge) {
                int mapId = entry.getKey();
                it.remove();
                updateInterval.remove(mapId);
                registeredMaps.remove(mapId);
                // 同时清理 DirtyPixelTracker 中的过期数据
                DirtyPixelTracker.getInstance().removeMap(mapId);
                removed++;
            }
        }
        return removed;
    }

    // ======================== MapUpdateTask ========================

    public record MapUpdateTask(int mapId, List<Integer> dirtyPixels, List<UUID> targetPlayers) {}

    /** 玩家在某 tick 的方块位置，及该 tick 是否判定为移动 */
    private record PlayerPosition(BlockPos pos, long tick, boolean moving) {}
}
