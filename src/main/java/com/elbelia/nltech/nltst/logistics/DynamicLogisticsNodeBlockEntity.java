/*
 * Holds the state of one logistics node: a mode for each side, an energy buffer sized by the fixed
 * tier, a one-slot item filter and a list of packets. The static tick runs only when the level is
 * a class_3218, and hands control to DynamicLogisticsNetwork.tickComponent. That network code
 * works with this state through the side queries, packets() and the consume and refund power
 * methods. Side-mode and filter changes invalidate the logistics network at this position;
 * side-mode changes also make neighbouring pipes and cables recompute their state and invalidate
 * the energy network. The energy network drives the buffer through the prepare and finish hooks,
 * and only DE_IN sides accept energy.
 */
package com.elbelia.nltech.nltst.logistics;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNetwork;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.energy.DynamicEnergyStorage;
import com.elbelia.nltech.nltst.energy.SimpleDynamicEnergyStorage;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3913;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public class DynamicLogisticsNodeBlockEntity extends class_2586 implements DynamicEnergyNode, ExtendedScreenHandlerFactory {
    /**
     * Layout key passed in every OpeningData this entity builds, both to the client buffer and to
     * the handler.
     */
    private static final String GUI_LAYOUT_NAME = "dynamic_logistics_node";

    /**
     * Property indices served by createPropertyDelegate; indices 0, 1 and 13 to 16 are not listed
     * and read as 0, although the delegate reports 17 slots.
     */
    private static final int PROP_ENERGY_STORED = 2;
    private static final int PROP_ENERGY_MAX = 3;
    private static final int PROP_KIND = 4;
    private static final int PROP_FACE_NORTH = 5;
    private static final int PROP_FACE_SOUTH = 6;
    private static final int PROP_FACE_WEST = 7;
    private static final int PROP_FACE_EAST = 8;
    private static final int PROP_FACE_UP = 9;
    private static final int PROP_FACE_DOWN = 10;
    private static final int PROP_PACKET_COUNT = 11;
    private static final int PROP_TIER = 12;

    /**
     * Every instance uses this one tier: it sizes the energy buffer and the filter inventory at
     * construction, and tier() always returns it.
     */
    private static final DynamicLogisticsNodeTier CURRENT_TIER = DynamicLogisticsNodeTier.F;

    /**
     * Filled with OFF for all six sides in the constructor; faceMode still falls back to OFF for
     * any missing key.
     */
    private final Map<class_2350, DynamicLogisticsFaceMode> faceModes = new EnumMap<>(class_2350.class);
    /**
     * Returned directly by packets(), so callers share this very list; it is written to NBT and
     * rebuilt from it on load.
     */
    private final List<DynamicLogisticsNetwork.PacketState> packets = new ArrayList<>();
    private final FilterInventory filterInventory = new FilterInventory();
    /**
     * Tier F gives a buffer of 1000 with 128 insert and 64 extract per tick.
     */
    private final SimpleDynamicEnergyStorage energyStorage = new SimpleDynamicEnergyStorage(
            CURRENT_TIER.energyCapacity,
            CURRENT_TIER.maxInsertPerTick,
            CURRENT_TIER.maxExtractPerTick
    );

    /**
     * Tick stamps that make prepare and finish run once per world tick each; Long.MIN_VALUE means
     * no call has happened yet.
     */
    private long lastPreparedTick = Long.MIN_VALUE;
    private long lastFinishedTick = Long.MIN_VALUE;
    /**
     * Incoming amount from the last finish call; prepare resets it to 0, and it is saved to NBT.
     */
    private double lastIncomingDe;
    private String lastLogisticsStatus = "";
    /**
     * True only inside method_11014, so filter writes made while loading neither mark the entity
     * nor invalidate the network.
     */
    private boolean readingNbt;

    public DynamicLogisticsNodeBlockEntity(class_2338 pos, class_2680 state) {
        super(Nltst.DYNAMIC_LOGISTICS_NODE_ENTITY, pos, state);
        for (class_2350 direction : class_2350.values()) {
            faceModes.put(direction, DynamicLogisticsFaceMode.OFF);
        }
    }

    /**
     * Client-side calls return at once; on the server the kind is read from the state first, then
     * the network ticks this position.
     */
    public static void tick(class_1937 world, class_2338 pos, class_2680 state, DynamicLogisticsNodeBlockEntity blockEntity) {
        if (!(world instanceof class_3218 serverWorld)) {
            return;
        }
        blockEntity.resolveKindFromState();
        DynamicLogisticsNetwork.tickComponent(serverWorld, pos);
    }

    /**
     * The kind is derived from the current block each call and never stored; a state whose block
     * is not a DynamicLogisticsNodeBlock yields ITEM.
     */
    public DynamicLogisticsTransportKind kind() {
        if (this.method_11010().method_26204() instanceof DynamicLogisticsNodeBlock nodeBlock) {
            return nodeBlock.getKind();
        }

        return DynamicLogisticsTransportKind.ITEM;
    }

    public DynamicLogisticsFaceMode faceMode(class_2350 direction) {
        return faceModes.getOrDefault(direction, DynamicLogisticsFaceMode.OFF);
    }

    /**
     * Moves to the mode after the current one in the enum's next() order and applies it through
     * setFaceMode, so the change hooks run.
     */
    public DynamicLogisticsFaceMode cycleFaceMode(class_2350 direction) {
        DynamicLogisticsFaceMode next = faceMode(direction).next();
        setFaceMode(direction, next);
        return next;
    }

    /**
     * A null mode becomes OFF. Setting the mode a side already has returns early, so no marking,
     * invalidation or neighbour refresh happens.
     */
    public void setFaceMode(class_2350 direction, DynamicLogisticsFaceMode mode) {
        DynamicLogisticsFaceMode normalizedMode = mode == null ? DynamicLogisticsFaceMode.OFF : mode;
        if (faceMode(direction) == normalizedMode) {
            return;
        }

        faceModes.put(direction, normalizedMode);
        onFaceModesChanged();
    }

    /**
     * Runs onFaceModesChanged at most once: switching three of six sides still gives one
     * invalidation and one neighbour refresh, and switching none gives nothing.
     */
    public void setAllFaceModes(DynamicLogisticsFaceMode mode) {
        DynamicLogisticsFaceMode normalizedMode = mode == null ? DynamicLogisticsFaceMode.OFF : mode;
        boolean changed = false;

        for (class_2350 direction : class_2350.values()) {
            if (faceMode(direction) != normalizedMode) {
                faceModes.put(direction, normalizedMode);
                changed = true;
            }
        }

        if (changed) {
            onFaceModesChanged();
        }
    }

    /**
     * Both conditions must hold: the side's mode must connect logistics, and the node's kind must
     * accept the pipe's kind.
     */
    public boolean canConnectLogistics(class_2350 side, DynamicLogisticsTransportKind pipeKind) {
        return faceMode(side).connectsLogistics() && kind().canConnectTo(pipeKind);
    }

    public boolean canPull(class_2350 side) {
        return faceMode(side) == DynamicLogisticsFaceMode.PULL;
    }

    public boolean canPush(class_2350 side) {
        return faceMode(side) == DynamicLogisticsFaceMode.PUSH;
    }

    public boolean canPipe(class_2350 side) {
        return faceMode(side) == DynamicLogisticsFaceMode.PIPE;
    }

    /**
     * Registry id of the filter item as text, or an empty string when slot 0 is empty.
     */
    public String selectedItemKey() {
        class_1799 filterStack = filterInventory.method_5438(0);
        return filterStack.method_7960() ? "" : class_7923.field_41178.method_10221(filterStack.method_7909()).toString();
    }

    /**
     * The key is trimmed and lower-cased before parsing, so " Foo:Bar " is parsed as "foo:bar".
     * Null, an unparsable id or an id missing from the registry clears the slot; a known id stores
     * a single item.
     */
    public void setSelectedItemKey(String selectedItemKey) {
        class_2960 parsed = class_2960.method_12829(selectedItemKey == null ? "" : selectedItemKey.trim().toLowerCase(Locale.ROOT));
        if (parsed != null && class_7923.field_41178.method_10250(parsed)) {
            filterInventory.method_5447(0, new class_1799(class_7923.field_41178.method_10223(parsed), 1));
        } else {
            filterInventory.method_5447(0, class_1799.field_8037);
        }
    }

    public class_1799 getFilterStack() {
        return filterInventory.method_5438(0);
    }

    public DynamicLogisticsNodeTier tier() {
        return CURRENT_TIER;
    }

    /**
     * The tier holds one size for every kind, so the argument has no effect at tier F, where the
     * result is 4.
     */
    public int maxLogisticsPacketSize(DynamicLogisticsTransportKind kind) {
        return tier().maxPacketSize(kind);
    }

    public int logisticsLatencyPenaltyTicks() {
        return tier().latencyPenaltyTicks;
    }

    public double logisticsEnergyCost(DynamicLogisticsTransportKind kind, long amount) {
        return tier().energyCost(kind, amount);
    }

    /**
     * Cheapest possible charge, one ITEM unit: 1.0 + 1 × 0.25 = 1.25 at tier F.
     */
    public double minimumLogisticsEnergyCost() {
        return tier().energyCost(DynamicLogisticsTransportKind.ITEM, 1L);
    }

    /**
     * Does nothing during an NBT load; otherwise marks the entity and, on the server, invalidates
     * the logistics network at this position.
     */
    private void onFilterInventoryChanged() {
        if (readingNbt) {
            return;
        }

        method_5431();
        if (field_11863 instanceof class_3218 serverWorld) {
            DynamicLogisticsNetwork.invalidateAt(serverWorld, field_11867);
        }
    }

    /**
     * A side's mode decides whether pipes and cables link to it, so the network is invalidated and
     * the neighbours are refreshed after any change.
     */
    private void onFaceModesChanged() {
        method_5431();
        if (field_11863 instanceof class_3218 serverWorld) {
            DynamicLogisticsNetwork.invalidateAt(serverWorld, field_11867);
            refreshAdjacentPipeConnections(serverWorld);
        }
    }

    /**
     * For each neighbour that is a pipe or cable block, calls method_26191 on its state with the
     * opposite direction and this node's state. The result is written back with flag 3 only if it
     * differs, and other neighbours are skipped. The energy network here is invalidated
     * afterwards, because DE_IN sides decide energy access.
     */
    private void refreshAdjacentPipeConnections(class_3218 serverWorld) {
        class_2680 nodeState = this.method_11010();
        for (class_2350 direction : class_2350.values()) {
            class_2338 neighborPos = field_11867.method_10093(direction);
            class_2680 neighborState = serverWorld.method_8320(neighborPos);
            if (!(neighborState.method_26204() instanceof DynamicLogisticsPipeBlock)
                    && !(neighborState.method_26204() instanceof DynamicEnergyCableBlock)) {
                continue;
            }

            class_2680 updatedState = neighborState.method_26191(
                    direction.method_10153(),
                    nodeState,
                    serverWorld,
                    neighborPos,
                    field_11867
            );
            if (!updatedState.equals(neighborState)) {
                serverWorld.method_8652(neighborPos, updatedState, 3);
            }
        }
        DynamicEnergyNetwork.invalidateAt(serverWorld, field_11867);
    }

    public List<DynamicLogisticsNetwork.PacketState> packets() {
        return packets;
    }

    /**
     * Amounts at or below zero always succeed and leave the buffer alone. The 1e-6 margin lets a
     * request pass when the store is a rounding step short, e.g. 1.2499999 stored against 1.25
     * asked. With simulate set, only the check runs.
     */
    public boolean consumeLogisticsPower(double amount, boolean simulate) {
        if (amount <= 0.0D) {
            return true;
        }
        if (energyStorage.getStored() + 1.0E-6D < amount) {
            return false;
        }
        if (!simulate) {
            energyStorage.removeInternal(amount);
            method_5431();
        }
        return true;
    }

    /**
     * Amounts at or below zero are ignored, so a refund never lowers the buffer.
     */
    public void refundLogisticsPower(double amount) {
        if (amount <= 0.0D) {
            return;
        }
        energyStorage.addInternal(amount);
        method_5431();
    }

    public double storedLogisticsPower() {
        return energyStorage.getStored();
    }

    public void setLastLogisticsStatus(String lastLogisticsStatus) {
        this.lastLogisticsStatus = lastLogisticsStatus == null ? "" : lastLogisticsStatus;
    }

    public String lastLogisticsStatus() {
        return lastLogisticsStatus;
    }

    /**
     * Title built from the kind's display name.
     */
    @Override
    public class_2561 method_5476() {
        return class_2561.method_43470(kind().displayName() + " Network Node");
    }

    /**
     * Sends the same OpeningData that createMenu hands to the handler, so both sides build from
     * one description.
     */
    @Override
    public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
        openingData().write(buf);
    }

    @Override
    public @Nullable class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
        return new GenericMachineScreenHandler(
                syncId,
                playerInventory,
                filterInventory,
                createPropertyDelegate(),
                openingData(),
                this::handleScreenAction
        );
    }

    /**
     * Position, layout key, the tier's filter slot count (1 at tier F) and a single label; the
     * other arguments are passed as constants.
     */
    private GenericMachineScreenHandler.OpeningData openingData() {
        return new GenericMachineScreenHandler.OpeningData(
                this.field_11867,
                GUI_LAYOUT_NAME,
                tier().filterSlots,
                List.of("filter"),
                0,
                0,
                -1,
                false
        );
    }

    /**
     * Energy is rounded to int, so 12.6 stored reads as 13. method_17391 writes stored energy and
     * the six modes straight into the map, skipping the hooks that setFaceMode runs; writes to
     * kind, capacity, packet count and tier are ignored because those are derived.
     */
    private class_3913 createPropertyDelegate() {
        return new class_3913() {
            @Override
            public int method_17390(int index) {
                return switch (index) {
                    case PROP_ENERGY_STORED -> (int) Math.round(energyStorage.getStored());
                    case PROP_ENERGY_MAX -> (int) Math.round(energyStorage.getCapacity());
                    case PROP_KIND -> kind().ordinal();
                    case PROP_FACE_NORTH -> faceMode(class_2350.field_11043).ordinal();
                    case PROP_FACE_SOUTH -> faceMode(class_2350.field_11035).ordinal();
                    case PROP_FACE_WEST -> faceMode(class_2350.field_11039).ordinal();
                    case PROP_FACE_EAST -> faceMode(class_2350.field_11034).ordinal();
                    case PROP_FACE_UP -> faceMode(class_2350.field_11036).ordinal();
                    case PROP_FACE_DOWN -> faceMode(class_2350.field_11033).ordinal();
                    case PROP_PACKET_COUNT -> packets.size();
                    case PROP_TIER -> tier().ordinal();
                    default -> 0;
                };
            }

            @Override
            public void method_17391(int index, int value) {
                switch (index) {
                    case PROP_ENERGY_STORED -> energyStorage.setStored(value);
                    case PROP_FACE_NORTH -> faceModes.put(class_2350.field_11043, DynamicLogisticsFaceMode.byOrdinal(value));
                    case PROP_FACE_SOUTH -> faceModes.put(class_2350.field_11035, DynamicLogisticsFaceMode.byOrdinal(value));
                    case PROP_FACE_WEST -> faceModes.put(class_2350.field_11039, DynamicLogisticsFaceMode.byOrdinal(value));
                    case PROP_FACE_EAST -> faceModes.put(class_2350.field_11034, DynamicLogisticsFaceMode.byOrdinal(value));
                    case PROP_FACE_UP -> faceModes.put(class_2350.field_11036, DynamicLogisticsFaceMode.byOrdinal(value));
                    case PROP_FACE_DOWN -> faceModes.put(class_2350.field_11033, DynamicLogisticsFaceMode.byOrdinal(value));
                    default -> {
                    }
                }
            }

            @Override
            public int method_17389() {
                // Reports 17 slots, though only indices 2 to 12 carry values.
                return 17;
            }
        };
    }

    /**
     * Null, blank and unknown ids return false; each of the six dl_face_ ids cycles that side's
     * mode and returns true.
     */
    private boolean handleScreenAction(class_1657 player, String actionId) {
        if (actionId == null || actionId.isBlank()) {
            return false;
        }

        class_2350 direction = directionFromAction(actionId);
        if (direction == null) {
            return false;
        }

        cycleFaceMode(direction);
        return true;
    }

    private static @Nullable class_2350 directionFromAction(String actionId) {
        return switch (actionId) {
            case "dl_face_north" -> class_2350.field_11043;
            case "dl_face_south" -> class_2350.field_11035;
            case "dl_face_west" -> class_2350.field_11039;
            case "dl_face_east" -> class_2350.field_11034;
            case "dl_face_up" -> class_2350.field_11036;
            case "dl_face_down" -> class_2350.field_11033;
            default -> null;
        };
    }

    /**
     * The buffer is exposed only on DE_IN sides, matching canInsertDynamicEnergy; no side allows
     * extraction.
     */
    @Override
    public @Nullable DynamicEnergyStorage getDynamicEnergyStorage(class_2350 side) {
        return faceMode(side) == DynamicLogisticsFaceMode.DE_IN ? energyStorage : null;
    }

    @Override
    public boolean canInsertDynamicEnergy(class_2350 side) {
        return faceMode(side) == DynamicLogisticsFaceMode.DE_IN;
    }

    @Override
    public boolean canExtractDynamicEnergy(class_2350 side) {
        return false;
    }

    /**
     * The tick guard means repeat calls in the same tick reset the buffer only once. Each new tick
     * begins the storage tick, zeroes the fill drive and clears the incoming figure.
     */
    @Override
    public void prepareDynamicEnergyNode(class_3218 world, class_2338 pos, long tick) {
        if (lastPreparedTick == tick) {
            return;
        }

        lastPreparedTick = tick;
        energyStorage.beginTick();
        energyStorage.setFillDrive(0.0D, 0.0D);
        lastIncomingDe = 0.0D;
    }

    /**
     * Keeps only the incoming amount; outgoing and losses are dropped. A second call in the same
     * tick is ignored.
     */
    @Override
    public void finishDynamicEnergyNode(class_3218 world, class_2338 pos, long tick, double incoming, double outgoing, double losses) {
        if (lastFinishedTick == tick) {
            return;
        }

        lastFinishedTick = tick;
        lastIncomingDe = incoming;
        method_5431();
    }

    /**
     * Sides not in DE_IN return null. DE_IN sides get a profile built from grade F, grade D parsed
     * from text, true and the default machine overload profile.
     */
    @Override
    public DynamicEnergyGrade.@Nullable InputProfile getDynamicEnergyInputGradeProfile(class_2350 side) {
        if (faceMode(side) != DynamicLogisticsFaceMode.DE_IN) {
            return null;
        }

        return new DynamicEnergyGrade.InputProfile(
                DynamicEnergyGrade.F,
                DynamicEnergyGrade.parse("D", "dynamic logistics node DE_IN"),
                true,
                DynamicEnergyGrade.OverloadProfile.DEFAULT_MACHINE
        );
    }

    @Override
    public OperatingEnvelope getDynamicEnergyOperatingEnvelope(class_2350 side) {
        return OperatingEnvelope.DEFAULT;
    }

    /**
     * Only calls kind(), which reads the block state and stores nothing.
     */
    private void resolveKindFromState() {
        kind();
    }

    /**
     * Saves each side's mode id under the side's name, the filter only when slot 0 is non-empty,
     * the status text, the last incoming amount, the energy under Energy and each packet as one
     * list entry.
     */
    @Override
    protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);

        class_2487 faces = new class_2487();
        for (class_2350 direction : class_2350.values()) {
            faces.method_10582(direction.method_10151(), faceMode(direction).id());
        }
        nbt.method_10566("Faces", faces);

        if (!filterInventory.method_5438(0).method_7960()) {
            nbt.method_10566("FilterStack", filterInventory.method_5438(0).method_7953(new class_2487()));
        }
        nbt.method_10582("LastLogisticsStatus", lastLogisticsStatus);
        nbt.method_10549("LastIncomingDe", lastIncomingDe);

        energyStorage.writeNbt(nbt, "Energy");

        class_2499 packetList = new class_2499();
        for (DynamicLogisticsNetwork.PacketState packet : packets) {
            packetList.add(packet.writeNbt());
        }
        nbt.method_10566("Packets", packetList);
    }

    /**
     * Sides absent from Faces keep their current mode. Packets are cleared before reloading so
     * none repeat, and readingNbt is reset in finally even if parsing throws.
     */
    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);

        readingNbt = true;
        try {
            if (nbt.method_10545("Faces")) {
                class_2487 faces = nbt.method_10562("Faces");
                for (class_2350 direction : class_2350.values()) {
                    if (faces.method_10545(direction.method_10151())) {
                        faceModes.put(direction, DynamicLogisticsFaceMode.parse(faces.method_10558(direction.method_10151()), "DL node face " + direction.method_10151()));
                    }
                }
            }

            // 10 is the compound tag type
            if (nbt.method_10573("FilterStack", 10)) {
                filterInventory.method_5447(0, class_1799.method_7915(nbt.method_10562("FilterStack")));
            } else if (nbt.method_10545("SelectedItemKey")) {
                // Without FilterStack, an id string is accepted instead; with neither tag the slot
                // is cleared.
                setSelectedItemKey(nbt.method_10558("SelectedItemKey"));
            } else {
                filterInventory.method_5447(0, class_1799.field_8037);
            }
            lastLogisticsStatus = nbt.method_10558("LastLogisticsStatus");
            lastIncomingDe = nbt.method_10574("LastIncomingDe");
            energyStorage.readNbt(nbt, "Energy");

            packets.clear();
            if (nbt.method_10545("Packets")) {
                // Reads entries of type 10, the same compound type used for FilterStack.
                class_2499 packetList = nbt.method_10554("Packets", 10);
                for (int i = 0; i < packetList.size(); i++) {
                    packets.add(DynamicLogisticsNetwork.PacketState.readNbt(packetList.method_10602(i)));
                }
            }
        } finally {
            readingNbt = false;
        }
    }

    /**
     * Initial data carries the full saved state from method_38244.
     */
    @Override
    public class_2487 method_16887() {
        return method_38244();
    }

    @Override
    public @Nullable class_2596<class_2602> method_38235() {
        return (class_2596) class_2622.method_38585(this);
    }

    /**
     * After the superclass call, calls method_8413 with the unchanged state as both old and new
     * and flag 3, whenever a level is set; energy and filter changes in this class all pass
     * through here.
     */
    @Override
    public void method_5431() {
        super.method_5431();
        if (field_11863 != null) {
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
        }
    }

    /**
     * Only tier F exists: 1 filter slot, packets of 4, a 2-tick latency penalty, a cost of 1.0
     * plus 0.25 per unit, and a buffer of 1000 with 128 in and 64 out per tick.
     */
    public enum DynamicLogisticsNodeTier {
        F("F", 1, 4, 2, 1.0D, 0.25D, 1000.0D, 128.0D, 64.0D);

        private final String displayName;
        private final int filterSlots;
        private final int maxPacketSize;
        private final int latencyPenaltyTicks;
        private final double basePacketCost;
        private final double perUnitCost;
        private final double energyCapacity;
        private final double maxInsertPerTick;
        private final double maxExtractPerTick;

        DynamicLogisticsNodeTier(
                String displayName,
                int filterSlots,
                int maxPacketSize,
                int latencyPenaltyTicks,
                double basePacketCost,
                double perUnitCost,
                double energyCapacity,
                double maxInsertPerTick,
                double maxExtractPerTick
        ) {
            this.displayName = displayName;
            this.filterSlots = filterSlots;
            this.maxPacketSize = maxPacketSize;
            this.latencyPenaltyTicks = latencyPenaltyTicks;
            this.basePacketCost = basePacketCost;
            this.perUnitCost = perUnitCost;
            this.energyCapacity = energyCapacity;
            this.maxInsertPerTick = maxInsertPerTick;
            this.maxExtractPerTick = maxExtractPerTick;
        }

        public String displayName() {
            return displayName;
        }

        public int filterSlots() {
            return filterSlots;
        }

        public int maxPacketSize(DynamicLogisticsTransportKind kind) {
            return maxPacketSize;
        }

        public int latencyPenaltyTicks() {
            return latencyPenaltyTicks;
        }

        /**
         * Amounts below 1 are charged as 1, so 0 and 1 both cost 1.25, while 64 costs 1.0 + 16.0 =
         * 17.0.
         */
        public double energyCost(DynamicLogisticsTransportKind kind, long amount) {
            return basePacketCost + (Math.max(1L, amount) * perUnitCost);
        }
    }

    /**
     * Sized by the tier's filter slot count and shown in the screen as the filter; slot 0 is the
     * only slot that accepts stacks or a count above 0.
     */
    private final class FilterInventory extends class_1277 implements GenericMachineScreenHandler.SlotMaxCountProvider {
        private FilterInventory() {
            super(CURRENT_TIER.filterSlots);
        }

        @Override
        public boolean method_5437(int slot, class_1799 stack) {
            // Only slot 0 accepts, and only non-empty stacks.
            return slot == 0 && !stack.method_7960();
        }

        /**
         * Forces the count of the method_7972 result to 1 before storing, so a 64-count stack is
         * saved as one item.
         */
        @Override
        public void method_5447(int slot, class_1799 stack) {
            class_1799 sanitizedStack = stack.method_7972();
            if (!sanitizedStack.method_7960()) {
                sanitizedStack.method_7939(1);
            }
            super.method_5447(slot, sanitizedStack);
        }

        @Override
        public int getMaxCountForSlot(int slot) {
            return slot == 0 ? 1 : 0;
        }

        /**
         * Each change is forwarded to onFilterInventoryChanged, which does nothing while NBT is
         * being read.
         */
        @Override
        public void method_5431() {
            super.method_5431();
            onFilterInventoryChanged();
        }
    }
}
