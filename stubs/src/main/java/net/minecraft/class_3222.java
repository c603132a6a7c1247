package net.minecraft;

import java.util.OptionalInt;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.server.MinecraftServer;

// Stand-in for Minecraft's ServerPlayerEntity: opens screens by building the server handler and handing the opening data to the client.
public class class_3222 extends class_1657 {
    public final class_3244 field_13987; // networkHandler
    public final class_3225 field_13974 = new class_3225(this); // interactionManager
    private final MinecraftServer server;
    private final String name;
    private int screenHandlerSyncId;

    public class_3222(MinecraftServer server, class_3218 world, String name) {
        super(world, null);
        this.server = server;
        this.name = name;
        this.field_13987 = new class_3244(this);
    }

    // getServerWorld
    public class_3218 method_51469() {
        return (class_3218) method_37908();
    }

    @Override
    public OptionalInt method_17355(class_3908 factory) {
        if (factory == null)
            return OptionalInt.empty();
        if (this.field_7512 != null)
            method_7346();
        this.screenHandlerSyncId = this.screenHandlerSyncId % 100 + 1;
        class_1703 handler = factory.createMenu(this.screenHandlerSyncId, method_31548(), this);
        if (handler == null)
            return OptionalInt.empty();
        this.field_7512 = handler;
        class_2540 buf = new class_2540();
        if (factory instanceof ExtendedScreenHandlerFactory extended)
            extended.writeScreenOpeningData(this, buf);
        class_310.method_1551().openHandledScreenFor(handler.method_17358(), this.screenHandlerSyncId, factory.method_5476(), buf.copyForLoopback());
        syncScreenHandler();
        return OptionalInt.of(this.screenHandlerSyncId);
    }

    /** The screen handler's slots and properties, copied to the client's handler of the same sync id (what sendContentUpdates does). */
    public void syncScreenHandler() {
        class_746 clientPlayer = class_310.method_1551().field_1724;
        if (this.field_7512 == null || clientPlayer == null || clientPlayer.field_7512 == null || clientPlayer.field_7512.field_7763 != this.field_7512.field_7763)
            return;
        this.field_7512.copyStateTo(clientPlayer.field_7512);
    }

    /** One player tick: the open screen handler is synced. */
    @Override
    public void tick() {
        super.tick();
        syncScreenHandler();
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470(this.name);
    }
}
