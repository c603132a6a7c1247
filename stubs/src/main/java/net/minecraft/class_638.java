package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.MinecraftServer;

// Stand-in for Minecraft's ClientWorld: block states read from the integrated server's world; block entities are the client's own copies, made from chunk data and kept current by update packets.
public class class_638 extends class_1937 {
    private final class_3218 serverWorld;
    private final Map<Long, class_2586> clientBlockEntities = new HashMap<>();

    public class_638(class_3218 serverWorld) {
        super(serverWorld.method_27983(), true, serverWorld.method_31607(), serverWorld.method_31605(), serverWorld.method_8412());
        this.serverWorld = serverWorld;
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        return this.serverWorld.method_8320(pos);
    }

    @Override
    public class_2586 method_8321(class_2338 pos) {
        long key = pos.method_10063();
        class_2586 serverEntity = this.serverWorld.method_8321(pos);
        class_2586 clientEntity = this.clientBlockEntities.get(key);
        if (serverEntity == null) {
            this.clientBlockEntities.remove(key);
            return null;
        }
        // Minecraft's ClientWorld gets block entity data from chunk and update packets, but here a
        // missing or retyped client copy is rebuilt on read from the server entity's initial chunk
        // data.
        if (clientEntity == null || clientEntity.method_11017() != serverEntity.method_11017()) {
            clientEntity = serverEntity.method_11017().method_11032(serverEntity.method_11016(), serverEntity.method_11010());
            clientEntity.method_31662(this);
            clientEntity.method_11014(serverEntity.method_16887());
            this.clientBlockEntities.put(key, clientEntity);
        }
        return clientEntity;
    }

    void onBlockEntityUpdate(class_2622 packet) {
        class_2586 blockEntity = method_8321(packet.method_11293());
        if (blockEntity != null && packet.method_11290() != null)
            blockEntity.method_11014(packet.method_11290());
    }

    @Override
    public class_6880<class_1959> method_23753(class_2338 pos) {
        return this.serverWorld.method_23753(pos);
    }

    @Override
    public MinecraftServer method_8503() {
        return null;
    }

    @Override
    public class_1863 method_8433() {
        return this.serverWorld.method_8433();
    }

    @Override
    public long method_8510() {
        return this.serverWorld.method_8510();
    }
}
