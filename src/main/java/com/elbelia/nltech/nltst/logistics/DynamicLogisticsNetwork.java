/*
 * Moves items and fluid or gas materials between node block entities over pipe blocks, one server
 * tick at a time. A component is found by a breadth-first walk from a node or pipe and kept in the
 * static COMPONENT_CACHE under every position it covers. Each tick, the component is filtered by
 * operating envelope into a RuntimeGraph. Packets that are due are then delivered from their
 * source nodes, and new packets are created only if some active node has enough stored power.
 * SOLVED_TICKS makes each component run at most once per world tick, and the resulting Telemetry
 * summary is written to every node.
 */
package com.elbelia.nltech.nltst.logistics;

import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.transfer.v1.fluid.FluidConstants;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.class_1263;
import net.minecraft.class_1278;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

public final class DynamicLogisticsNetwork {
    /**
     * The discovery loop stops taking pipes once this many are mapped. Queued positions left over
     * are dropped, so a longer pipe run is cut off at that point.
     */
    private static final int MAX_PIPES_PER_COMPONENT = 8192;
    /**
     * Checked only between pipes in the discovery loop. A single pipe's neighbour scan can
     * therefore add a few nodes past this count before the loop stops.
     */
    private static final int MAX_NODES_PER_COMPONENT = 512;
    /**
     * Fabric storages count fluid in droplets, and the rest of this class counts in millibuckets.
     * With Fabric's bucket of 81000 droplets this is 81. The max keeps it at least 1, so the
     * divisions below can never divide by zero.
     */
    private static final long FLUID_UNITS_PER_MILLIBUCKET = Math.max(1L, FluidConstants.BUCKET / 1000L);
    /**
     * Maps each node and pipe position, per world, to the last tick on which a component
     * containing it was processed. When several members of one component call tickComponent in the
     * same tick, only the first call runs.
     */
    private static final Map<PositionKey, Long> SOLVED_TICKS = new HashMap<>();
    /**
     * Has one entry per node and pipe position, and every entry of a component points at the same
     * Component object. Only invalidateAt ever removes entries.
     */
    private static final Map<ComponentKey, Component> COMPONENT_CACHE = new HashMap<>();

    private DynamicLogisticsNetwork() {
    }

    /**
     * The pos argument is not used. Every cached component and every solved marker of the whole
     * world is dropped, so the next call rediscovers all components there. Because the markers go
     * too, a component reached again later in the same tick runs a second time.
     */
    public static void invalidateAt(class_3218 world, class_2338 pos) {
        class_2960 worldId = world.method_27983().method_29177();
        COMPONENT_CACHE.keySet().removeIf(key -> key.worldId().equals(worldId));
        SOLVED_TICKS.keySet().removeIf(key -> key.worldId().equals(worldId));
    }

    public static void tickComponent(class_3218 world, class_2338 origin) {
        long tick = world.method_8510();
        class_2960 worldId = world.method_27983().method_29177();
        // Older markers are removed first, so the equality check below only ever matches work
        // already done in this tick.
        pruneSolvedMarkers(worldId, tick);
        // The origin's marker is set by markSolved for every member of the component, so any
        // member of a component that already ran this tick returns here.
        if (SOLVED_TICKS.getOrDefault(new PositionKey(worldId, origin.method_10062()), Long.MIN_VALUE) == tick) {
            return;
        }

        Component component = getCachedComponent(world, origin);
        // A component with pipes but no nodes has nothing to do. It is not marked solved, so each
        // of its pipes repeats this cached lookup every tick.
        if (component.nodes().isEmpty()) {
            return;
        }

        // The graph is rebuilt every tick because envelope checks depend on the current world,
        // while the Component itself stays cached.
        RuntimeGraph runtimeGraph = RuntimeGraph.from(world, component);
        Telemetry telemetry = runDeterministicTick(world, component, runtimeGraph, tick);
        // Every node gets the same summary, including nodes that failed their envelope check.
        for (DynamicLogisticsNodeBlockEntity node : component.nodes().values()) {
            node.setLastLogisticsStatus(telemetry.summary());
        }
        markSolved(worldId, tick, component);
    }

    /**
     * Builds a read-only report. No packets are delivered or created and solved markers are left
     * alone, although the lookup may still discover and cache the component.
     */
    public static Telemetry analyzeComponent(class_3218 world, class_2338 origin) {
        Component component = getCachedComponent(world, origin);
        // Unlike tickComponent, a component made only of pipes still gets a full report here.
        if (component.nodes().isEmpty() && component.pipes().isEmpty()) {
            return Telemetry.noData(describePos(origin));
        }

        RuntimeGraph runtimeGraph = RuntimeGraph.from(world, component);
        return Telemetry.fromGraph(component, runtimeGraph, world.method_8510());
    }

    /**
     * Exposes the packet arrival calculation for tests.
     */
    public static PlannedPacket planPacketForTest(long currentTick, int baseLatency, int latencyPerBlock, int pathLength) {
        // Negative inputs count as zero, and the cast to long keeps the product from overflowing
        // int. For example, tick 100, base 5, per-block 2 and path 3 give arrival 100 + 5 + 6 =
        // 111.
        int sanitizedPathLength = Math.max(0, pathLength);
        return new PlannedPacket(currentTick + Math.max(0, baseLatency) + ((long) sanitizedPathLength * Math.max(0, latencyPerBlock)));
    }

    /**
     * Primitive/filter predicate for tests. Null or malformed content is rejected
     * instead of throwing.
     */
    public static boolean primitiveFilterAllowsForTest(String selectedItemKey, String contentKey) {
        // Both keys are trimmed and lowercased with the root locale before parsing, so differences
        // in case or surrounding spaces do not stop a match.
        class_2960 selected = class_2960.method_12829(selectedItemKey == null ? "" : selectedItemKey.trim().toLowerCase(java.util.Locale.ROOT));
        class_2960 content = class_2960.method_12829(contentKey == null ? "" : contentKey.trim().toLowerCase(java.util.Locale.ROOT));
        // A null parse of the selected key rejects everything. A null content parse only ever
        // fails the equality check.
        return selected != null && selected.equals(content);
    }

    public record PlannedPacket(long arrivalTick) {
    }

    /**
     * A packet is owned by the list of its source node until it is delivered. Only frozen,
     * arrivalTick and the amount left after a partial delivery change after construction.
     */
    public static final class PacketState {
        private final DynamicLogisticsTransportKind kind;
        private final String contentKey;
        private final class_2338 sourceNode;
        private final class_2338 targetNode;
        private final String routeId;
        private final long createdTick;
        /**
         * The delivery code in the outer class writes this directly, reducing it by whatever a
         * target accepted.
         */
        private long amount;
        private long arrivalTick;
        /**
         * Frozen packets are examined every tick whatever their arrivalTick is, and are retried
         * through requeue.
         */
        private boolean frozen;

        public PacketState(DynamicLogisticsTransportKind kind, String contentKey, long amount, class_2338 sourceNode, class_2338 targetNode, String routeId, long createdTick, long arrivalTick, boolean frozen) {
            this.kind = kind;
            this.contentKey = contentKey;
            // A negative amount becomes zero. A zero-amount packet is removed on its first
            // delivery attempt, since any accepted count is at least zero.
            this.amount = Math.max(0L, amount);
            this.sourceNode = sourceNode.method_10062();
            this.targetNode = targetNode.method_10062();
            // Null becomes empty so that writeNbt always has a string to store.
            this.routeId = routeId == null ? "" : routeId;
            this.createdTick = createdTick;
            this.arrivalTick = arrivalTick;
            this.frozen = frozen;
        }

        public DynamicLogisticsTransportKind kind() {
            return kind;
        }

        public String contentKey() {
            return contentKey;
        }

        public long amount() {
            return amount;
        }

        public class_2338 sourceNode() {
            return sourceNode;
        }

        public class_2338 targetNode() {
            return targetNode;
        }

        public String routeId() {
            return routeId;
        }

        public long arrivalTick() {
            return arrivalTick;
        }

        public boolean frozen() {
            return frozen;
        }

        /**
         * Marks the packet for a retry on the next delivery pass, where its route is looked up
         * again.
         */
        public void freeze() {
            this.frozen = true;
        }

        /**
         * A revived packet does not deliver at once. It waits a full route latency from the
         * current tick.
         */
        public void requeue(long nextArrivalTick) {
            this.frozen = false;
            this.arrivalTick = nextArrivalTick;
        }

