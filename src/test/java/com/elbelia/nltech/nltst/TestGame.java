package com.elbelia.nltech.nltst;

import net.fabricmc.loader.impl.StandInLauncher;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_332;
import net.minecraft.class_3965;
import net.minecraft.server.MinecraftServer;

/**
 * The mod started the way the loader starts it (fabric.mod.json entrypoints, once per JVM), and a
 * fresh stand-in server with one player standing at 0, 64, 0 in the overworld. EMI pages come from
 * StandInLauncher.registerEmi() once a game is up.
 */
public final class TestGame {
    static {
        StandInLauncher.launch();
    }

    public final MinecraftServer server = new MinecraftServer(12345L);
    public final class_3218 world = this.server.method_30002();
    public final class_3222 player = this.server.addPlayer("Tester", this.world, new class_2338(0, 64, 0));
    public final class_310 client = class_310.method_1551();

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            this.server.tick();
            this.client.tick();
        }
    }

    public void set(class_2338 pos, class_2680 state) {
        this.world.method_8652(pos, state, 3);
    }

    public void hold(class_1799 stack) {
        this.player.method_6122(class_1268.field_5808, stack);
    }

    public class_1799 held() {
        return this.player.method_5998(class_1268.field_5808);
    }

    /** Right-click in the air with the main hand. */
    public class_1269 useItem() {
        return this.player.field_13974.method_14256(this.player, this.world, held(), class_1268.field_5808);
    }

    /** Stands the player on a block, looking straight down at it, as a player aims the crosshair. */
    public void lookDownAt(class_2338 pos) {
        this.player.method_5814(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5);
        this.player.method_36457(90.0F);
    }

    /** Right-click on the top face of a block with the main hand. */
    public class_1269 useOn(class_2338 pos) {
        class_3965 hit = new class_3965(new class_243(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5), class_2350.field_11036, pos, false);
        return this.player.field_13974.method_14262(this.player, this.world, held(), class_1268.field_5808, hit);
    }

    public boolean breakBlock(class_2338 pos) {
        return this.player.field_13974.method_14266(pos);
    }

    /** One frame of the client (open screen and HUD), as the strings it drew. */
    public String render() {
        class_332 frame = this.client.renderFrame(0, 0);
        return String.join("\n", frame.drawnStrings());
    }

    /** The last chat or action-bar line sent to the player, as text. */
    public String lastMessage() {
        return this.player.messages.isEmpty() ? "" : this.player.messages.get(this.player.messages.size() - 1).text().getString();
    }
}
