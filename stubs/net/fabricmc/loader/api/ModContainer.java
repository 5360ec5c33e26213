// Stand-in for the Fabric loader's mod container: only the mod's id.
package net.fabricmc.loader.api;

/**
 * A class here; an interface in Fabric's loader.
 */
public class ModContainer {
    private final Metadata metadata;

    public ModContainer(String id) {
        metadata = new Metadata(id);
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public static class Metadata {
        private final String id;

        Metadata(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
