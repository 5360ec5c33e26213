// Stand-in for Minecraft's in-game HUD and its chat: a chat line is printed as [CHAT] without its
// colour codes.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    public final Hud hud = new Hud();

    public static class Hud {
        private final ChatComponent chat = new ChatComponent();

        public ChatComponent getChat() {
            return chat;
        }
    }

    public static class ChatComponent {
        public void addClientSystemMessage(Component message) {
            System.out.println("[CHAT] " + message.getString().replaceAll("§.", ""));
        }
    }
}
