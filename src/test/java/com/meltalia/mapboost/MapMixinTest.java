/*
 * Exercises what the mixins weave into the stub game classes. Map data gets a stable, distinct id
 * and reports pixel changes to the dirty tracker under that id. Map ticks register a map only on
 * the server side. A carrying player's whole-block moves switch the maps it carries between
 * walking and stationary intervals. Counted updates over 60 ticks show how often open and locked
 * maps are refreshed.
 */
package com.meltalia.mapboost;

import static com.meltalia.mapboost.MapBoostModTest.carry;
import static com.meltalia.mapboost.MapBoostModTest.registered;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.junit.jupiter.api.Test;

/** 任务 2 至 7：织入游戏类的 Mixin。 */
class MapMixinTest {
    private final MapUpdateScheduler scheduler = MapUpdateScheduler.getInstance();

    @Test
    void mapsKeepDistinctIdsAndMarkTheirPixels() {
        MapStateIdAccess first = (MapStateIdAccess) new MapItemSavedData();
        MapItemSavedData secondData = new MapItemSavedData();
        MapStateIdAccess second = (MapStateIdAccess) secondData;
        int id = first.mapdata$getUniqueId();
        // Assigned ids are at least 1, which is why the scheduler and tracker tests work with
        // negative ids.
        assertTrue(id >= 1);
        assertNotEquals(id, second.mapdata$getUniqueId());
        assertEquals(id, first.mapdata$getUniqueId());

        // Pixel (3, 2) is index 3 + 2 * 128 = 259, and it is recorded against the second map's own
        // id.
        secondData.setColor(3, 2, (byte) 7);
        assertEquals(List.of(259), DirtyPixelTracker.getInstance().getDirtyPixels(second.mapdata$getUniqueId()));
    }

    @Test
    void onlyServerSideTicksRegisterTheMap() {
        MapItemSavedData data = new MapItemSavedData();
        int id = ((MapStateIdAccess) data).mapdata$getUniqueId();
        // In these stubs a level without a server is the client side, so a map tick there must
        // leave the scheduler untouched.
        Level client = new Level(null);
        client.setMapData(1, data);
        new MapItem().inventoryTick(new ItemStack(1), client, new Entity(client, new BlockPos(0, 0, 0)), 0, false);
        assertFalse(registered(id));

        Level server = new Level(new MinecraftServer());
        server.setMapData(1, data);
        new MapItem().inventoryTick(new ItemStack(1), server, new Entity(server, new BlockPos(0, 0, 0)), 0, false);
        assertTrue(registered(id));
    }

    @Test
    void wholeBlockMovesInXOrZSetTheWalkingInterval() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(new Level(server), new BlockPos(0, 64, 0));
        // The player carries both maps, so each move is checked against both of them.
        int id = carry(player, new MapItemSavedData(), 1), second = carry(player, new MapItemSavedData(), 2);
        server.join(player);
        // Move 0 is a first sighting and gives 20. Then x + 1 gives 5, staying put gives 20, z + 1
        // gives 5, and y + 1 alone gives 20, since only x or z changes count as walking.
        int[][] moves = {{0, 64, 0}, {1, 64, 0}, {1, 64, 0}, {1, 64, 1}, {1, 65, 1}};
        int[] intervals = {20, 5, 20, 5, 20};
        for (int i = 0; i < moves.length; i++) {
            player.moveTo(new BlockPos(moves[i][0], moves[i][1], moves[i][2]));
            server.tickServer();
            assertEquals(intervals[i], scheduler.getUpdateInterval(id), "move " + i);
            assertEquals(intervals[i], scheduler.getUpdateInterval(second), "second map, move " + i);
        }

        // The interval is set by hand to 7, and the map is then ticked for a plain Entity. That
        // holder is not a player, so the value 7 survives even though the holder stands somewhere
        // new with the map selected.
        scheduler.setUpdateInterval(id, 7);
        Entity holder = new Entity(player.level(), new BlockPos(9, 64, 9));
        new MapItem().inventoryTick(new ItemStack(1), player.level(), holder, 0, true);
        assertEquals(7, scheduler.getUpdateInterval(id));
    }

    @Test
    void standingMapsUpdateEveryTwentyTicksAndLockedOnesEveryTick() {
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = new ServerPlayer(new Level(server), new BlockPos(0, 64, 0));
        MapItemSavedData open = new MapItemSavedData(), locked = new MapItemSavedData();
        // The lock is set before the first tick, so every one of the 60 ticks sees the map as
        // locked.
        locked.locked = true;
        carry(player, open, 1);
        carry(player, locked, 2);
        server.join(player);
        // Over 60 standing ticks the open map is refreshed once per 20-tick interval, which gives
        // 3 updates, while the locked map is refreshed on all 60 ticks.
        for (int tick = 0; tick < 60; tick++) server.tickServer();
        assertEquals(3, open.updatesFor(player));
        assertEquals(60, locked.updatesFor(player));
    }
}
