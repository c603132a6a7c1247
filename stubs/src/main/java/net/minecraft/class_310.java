package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;

// Stand-in for Minecraft's MinecraftClient: the connected player and world, the open screen, and frames rendered into a recording DrawContext.
public class class_310 {
    private static final class_310 INSTANCE = new class_310();
    public class_638 field_1687; // world
    public final class_315 field_1690 = new class_315(); // options
    public class_746 field_1724; // player
    public class_437 field_1755; // currentScreen
    public final class_327 field_1772 = new class_327(); // textRenderer
    private final class_1041 window = new class_1041();
    private final class_1060 textureManager = new class_1060();
    private final class_776 blockRenderManager = new class_776();
    private final class_3300 resourceManager = class_3300.of(class_3264.field_14188);
    private class_634 networkHandler;

    // getInstance
    public static class_310 method_1551() {
        return INSTANCE;
    }

    /** Connects the client to the integrated server as this player: its world, its player, its connection. */
    public void connect(class_3222 serverPlayer) {
        this.field_1687 = new class_638(serverPlayer.method_51469());
        this.field_1724 = new class_746(this.field_1687, serverPlayer);
        this.networkHandler = new class_634(serverPlayer);
        method_1507(null);
    }

    // getNetworkHandler
    public class_634 method_1562() {
        return this.networkHandler;
    }

    // getResourceManager
    public class_3300 method_1478() {
        return this.resourceManager;
    }

    // getTextureManager
    public class_1060 method_1531() {
        return this.textureManager;
    }

    // getBlockRenderManager
    public class_776 method_1541() {
        return this.blockRenderManager;
    }

    // getWindow
    public class_1041 method_22683() {
        return this.window;
    }

    /** Tasks run at once: the stand-in has one thread. */
    public void execute(Runnable task) {
        task.run();
    }

    // setScreen
    public void method_1507(class_437 screen) {
        if (this.field_1755 != null)
            this.field_1755.method_25432();
        this.field_1755 = screen;
        if (screen != null)
            screen.method_25423(this, this.window.method_4486(), this.window.method_4502());
    }

    /** The client end of openHandledScreen: the client handler from the opening data, then the screen its type's provider makes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void openHandledScreenFor(class_3917<?> type, int syncId, class_2561 title, class_2540 openingData) {
        class_1661 inventory = this.field_1724.method_31548();
        class_1703 handler = type instanceof ExtendedScreenHandlerType extended ? extended.create(syncId, inventory, openingData) : type.create(syncId, inventory);
        class_437 screen = class_3929.create((class_3917) type, handler, inventory, title);
        this.field_1724.field_7512 = handler;
        method_1507(screen);
    }

    /** One client tick: the screen, then END_CLIENT_TICK and END_WORLD_TICK. */
    public void tick() {
        if (this.field_1755 != null)
            this.field_1755.method_25393();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (this.field_1687 != null)
            ClientTickEvents.END_WORLD_TICK.invoker().onEndTick(this.field_1687);
    }

    /** One frame: the open screen, then the HUD callbacks, drawn into a recording DrawContext. */
    public class_332 renderFrame(int mouseX, int mouseY) {
        class_332 context = new class_332(this, new class_4597.class_4598());
        if (this.field_1755 != null)
            this.field_1755.method_25394(context, mouseX, mouseY, 0.0F);
        HudRenderCallback.EVENT.invoker().onHudRender(context, 0.0F);
        return context;
    }
}
