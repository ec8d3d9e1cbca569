// Stand-in for Fabric Loader's FabricLoader, which no registry here serves.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The loader's view of the running game, with only what the mods here ask of it.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private final MappingResolver mappingResolver = new MappingResolver();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /**
     * The config folder of the game directory. The game directory is the working directory unless
     * the system property fabric.gameDir names another, which lets a test use a folder of its own.
     * It is read on each call for that reason.
     */
    public Path getConfigDir() {
        // Unlike Fabric Loader, this never creates a missing config folder.
        return Paths.get(System.getProperty("fabric.gameDir", "")).resolve("config");
    }

    public MappingResolver getMappingResolver() {
        return mappingResolver;
    }
}
