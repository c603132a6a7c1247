package com.elbelia.nltech.nltst.block;

import com.elbelia.nltech.nltst.Nltst;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/**
 * Test terminal: using it on the server tells the player's client to open the planet selector.
 */
public class TestTerminalBlock extends class_2248 {
	public TestTerminalBlock(class_4970.class_2251 settings) {
		super(settings);
	}

	@Override
	public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
		if (world.field_9236) {
			return class_1269.field_5812;
		}

		// The packet carries no data; the client receiver reads nothing from it.
		if (player instanceof class_3222 serverPlayer) {
			ServerPlayNetworking.send(serverPlayer, Nltst.OPEN_TEST_TERMINAL, PacketByteBufs.empty());
		}
		return class_1269.field_5812;
	}
}
