// Stand-in for Minecraft's server, which no registry here serves: a tick advances the count, ticks
// each player's carried stacks through MapItem.inventoryTick and then posts ServerTickEvent.Post.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.MapItem;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final MapItem mapItem = new MapItem();
    private final List<ServerPlayer> players = new ArrayList<>();
    private int tickCount;

    public int getTickCount() { return tickCount; }

    public void join(ServerPlayer player) {
        players.add(player);
    }

    /**
     * The game's server has no such method: there, the player list removes a leaving player, and
     * NeoForge fires this logout event from it.
     */
    public void leave(ServerPlayer player) {
        players.remove(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
    }

    public void tickServer() {
        tickCount++;
        for (ServerPlayer player : players) {
            for (int slot = 0; slot < player.inventory.size(); slot++) {
                mapItem.inventoryTick(player.inventory.get(slot), player.level(), player, slot, slot == player.selected);
            }
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }
}
