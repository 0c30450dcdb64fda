/*
 * Drives the stub server through the mod's event-bus handlers. Two helpers report whether the
 * scheduler holds a map and put a map into a player's inventory. One test expects a map left
 * behind to be dropped from the scheduler and the dirty tracker by tick 800, while a carried map
 * stays. The other expects a logout to make the player's next position count as a first sighting.
 */
package com.meltalia.mapboost;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.junit.jupiter.api.Test;

/** 任务 1、9、10：经由事件总线的过期清理与玩家登出。 */
class MapBoostModTest {

    /**
     * True when a task for mapId is among the updates the scheduler reports as due at the given
     * tick.
     */
    static boolean pending(int mapId, long tick) {
        return MapUpdateScheduler.getInstance().getPendingUpdates(tick).stream().anyMatch(task -> task.mapId() == mapId);
    }

    /** Whether the scheduler holds the map: a registered map is due at the end of time. */
    static boolean registered(int mapId) {
        return pending(mapId, Long.MAX_VALUE);
    }

    /**
     * Stores the data in the player's level under mapId and adds a stack naming that id. It
     * returns the data's unique id, which is the id the scheduler and tracker use, not mapId.
     */
    static int carry(ServerPlayer player, MapItemSavedData data, int mapId) {
        player.level().setMapData(mapId, data);
        player.inventory.add(new ItemStack(mapId));
        // The cast succeeds only because the mixins make MapItemSavedData implement
        // MapStateIdAccess.
        return ((MapStateIdAccess) data).mapdata$getUniqueId();
    }

    @Test
    void staleCleanupDropsMapsLeftBehindAndKeepsCarriedOnes() {
        MinecraftServer server = new MinecraftServer();
        Level level = new Level(server);
        assertSame(MapUpdateScheduler.getInstance(), MapBoostMod.getScheduler());
        ServerPlayer holder = new ServerPlayer(level, new BlockPos(0, 64, 0));
        ServerPlayer visitor = new ServerPlayer(level, new BlockPos(5, 64, 5));
        int carried = carry(holder, new MapItemSavedData(), 1);
        int left = carry(visitor, new MapItemSavedData(), 2);
        server.join(holder);
        server.join(visitor);
        server.tickServer();
        // With an empty inventory the visitor's map is no longer ticked, so it stops being
        // refreshed after the first tick.
        visitor.inventory.clear();
        assertNotNull(DirtyPixelTracker.getInstance().getDirtyRegion(left));

        while (server.getTickCount() < 799) server.tickServer();
        assertTrue(registered(left));
        server.tickServer();
        assertFalse(registered(left));
        assertNull(DirtyPixelTracker.getInstance().getDirtyRegion(left));
        assertTrue(registered(carried));
    }

    @Test
    void logoutMakesTheNextPositionAFirstSighting() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(new Level(server), new BlockPos(0, 64, 0));
        MapItemSavedData data = new MapItemSavedData();
        int id = carry(player, data, 1);
        server.join(player);
        server.tickServer();
        server.leave(player);
        player.moveTo(new BlockPos(1, 64, 0));
        server.join(player);
        server.tickServer();
        // Before the logout the player was seen at (0, 64, 0). Without the logout, the move to (1,
        // 64, 0) would be a whole-block x move and give the walking interval. Because the logout
        // forgot the position, the test expects the stationary interval instead.
        assertEquals(MapUpdateScheduler.STATIONARY_INTERVAL_TICKS, MapBoostMod.getScheduler().getUpdateInterval(id));
    }
}
