/*
 * Block for the heat-proof iron box. Each placed box gets a HeatProofIronBoxBlockEntity. On the
 * server, that entity is ticked through HeatProofIronBoxBlockEntity.tick, opened as a menu for the
 * player who uses the block, and emptied into the world when the block turns into another block.
 * The client never ticks the box and answers a use without reading the entity.
 */
package com.elbelia.nltech.nltst.block;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.entity.HeatProofIronBoxBlockEntity;

import net.minecraft.class_1263;
import net.minecraft.class_1264;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2338;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

/**
 * Heat-proof iron box, used for both the regular and the upgraded box. The block entity tells the
 * two apart by its cached state's block.
 */
public class HeatProofIronBoxBlock extends class_2237 {
	public HeatProofIronBoxBlock(class_4970.class_2251 settings) {
		super(settings);
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	@Nullable
	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new HeatProofIronBoxBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
		// Ticks run only on the server.
		return world.field_9236 ? null : method_31618(type, Nltst.HEAT_PROOF_IRON_BOX_ENTITY, (world1, pos, state1, box) -> HeatProofIronBoxBlockEntity.tick(world1, pos, state1, box));
	}

	@Override
	public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
		// Only a change to a different block counts; a new state of this same block keeps the
		// entity and its items.
		if (!state.method_27852(newState.method_26204())) {
			class_2586 blockEntity = world.method_8321(pos);
			// When there is no entity at the position, the pattern match fails and nothing drops.
			if (blockEntity instanceof class_1263 inventory) {
				class_1264.method_5451(world, pos, inventory);
				world.method_8455(pos, this);
			}
		}
		// Runs on every replacement, after the items have been taken out.
		super.method_9536(state, world, pos, newState, moved);
	}

	@Override
	public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
		if (world.field_9236) {
			return class_1269.field_5812;
		}

		class_2586 blockEntity = world.method_8321(pos);
		if (blockEntity instanceof HeatProofIronBoxBlockEntity box) {
			player.method_17355(box);
			return class_1269.field_5812;
		}
		// A position without a box entity gets the other result and opens nothing.
		return class_1269.field_5811;
	}
}
