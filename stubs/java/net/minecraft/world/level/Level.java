// Stand-in for Minecraft's Level, which no registry here serves: a level without a server is the
// client side; it holds the level's map data by map id.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public class Level {
    private final MinecraftServer server;
    private final Map<Integer, MapItemSavedData> maps = new HashMap<>();

    public Level(MinecraftServer server) {
        this.server = server;
    }

    public boolean isClientSide() { return server == null; }
    public MinecraftServer getServer() { return server; }
    public MapItemSavedData getMapData(int mapId) { return maps.get(mapId); }
    public void setMapData(int mapId, MapItemSavedData data) { maps.put(mapId, data); }
}
