/*
 * Mod entry point that registers itself on the NeoForge event bus and drives the shared
 * MapUpdateScheduler from server tick and player logout events. At the end of each server tick it
 * checks the tick count: every 10th tick it asks the scheduler which maps are due and only logs
 * how many there are, and every 200th tick it evicts map entries not updated for more than 600
 * ticks. Logout removes the player's cached position. Throttling itself happens in the mixins,
 * which reach the scheduler singleton directly.
 */
package com.meltalia.mapboost;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MapBoost Mod 主类
 *
 * 合并优化：地图脏像素追踪 + 智能更新调度
 * 适用于任意数量的地图物品，节流地图更新频率
 */
@Mod("mapboost")
public class MapBoostMod {

    public static final String MOD_ID = "mapboost";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** 待更新地图检查间隔（每 10 tick） */
    public static final int FLUSH_INTERVAL_TICKS = 10;

    /** 过期地图条目清理间隔（每 200 tick = 10 秒） */
    private static final int STALE_CLEANUP_INTERVAL_TICKS = 200;
    /**
     * With checks every 200 ticks and a strict greater-than test, an entry goes between 601 and
     * 800 ticks after its last update: last update at tick 1000 survives the check at 1600 (gap
     * exactly 600) and is removed at 1800.
     */
    private static final long STALE_MAP_MAX_AGE_TICKS = 600L; // 30 秒无更新则清理

    /**
     * Static but set by the constructor, so the static methods below see null until the mod
     * instance is built, which is why they check for it.
     */
    private static MapUpdateScheduler scheduler;

    public MapBoostMod(IEventBus modEventBus) {
        // Registering this instance is what lets the @SubscribeEvent instance methods receive
        // events.
        NeoForge.EVENT_BUS.register(this);
        LOGGER.info("[{}] Initializing MapBoost...", MOD_ID);
        scheduler = MapUpdateScheduler.getInstance();
        LOGGER.info("[{}] Initialized. Flush interval: {} ticks, default update interval: {} ticks",
            MOD_ID, FLUSH_INTERVAL_TICKS, MapUpdateScheduler.UPDATE_INTERVAL_TICKS);
    }

    /**
     * 每 tick 结束时按间隔检查待更新地图并清理过期条目。
     */
    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        try {
            if (server == null) return;

            long currentTick = server.getTickCount();

            // 每 FLUSH_INTERVAL_TICKS 检查一次待更新地图
            if (currentTick % FLUSH_INTERVAL_TICKS == 0) {
                flushMapUpdates(currentTick);
            }

            // 每 STALE_CLEANUP_INTERVAL_TICKS 清理过期地图条目，防止内存泄漏
            if (currentTick % STALE_CLEANUP_INTERVAL_TICKS == 0) {
                int removed = scheduler.cleanupStaleMaps(currentTick, STALE_MAP_MAX_AGE_TICKS);
                if (removed > 0) {
                    LOGGER.debug("[{}] Cleaned up {} stale map entries", MOD_ID, removed);
                }
            }
        } catch (Exception e) {
            // 安全降级：出错不影响原版功能
            LOGGER.error("[{}] Error during end server tick map flush", MOD_ID, e);
        }
    }

    /**
     * 玩家登出时清理相关数据，防止内存泄漏。
     */
    @SubscribeEvent
    public void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only ServerPlayer entities are cleaned up; any other entity in the event is ignored.
        if (event.getEntity() instanceof ServerPlayer player) {
            try {
                onPlayerDisconnect(player);
            } catch (Exception e) {
                LOGGER.debug("[{}] Error cleaning up player map data on disconnect", MOD_ID, e);
            }
        }
    }

    /**
     * 统计并记录当前待更新的地图
     */
    private void flushMapUpdates(long currentTick) {
        if (scheduler == null) return;

        // getPendingUpdates does not mark anything updated, so a due map is counted again on every
        // poll until the tickCarriedBy hook records an update for it.
        List<MapUpdateScheduler.MapUpdateTask> pending = scheduler.getPendingUpdates(currentTick);

        if (!pending.isEmpty()) {
            // 此处仅记录数量，更新节流通过 Mixin 拦截完成
            LOGGER.debug("[{}] {} pending map updates at tick {}", MOD_ID, pending.size(), currentTick);
        }
    }

    /**
     * 玩家登出时清理相关数据
     */
    public static void onPlayerDisconnect(ServerPlayer player) {
        // Both the scheduler and the player may be null here because this method is public and
        // static.
        if (scheduler != null && player != null) {
            scheduler.cleanupPlayer(player.getUUID());
        }
    }

    /**
     * Returns null if called before the mod constructor has run.
     */
    public static MapUpdateScheduler getScheduler() {
        return scheduler;
    }
}
