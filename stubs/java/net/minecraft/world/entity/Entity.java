// Stand-in for Minecraft's Entity, which no registry here serves: a level, a block position that
// can be moved, and a UUID.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public class Entity {
    private final UUID uuid = UUID.randomUUID();
    private final Level level;
    private BlockPos position;

    public Entity(Level level, BlockPos position) {
        this.level = level;
        this.position = position;
    }

    public Level level() { return level; }
    public BlockPos blockPosition() { return position; }
    public void moveTo(BlockPos position) { this.position = position; }
    public UUID getUUID() { return uuid; }
}
