package com.elbelia.nltech.nltst.world.overworld;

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
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * When used, this item sends the world seed, dimension id and player position so the client can
 * open the resource province debug scanner.
 */
public class ResourceProvinceDebugScannerItem extends class_1792 {
    public ResourceProvinceDebugScannerItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        // Written in the order the client reads: seed, dimension id, then position.
        if (!world.field_9236 && user instanceof class_3222 serverPlayer) {
            class_3218 serverWorld = serverPlayer.method_51469();
            class_2540 buf = PacketByteBufs.create();
            buf.writeLong(serverWorld.method_8412());
            buf.method_10812(serverWorld.method_27983().method_29177());
            buf.method_10807(serverPlayer.method_24515());
            ServerPlayNetworking.send(serverPlayer, Nltst.OPEN_RESOURCE_PROVINCE_DEBUG_SCANNER, buf);
        }
        return class_1271.method_22428(user.method_5998(hand));
    }
}
