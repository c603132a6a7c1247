/*
 * Defines a pipe block whose six boolean side properties record which neighbours it joins. The
 * sides are computed by connectsTo for all sides at placement, and for one side on each neighbour
 * update. A side joins another pipe of the same material and size with a compatible kind, or a
 * node block entity that accepts this kind on the facing side. Placement, neighbour updates and
 * replacement on a server world each invalidate DynamicLogisticsNetwork at this position. The
 * outline and collision shape is the center cube plus one arm per true side.
 */
package com.elbelia.nltech.nltst.logistics;

import com.elbelia.nltech.nltst.world.OperatingEnvelope;

import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_1936;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3726;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

public class DynamicLogisticsPipeBlock extends class_2248 {
    public static final class_2746 NORTH = class_2741.field_12489;
    public static final class_2746 EAST = class_2741.field_12487;
    public static final class_2746 SOUTH = class_2741.field_12540;
    public static final class_2746 WEST = class_2741.field_12527;
    public static final class_2746 UP = class_2741.field_12519;
    public static final class_2746 DOWN = class_2741.field_12546;

    /**
     * Pipes join only when their material ids are equal, as checked in canConnectToPipe.
     */
    private final class_2960 materialId;
    private final DynamicLogisticsTransportKind kind;
    private final DynamicLogisticsPipeSize size;
    private final int transferRate;
    private final int packetSize;
    private final int baseLatency;
    private final int latencyPerBlock;
    private final OperatingEnvelope operatingEnvelope;
    /**
     * Built once in the constructor from size, family and kind, e.g. MEDIUM, "Copper", LIQUID
     * gives "Medium Copper Liquid Pipe".
     */
    private final String displayName;

    private final class_265 centerShape;
    private final class_265 northShape;
    private final class_265 eastShape;
    private final class_265 southShape;
    private final class_265 westShape;
    private final class_265 upShape;
    private final class_265 downShape;

    public DynamicLogisticsPipeBlock(class_4970.class_2251 settings,
                                     class_2960 materialId,
                                     String familyDisplayName,
                                     DynamicLogisticsTransportKind kind,
                                     DynamicLogisticsPipeSize size,
                                     int transferRate,
                                     int packetSize,
                                     int baseLatency,
                                     int latencyPerBlock,
                                     OperatingEnvelope operatingEnvelope) {
        super(settings);
        this.materialId = materialId;
        this.kind = kind;
        this.size = size;
        // Rate and packet size are clamped to at least 1 and the latencies to at least 0, so a
        // configured rate of 0 becomes 1 and a negative latency becomes 0.
        this.transferRate = Math.max(1, transferRate);
        this.packetSize = Math.max(1, packetSize);
        this.baseLatency = Math.max(0, baseLatency);
        this.latencyPerBlock = Math.max(0, latencyPerBlock);
        // A null envelope falls back to OperatingEnvelope.DEFAULT, so the getter never returns
        // null.
        this.operatingEnvelope = operatingEnvelope == null ? OperatingEnvelope.DEFAULT : operatingEnvelope;
        this.displayName = size.displayName() + " " + familyDisplayName + " " + kind.displayName() + " Pipe";

        // Shapes are in 1/16 block units: a center cube plus one arm per connected side
        double min = size.min();
        double max = size.max();
        // For SMALL (7 to 9) the center is a cube two sixteenths wide, and the north arm spans z 0
        // to 7, from the block edge to the center cube's face.
        this.centerShape = class_2248.method_9541(min, min, min, max, max, max);
        this.northShape = class_2248.method_9541(min, min, 0.0, max, max, min);
        this.eastShape = class_2248.method_9541(max, min, min, 16.0, max, max);
        this.southShape = class_2248.method_9541(min, min, max, max, max, 16.0);
        this.westShape = class_2248.method_9541(0.0, min, min, min, max, max);
        this.upShape = class_2248.method_9541(min, max, min, max, 16.0, max);
        this.downShape = class_2248.method_9541(min, 0.0, min, max, min, max);

        // Every side starts false, so an unplaced state shows only the center cube until
        // updateConnections sets the sides.
        method_9590(method_9595().method_11664()
                .method_11657(NORTH, false)
                .method_11657(EAST, false)
                .method_11657(SOUTH, false)
                .method_11657(WEST, false)
                .method_11657(UP, false)
                .method_11657(DOWN, false));
    }

    public class_2960 getMaterialId() {
        return materialId;
    }

    public DynamicLogisticsTransportKind getKind() {
        return kind;
    }

    public DynamicLogisticsPipeSize getSize() {
        return size;
    }

    public int getTransferRate() {
        return transferRate;
    }

