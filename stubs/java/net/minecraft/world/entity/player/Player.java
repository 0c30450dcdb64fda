// Stand-in for Minecraft's Player, which no registry here serves.
package net.minecraft.world.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class Player extends Entity {
    public Player(Level level, BlockPos position) {
        super(level, position);
    }
}
