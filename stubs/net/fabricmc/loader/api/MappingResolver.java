// Stand-in for Fabric Loader's MappingResolver, which no registry here serves.
package net.fabricmc.loader.api;

/**
 * Maps names from a namespace to the runtime's. The stand-in runtime is named in intermediary, so
 * every name maps to itself.
 */
public final class MappingResolver {
    public String mapClassName(String namespace, String className) {
        return className;
    }

    public String mapMethodName(String namespace, String owner, String name, String descriptor) {
        return name;
    }
}
