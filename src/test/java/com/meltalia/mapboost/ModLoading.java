package com.meltalia.mapboost;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.MixinLoader;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * 测试启动前按 NeoForge 的方式加载模组：先应用 Mixin，再构造一次 MapBoostMod。
 */
public class ModLoading implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        try {
            // Runs before any test class is looked at, so the game classes load woven.
            MixinLoader.boot();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        new MapBoostMod(BusBuilder.builder().build());
    }
}
