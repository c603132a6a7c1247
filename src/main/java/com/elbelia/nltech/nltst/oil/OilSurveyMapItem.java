package com.elbelia.nltech.nltst.oil;

import com.elbelia.nltech.nltst.Nltst;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2540;
import net.minecraft.class_3222;

/**
 * When used, this item surveys the oil fields around the player and sends the map snapshot to
 * that player.
 */
public class OilSurveyMapItem extends class_1792 {
    public OilSurveyMapItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // The snapshot is built and sent only from the server to server players.
        if (!world.field_9236 && user instanceof class_3222 serverPlayer) {
            OilSurveyMapSnapshot snapshot = OilSurveyMapSnapshot.create(serverPlayer.method_51469(), serverPlayer.method_24515());
            class_2540 buf = PacketByteBufs.create();
            OilSurveyMapSnapshot.toPacket(snapshot, buf);
            ServerPlayNetworking.send(serverPlayer, Nltst.OPEN_OIL_SURVEY_MAP, buf);
        }
        return class_1271.method_22428(user.method_5998(hand));
    }
}