        /**
         * Positions are packed into longs with method_10063, and readNbt unpacks them with
         * method_10092 under the same keys.
         */
        public class_2487 writeNbt() {
            class_2487 nbt = new class_2487();
            nbt.method_10582("Kind", this.kind.id());
            nbt.method_10582("ContentKey", this.contentKey);
            nbt.method_10544("Amount", this.amount);
            nbt.method_10544("SourceNode", this.sourceNode.method_10063());
            nbt.method_10544("TargetNode", this.targetNode.method_10063());
            nbt.method_10582("RouteId", this.routeId);
            nbt.method_10544("CreatedTick", this.createdTick);
            nbt.method_10544("ArrivalTick", this.arrivalTick);
            nbt.method_10556("Frozen", this.frozen);
            return nbt;
        }

        /**
         * Amount is clamped again by the constructor. The kind string is parsed with "DL packet"
         * passed as the context label.
         */
        public static PacketState readNbt(class_2487 nbt) {
            return new PacketState(
                    DynamicLogisticsTransportKind.parse(nbt.method_10558("Kind"), "DL packet"),
                    nbt.method_10558("ContentKey"),
                    nbt.method_10537("Amount"),
                    class_2338.method_10092(nbt.method_10537("SourceNode")),
                    class_2338.method_10092(nbt.method_10537("TargetNode")),
                    nbt.method_10558("RouteId"),
                    nbt.method_10537("CreatedTick"),
                    nbt.method_10537("ArrivalTick"),
                    nbt.method_10577("Frozen")
            );
        }
    }

    /**
     * Snapshot of one discovered component. Positions map to node block entities and pipe blocks,
     * and each pipe maps to its pipe neighbours in key order. The maps are immutable copies, so
     * the snapshot does not follow block changes until invalidateAt drops it.
     */
    private record Component(
            class_2960 worldId,
            String networkId,
            String primitiveItemKey,
            Map<class_2338, DynamicLogisticsNodeBlockEntity> nodes,
            Map<class_2338, DynamicLogisticsPipeBlock> pipes,
            Map<class_2338, List<class_2338>> pipeNeighbors
    ) {
    }

    /**
     * The pipes and nodes of a component that currently pass their operating
     * envelope checks, plus a description of every part that does not.
     */
    private record RuntimeGraph(
            Map<class_2338, DynamicLogisticsPipeBlock> activePipes,
            Set<class_2338> activeNodes,
            Map<class_2338, List<class_2338>> activePipeNeighbors,
            List<String> environmentFailures
    ) {
        /**
         * Runs the envelope evaluation of every pipe and node on each call. A failing part is left
         * out and described in failures.
         */
        private static RuntimeGraph from(class_3218 world, Component component) {
            Map<class_2338, DynamicLogisticsPipeBlock> activePipes = new LinkedHashMap<>();
            Set<class_2338> activeNodes = new LinkedHashSet<>();
            List<String> failures = new ArrayList<>();
            for (Map.Entry<class_2338, DynamicLogisticsPipeBlock> entry : component.pipes().entrySet()) {
                OperatingEnvelope.Evaluation evaluation = entry.getValue().getOperatingEnvelope().evaluate(world, entry.getKey());
                if (evaluation.valid()) {
                    activePipes.put(entry.getKey(), entry.getValue());
                } else {
                    failures.add(describePos(entry.getKey()) + " pipe "
                            + entry.getValue().getDisplayName() + " (" + evaluation.summary() + ")");
                }
            }
            for (Map.Entry<class_2338, DynamicLogisticsNodeBlockEntity> entry : component.nodes().entrySet()) {
                // A node whose block is not a DynamicLogisticsNodeBlock skips the envelope check
                // and always counts as active.
                if (entry.getValue().method_11010().method_26204() instanceof DynamicLogisticsNodeBlock nodeBlock) {
                    OperatingEnvelope.Evaluation evaluation = nodeBlock.getOperatingEnvelope().evaluate(world, entry.getKey());
                    if (!evaluation.valid()) {
                        failures.add(describePos(entry.getKey()) + " node "
                                + entry.getValue().kind().displayName() + " (" + evaluation.summary() + ")");
                        continue;
                    }
                }
                activeNodes.add(entry.getKey());
            }
            Map<class_2338, List<class_2338>> activeNeighbors = new LinkedHashMap<>();
            // Inactive pipes are removed both as keys and from neighbour lists, so routing can
            // never pass through a failing pipe.
            for (Map.Entry<class_2338, List<class_2338>> entry : component.pipeNeighbors().entrySet()) {
                if (!activePipes.containsKey(entry.getKey())) {
                    continue;
                }
                activeNeighbors.put(entry.getKey(), entry.getValue().stream()
                        .filter(activePipes::containsKey)
                        .toList());
            }
            // Map.copyOf and Set.copyOf do not keep insertion order, which is why routing and port
            // collection sort positions themselves. The failure list keeps its order.
            return new RuntimeGraph(Map.copyOf(activePipes), Set.copyOf(activeNodes),
                    Map.copyOf(activeNeighbors), List.copyOf(failures));
        }
    }

    /**
     * Delivery runs before the power check, so packets already in flight still arrive when no node
     * has power. Only packet creation is gated. The linked set drops repeated blockage lines and
     * keeps first-seen order.
     */
    private static Telemetry runDeterministicTick(class_3218 world, Component component, RuntimeGraph runtimeGraph, long tick) {
        LinkedHashSet<String> blockage = new LinkedHashSet<>();
        deliverPackets(world, component, runtimeGraph, tick, blockage);
        if (!hasNetworkPower(component, runtimeGraph)) {
            blockage.add("no powered DE_IN node");
            return Telemetry.fromActivity(component, runtimeGraph, tick, 0, blockage);
        }
        int createdPackets = createPackets(world, component, runtimeGraph, tick, blockage);
        return Telemetry.fromActivity(component, runtimeGraph, tick, createdPackets, blockage);
    }

