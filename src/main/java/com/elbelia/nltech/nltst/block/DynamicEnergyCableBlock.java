/*
 * Defines a cable block whose six boolean side properties record which neighbours it joins:
 * another cable of this class, or a block entity that is a DynamicEnergyNode accepting that side.
 * Placement computes all six sides, while a neighbour change recomputes only the side it came
 * from. On the server, neighbour changes, adds and replacements of the cable each invalidate the
 * DynamicEnergyNetwork at the position. Electrical settings are clamped once in the constructor
 * and read through getters. Outline and collision shapes are unions of boxes prebuilt for the wire
 * size.
 */
package com.elbelia.nltech.nltst.block;

import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNetwork;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.energy.DynamicEnergyWireRegistry;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_1936;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

public class DynamicEnergyCableBlock extends class_2248 {
	public static final class_2746 NORTH = class_2741.field_12489;
	public static final class_2746 EAST = class_2741.field_12487;
	public static final class_2746 SOUTH = class_2741.field_12540;
	public static final class_2746 WEST = class_2741.field_12527;
	public static final class_2746 UP = class_2741.field_12519;
	public static final class_2746 DOWN = class_2741.field_12546;

	/**
	 * Always at least 1: zero or negative input is raised to 1 in the constructor.
	 */
	private final int capacity;
	/**
	 * At least 0.01. NaN or infinite input becomes 0.01, and so does a configured drag of 0 or -3.
	 */
	private final double drag;
	private final DynamicEnergyGrade grade;
	/**
	 * At least 1.0. NaN, infinite or smaller input becomes 1.0, so 0.8 is stored as 1.0.
	 */
	private final double overloadMargin;
	private final OverloadBehavior overloadBehavior;
	private final String displayName;
	private final OperatingEnvelope operatingEnvelope;
	/**
	 * The core box and six arm boxes are built once per block in the constructor, so buildShape
	 * only unions existing shapes.
	 */
	private final class_265 centerShape;
	private final class_265 northShape;
	private final class_265 eastShape;
	private final class_265 southShape;
	private final class_265 westShape;
	private final class_265 upShape;
	private final class_265 downShape;

	public DynamicEnergyCableBlock(
			class_4970.class_2251 settings,
			String familyDisplayName,
			String sizeDisplayName,
			int capacity,
			double drag,
			DynamicEnergyGrade grade,
			double overloadMargin,
			OverloadBehavior overloadBehavior,
			DynamicEnergyWireRegistry.WireSize wireSize) {
		// Delegates with OperatingEnvelope.DEFAULT, the same value the full constructor
		// substitutes for a null envelope.
		this(settings, familyDisplayName, sizeDisplayName, capacity, drag, grade, overloadMargin, overloadBehavior, wireSize, OperatingEnvelope.DEFAULT);
	}

