// Stand-in for Minecraft's MapItemSavedData, which no registry here serves: a map's pixels, its
// lock, and how often it was updated for each player carrying it.
package net.minecraft.world.level.saveddata.maps;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class MapItemSavedData {
    public byte[] colors = new byte[128 * 128];
    public boolean locked;
    private final Map<UUID, Integer> updatesByPlayer = new HashMap<>();

    public boolean setColor(int x, int z, byte color) {
        if (colors[x + z * 128] == color) return false;
        colors[x + z * 128] = color;
        return true;
    }

    public void tickCarriedBy(Player player, ItemStack stack) {
        updatesByPlayer.merge(player.getUUID(), 1, Integer::sum);
    }

    public int updatesFor(Player player) {
        return updatesByPlayer.getOrDefault(player.getUUID(), 0);
    }
}
