// Stand-in for Fabric API's client tick event; the stand-in client calls its listeners every tick.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>();

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }

    /**
     * Only register here; Fabric's Event also has invoker() and phases.
     */
    public static final class Event<T> {
        public final List<T> listeners = new ArrayList<>();

        public void register(T listener) {
            listeners.add(listener);
        }
    }
}
