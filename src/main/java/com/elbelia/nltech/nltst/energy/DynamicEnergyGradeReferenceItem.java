/*
 * Sends an empty packet asking the player to open the grade reference, whether the item is used in
 * the air or on a block. The packet is sent only to a class_3222 user, and only when the world's
 * field_9236 (in the air) or method_8608 (on a block) is false. Using the item in the air returns
 * the held stack through method_29237.
 */
package com.elbelia.nltech.nltst.energy;

import com.elbelia.nltech.nltst.Nltst;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_1937;
import net.minecraft.class_3222;

public class DynamicEnergyGradeReferenceItem extends class_1792 {

	public DynamicEnergyGradeReferenceItem(class_1792.class_1793 settings) {
		super(settings);
	}

	@Override
	public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
		if (!world.field_9236 && user instanceof class_3222 serverPlayer) {
			openPreview(serverPlayer);
		}
		// The held stack is returned unchanged, with the world's method_8608 value passed as the
		// flag to method_29237.
		return class_1271.method_29237(user.method_5998(hand), world.method_8608());
	}

	@Override
	public class_1269 method_7884(class_1838 context) {
		if (!context.method_8045().method_8608() && context.method_8036() instanceof class_3222 serverPlayer) {
			openPreview(serverPlayer);
		}
		// Returns field_5812 on every call, including calls where no packet was sent.
		return class_1269.field_5812;
	}

	private void openPreview(class_3222 player) {
		ServerPlayNetworking.send(player, Nltst.OPEN_DYNAMIC_ENERGY_GRADE_REFERENCE, PacketByteBufs.empty());
	}
}
