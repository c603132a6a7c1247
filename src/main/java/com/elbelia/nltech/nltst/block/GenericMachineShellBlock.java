/*
 * Provides a facing machine block whose block entity is a GenericMachineBlockEntity that ticks
 * only on the server. The create factory picks a subclass when a lit property is wanted, because
 * the property set is decided by the overridable supportsLitState rather than by a field. Use on
 * the server first checks that the entity's machine id matches. It then tries, in order, clearing
 * a latched grade fault, a material container exchange, and opening the machine's screen.
 */
package com.elbelia.nltech.nltst.block;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNetwork;

import net.minecraft.class_1263;
import net.minecraft.class_1264;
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
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public class GenericMachineShellBlock extends class_2237 {
	private final String machineId;

	/**
	 * litShell true gives the subclass that adds the lit boolean property; false gives a block
	 * with only facing.
	 */
	public static GenericMachineShellBlock create(class_4970.class_2251 settings, String machineId, boolean litShell) {
		return litShell
				? new LitGenericMachineShellBlock(settings, machineId)
				: new GenericMachineShellBlock(settings, machineId);
	}

	protected GenericMachineShellBlock(class_4970.class_2251 settings, String machineId) {
		super(settings);
		this.machineId = machineId;
		// The lit property is set only when supportsLitState is true, because setting a property
		// that was never registered on the state would throw.
		class_2680 defaultState = this.method_9595().method_11664().method_11657(class_2741.field_12481, class_2350.field_11043);
		if (this.supportsLitState()) {
			defaultState = defaultState.method_11657(class_2741.field_12548, false);
		}
		this.method_9590(defaultState);
	}

	/**
	 * method_9515 reads this while the superclass constructor builds the states, before machineId
	 * or any other field is assigned. The choice must therefore come from an override, not from a
	 * field.
	 */
	protected boolean supportsLitState() {
		return false;
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(class_2741.field_12481);
		if (this.supportsLitState()) {
			builder.method_11667(class_2741.field_12548);
		}
	}

	@Nullable
	@Override
	public class_2680 method_9605(class_1750 ctx) {
		// Facing is the opposite of the placement context direction, so the front faces back
		// toward the placer.
		return this.method_9564().method_11657(class_2741.field_12481, ctx.method_8042().method_10153());
	}

	// A machine placed where another stood must not be served the old one from the network cache.
	@Override
	public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
		// Invalidation is skipped when the old state was this same block, so changes to only
		// facing or lit leave the network cache alone.
		if (world instanceof class_3218 serverWorld && !oldState.method_27852(this)) {
			DynamicEnergyNetwork.invalidateAt(serverWorld, pos);
		}
	}

	@Override
	public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
		// Inventory contents are dropped, and comparators are told, only when a different block
		// replaces this one. A state change within the same block keeps them.
		if (!state.method_27852(newState.method_26204())) {
			class_2586 blockEntity = world.method_8321(pos);
			if (blockEntity instanceof class_1263 inventory) {
				class_1264.method_5451(world, pos, inventory);
				world.method_8455(pos, this);
			}
		}
		super.method_9536(state, world, pos, newState, moved);
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	@Nullable
	@Override
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new GenericMachineBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
		// Client worlds get no ticker. On the server, method_31618 yields the tick only when the
		// requested type is Nltst.GENERIC_MACHINE_ENTITY.
		return world.field_9236 ? null : method_31618(type, Nltst.GENERIC_MACHINE_ENTITY, (world1, pos, state1, machine) -> GenericMachineBlockEntity.tick(world1, pos, state1, machine));
	}

	@Override
	public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
		if (world.field_9236) {
			// The client reports success without acting; the server does the real work.
			return class_1269.field_5812;
		}

		class_2586 blockEntity = world.method_8321(pos);
		if (blockEntity instanceof GenericMachineBlockEntity machine && machine.isMachineId(this.machineId)) {
			// A sneaking player first tries to clear a latched grade fault. If nothing is cleared,
			// the interaction falls through to the container check and then to the screen.
			if (player.method_5715() && machine.clearLatchedGradeFault(player)) {
				return class_1269.field_5812;
			}
			if (machine.handleMaterialContainerInteraction(player, hand)) {
				return class_1269.field_5812;
			}
			player.method_17355(machine);
			return class_1269.field_5812;
		}
		// Reached when there is no machine entity, or its id differs from this block's machineId,
		// so other handlers may act.
		return class_1269.field_5811;
	}

	/**
	 * Exists only to return true from supportsLitState.
	 */
	private static final class LitGenericMachineShellBlock extends GenericMachineShellBlock {
		private LitGenericMachineShellBlock(class_4970.class_2251 settings, String machineId) {
			super(settings, machineId);
		}

		@Override
		protected boolean supportsLitState() {
			return true;
		}
	}
}
