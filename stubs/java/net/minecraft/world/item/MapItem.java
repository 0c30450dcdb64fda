// Stand-in for Minecraft's MapItem, which no registry here serves: a carried map updates for its
// player holder and, held selected and unlocked, draws the pixel under the holder.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class MapItem {
    public static MapItemSavedData getSavedData(ItemStack stack, Level level) {
        return level.getMapData(stack.getMapId());
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        MapItemSavedData data = getSavedData(stack, level);
        // One return at the end, so injections at TAIL run on every path.
        if (data != null && !level.isClientSide()) {
            if (entity instanceof Player player) {
                data.tickCarriedBy(player, stack);
            }
            if (!data.locked && selected) {
                BlockPos pos = entity.blockPosition();
                data.setColor(Math.floorMod(pos.getX(), 128), Math.floorMod(pos.getZ(), 128), (byte) 1);
            }
        }
    }
}
