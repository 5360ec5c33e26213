// Stand-in for Minecraft's platform helper: an opened link is printed as [OPEN].
package net.minecraft.util;

public class Util {
    public static OS getPlatform() {
        // Always LINUX here; Minecraft detects the running OS.
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openUri(String uri) {
            System.out.println("[OPEN] " + uri);
        }
    }
}
