package net.minecraft;

// Stand-in for Minecraft's ServerPlayNetworkHandler: the server end of a player's connection.
public class class_3244 {
    public final class_3222 field_14140; // player

    public class_3244(class_3222 player) {
        this.field_14140 = player;
    }
}
