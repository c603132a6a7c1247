// Stand-in for Fabric API's ServerPlayNetworking: an in-process loopback to the client's receivers.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

public final class ServerPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

    private ServerPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /**
     * Delivers at once on the calling thread, unlike Fabric API, which sends over the player's
     * connection and runs receivers on the network thread.
     */
    public static void send(class_3222 player, class_2960 channel, class_2540 buf) {
        ClientPlayNetworking.receive(channel, buf.copyForLoopback());
    }

    /** The loopback's server end: hands a packet from the client to the receiver of its channel. */
    public static void receive(class_3222 player, class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channel);
        if (handler == null)
            throw new IllegalStateException("No server receiver for " + channel);
        MinecraftServer server = player.method_51469().method_8503();
        handler.receive(server, player, player.field_13987, buf, (replyChannel, replyBuf) -> send(player, replyChannel, replyBuf));
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(MinecraftServer server, class_3222 player, class_3244 handler, class_2540 buf, PacketSender responseSender);
    }
}
