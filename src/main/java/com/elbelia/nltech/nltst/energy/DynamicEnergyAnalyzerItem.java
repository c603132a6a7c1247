/*
 * Handles using the item on a block. Nothing is analyzed when the world's method_8608 is true.
 * Otherwise, for a class_3222 user in a class_3218 world, the clicked position is passed to
 * DynamicEnergyNetwork.analyzeComponent. A NO_DATA result only sends the player a translated
 * message. Any other result sends an open packet, followed by the encoded snapshot.
 */
package com.elbelia.nltech.nltst.energy;

import com.elbelia.nltech.nltst.Nltst;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class DynamicEnergyAnalyzerItem extends class_1792 {

	public DynamicEnergyAnalyzerItem(class_1792.class_1793 settings) {
		super(settings);
	}

	@Override
	public class_1269 method_7884(class_1838 context) {
		if (context.method_8045().method_8608()) {
			return class_1269.field_5812;
		}
		// The user must be a class_3222 and the world a class_3218, because the bound player and
		// world are needed for the analysis, the message and both packets; any other combination
		// returns field_5811.
		if (!(context.method_8036() instanceof class_3222 player) || !(context.method_8045() instanceof class_3218 world)) {
			return class_1269.field_5811;
		}

		class_2338 pos = context.method_8037();
		DynamicEnergyAnalyzerSnapshot snapshot = DynamicEnergyNetwork.analyzeComponent(world, pos);
		if (snapshot.status() == DynamicEnergyAnalyzerSnapshot.ResultStatus.NO_DATA) {
			player.method_7353(class_2561.method_43471("item.nltst.dynamic_energy_analyzer.invalid_target"), true);
			return class_1269.field_5814;
		}
		// The two packets are sent in this order: first the empty open request, then the snapshot
		// encoded by toPacket.
		ServerPlayNetworking.send(player, Nltst.OPEN_DYNAMIC_ENERGY_ANALYZER, PacketByteBufs.empty());
		ServerPlayNetworking.send(player, Nltst.DYNAMIC_ENERGY_ANALYZER_RESULT, DynamicEnergyAnalyzerSnapshot.toPacket(snapshot));
		return class_1269.field_5812;
	}
}
