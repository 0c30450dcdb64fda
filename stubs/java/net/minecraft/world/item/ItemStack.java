// Stand-in for Minecraft's ItemStack, which no registry here serves: a filled-map stack naming its
// map id.
package net.minecraft.world.item;

public class ItemStack {
    private final int mapId;

    public ItemStack(int mapId) {
        this.mapId = mapId;
    }

    public int getMapId() { return mapId; }
}
