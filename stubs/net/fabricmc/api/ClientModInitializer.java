// Stand-in for Fabric Loader's ClientModInitializer, which no registry here serves.
package net.fabricmc.api;

/**
 * A mod's client entrypoint, named under "client" in its fabric.mod.json.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
