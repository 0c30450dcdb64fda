/*
 * Hooks the start and end of MapItem.inventoryTick on the server side. The start hook registers
 * the map's unique id with the scheduler every time the item is ticked; the end hook, only when
 * the holder is a Player, asks the scheduler whether that player moved horizontally and sets the
 * map's interval to 5 ticks when moving or 20 when not. Because the interval is written at the
 * end, it governs the next shouldUpdate check rather than any made during this call. Errors are
 * caught and logged at debug level so the vanilla method carries on.
 */
package com.meltalia.mapboost.mixin;

import com.meltalia.mapboost.MapBoostMod;
import com.meltalia.mapboost.MapStateIdAccess;
import com.meltalia.mapboost.MapUpdateScheduler;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * MapItem Mixin
 *
 * 拦截 MapItem.inventoryTick，在每 tick 进入时将地图注册到调度器，
 * 同时检测玩家移动以动态调整更新频率。
 */
@Mixin(value = MapItem.class, priority = 900)
public class MapItemMixin {

    /**
     * HEAD 注入: 在 inventoryTick 进入时确保地图被注册到调度器。
     * 这样当 MapState.tickCarriedBy 被调用时，调度器已知该地图。
     */
    @Inject(method = "inventoryTick", at = @At("HEAD"))
    private void mapboost$onInventoryTickHead(ItemStack stack, Level world, Entity entity, int slot, boolean selected, CallbackInfo ci) {
        if (world == null || world.isClientSide()) return;

        try {
            // Returns null when the stack has no map data in this level, in which case nothing is
            // registered.
            MapItemSavedData mapState = MapItem.getSavedData(stack, world);
            if (mapState == null) return;

            // MapStateMixin makes MapItemSavedData implement MapStateIdAccess, so this test passes
            // once that mixin is applied; reading the id assigns one if the map has none yet.
            if (mapState instanceof MapStateIdAccess idAccess) {
                int uniqueId = idAccess.mapdata$getUniqueId();
                // Safe to repeat every tick: registerMap keeps the existing last-update tick.
                MapUpdateScheduler.getInstance().registerMap(uniqueId);
            }
        } catch (Exception e) {
            MapBoostMod.LOGGER.debug("[{}] Error in MapItem inventoryTick HEAD mixin", MapBoostMod.MOD_ID, e);
        }
    }

    /**
     * TAIL 注入: 在 inventoryTick 结束后检测玩家移动，
     * 动态调整地图的更新间隔（移动=5tick，静止=20tick）。
     */
    @Inject(method = "inventoryTick", at = @At("TAIL"))
    private void mapboost$onInventoryTickTail(ItemStack stack, Level world, Entity entity, int slot, boolean selected, CallbackInfo ci) {
        if (world == null || world.isClientSide()) return;

        // Non-player holders leave the map's interval unchanged.
        if (entity instanceof Player player) {
            try {
                MapItemSavedData mapState = MapItem.getSavedData(stack, world);
                if (mapState == null) return;

                if (mapState instanceof MapStateIdAccess idAccess) {
                    int uniqueId = idAccess.mapdata$getUniqueId();
                    MapUpdateScheduler scheduler = MapUpdateScheduler.getInstance();

                    // 检测玩家移动，动态调整更新间隔
                    BlockPos currentPos = player.blockPosition();
                    // Using the server tick lets every map the player carries in one tick share a
                    // single movement verdict through updatePlayerPosition's same-tick reuse.
                    boolean isMoving = scheduler.updatePlayerPosition(player.getUUID(), currentPos,
                        world.getServer().getTickCount());

                    // Example: the player went from block (10, _, 5) to (11, _, 5), so the
                    // interval becomes 5; no horizontal change gives 20. If two players carry the
                    // same map, the last writer in the tick wins.
                    int interval = isMoving
                        ? MapUpdateScheduler.MOVING_INTERVAL_TICKS
                        : MapUpdateScheduler.STATIONARY_INTERVAL_TICKS;
                    scheduler.setUpdateInterval(uniqueId, interval);
                }
            } catch (Exception e) {
                MapBoostMod.LOGGER.debug("[{}] Error in MapItem inventoryTick TAIL mixin", MapBoostMod.MOD_ID, e);
            }
        }
    }
}
