/*
 * Extends MapItemSavedData with a lazily assigned integer id, pixel change tracking and a gate on
 * tickCarriedBy. The id comes from a static counter on first request and keys this map in both
 * DirtyPixelTracker and MapUpdateScheduler. Every setColor call marks its pixel in the tracker
 * before vanilla runs. At the start of tickCarriedBy on the server, for an unlocked map, the
 * scheduler decides: if the interval has not elapsed the vanilla method is cancelled, otherwise
 * the tick is recorded and vanilla proceeds.
 */
package com.meltalia.mapboost.mixin;

import com.meltalia.mapboost.DirtyPixelTracker;
import com.meltalia.mapboost.MapBoostMod;
import com.meltalia.mapboost.MapStateIdAccess;
import com.meltalia.mapboost.MapUpdateScheduler;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * MapState Mixin
 *
 * Map State ID Hook — 为地图分配唯一 ID
 * Dirty Region Tracking — 追踪每个像素的变化
 * Update Frequency Control — 未到更新间隔时跳过 tickCarriedBy
 */
@Mixin(value = MapItemSavedData.class, priority = 900)
public class MapStateMixin implements MapStateIdAccess {

    @Shadow public byte[] colors;
    /**
     * Read by the tickCarriedBy hook: locked maps are never throttled.
     */
    @Shadow public boolean locked;

    /**
     * Shared by every map instance; incrementAndGet returns 1 first, so assigned ids are at least
     * 1 and never collide with the unassigned marker.
     */
    @Unique private static final AtomicInteger ID_GEN = new AtomicInteger(0);
    /**
     * Held only in memory on this object, so a new MapItemSavedData instance starts at -1 and
     * later receives a new counter value.
     */
    @Unique private int mapboost$uniqueId = -1;

    // ======================== Map ID ========================

    @Override
    @Unique
    public int mapdata$getUniqueId() {
        if (mapboost$uniqueId < 0) {
            mapboost$uniqueId = ID_GEN.incrementAndGet();
        }
        return mapboost$uniqueId;
    }

    // ======================== Dirty Region Tracking ========================

    @Inject(method = "setColor", at = @At("HEAD"))
    private void mapboost$onSetColor(int x, int z, byte color, CallbackInfoReturnable<Boolean> cir) {
        try {
            // Out-of-range coordinates are dropped by the tracker. Because this runs at HEAD, the
            // pixel is marked whatever setColor returns.
            DirtyPixelTracker.getInstance().markPixelDirty(mapdata$getUniqueId(), x + z * DirtyPixelTracker.MAP_SIZE);
        } catch (Exception e) {
            MapBoostMod.LOGGER.debug("[{}] Error tracking dirty pixel", MapBoostMod.MOD_ID, e);
        }
    }

    // ======================== Update Frequency Control ========================

    @Inject(method = "tickCarriedBy", at = @At("HEAD"), cancellable = true)
    private void mapboost$onUpdate(Player player, ItemStack stack, CallbackInfo ci) {
        try {
            Level level = player.level();
            // On the client, or without a level, the vanilla method runs unthrottled.
            if (level == null || level.isClientSide()) return;
            if (this.locked) return;

            MinecraftServer server = level.getServer();
            if (server == null) return;

            long currentTick = server.getTickCount();
            int uniqueId = mapdata$getUniqueId();

            // Example: interval 20, last allowed at tick 400: calls at ticks 401 to 419 are
            // cancelled, and the call at 420 runs and records 420.
            if (!MapUpdateScheduler.getInstance().shouldUpdate(uniqueId, currentTick)) {
                ci.cancel();
            } else {
                // Recording only allowed calls makes the interval count from the last real update,
                // not from the last attempt.
                MapUpdateScheduler.getInstance().markUpdated(uniqueId, currentTick);
            }
        } catch (Exception e) {
            // The callback has not been cancelled on this path, so vanilla tickCarriedBy still
            // runs after an error.
            MapBoostMod.LOGGER.error("[{}] Error in MapState tickCarriedBy mixin, falling back to vanilla", MapBoostMod.MOD_ID, e);
        }
    }
}
