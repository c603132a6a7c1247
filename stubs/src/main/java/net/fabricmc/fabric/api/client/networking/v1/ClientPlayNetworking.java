// Stand-in for Fabric API's ClientPlayNetworking: an in-process loopback to the server's receivers.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_634;

public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayChannelHandler> RECEIVERS = new HashMap<>();

    private ClientPlayNetworking() {
    }

    public static boolean registerGlobalReceiver(class_2960 channel, PlayChannelHandler handler) {
        return RECEIVERS.putIfAbsent(channel, handler) == null;
    }

    /**
     * Delivers at once on the calling thread, unlike Fabric API, which sends the packet over the
     * connection and runs the receiver on the network thread.
     */
    public static void send(class_2960 channel, class_2540 buf) {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null)
            throw new IllegalStateException("The client is not connected to a server");
        ServerPlayNetworking.receive(connection.serverPlayer(), channel, buf.copyForLoopback());
    }

    /** The loopback's client end: hands a packet from the server to the receiver of its channel. */
    public static void receive(class_2960 channel, class_2540 buf) {
        PlayChannelHandler handler = RECEIVERS.get(channel);
        if (handler == null)
            throw new IllegalStateException("No client receiver for " + channel);
        class_310 client = class_310.method_1551();
        handler.receive(client, client.method_1562(), buf, ClientPlayNetworking::send);
    }

    @FunctionalInterface
    public interface PlayChannelHandler {
        void receive(class_310 client, class_634 handler, class_2540 buf, PacketSender responseSender);
    }
}
