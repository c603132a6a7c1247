/*
 * Controller block for a rocket fuel multiblock whose RocketFuelControllerBlockEntity ticks only
 * on the server. On the server, a right-click previews the structure to a sneaking player, moves
 * oil or fuel through buckets, or tells the client to open the controller screen. Every path
 * reports success. The preview is a packet listing each non-air position of the structure, laid
 * out from this controller's position and facing.
 */
package com.elbelia.nltech.nltst.block;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.entity.RocketFuelControllerBlockEntity;
import com.elbelia.nltech.nltst.multiblock.MultiblockPattern;
import com.elbelia.nltech.nltst.multiblock.RocketFuelControllerStructure;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2540;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public class RocketFuelControllerBlock extends class_2237 {
	public RocketFuelControllerBlock(class_4970.class_2251 settings) {
		super(settings);
		this.method_9590(this.method_9595().method_11664().method_11657(class_2741.field_12481, class_2350.field_11043));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(class_2741.field_12481);
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	@Nullable
	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new RocketFuelControllerBlockEntity(pos, state);
	}

	@Override
	public class_2680 method_9605(class_1750 ctx) {
		// The front faces back toward the placer.
		return this.method_9564().method_11657(class_2741.field_12481, ctx.method_8042().method_10153());
	}

	@Nullable
	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
		// Client worlds get no ticker; on the server it applies only to
		// Nltst.ROCKET_FUEL_CONTROLLER_BLOCK_ENTITY.
		return world.field_9236 ? null : method_31618(type, Nltst.ROCKET_FUEL_CONTROLLER_BLOCK_ENTITY, (world1, pos, state1, controller) -> RocketFuelControllerBlockEntity.tick(world1, pos, state1, controller));
	}

	@Override
	public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
		// Blocks are compared rather than states, so facing changes keep the block entity. Only a
		// different block removes it, and that happens before super runs.
		if (state.method_26204() != newState.method_26204()) {
			world.method_8544(pos);
		}
		super.method_9536(state, world, pos, newState, moved);
	}

	@Override
	public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
		if (world.field_9236) {
			return class_1269.field_5812;
		}

		class_2586 blockEntity = world.method_8321(pos);
		if (blockEntity instanceof RocketFuelControllerBlockEntity controller) {
			// Sneaking shows the structure preview instead of any bucket exchange or screen.
			if (player.method_18276()) {
				this.previewStructure(state, world, pos, player);
				return class_1269.field_5812;
			}
			// Inserting an oil bucket is tried first. Fuel bucket extraction runs only if
			// insertion did nothing, so one click never does both.
			boolean interacted = controller.tryInsertOilBucket(player, hand) || controller.tryExtractFuelBucket(player, hand);
			if (!interacted && player instanceof class_3222 serverPlayer) {
				// The open request carries only the controller position.
				class_2540 buf = PacketByteBufs.create();
				buf.method_10807(pos);
				ServerPlayNetworking.send(serverPlayer, Nltst.OPEN_ROCKET_FUEL_CONTROLLER, buf);
			}
			return class_1269.field_5812;
		}

		// Also returned when no controller entity is present, so the click is consumed either way.
		return class_1269.field_5812;
	}

	private void previewStructure(class_2680 state, class_1937 serverWorld, class_2338 controllerPos, class_1657 player) {
		// The preview needs a server world and a server player to send to; otherwise it does
		// nothing.
		if (!(serverWorld instanceof class_3218) || !(player instanceof class_3222 serverPlayer)) {
			return;
		}

		class_2350 facing = state.method_11654(class_2741.field_12481);
		char anchorSymbol = RocketFuelControllerStructure.pattern().anchorSymbol();
		class_2540 buf = PacketByteBufs.create();
		// Entries carrying the anchor symbol show this controller's current state, so the preview
		// keeps its facing. Entries whose display state is air are dropped.
		List<MultiblockPattern.WorldEntry> entries = RocketFuelControllerStructure.worldEntries(controllerPos, facing).stream()
				.map(candidate -> new MultiblockPattern.WorldEntry(
						candidate.pos(),
						candidate.symbol(),
						candidate.symbol() == anchorSymbol ? state : candidate.displayState()))
				.filter(candidate -> !candidate.displayState().method_26215())
				.toList();
		// The count is written after filtering, so it matches the entries that follow. Layout: the
		// count as a varint, then for each entry a block position and its raw state id, then a
		// final varint 120. The reader must follow this order.
		buf.method_10804(entries.size());
		for (MultiblockPattern.WorldEntry entry : entries) {
			buf.method_10807(entry.pos());
			buf.method_10804(class_2248.method_9507(entry.displayState()));
		}
		buf.method_10804(120);
		ServerPlayNetworking.send(serverPlayer, Nltst.PREVIEW_ROCKET_FUEL_STRUCTURE, buf);
	}
}