    /**
     * Visits every node of the component in key order, including nodes that failed their envelope
     * check. The routes looked up here still use only active pipes.
     */
    private static void deliverPackets(class_3218 world, Component component, RuntimeGraph runtimeGraph, long tick, LinkedHashSet<String> blockage) {
        List<DynamicLogisticsNodeBlockEntity> nodes = component.nodes().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingLong(class_2338::method_10063)))
                .map(Map.Entry::getValue)
                .toList();
        for (DynamicLogisticsNodeBlockEntity node : nodes) {
            List<PacketState> packets = node.packets();
            // The index only advances when a packet stays, because removing the packet at i shifts
            // the next one into place.
            int i = 0;
            while (i < packets.size()) {
                PacketState packet = packets.get(i);
                // Packets not yet due are skipped unless frozen. Frozen ones are handled on every
                // pass.
                if (packet.arrivalTick() > tick && !packet.frozen()) {
                    i += 1;
                    continue;
                }
                // A node shared with another component leaves packets for targets outside this
                // component to the component that holds both ends.
                if (!component.nodes().containsKey(packet.targetNode()) && isHandledElsewhere(component, packet)) {
                    i += 1;
                    continue;
                }
                // The route is looked up again at delivery time, so pipes removed or failing since
                // creation freeze the packet instead of delivering it.
                Route route = findNodeRoute(component, runtimeGraph, packet.sourceNode(), packet.targetNode(), packet.kind());
                if (route == null) {
                    packet.freeze();
                    blockage.add("route invalid for packet " + packet.routeId());
                    i += 1;
                    continue;
                }
                // A frozen packet whose route works again is only rescheduled here. Actual
                // delivery waits for its new arrival tick.
                if (packet.frozen()) {
                    packet.requeue(tick + route.latencyTicks());
                    i += 1;
                    continue;
                }
                DynamicLogisticsNodeBlockEntity targetNode = component.nodes().get(packet.targetNode());
                if (targetNode == null) {
                    packet.freeze();
                    blockage.add("target missing for packet " + packet.routeId());
                    i += 1;
                    continue;
                }

                // Only the first pushing side that has a matching machine or container is tried,
                // as pushPacketIntoTarget shows.
                long accepted = pushPacketIntoTarget(world, targetNode, packet);
                // The packet leaves the list only when the target took the whole amount. Any
                // shortfall freezes it, with only what is left, for a later retry.
                if (accepted >= packet.amount()) {
                    packets.remove(i);
                    // Marks the source node changed, since its packet list is what holds the
                    // packets.
                    node.method_5431();
                    continue;
                }
                // For example, a 64-item packet whose target takes 40 keeps 24. It is frozen, then
                // requeued on the next pass with the route latency.
                packet.amount -= accepted;
                packet.freeze();
                blockage.add("target blocked for " + packet.contentKey());
                i += 1;
            }
        }
    }

    /**
     * Tries every source port against every target port, both in sorted order, and counts the
     * packets made. Each source amount is the preview taken when ports were collected and is not
     * lowered as packets are made. The same source can therefore feed several targets in one tick,
     * with the real extraction limiting each one.
     */
    private static int createPackets(class_3218 world, Component component, RuntimeGraph runtimeGraph, long tick, LinkedHashSet<String> blockage) {
        List<SourcePort> sources = collectSourcePorts(world, component, runtimeGraph);
        List<TargetPort> targets = collectTargetPorts(world, component, runtimeGraph);
        int createdPackets = 0;
        Set<String> consumedRouteBudget = new HashSet<>();
        for (SourcePort source : sources) {
            for (TargetPort target : targets) {
                // A node never ships to itself, even between two different sides.
                if (source.nodePos().equals(target.nodePos())) {
                    continue;
                }
                // A target accepts the source kind when its kind can carry it. A UNIVERSAL target
                // passes this check for any source kind.
                if (!target.kind().canCarry(source.kind()) && target.kind() != DynamicLogisticsTransportKind.UNIVERSAL) {
                    continue;
                }
                Route route = findNodeRoute(component, runtimeGraph, source.nodePos(), target.nodePos(), source.kind());
                if (route == null) {
                    blockage.add("no route " + source.contentKey() + " " + describePos(source.nodePos()) + " -> " + describePos(target.nodePos()));
                    continue;
                }
                // For example, a source packet size of 64, a route packet size of 32 and a rate of
                // 16 give a budget of 16.
                int packetBudget = Math.min(source.packetSize(), Math.min(route.packetSize(), route.transferRate()));
                long amount = Math.min(source.amount(), packetBudget);
                // The target's simulated insert caps the amount. A target that is full or of the
                // wrong kind gives zero and is skipped.
                amount = Math.min(amount, target.accepts(world, source.kind(), source.contentKey(), amount));
                if (amount <= 0L) {
                    blockage.add("target blocked for " + source.contentKey());
                    continue;
                }

                // At most one packet per source node, target node and content per tick. The key is
                // only claimed after the amount checks pass, so a blocked pairing does not use it
                // up. When two sides of one node offer the same content, only the first port in
                // sorted order sends.
                String routeBudgetKey = source.nodePos().method_10063() + ">" + target.nodePos().method_10063() + ":" + source.contentKey();
                if (!consumedRouteBudget.add(routeBudgetKey)) {
                    continue;
                }

                DynamicLogisticsNodeBlockEntity sourceNode = component.nodes().get(source.nodePos());
                if (sourceNode == null) {
                    blockage.add("source missing for packet");
                    continue;
                }
                // Power for the planned amount is taken before anything is extracted, so an
                // unpowered source leaves its inventory untouched.
                double plannedPowerCost = sourceNode.logisticsEnergyCost(source.kind(), amount);
                if (!sourceNode.consumeLogisticsPower(plannedPowerCost, false)) {
                    blockage.add("source lacks DE for packet");
                    continue;
                }

                // The simulated preview may no longer hold by now. Getting nothing back returns
                // all of the reserved power.
                long extracted = source.extract(world, amount);
                if (extracted <= 0L) {
                    sourceNode.refundLogisticsPower(plannedPowerCost);
                    blockage.add("source blocked for " + source.contentKey());
                    continue;
                }
                // A partial extraction is charged only for what was actually taken, with the
                // difference refunded.
                double actualPowerCost = sourceNode.logisticsEnergyCost(source.kind(), extracted);
                if (plannedPowerCost > actualPowerCost) {
                    sourceNode.refundLogisticsPower(plannedPowerCost - actualPowerCost);
                }
                // Arrival adds the source node's own latency penalty on top of the route latency.
                PacketState packet = new PacketState(
                        source.kind(),
                        source.contentKey(),
                        extracted,
                        source.nodePos(),
                        target.nodePos(),
                        route.routeId(),
                        tick,
                        tick + route.latencyTicks() + sourceNode.logisticsLatencyPenaltyTicks(),
                        false
                );
                // The source node holds the packet until it is delivered, which is why
                // deliverPackets walks source lists.
                sourceNode.packets().add(packet);
                sourceNode.method_5431();
                createdPackets += 1;
            }
        }
        return createdPackets;
    }

    /**
     * For each active node and each side it may pull from, previews extraction from the
     * neighbouring block without changing it. Each non-empty preview becomes a port that later
     * performs the real extraction.
     */
    private static List<SourcePort> collectSourcePorts(class_3218 world, Component component, RuntimeGraph runtimeGraph) {
        List<SourcePort> sources = new ArrayList<>();
        for (Map.Entry<class_2338, DynamicLogisticsNodeBlockEntity> entry : sortedNodes(component)) {
            class_2338 nodePos = entry.getKey();
            DynamicLogisticsNodeBlockEntity node = entry.getValue();
            if (!runtimeGraph.activeNodes().contains(nodePos)) {
                continue;
            }
            // Items move only when the component has a non-blank selected item key, and only that
            // item is asked for.
            String primitiveItemKey = component.primitiveItemKey();
            for (class_2350 direction : sortedDirections()) {
                if (!node.canPull(direction)) {
                    continue;
                }

                class_2338 targetPos = nodePos.method_10093(direction);
                // The neighbour is addressed on the face that touches the node.
                class_2350 machineSide = direction.method_10153();
                DynamicLogisticsTransportKind nodeKind = node.kind();
                if (nodeKind.canCarry(DynamicLogisticsTransportKind.ITEM) && !primitiveItemKey.isBlank()) {
                    int maxItemPacketSize = node.maxLogisticsPacketSize(DynamicLogisticsTransportKind.ITEM);
                    // A machine neighbour uses its own extraction method. Only other blocks fall
                    // back to Fabric or plain inventories.
                    if (world.method_8321(targetPos) instanceof GenericMachineBlockEntity machine) {
                        class_1799 preview = machine.extractItemForDynamicLogistics(machineSide, primitiveItemKey, maxItemPacketSize, true);
                        if (!preview.method_7960()) {
                            String itemKey = class_7923.field_41178.method_10221(preview.method_7909()).toString();
                            sources.add(new ItemSourcePort(nodePos, machine, machineSide, itemKey, preview.method_7947(), maxItemPacketSize));
                        }
                    } else {
                        ItemContainerAccess itemContainer = findItemContainer(world, targetPos, machineSide);
                        if (itemContainer != null) {
                            class_1799 preview = itemContainer.extract(primitiveItemKey, maxItemPacketSize, true);
                            if (!preview.method_7960()) {
                                String itemKey = class_7923.field_41178.method_10221(preview.method_7909()).toString();
                                sources.add(new ContainerItemSourcePort(nodePos, itemContainer, itemKey, preview.method_7947(), maxItemPacketSize));
                            }
                        }
                    }
                }

                // Liquid and gas are both offered from machines. From other blocks only liquid is
                // read, through Fabric fluid storage.
                if (world.method_8321(targetPos) instanceof GenericMachineBlockEntity machine && (nodeKind.canCarry(DynamicLogisticsTransportKind.LIQUID) || nodeKind.canCarry(DynamicLogisticsTransportKind.GAS))) {
                    for (DynamicLogisticsTransportKind materialKind : List.of(DynamicLogisticsTransportKind.LIQUID, DynamicLogisticsTransportKind.GAS)) {
                        if (!nodeKind.canCarry(materialKind)) {
                            continue;
                        }
                        int maxMaterialPacketSize = node.maxLogisticsPacketSize(materialKind);
                        // A null material lets the machine pick what to offer, and the previewed
                        // material id becomes the port's content key.
                        GenericMachineBlockEntity.MaterialTransferSnapshot preview = machine.extractMaterialForDynamicLogistics(machineSide, materialKind.id(), null, maxMaterialPacketSize, true);
                        if (preview.amount() <= 0L || preview.materialId() == null) {
                            continue;
                        }
                        sources.add(new MaterialSourcePort(nodePos, machine, machineSide, materialKind, preview.materialId().toString(), preview.amount(), maxMaterialPacketSize));
                    }
                } else if (nodeKind.canCarry(DynamicLogisticsTransportKind.LIQUID)) {
                    MaterialContainerAccess materialContainer = findMaterialContainer(world, targetPos, machineSide, DynamicLogisticsTransportKind.LIQUID);
                    if (materialContainer != null) {
                        int maxMaterialPacketSize = node.maxLogisticsPacketSize(DynamicLogisticsTransportKind.LIQUID);
                        MaterialTransferPreview preview = materialContainer.extract(null, maxMaterialPacketSize, true);
                        if (preview.amount() > 0L && preview.materialId() != null) {
                            sources.add(new ContainerMaterialSourcePort(nodePos, materialContainer, DynamicLogisticsTransportKind.LIQUID, preview.materialId().toString(), preview.amount(), maxMaterialPacketSize));
                        }
                    }
                }
            }
        }
        // Sorting by content key, then node key, makes the pairing order the same whatever order
        // the maps iterate in.
        return sources.stream()
                .sorted(Comparator.comparing(SourcePort::contentKey).thenComparingLong(port -> port.nodePos().method_10063()))
                .toList();
    }

    /**
     * Builds a port for each pushing side of each active node that faces something able to
     * receive. Amounts are checked later through accepts.
     */
    private static List<TargetPort> collectTargetPorts(class_3218 world, Component component, RuntimeGraph runtimeGraph) {
        List<TargetPort> targets = new ArrayList<>();
        for (Map.Entry<class_2338, DynamicLogisticsNodeBlockEntity> entry : sortedNodes(component)) {
            class_2338 nodePos = entry.getKey();
            DynamicLogisticsNodeBlockEntity node = entry.getValue();
            if (!runtimeGraph.activeNodes().contains(nodePos)) {
                continue;
            }
            for (class_2350 direction : sortedDirections()) {
                if (!node.canPush(direction)) {
                    continue;
                }

                class_2338 targetPos = nodePos.method_10093(direction);
                // A machine side gets a single machine port, and its container lookups are
                // skipped.
                if (world.method_8321(targetPos) instanceof GenericMachineBlockEntity machine) {
                    targets.add(new MachineTargetPort(nodePos, machine, direction.method_10153(), node.kind()));
                    continue;
                }
                // A side facing a non-machine can yield both an item port and a liquid port.
                if (node.kind().canCarry(DynamicLogisticsTransportKind.ITEM)) {
                    ItemContainerAccess itemContainer = findItemContainer(world, targetPos, direction.method_10153());
                    if (itemContainer != null) {
                        targets.add(new ContainerItemTargetPort(nodePos, itemContainer, node.kind()));
                    }
                }
                if (node.kind().canCarry(DynamicLogisticsTransportKind.LIQUID)) {
                    MaterialContainerAccess materialContainer = findMaterialContainer(world, targetPos, direction.method_10153(), DynamicLogisticsTransportKind.LIQUID);
                    if (materialContainer != null) {
                        targets.add(new ContainerMaterialTargetPort(nodePos, materialContainer, node.kind()));
                    }
                }
            }
        }
        // The sort is stable, so ports of the same node stay in the fixed side order.
        return targets.stream()
                .sorted(Comparator.comparingLong(port -> port.nodePos().method_10063()))
                .toList();
    }

    /**
     * Pushes the packet into the first pushing side, in fixed side order, that has a machine or a
     * container of the packet's kind, and returns what it accepted. Later sides are not tried even
     * if that one accepts nothing.
     */
    private static long pushPacketIntoTarget(class_3218 world, DynamicLogisticsNodeBlockEntity targetNode, PacketState packet) {
        for (class_2350 direction : sortedDirections()) {
            if (!targetNode.canPush(direction)) {
                continue;
            }
            class_2338 targetPos = targetNode.method_11016().method_10093(direction);
            class_2350 machineSide = direction.method_10153();
            if (packet.kind() == DynamicLogisticsTransportKind.ITEM) {
                // An item key that no longer parses or is no longer registered makes the whole
                // delivery accept zero.
                class_2960 itemId = class_2960.method_12829(packet.contentKey());
                if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                    return 0L;
                }
                class_1792 item = class_7923.field_41178.method_10223(itemId);
                // The count is capped at int range for the stack.
                class_1799 stack = new class_1799(item, (int) Math.min(Integer.MAX_VALUE, packet.amount()));
                if (world.method_8321(targetPos) instanceof GenericMachineBlockEntity machine) {
                    return machine.insertItemFromDynamicLogistics(machineSide, stack, false);
                }
                ItemContainerAccess itemContainer = findItemContainer(world, targetPos, machineSide);
                if (itemContainer != null) {
                    return itemContainer.insert(stack, false);
                }
            } else {
                // Non-item kinds go here. Gas can only reach machines, because
                // findMaterialContainer returns null for anything but LIQUID.
                if (world.method_8321(targetPos) instanceof GenericMachineBlockEntity machine) {
                    class_2960 materialId = class_2960.method_12829(packet.contentKey());
                    if (materialId == null) {
                        return 0L;
                    }
                    return machine.insertMaterialFromDynamicLogistics(machineSide, packet.kind().id(), materialId, packet.amount(), false);
                }
                MaterialContainerAccess materialContainer = findMaterialContainer(world, targetPos, machineSide, packet.kind());
                if (materialContainer != null) {
                    class_2960 materialId = class_2960.method_12829(packet.contentKey());
                    return materialId == null ? 0L : materialContainer.insert(materialId, packet.amount(), false);
                }
            }
        }
        return 0L;
    }

    /**
     * True when another cached component in the same world holds both ends of the packet. Cache
     * values repeat once per member position, so the same component may be checked several times.
     * Comparison is by object identity.
     */
    private static boolean isHandledElsewhere(Component component, PacketState packet) {
        for (Component other : COMPONENT_CACHE.values()) {
            if (other != component && other.worldId().equals(component.worldId())
                    && other.nodes().containsKey(packet.sourceNode()) && other.nodes().containsKey(packet.targetNode())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any single active node with stored power at or above its own minimum cost enables creation
     * for the whole component.
     */
    private static boolean hasNetworkPower(Component component, RuntimeGraph runtimeGraph) {
        return component.nodes().entrySet().stream()
                .anyMatch(entry -> runtimeGraph.activeNodes().contains(entry.getKey()) && entry.getValue().storedLogisticsPower() >= entry.getValue().minimumLogisticsEnergyCost());
    }

    /**
     * Finds a shortest pipe path from a source node to a target node for one content kind. Start
     * and end pipes are active pipes next to each node on a side the node connects for that kind.
     * Both node entries must exist in the component, and two nodes with no pipe between them get
     * no route.
     */
    private static Route findNodeRoute(Component component, RuntimeGraph runtimeGraph, class_2338 sourceNode, class_2338 targetNode, DynamicLogisticsTransportKind contentKind) {
        List<class_2338> startPipes = new ArrayList<>();
        DynamicLogisticsNodeBlockEntity source = component.nodes().get(sourceNode);
        DynamicLogisticsNodeBlockEntity target = component.nodes().get(targetNode);
        if (source == null || target == null) {
            return null;
        }
        for (class_2350 direction : sortedDirections()) {
            if (!source.canConnectLogistics(direction, contentKind)) {
                continue;
            }
            class_2338 adjacent = sourceNode.method_10093(direction);
            if (!runtimeGraph.activePipes().containsKey(adjacent)) {
                continue;
            }
            if (runtimeGraph.activePipes().get(adjacent).isCompatibleWith(contentKind)) {
                startPipes.add(adjacent.method_10062());
            }
        }
        // Seeds are sorted so the breadth-first search, and with it the chosen path among equal
        // lengths, is always the same.
        startPipes.sort(Comparator.comparingLong(class_2338::method_10063));

        Set<class_2338> targetPipes = new HashSet<>();
        for (class_2350 direction : sortedDirections()) {
            if (!target.canConnectLogistics(direction, contentKind)) {
                continue;
            }
            class_2338 adjacent = targetNode.method_10093(direction);
            if (!runtimeGraph.activePipes().containsKey(adjacent)) {
                continue;
            }
            if (runtimeGraph.activePipes().get(adjacent).isCompatibleWith(contentKind)) {
                targetPipes.add(adjacent.method_10062());
            }
        }

        if (startPipes.isEmpty() || targetPipes.isEmpty()) {
            return null;
        }

        // Breadth-first search over compatible active pipes, visiting neighbours in position order.
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        Map<class_2338, class_2338> previous = new HashMap<>();
        for (class_2338 startPipe : startPipes) {
            queue.add(startPipe);
            // The predecessor map doubles as the visited set, and a null value marks a start pipe.
            previous.put(startPipe, null);
        }

        class_2338 terminal = null;
        while (!queue.isEmpty()) {
            class_2338 current = queue.removeFirst();
            // The test runs on dequeue. A pipe touching both nodes makes a one-pipe path.
            if (targetPipes.contains(current)) {
                terminal = current;
                break;
            }
            // Pipes incompatible with the content kind are skipped here too, so a mixed run can
            // link two nodes for one kind but not another.
            List<class_2338> neighbors = runtimeGraph.activePipeNeighbors().getOrDefault(current, List.of()).stream()
                    .filter(pos -> runtimeGraph.activePipes().containsKey(pos) && runtimeGraph.activePipes().get(pos).isCompatibleWith(contentKind))
                    .sorted(Comparator.comparingLong(class_2338::method_10063))
                    .toList();
            for (class_2338 neighbor : neighbors) {
                if (previous.containsKey(neighbor)) {
                    continue;
                }
                previous.put(neighbor, current);
                queue.add(neighbor);
            }
        }

        if (terminal == null) {
            return null;
        }

        // The path runs from a start pipe to the terminal pipe, both included.
        List<class_2338> path = reconstructPath(terminal, previous);
        int transferRate = Integer.MAX_VALUE;
        int packetSize = Integer.MAX_VALUE;
        int baseLatency = 0;
        int latencyPerBlock = 0;
        // The route takes the worst pipe on the path. For example, rates 20 and 10, base latencies
        // 2 and 5 and per-block values 1 and 3 give rate 10, base 5 and per-block 3.
        for (class_2338 pipePos : path) {
            DynamicLogisticsPipeBlock pipe = runtimeGraph.activePipes().get(pipePos);
            if (pipe == null) {
                return null;
            }
            transferRate = Math.min(transferRate, pipe.getTransferRate());
            packetSize = Math.min(packetSize, pipe.getPacketSize());
            baseLatency = Math.max(baseLatency, pipe.getBaseLatency());
            latencyPerBlock = Math.max(latencyPerBlock, pipe.getLatencyPerBlock());
        }

        // The route id is the source key, the target key and the pipe keys joined by dots.
        // Delivery blockage lines refer to packets by this id.
        String routeId = sourceNode.method_10063() + ":" + targetNode.method_10063() + ":" + path.stream().map(pos -> Long.toString(pos.method_10063())).reduce((left, right) -> left + "." + right).orElse("direct");
        // Values below 1 are raised to 1, so packet budgets are never forced to zero by a pipe.
        return new Route(routeId, List.copyOf(path), Math.max(1, transferRate), Math.max(1, packetSize), baseLatency, latencyPerBlock);
    }

    /**
     * Follows predecessor links from the terminal back to a start pipe, whose link is null, then
     * reverses the list into forward order.
     */
    private static List<class_2338> reconstructPath(class_2338 terminal, Map<class_2338, class_2338> previous) {
        List<class_2338> path = new ArrayList<>();
        class_2338 current = terminal;
        while (current != null) {
            path.add(current.method_10062());
            current = previous.get(current);
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * Tries the exact cache key first, then scans every cached component of the world, and only
     * then discovers. The discovered component is stored under every node and pipe position it
     * holds. An origin that is neither node nor pipe gives an empty component that stays out of
     * the cache, so such calls discover again each time.
     */
    private static Component getCachedComponent(class_3218 world, class_2338 origin) {
        class_2960 worldId = world.method_27983().method_29177();
        Component cached = COMPONENT_CACHE.get(new ComponentKey(worldId, origin.method_10062()));
        // An entry is only reused if it still lists the origin as a member.
        if (cached != null && (cached.nodes().containsKey(origin) || cached.pipes().containsKey(origin))) {
            return cached;
        }

        for (Component component : COMPONENT_CACHE.values()) {
            if (!component.worldId().equals(worldId)) {
                continue;
            }
            if (component.nodes().containsKey(origin) || component.pipes().containsKey(origin)) {
                return component;
            }
        }

        Component discovered = discoverComponent(world, origin);
        for (class_2338 nodePos : discovered.nodes().keySet()) {
            COMPONENT_CACHE.put(new ComponentKey(worldId, nodePos), discovered);
        }
        for (class_2338 pipePos : discovered.pipes().keySet()) {
            COMPONENT_CACHE.put(new ComponentKey(worldId, pipePos), discovered);
        }
        return discovered;
    }

    /**
     * Walks pipes breadth first from the origin. Nodes are collected wherever they connect to a
     * visited pipe, but are never walked through. Two pipe runs meeting only at a node therefore
     * form separate components that share that node, which is the case isHandledElsewhere deals
     * with.
     */
    private static Component discoverComponent(class_3218 world, class_2338 origin) {
        class_2960 worldId = world.method_27983().method_29177();
        Map<class_2338, DynamicLogisticsNodeBlockEntity> nodes = new LinkedHashMap<>();
        Map<class_2338, DynamicLogisticsPipeBlock> pipes = new LinkedHashMap<>();
        Map<class_2338, Set<class_2338>> pipeNeighbors = new LinkedHashMap<>();
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        Set<class_2338> seenPipes = new HashSet<>();

        // An origin node seeds each adjacent pipe that it connects to for that pipe's kind. A node
        // with no such pipes becomes a one-node component.
        DynamicLogisticsNodeBlockEntity originNode = resolveNode(world, origin);
        if (originNode != null) {
            nodes.put(origin.method_10062(), originNode);
            for (class_2350 direction : sortedDirections()) {
                class_2338 adjacent = origin.method_10093(direction);
                if (isPipe(world, adjacent) && originNode.canConnectLogistics(direction, pipeKind(world, adjacent))) {
                    queue.add(adjacent.method_10062());
                }
            }
        }

        if (isPipe(world, origin)) {
            queue.add(origin.method_10062());
        }

        // Both size limits are checked only here, before each pipe is taken.
        while (!queue.isEmpty() && pipes.size() < MAX_PIPES_PER_COMPONENT && nodes.size() < MAX_NODES_PER_COMPONENT) {
            class_2338 pipePos = queue.removeFirst();
            // A position can be queued more than once before it is seen, so repeats are dropped
            // here.
            if (!seenPipes.add(pipePos)) {
                continue;
            }
            // Unloaded areas are skipped, so the component stops at their edge and is not
            // rediscovered when they load unless invalidateAt runs.
            if (!isLoaded(world, pipePos)) {
                continue;
            }
            if (!(world.method_8320(pipePos).method_26204() instanceof DynamicLogisticsPipeBlock pipe)) {
                continue;
            }
            class_2338 immutablePipePos = pipePos.method_10062();
            pipes.put(immutablePipePos, pipe);

            for (class_2350 direction : sortedDirections()) {
                class_2338 neighborPos = immutablePipePos.method_10093(direction);
                if (!isLoaded(world, neighborPos)) {
                    continue;
                }
                // The link is recorded only from this pipe's side, using its own canConnectToPipe.
                // The neighbour records its own links when it is processed.
                if (world.method_8320(neighborPos).method_26204() instanceof DynamicLogisticsPipeBlock neighborPipe && pipe.canConnectToPipe(neighborPipe)) {
                    pipeNeighbors.computeIfAbsent(immutablePipePos, ignored -> new LinkedHashSet<>()).add(neighborPos.method_10062());
                    if (!seenPipes.contains(neighborPos)) {
                        queue.add(neighborPos.method_10062());
                    }
                    continue;
                }

                DynamicLogisticsNodeBlockEntity node = resolveNode(world, neighborPos);
                // The node's side facing the pipe must accept the pipe's kind. putIfAbsent keeps
                // the first entity found for a position.
                if (node != null && node.canConnectLogistics(direction.method_10153(), pipe.getKind())) {
                    nodes.putIfAbsent(neighborPos.method_10062(), node);
                }
            }
        }

        // Neighbour lists are sorted by key here. The key order of this map is lost later in
        // Map.copyOf, but the list order is kept.
        Map<class_2338, List<class_2338>> immutableNeighbors = new LinkedHashMap<>();
        pipeNeighbors.entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingLong(class_2338::method_10063)))
                .forEach(entry -> immutableNeighbors.put(entry.getKey(), entry.getValue().stream()
                        .sorted(Comparator.comparingLong(class_2338::method_10063))
                        .toList()));

        // The id is the world id plus the smallest node key. Without nodes it uses the smallest
        // pipe key, and with neither it uses 0.
        String networkId = worldId + ":" + nodes.keySet().stream().mapToLong(class_2338::method_10063).min().orElseGet(() -> pipes.keySet().stream().mapToLong(class_2338::method_10063).min().orElse(0L));
        // The smallest non-blank selected key in string order wins. For example, nodes set to
        // "minecraft:stone" and "minecraft:dirt" give "minecraft:dirt". With no selection the key
        // is empty and items are not moved.
        String primitiveItemKey = nodes.values().stream()
                .map(DynamicLogisticsNodeBlockEntity::selectedItemKey)
                .filter(value -> value != null && !value.isBlank())
                .min(String::compareTo)
                .orElse("");
        return new Component(worldId, networkId, primitiveItemKey, Map.copyOf(nodes), Map.copyOf(pipes), Map.copyOf(immutableNeighbors));
    }

    /**
     * Gives null for unloaded positions and for any block entity that is not a node.
     */
    private static DynamicLogisticsNodeBlockEntity resolveNode(class_3218 world, class_2338 pos) {
        if (!isLoaded(world, pos)) {
            return null;
        }
        class_2586 blockEntity = world.method_8321(pos);
        return blockEntity instanceof DynamicLogisticsNodeBlockEntity node ? node : null;
    }

    private static boolean isPipe(class_3218 world, class_2338 pos) {
        return isLoaded(world, pos) && world.method_8320(pos).method_26204() instanceof DynamicLogisticsPipeBlock;
    }

    /**
     * Falls back to ITEM when the block is not a pipe. In discovery it is only reached after
     * isPipe has passed.
     */
    private static DynamicLogisticsTransportKind pipeKind(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return state.method_26204() instanceof DynamicLogisticsPipeBlock pipe ? pipe.getKind() : DynamicLogisticsTransportKind.ITEM;
    }

    /**
     * The arithmetic shift by 4 floors two coordinates to 16-block columns, so -1 maps to -1 and
     * 15 maps to 0.
     */
    private static boolean isLoaded(class_3218 world, class_2338 pos) {
        return world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    private static List<Map.Entry<class_2338, DynamicLogisticsNodeBlockEntity>> sortedNodes(Component component) {
        return component.nodes().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparingLong(class_2338::method_10063)))
                .toList();
    }

    /**
     * The fixed side order that every side scan in this class follows, which makes ties resolve
     * the same way each time.
     */
    private static List<class_2350> sortedDirections() {
        return List.of(
                class_2350.field_11043,
                class_2350.field_11035,
                class_2350.field_11039,
                class_2350.field_11034,
                class_2350.field_11036,
                class_2350.field_11033
        );
    }

    /**
     * Only this world's markers from earlier ticks are removed. Other worlds keep theirs until
     * their own next call.
     */
    private static void pruneSolvedMarkers(class_2960 worldId, long currentTick) {
        SOLVED_TICKS.entrySet().removeIf(entry -> entry.getKey().worldId().equals(worldId) && entry.getValue() < currentTick);
    }

    /**
     * Marks every pipe and node position, so a call starting from any member is skipped for the
     * rest of this tick.
     */
    private static void markSolved(class_2960 worldId, long tick, Component component) {
        for (class_2338 pipePos : component.pipes().keySet()) {
            SOLVED_TICKS.put(new PositionKey(worldId, pipePos), tick);
        }
        for (class_2338 nodePos : component.nodes().keySet()) {
            SOLVED_TICKS.put(new PositionKey(worldId, nodePos), tick);
        }
    }

    /**
     * Three coordinates separated by commas, used in blockage and failure lines.
     */
    private static String describePos(class_2338 pos) {
        return pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
    }

    /**
     * Report of one component: its id, one transport kind, the filter key, pipe rate and latency
     * figures, the packet count, blockage lines and parts that failed envelope checks.
     */
    public record Telemetry(
        String networkId,
        DynamicLogisticsTransportKind transportKind,
        String filter,
        int rate,
        int latency,
        int activePackets,
        List<String> blockage,
        List<String> disabledEnvironmentalParts
) {
        /**
         * The focus string fills the network id slot. Every other field is zero or empty apart
         * from the one blockage line.
         */
        public static Telemetry noData(String focus) {
            return new Telemetry(focus, DynamicLogisticsTransportKind.ITEM, "", 0, 0, 0, List.of("no DL network"), List.of());
        }

        /**
         * A report with no packets created and no blockage lines, as used by analyzeComponent.
         */
        private static Telemetry fromGraph(Component component, RuntimeGraph graph, long tick) {
            return fromActivity(component, graph, tick, 0, new LinkedHashSet<>());
        }

        private static Telemetry fromActivity(Component component, RuntimeGraph graph, long tick, int createdPackets, LinkedHashSet<String> blockage) {
            // Counts every packet held by any node, frozen or not.
            int activePackets = component.nodes().values().stream().mapToInt(node -> node.packets().size()).sum();
            // The rate is the slowest active pipe, or 0 without pipes. Latency is the largest base
            // plus per-block value of a single pipe, not the latency of any route.
            int rate = graph.activePipes().values().stream().mapToInt(DynamicLogisticsPipeBlock::getTransferRate).min().orElse(0);
            int latency = graph.activePipes().values().stream().mapToInt(pipe -> pipe.getBaseLatency() + pipe.getLatencyPerBlock()).max().orElse(0);
            // Picks the node kind with the smallest id string, so a mixed network reports one
            // kind. ITEM is used when there are no nodes.
            DynamicLogisticsTransportKind kind = component.nodes().values().stream().map(DynamicLogisticsNodeBlockEntity::kind).min(Comparator.comparing(DynamicLogisticsTransportKind::id)).orElse(DynamicLogisticsTransportKind.ITEM);
            LinkedHashSet<String> lines = new LinkedHashSet<>(blockage);
            if (createdPackets > 0) {
                lines.add("created " + createdPackets + " packet(s) at tick " + tick);
            }
            return new Telemetry(component.networkId(), kind, component.primitiveItemKey(), rate, latency, activePackets, List.copyOf(lines), graph.environmentFailures());
        }

        /**
         * One status line in a fixed format, written to each node after a tick.
         */
        public String summary() {
            return "DL " + this.networkId + " " + this.transportKind.id() + " filter=" + this.filter + " rate=" + this.rate + " latency=" + this.latency + " packets=" + this.activePackets;
        }
    }

    /**
     * Counts are in items. With simulate set, implementations report what would move without
     * changing the container.
     */
    private interface ItemContainerAccess {
        class_1799 extract(String itemKey, int maxAmount, boolean simulate);

        long insert(class_1799 stack, boolean simulate);
    }

    /**
     * Machines are excluded so that they are only reached through their own methods. Fabric's
     * sided item storage is tried first, then a plain inventory on the same side.
     */
    private static ItemContainerAccess findItemContainer(class_3218 world, class_2338 pos, class_2350 side) {
        if (!isLoaded(world, pos)) {
            return null;
        }
        class_2586 blockEntity = world.method_8321(pos);
        if (blockEntity instanceof GenericMachineBlockEntity) {
            return null;
        }
        Storage<ItemVariant> storage = ItemStorage.SIDED.find(world, pos, side);
        if (storage != null) {
            return new FabricItemContainerAccess(storage);
        }
        if (blockEntity instanceof class_1263 inventory) {
            return new InventoryItemContainerAccess(inventory, side);
        }
        return null;
    }

    /**
     * Each call opens its own outer transaction, which rolls back on close unless committed, so a
     * simulated call leaves the storage unchanged.
     */
    private record FabricItemContainerAccess(Storage<ItemVariant> storage) implements ItemContainerAccess {
        @Override
        public class_1799 extract(String itemKey, int maxAmount, boolean simulate) {
            class_2960 itemId = class_2960.method_12829(itemKey);
            if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                return class_1799.field_8037;
            }
            ItemVariant variant = ItemVariant.of(class_7923.field_41178.method_10223(itemId));
            try (Transaction transaction = Transaction.openOuter()) {
                // A negative maximum becomes zero.
                long extracted = storage.extract(variant, Math.max(0, maxAmount), transaction);
                if (extracted <= 0L) {
                    return class_1799.field_8037;
                }
                if (!simulate) {
                    transaction.commit();
                }
                // The count is capped at int range for the stack.
                return variant.toStack((int) Math.min(Integer.MAX_VALUE, extracted));
            }
        }

        @Override
        public long insert(class_1799 stack, boolean simulate) {
            if (stack.method_7960()) {
                return 0L;
            }
            try (Transaction transaction = Transaction.openOuter()) {
                long inserted = storage.insert(ItemVariant.of(stack), stack.method_7947(), transaction);
                if (inserted <= 0L) {
                    return 0L;
                }
                if (!simulate) {
                    transaction.commit();
                }
                return inserted;
            }
        }
    }

    /**
     * Works on an inventory directly. Sided inventories limit slots and extraction by the face.
     */
    private record InventoryItemContainerAccess(class_1263 inventory, class_2350 side) implements ItemContainerAccess {
        @Override
        public class_1799 extract(String itemKey, int maxAmount, boolean simulate) {
            class_2960 itemId = class_2960.method_12829(itemKey);
            if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                return class_1799.field_8037;
            }

            class_1792 item = class_7923.field_41178.method_10223(itemId);
            int amount = Math.max(0, maxAmount);
            // Takes only from the first usable slot holding the item. For example, a request for
            // 32 with matching slots of 10 and 40 returns 10.
            for (int slot : availableSlots()) {
                class_1799 stack = inventory.method_5438(slot);
                if (stack.method_7960() || !stack.method_31574(item) || !canExtract(slot, stack)) {
                    continue;
                }

                int extracted = Math.min(amount, stack.method_7947());
                // Only reached when the requested amount is zero.
                if (extracted <= 0) {
                    return class_1799.field_8037;
                }
                if (simulate) {
                    // The simulated result is a resized copy, so the slot itself is not touched.
                    class_1799 copy = stack.method_7972();
                    copy.method_7939(extracted);
                    return copy;
                }

                // Removes the items from the slot and marks the inventory changed.
                class_1799 removed = inventory.method_5434(slot, extracted);
                inventory.method_5431();
                return removed;
            }
            return class_1799.field_8037;
        }

        @Override
        public long insert(class_1799 stack, boolean simulate) {
            if (stack.method_7960()) {
                return 0L;
            }

            // Works on a copy, so the caller's stack is left unchanged. remaining tracks what is
            // still to place, even when simulating.
            class_1799 remaining = stack.method_7972();
            int inserted = 0;

            // First top up matching stacks, then fill empty slots.
            for (int slot : availableSlots()) {
                if (remaining.method_7960()) {
                    break;
                }
                class_1799 existing = inventory.method_5438(slot);
                if (existing.method_7960() || !class_1799.method_31577(existing, remaining) || !canInsert(slot, remaining)) {
                    continue;
                }

                // For example, an existing stack of 50 with a limit of 64 and 20 remaining takes
                // 14, leaving 6 for empty slots.
                int limit = Math.min(existing.method_7914(), inventory.method_5444());
                int accepted = Math.min(remaining.method_7947(), Math.max(0, limit - existing.method_7947()));
                if (accepted <= 0) {
                    continue;
                }

                // A simulated pass changes no slot but counts as if it had, so the total matches a
                // real insert.
                if (!simulate) {
                    existing.method_7933(accepted);
                    inventory.method_5447(slot, existing);
                }
                remaining.method_7934(accepted);
                inserted += accepted;
            }

            for (int slot : availableSlots()) {
                if (remaining.method_7960()) {
                    break;
                }
                class_1799 existing = inventory.method_5438(slot);
                if (!existing.method_7960() || !canInsert(slot, remaining)) {
                    continue;
                }

                // An empty slot takes as much as the stack's own maximum and the inventory's
                // maximum both allow.
                int accepted = Math.min(remaining.method_7947(), Math.min(remaining.method_7914(), inventory.method_5444()));
                if (accepted <= 0) {
                    continue;
                }

                if (!simulate) {
                    class_1799 insertedStack = remaining.method_7972();
                    insertedStack.method_7939(accepted);
                    inventory.method_5447(slot, insertedStack);
                }
                remaining.method_7934(accepted);
                inserted += accepted;
            }

            // The inventory is marked changed once, and only if something was really placed.
            if (!simulate && inserted > 0) {
                inventory.method_5431();
            }
            return inserted;
        }

        /**
         * A sided inventory exposes only the slots open on this face. Any other inventory offers
         * every slot in index order.
         */
        private int[] availableSlots() {
            if (inventory instanceof class_1278 sidedInventory) {
                return sidedInventory.method_5494(side);
            }
            int[] slots = new int[inventory.method_5439()];
            for (int slot = 0; slot < slots.length; slot++) {
                slots[slot] = slot;
            }
            return slots;
        }

        /**
         * Both the sided face check and the inventory's own slot check must pass.
         */
        private boolean canInsert(int slot, class_1799 stack) {
            if (inventory instanceof class_1278 sidedInventory && !sidedInventory.method_5492(slot, stack, side)) {
                return false;
            }
            return inventory.method_5437(slot, stack);
        }

        /**
         * A non-sided inventory always allows extraction.
         */
        private boolean canExtract(int slot, class_1799 stack) {
            return !(inventory instanceof class_1278 sidedInventory) || sidedInventory.method_5493(slot, stack, side);
        }
    }

    /**
     * Amounts here are millibuckets. The fluid implementation converts them to droplets and back.
     */
    private interface MaterialContainerAccess {
        MaterialTransferPreview extract(class_2960 materialId, long maxAmount, boolean simulate);

        long insert(class_2960 materialId, long amount, boolean simulate);
    }

    /**
     * Only LIQUID is handled, and machines are excluded so they keep to their own methods.
     */
    private static MaterialContainerAccess findMaterialContainer(class_3218 world, class_2338 pos, class_2350 side, DynamicLogisticsTransportKind kind) {
        if (kind != DynamicLogisticsTransportKind.LIQUID || !isLoaded(world, pos)) {
            return null;
        }
        if (world.method_8321(pos) instanceof GenericMachineBlockEntity) {
            return null;
        }
        Storage<FluidVariant> storage = FluidStorage.SIDED.find(world, pos, side);
        return storage == null ? null : new FabricFluidMaterialContainerAccess(storage);
    }

    /**
     * A null id with zero amount means nothing could be taken.
     */
    private record MaterialTransferPreview(class_2960 materialId, long amount) {
    }

    private record FabricFluidMaterialContainerAccess(Storage<FluidVariant> storage) implements MaterialContainerAccess {
        @Override
        public MaterialTransferPreview extract(class_2960 requiredMaterialId, long maxAmount, boolean simulate) {
            // The request is converted to droplets, and a zero or negative request returns an
            // empty preview at once.
            long maxFluidAmount = Math.max(0L, maxAmount) * FLUID_UNITS_PER_MILLIBUCKET;
            if (maxFluidAmount <= 0L) {
                return new MaterialTransferPreview(null, 0L);
            }
            // The first non-blank view whose fluid maps to a registered material, matching the
            // required id if one is given, and that yields at least 1 mB decides the result.
            for (StorageView<FluidVariant> view : storage) {
                FluidVariant resource = view.getResource();
                if (resource.isBlank()) {
                    continue;
                }
                class_2960 materialId = NltstMaterialRegistry.getFluidMaterial(resource.getFluid());
                if (materialId == null || requiredMaterialId != null && !requiredMaterialId.equals(materialId)) {
                    continue;
                }
                try (Transaction transaction = Transaction.openOuter()) {
                    // The request is rounded down to whole millibuckets of what the view holds, so
                    // no fraction of a millibucket is removed.
                    long extractedUnits = storage.extract(resource, Math.min(maxFluidAmount, view.getAmount() / FLUID_UNITS_PER_MILLIBUCKET * FLUID_UNITS_PER_MILLIBUCKET), transaction);
                    // Only whole millibuckets are taken, so a tank of 8150 units gives 100 mB and
                    // keeps the other 50 units.
                    long extractedAmount = extractedUnits / FLUID_UNITS_PER_MILLIBUCKET;
                    if (extractedAmount <= 0L) {
                        continue;
                    }
                    if (!simulate) {
                        transaction.commit();
                    }
                    return new MaterialTransferPreview(materialId, extractedAmount);
                }
            }
            return new MaterialTransferPreview(null, 0L);
        }

        @Override
        public long insert(class_2960 materialId, long amount, boolean simulate) {
            if (materialId == null || amount <= 0L) {
                return 0L;
            }
            // A material is inserted as the still fluid of its LIQUID form. A material without one
            // accepts nothing.
            NltstMaterialRegistry.ManifestationContent content = NltstMaterialRegistry.getManifestationContent(materialId, NltstMaterialRegistry.ManifestationType.LIQUID);
            if (content == null || content.stillFluid() == null) {
                return 0L;
            }

            FluidVariant variant = FluidVariant.of(content.stillFluid());
            long requestedUnits = amount * FLUID_UNITS_PER_MILLIBUCKET;
            try (Transaction transaction = Transaction.openOuter()) {
                long insertedUnits;
                // The nested probe closes without committing, so it only measures capacity. The
                // second insert then asks for that amount rounded down to whole millibuckets. For
                // example, 10 mB is 810 droplets. If only 500 fit, the probe gives 500, 486 is
                // inserted, and 6 is returned.
                try (Transaction probe = transaction.openNested()) {
                    insertedUnits = storage.insert(variant, requestedUnits, probe);
                }
                long insertedAmount = storage.insert(variant, insertedUnits / FLUID_UNITS_PER_MILLIBUCKET * FLUID_UNITS_PER_MILLIBUCKET, transaction) / FLUID_UNITS_PER_MILLIBUCKET;
                if (insertedAmount <= 0L) {
                    return 0L;
                }
                // Without a commit the outer transaction rolls back on close, which is what makes
                // simulate leave the tank unchanged.
                if (!simulate) {
                    transaction.commit();
                }
                return insertedAmount;
            }
        }
    }

    /**
     * A source previewed during collection. amount is that preview, packetSize is the node's
     * maximum for the kind, and extract performs the real removal.
     */
    private interface SourcePort {
        class_2338 nodePos();

        DynamicLogisticsTransportKind kind();

        String contentKey();

        long amount();

        int packetSize();

        long extract(class_3218 world, long amount);
    }

    /**
     * Takes items out of a machine through its own method, using the face captured at collection.
     */
    private record ItemSourcePort(class_2338 nodePos, GenericMachineBlockEntity machine, class_2350 machineSide, String contentKey, long amount, int packetSize) implements SourcePort {
        @Override
        public DynamicLogisticsTransportKind kind() {
            return DynamicLogisticsTransportKind.ITEM;
        }

        @Override
        public long extract(class_3218 world, long amount) {
            // The request is capped at int range. The count actually removed is what the packet
            // will carry.
            class_1799 extracted = machine.extractItemForDynamicLogistics(machineSide, contentKey, (int) Math.min(Integer.MAX_VALUE, amount), false);
            return extracted.method_7947();
        }
    }

    /**
     * Takes items from a non-machine container through its access wrapper.
     */
    private record ContainerItemSourcePort(class_2338 nodePos, ItemContainerAccess container, String contentKey, long amount, int packetSize) implements SourcePort {
        @Override
        public DynamicLogisticsTransportKind kind() {
            return DynamicLogisticsTransportKind.ITEM;
        }

        @Override
        public long extract(class_3218 world, long amount) {
            return container.extract(contentKey, (int) Math.min(Integer.MAX_VALUE, amount), false).method_7947();
        }
    }

    /**
     * Asks the machine for exactly the material that was previewed, parsed from the content key.
     */
    private record MaterialSourcePort(class_2338 nodePos, GenericMachineBlockEntity machine, class_2350 machineSide, DynamicLogisticsTransportKind kind, String contentKey, long amount, int packetSize) implements SourcePort {
        @Override
        public long extract(class_3218 world, long amount) {
            GenericMachineBlockEntity.MaterialTransferSnapshot extracted = machine.extractMaterialForDynamicLogistics(machineSide, kind.id(), class_2960.method_12829(contentKey), amount, false);
            return extracted.amount();
        }
    }

    /**
     * Takes only the previewed material. A key that no longer parses yields zero.
     */
    private record ContainerMaterialSourcePort(class_2338 nodePos, MaterialContainerAccess container, DynamicLogisticsTransportKind kind, String contentKey, long amount, int packetSize) implements SourcePort {
        @Override
        public long extract(class_3218 world, long amount) {
            class_2960 materialId = class_2960.method_12829(contentKey);
            if (materialId == null) {
                return 0L;
            }
            return container.extract(materialId, amount, false).amount();
        }
    }

    /**
     * A target with a simulated accepts check. It returns how much of an amount would fit, without
     * changing anything.
     */
    private interface TargetPort {
        class_2338 nodePos();

        DynamicLogisticsTransportKind kind();

        long accepts(class_3218 world, DynamicLogisticsTransportKind contentKind, String contentKey, long amount);
    }

    /**
     * The node's kind must carry the content. Items must still be registered and materials must
     * still exist in NltstMaterialRegistry before the machine is asked.
     */
    private record MachineTargetPort(class_2338 nodePos, GenericMachineBlockEntity machine, class_2350 machineSide, DynamicLogisticsTransportKind kind) implements TargetPort {
        @Override
        public long accepts(class_3218 world, DynamicLogisticsTransportKind contentKind, String contentKey, long amount) {
            if (!kind.canCarry(contentKind)) {
                return 0L;
            }
            if (contentKind == DynamicLogisticsTransportKind.ITEM) {
                class_2960 itemId = class_2960.method_12829(contentKey);
                if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                    return 0L;
                }
                class_1799 stack = new class_1799(class_7923.field_41178.method_10223(itemId), (int) Math.min(Integer.MAX_VALUE, amount));
                return machine.insertItemFromDynamicLogistics(machineSide, stack, true);
            }
            class_2960 materialId = class_2960.method_12829(contentKey);
            if (materialId == null || NltstMaterialRegistry.get(materialId) == null) {
                return 0L;
            }
            return machine.insertMaterialFromDynamicLogistics(machineSide, contentKind.id(), materialId, amount, true);
        }
    }

    /**
     * Accepts only items, and only when the node's kind can carry them.
     */
    private record ContainerItemTargetPort(class_2338 nodePos, ItemContainerAccess container, DynamicLogisticsTransportKind kind) implements TargetPort {
        @Override
        public long accepts(class_3218 world, DynamicLogisticsTransportKind contentKind, String contentKey, long amount) {
            if (!kind.canCarry(contentKind) || contentKind != DynamicLogisticsTransportKind.ITEM) {
                return 0L;
            }
            class_2960 itemId = class_2960.method_12829(contentKey);
            if (itemId == null || !class_7923.field_41178.method_10250(itemId)) {
                return 0L;
            }
            class_1799 stack = new class_1799(class_7923.field_41178.method_10223(itemId), (int) Math.min(Integer.MAX_VALUE, amount));
            return container.insert(stack, true);
        }
    }

    /**
     * Accepts only liquid materials that NltstMaterialRegistry knows.
     */
    private record ContainerMaterialTargetPort(class_2338 nodePos, MaterialContainerAccess container, DynamicLogisticsTransportKind kind) implements TargetPort {
        @Override
        public long accepts(class_3218 world, DynamicLogisticsTransportKind contentKind, String contentKey, long amount) {
            if (!kind.canCarry(contentKind) || contentKind != DynamicLogisticsTransportKind.LIQUID) {
                return 0L;
            }
            class_2960 materialId = class_2960.method_12829(contentKey);
            if (materialId == null || NltstMaterialRegistry.get(materialId) == null) {
                return 0L;
            }
            return container.insert(materialId, amount, true);
        }
    }

    /**
     * A chosen path together with the bottleneck rate and packet size and the largest latency
     * values found along it.
     */
    private record Route(String routeId, List<class_2338> path, int transferRate, int packetSize, int baseLatency, int latencyPerBlock) {
        /**
         * Counts pipes in the path, both end pipes included. For example, base 5 with 3 pipes at 2
         * per block gives 11 ticks.
         */
        private int latencyTicks() {
            return this.baseLatency + (this.path.size() * this.latencyPerBlock);
        }
    }

    /**
     * Key for SOLVED_TICKS, pairing a world id with a member position.
     */
    private record PositionKey(class_2960 worldId, class_2338 pos) {
    }

    /**
     * Key for COMPONENT_CACHE. The origin is any node or pipe position that belongs to the
     * component.
     */
    private record ComponentKey(class_2960 worldId, class_2338 origin) {
    }
}