	public DynamicEnergyCableBlock(
			class_4970.class_2251 settings,
			String familyDisplayName,
			String sizeDisplayName,
			int capacity,
			double drag,
			DynamicEnergyGrade grade,
			double overloadMargin,
			OverloadBehavior overloadBehavior,
			DynamicEnergyWireRegistry.WireSize wireSize,
			OperatingEnvelope operatingEnvelope) {
		super(settings);
		this.capacity = Math.max(1, capacity);
		this.drag = Math.max(0.01D, Double.isFinite(drag) ? drag : 0.01D);
		// A null grade falls back to DynamicEnergyGrade.F.
		this.grade = grade == null ? DynamicEnergyGrade.F : grade;
		this.overloadMargin = Math.max(1.0D, Double.isFinite(overloadMargin) ? overloadMargin : 1.0D);
		this.overloadBehavior = overloadBehavior;
		// Size comes first, so size "Small" and family "Cable" give "Small Cable".
		this.displayName = sizeDisplayName + " " + familyDisplayName;
		this.operatingEnvelope = operatingEnvelope == null ? OperatingEnvelope.DEFAULT : operatingEnvelope;

		// Coordinates are in sixteenths of a block, from 0 to 16. For SMALL the core spans 7 to 9
		// on every axis, so the north arm runs z 0 to 7 and the east arm runs x 9 to 16, each
		// keeping the core's 2 by 2 cross section.
		ShapeProfile shapeProfile = ShapeProfile.forSize(wireSize);
		this.centerShape = class_2248.method_9541(
				shapeProfile.minXZ(), shapeProfile.minY(), shapeProfile.minXZ(),
				shapeProfile.maxXZ(), shapeProfile.maxY(), shapeProfile.maxXZ());
		this.northShape = class_2248.method_9541(
				shapeProfile.minXZ(), shapeProfile.minY(), 0.0D,
				shapeProfile.maxXZ(), shapeProfile.maxY(), shapeProfile.minXZ());
		this.eastShape = class_2248.method_9541(
				shapeProfile.maxXZ(), shapeProfile.minY(), shapeProfile.minXZ(),
				16.0D, shapeProfile.maxY(), shapeProfile.maxXZ());
		this.southShape = class_2248.method_9541(
				shapeProfile.minXZ(), shapeProfile.minY(), shapeProfile.maxXZ(),
				shapeProfile.maxXZ(), shapeProfile.maxY(), 16.0D);
		this.westShape = class_2248.method_9541(
				0.0D, shapeProfile.minY(), shapeProfile.minXZ(),
				shapeProfile.minXZ(), shapeProfile.maxY(), shapeProfile.maxXZ());
		this.upShape = class_2248.method_9541(
				shapeProfile.minXZ(), shapeProfile.maxY(), shapeProfile.minXZ(),
				shapeProfile.maxXZ(), 16.0D, shapeProfile.maxXZ());
		this.downShape = class_2248.method_9541(
				shapeProfile.minXZ(), 0.0D, shapeProfile.minXZ(),
				shapeProfile.maxXZ(), shapeProfile.minY(), shapeProfile.maxXZ());
		this.method_9590(this.method_9595().method_11664()
				.method_11657(NORTH, false)
				.method_11657(EAST, false)
				.method_11657(SOUTH, false)
				.method_11657(WEST, false)
				.method_11657(UP, false)
				.method_11657(DOWN, false));
	}

	public int getCapacity() {
		return this.capacity;
	}

	public double getDrag() {
		return this.drag;
	}

	public DynamicEnergyGrade getGrade() {
		return this.grade;
	}

	public double getOverloadMargin() {
		return this.overloadMargin;
	}

	public OverloadBehavior getOverloadBehavior() {
		return this.overloadBehavior;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public OperatingEnvelope getOperatingEnvelope() {
		return this.operatingEnvelope;
	}

	private record ShapeProfile(double minXZ, double maxXZ, double minY, double maxY) {
		/**
		 * Core bounds widen by two on each side per size step: SMALL 7–9, MEDIUM 5–11, LARGE 3–13,
		 * giving thicknesses of 2, 6 and 10. One min and max serve both XZ and Y, so the core is a
		 * cube. A null wireSize throws NullPointerException from the switch.
		 */
		private static ShapeProfile forSize(DynamicEnergyWireRegistry.WireSize wireSize) {
			return switch (wireSize) {
				case SMALL -> new ShapeProfile(7.0D, 9.0D, 7.0D, 9.0D);
				case MEDIUM -> new ShapeProfile(5.0D, 11.0D, 5.0D, 11.0D);
				case LARGE -> new ShapeProfile(3.0D, 13.0D, 3.0D, 13.0D);
			};
		}
	}

	public enum OverloadBehavior {
		NONE,
		BURN;

		/**
		 * Matches enum names ignoring case, so "burn" or "BURN" gives BURN. Null, blank or unknown
		 * text gives NONE rather than throwing.
		 */
		public static OverloadBehavior parse(String value) {
			for (OverloadBehavior overloadBehavior : values()) {
				if (overloadBehavior.name().equalsIgnoreCase(value)) {
					return overloadBehavior;
				}
			}
			return NONE;
		}
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		// All six side properties must be registered here, because the constructor's default state
		// sets each of them to false.
		builder.method_11667(NORTH, EAST, SOUTH, WEST, UP, DOWN);
	}

	@Nullable
	@Override
	public class_2680 method_9605(class_1750 ctx) {
		// No neighbour update has reached the new block yet, so every side is computed at once
		// from the world at the placement position.
		return this.updateConnections(this.method_9564(), ctx.method_8045(), ctx.method_8037());
	}

	@Override
	public class_2680 method_9559(
			class_2680 state,
			class_2350 direction,
			class_2680 neighborState,
			class_1936 world,
			class_2338 pos,
			class_2338 neighborPos) {
		// Network invalidation runs only on server worlds. The client still updates the side
		// property so that its shape matches.
		if (world instanceof class_3218 serverWorld) {
			DynamicEnergyNetwork.invalidateAt(serverWorld, pos);
		}
		// Only the side facing the changed neighbour is recomputed; the other five keep their
		// current values.
		return state.method_11657(propertyFor(direction), this.connectsTo(world, pos, direction));
	}

	// Placing or removing the cable itself changes the network too, not only a neighbor change.
	@Override
	public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
		// There is no old-state check, unlike GenericMachineShellBlock, so every call on the
		// server invalidates the network.
		if (world instanceof class_3218 serverWorld) {
			DynamicEnergyNetwork.invalidateAt(serverWorld, pos);
		}
	}

