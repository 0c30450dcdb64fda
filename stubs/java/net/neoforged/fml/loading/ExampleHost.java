// Example host, not part of the mod: it plays NeoForge's and the game's part. It boots the stand-in
// loader, constructs the mod with a mod bus, and runs the stand-in server with one player carrying
// two maps, one of them locked. Arguments: ticks walking, ticks standing, ticks after the player
// left (defaults 40 40 800).
package net.neoforged.fml.loading;

import java.io.IOException;

import com.meltalia.mapboost.DirtyPixelTracker;
import com.meltalia.mapboost.MapBoostMod;
import com.meltalia.mapboost.MapStateIdAccess;
import com.meltalia.mapboost.MapUpdateScheduler;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;
import net.neoforged.bus.api.BusBuilder;

public final class ExampleHost {
    public static void main(String[] args) throws IOException {
        // This class names no game class, so none is loaded before the loader is booted.
        MixinLoader.boot();
        Game.run(args);
    }

    private static final class Game {
        static void run(String[] args) {
            int walking = arg(args, 0, 40), standing = arg(args, 1, 40), idle = arg(args, 2, 800);
            new MapBoostMod(BusBuilder.builder().build());
            MapUpdateScheduler scheduler = MapBoostMod.getScheduler();

            MinecraftServer server = new MinecraftServer();
            Level level = new Level(server);
            MapItemSavedData[] maps = {new MapItemSavedData(), new MapItemSavedData()};
            maps[1].locked = true;
            ServerPlayer player = new ServerPlayer(level, new BlockPos(0, 64, 0));
            for (int mapId = 0; mapId < maps.length; mapId++) {
                level.setMapData(mapId, maps[mapId]);
                player.inventory.add(new ItemStack(mapId));
            }
            player.selected = 0;
            server.join(player);

            int[] afterWalking = new int[maps.length];
            for (int tick = 1; tick <= walking; tick++) {
                player.moveTo(new BlockPos(tick, 64, 0));
                server.tickServer();
            }
            for (int i = 0; i < maps.length; i++) afterWalking[i] = maps[i].updatesFor(player);
            for (int tick = 0; tick < standing; tick++) server.tickServer();

            for (int i = 0; i < maps.length; i++) {
                int id = ((MapStateIdAccess) maps[i]).mapdata$getUniqueId();
                System.out.printf("map %d%s: updates walking %d, standing %d; interval %d; dirty pixels %d%n",
                    id, maps[i].locked ? " (locked)" : "", afterWalking[i], maps[i].updatesFor(player) - afterWalking[i],
                    scheduler.getUpdateInterval(id), DirtyPixelTracker.getInstance().getDirtyPixels(id).size());
            }
            System.out.println("registered maps when the player left: " + scheduler.registeredCount());
            server.leave(player);
            for (int tick = 0; tick < idle; tick++) server.tickServer();
            System.out.println("registered maps at the end: " + scheduler.registeredCount());
        }

        private static int arg(String[] args, int index, int fallback) {
            return args.length > index ? Integer.parseInt(args[index]) : fallback;
        }
    }
}
