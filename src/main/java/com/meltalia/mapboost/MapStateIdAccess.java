package com.meltalia.mapboost;

/**
 * Map State ID 访问接口。
 * 提供地图的唯一标识，用于脏追踪和调度。
 */
public interface MapStateIdAccess {
    /**
     * Assigned on first call, starting at 1.
     */
    int mapdata$getUniqueId();
}