    public int getPacketSize() {
        return packetSize;
    }

    public int getBaseLatency() {
        return baseLatency;
    }

    public int getLatencyPerBlock() {
        return latencyPerBlock;
    }

    public OperatingEnvelope getOperatingEnvelope() {
        return operatingEnvelope;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * UNIVERSAL on either side makes this true; otherwise the kinds must be equal.
     */
    public boolean isCompatibleWith(DynamicLogisticsTransportKind otherKind) {
        return kind.canConnectTo(otherKind);
    }

    /**
     * Material, size and kind must all match, so a small copper item pipe won't join a medium
     * copper item pipe; a null pipe gives false.
     */
    public boolean canConnectToPipe(DynamicLogisticsPipeBlock otherPipe) {
        return otherPipe != null
                && materialId.equals(otherPipe.getMaterialId())
                && size == otherPipe.getSize()
                && isCompatibleWith(otherPipe.getKind());
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // These properties must be registered here, or the default state and every with() call on
        // them would fail.
        builder.method_11667(NORTH, EAST, SOUTH, WEST, UP, DOWN);
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 ctx) {
        // Placement fills in all six sides at once from the neighbours present at that moment.
        return updateConnections(method_9564(), ctx.method_8045(), ctx.method_8037());
    }

    @Override
    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world, class_2338 pos, class_2338 neighborPos) {
        // Invalidation runs only on a server world; on the client only the side property facing
        // the changed neighbour is recomputed.
        if (world instanceof class_3218 serverWorld) {
            DynamicLogisticsNetwork.invalidateAt(serverWorld, pos);
        }
        return state.method_11657(propertyFor(direction), connectsTo(world, pos, direction));
    }

    // Placing or removing the pipe itself changes the network too, not only a neighbour change.
    @Override
    public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
        if (world instanceof class_3218 serverWorld) {
            DynamicLogisticsNetwork.invalidateAt(serverWorld, pos);
        }
    }

    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (world instanceof class_3218 serverWorld) {
            DynamicLogisticsNetwork.invalidateAt(serverWorld, pos);
        }
        // Invalidation happens first, then the base replacement behaviour still runs.
        super.method_9536(state, world, pos, newState, moved);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // Outline and collision use the same shape, so what the player bumps into matches the
        // visible arms.
        return buildShape(state);
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return buildShape(state);
    }

    private class_265 buildShape(class_2680 state) {
        // Each true side adds its arm to the center by union, so the order of the checks does not
        // change the result.
        class_265 shape = centerShape;
        if (state.method_11654(NORTH)) {
            shape = class_259.method_1084(shape, northShape);
        }
        if (state.method_11654(EAST)) {
            shape = class_259.method_1084(shape, eastShape);
        }
        if (state.method_11654(SOUTH)) {
            shape = class_259.method_1084(shape, southShape);
        }
        if (state.method_11654(WEST)) {
            shape = class_259.method_1084(shape, westShape);
        }
        if (state.method_11654(UP)) {
            shape = class_259.method_1084(shape, upShape);
        }
        if (state.method_11654(DOWN)) {
            shape = class_259.method_1084(shape, downShape);
        }
        return shape;
    }

    private class_2680 updateConnections(class_2680 state, class_1936 world, class_2338 pos) {
        // Every direction is visited and overwrites its side, so stale values from the passed
        // state do not survive.
        for (class_2350 direction : class_2350.values()) {
            state = state.method_11657(propertyFor(direction), connectsTo(world, pos, direction));
        }
        return state;
    }

    private static class_2746 propertyFor(class_2350 direction) {
        // The switch covers all six directions, so it needs no default branch.
        return switch (direction) {
            case field_11043 -> NORTH;
            case field_11034 -> EAST;
            case field_11035 -> SOUTH;
            case field_11039 -> WEST;
            case field_11036 -> UP;
            case field_11033 -> DOWN;
        };
    }

    // Connects to matching pipes, or to logistics nodes that accept this kind on the facing side
    private boolean connectsTo(class_1922 world, class_2338 pos, class_2350 direction) {
        class_2338 targetPos = pos.method_10093(direction);
        class_2680 targetState = world.method_8320(targetPos);
        // A neighbouring pipe decides the answer alone: if it is incompatible, its block entity is
        // never checked.
        if (targetState.method_26204() instanceof DynamicLogisticsPipeBlock pipe) {
            return canConnectToPipe(pipe);
        }
        // The node is asked about its own side facing this pipe, e.g. a pipe joining east asks the
        // node about its west side.
        return world.method_8321(targetPos) instanceof DynamicLogisticsNodeBlockEntity node
                && node.canConnectLogistics(direction.method_10153(), kind);
    }
}
