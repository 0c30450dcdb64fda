// Stand-in for Minecraft's ServerPlayer, which no registry here serves: the stacks it carries and
// which one is selected.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final List<ItemStack> inventory = new ArrayList<>();
    public int selected;

    public ServerPlayer(Level level, BlockPos position) {
        super(level, position);
    }
}
