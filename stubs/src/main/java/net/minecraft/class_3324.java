package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.MinecraftServer;

// Stand-in for Minecraft's PlayerManager.
public class class_3324 {
    private final MinecraftServer server;
    private final List<class_3222> players = new ArrayList<>();

    public class_3324(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Minecraft's PlayerManager has no such method; players join through onPlayerConnect.
     */
    public void add(class_3222 player) {
        this.players.add(player);
    }

    // getPlayerList
    public List<class_3222> method_14571() {
        return this.players;
    }
}
