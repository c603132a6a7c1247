package net.minecraft;

// Stand-in for Minecraft's ClientPlayerEntity: the client's view of the connected player (it shares the server player's inventory).
public class class_746 extends class_1657 {
    private final class_3222 serverPlayer;

    public class_746(class_638 world, class_3222 serverPlayer) {
        super(world, serverPlayer.method_31548());
        this.serverPlayer = serverPlayer;
        this.uuid = serverPlayer.method_5667();
    }

    @Override
    public class_2338 method_24515() {
        return this.serverPlayer.method_24515();
    }

    @Override
    public boolean method_5715() {
        return this.serverPlayer.method_5715();
    }
}