	@Override
	public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
		// Invalidates on the server before handing off to the superclass, which still runs its own
		// replacement handling.
		if (world instanceof class_3218 serverWorld) {
			DynamicEnergyNetwork.invalidateAt(serverWorld, pos);
		}
		super.method_9536(state, world, pos, newState, moved);
	}

	@Override
	public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		// Outline and collision use the same connection-dependent shape, so players collide with
		// exactly the visible arms.
		return this.buildShape(state);
	}

	@Override
	public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
		return this.buildShape(state);
	}

	private class_265 buildShape(class_2680 state) {
		// Starts from the core and unions one arm per true side. With NORTH and UP true, the
		// result is the core plus the arm to z 0 and the arm up to y 16, with no arm on the other
		// four faces.
		class_265 shape = this.centerShape;
		if (state.method_11654(NORTH)) {
			shape = class_259.method_1084(shape, this.northShape);
		}
		if (state.method_11654(EAST)) {
			shape = class_259.method_1084(shape, this.eastShape);
		}
		if (state.method_11654(SOUTH)) {
			shape = class_259.method_1084(shape, this.southShape);
		}
		if (state.method_11654(WEST)) {
			shape = class_259.method_1084(shape, this.westShape);
		}
		if (state.method_11654(UP)) {
			shape = class_259.method_1084(shape, this.upShape);
		}
		if (state.method_11654(DOWN)) {
			shape = class_259.method_1084(shape, this.downShape);
		}
		return shape;
	}

	private class_2680 updateConnections(class_2680 state, class_1936 world, class_2338 pos) {
		class_2680 updated = state;
		// Every direction is visited, so all six properties are overwritten whatever the input
		// state held.
		for (class_2350 direction : class_2350.values()) {
			updated = updated.method_11657(propertyFor(direction), this.connectsTo(world, pos, direction));
		}
		return updated;
	}

	private static class_2746 propertyFor(class_2350 direction) {
		// The switch covers all six directions with one property each, so every direction yields a
		// property.
		return switch (direction) {
			case field_11043 -> NORTH;
			case field_11034 -> EAST;
			case field_11035 -> SOUTH;
			case field_11039 -> WEST;
			case field_11036 -> UP;
			case field_11033 -> DOWN;
		};
	}

	private static boolean connectsTo(class_1922 world, class_2338 pos, class_2350 direction) {
		class_2338 targetPos = pos.method_10093(direction);
		class_2680 targetState = world.method_8320(targetPos);
		// Any cable of this class connects, whatever its wire size, grade or capacity.
		if (targetState.method_26204() instanceof DynamicEnergyCableBlock) {
			return true;
		}

		class_2586 blockEntity = world.method_8321(targetPos);
		// Otherwise the neighbour's block entity must be a DynamicEnergyNode that accepts the
		// opposite side, the face touching this cable. A cable checking its east side therefore
		// asks about the node's west face. No block entity, or one of another type, means no
		// connection.
		return blockEntity instanceof DynamicEnergyNode node && node.canConnectDynamicEnergy(direction.method_10153());
	}
}
