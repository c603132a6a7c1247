package net.minecraft;

// Stand-in for Minecraft's ClientPlayNetworkHandler: the client end of the loopback connection.
public class class_634 {
    private final class_3222 serverPlayer;

    public class_634(class_3222 serverPlayer) {
        this.serverPlayer = serverPlayer;
    }

    /** The server player this connection speaks for. */
    public class_3222 serverPlayer() {
        return this.serverPlayer;
    }
}
