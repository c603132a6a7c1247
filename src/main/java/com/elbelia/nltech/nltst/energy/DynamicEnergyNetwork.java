/*
 * Moves stored energy between nodes linked by cable blocks, solving each connected network once
 * per game tick, and builds read-only analyzer reports from the same solver. tickComponent finds
 * the network through a static cache, filling it by a breadth-first walk over cables when needed.
 * It turns each node into a NodeState with send and receive budgets and each cable into a
 * CableRuntime with capacity, then runs solveDeterministicAllocation. That routine pairs sinks
 * with sources by shortest cable path, checks grades, splits supply by priority bands and draws
 * flow along paths. The results are written back to storage and feed per-cable overload heat that
 * can burn cables. Three static maps keyed by world id (cache, solved markers, heat) carry state
 * between calls, and invalidateAt must be called when blocks change so stale networks are
 * rediscovered.
 */
package com.elbelia.nltech.nltst.energy;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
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

import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

/**
 * Static-only holder; every entry point takes the world and a position and works from the shared
 * maps below.
 */
public final class DynamicEnergyNetwork {
    /**
     * Amounts at or below this count as zero throughout, so rounding leftovers from the fair-share
     * splits never start another round or a tiny flow.
     */
    private static final double EPSILON = 1.0E-6D;
    /**
     * Discovery stops once this many cables are collected, leaving a larger network partial.
     */
    private static final int MAX_CABLES_PER_COMPONENT = 4096;
    /**
     * Discovery also stops once this many nodes are collected.
     */
    private static final int MAX_NODES_PER_COMPONENT = 512;
    /**
     * Heat gained by a burn-type cable on each solved tick it is overloaded; from zero, the fifth
     * straight overloaded tick reaches 5.0 and burns it.
     */
    private static final double OVERLOAD_HEAT_PER_TICK = 1.0D;
    /**
     * Heat lost on each solved tick a cable is not overloaded; 1.0 drops to 0.65, then 0.30, then
     * to zero, where the entry is removed.
     */
    private static final double OVERLOAD_COOL_PER_TICK = 0.35D;
    private static final double OVERLOAD_BURN_THRESHOLD = 5.0D;

    /**
     * Per world and position, the tick on which the position's network was last solved, letting
     * other members of the same network skip that tick.
     */
    private static final Map<PositionKey, Long> SOLVED_TICKS = new HashMap<>();
    /**
     * Every member position of a discovered network maps to the same Component instance.
     */
    private static final Map<ComponentKey, Component> COMPONENT_CACHE = new HashMap<>();
    /**
     * Accumulated overload heat per cable; entries exist only while heat is above EPSILON.
     */
    private static final Map<OverloadKey, Double> OVERLOAD_HEAT = new HashMap<>();

    private DynamicEnergyNetwork() {
    }

    /**
     * Drops every cached component and solved marker for the whole world that holds pos, not only
     * the network containing pos, so the next call rediscovers from scratch.
     */
    public static void invalidateAt(class_3218 world, class_2338 pos) {
        class_2960 worldId = world.method_27983().method_29177();
        COMPONENT_CACHE.keySet().removeIf(key -> key.worldId().equals(worldId));
        SOLVED_TICKS.keySet().removeIf(key -> key.worldId().equals(worldId));
    }

    /**
     * Solves one network for the current tick: prepare nodes, build runtime state, allocate, apply
     * net flow to storage, update cable heat, then mark all members solved.
     */
    public static void tickComponent(class_3218 world, class_2338 origin) {
        long tick = world.method_8510();
        class_2960 worldId = world.method_27983().method_29177();
        // Older markers for this world are cleared first, so the test below can only match a
        // marker set on this very tick.
        pruneSolvedMarkers(worldId, tick);
        // Another member of the same network was already ticked this tick, so the whole network
        // has already been solved.
        if (SOLVED_TICKS.getOrDefault(new PositionKey(worldId, origin.method_10062()), Long.MIN_VALUE) == tick) {
            return;
        }

        Component component = getCachedComponent(world, origin);
        // Cables alone carry nothing; such a network is not marked solved and is looked at again
        // on every call.
        if (component.nodes().isEmpty()) {
            return;
        }

        // Nodes are prepared before buildNodeStates reads their stored energy and per-tick limits,
        // so budgets reflect this tick.
        for (Map.Entry<class_2338, DynamicEnergyNode> nodeEntry : component.nodes().entrySet()) {
            nodeEntry.getValue().prepareDynamicEnergyNode(world, nodeEntry.getKey(), tick);
        }

        List<NodeState> nodeStates = buildNodeStates(world, component.nodes());
        Map<class_2338, CableRuntime> cableRuntimeByPos = buildCableRuntime(world, component.cables());
        // Passing true lets nodes receive transfer-check callbacks during allocation.
        AllocationPlan plan = solveDeterministicAllocation(world, component, nodeStates, cableRuntimeByPos, true);

        // Only nodes that had a storage appear here, so nodes skipped in buildNodeStates get
        // neither a storage update nor a finish call.
        for (NodeState nodeState : nodeStates) {
            DynamicEnergyStorage storage = nodeState.storage;
            // Net change per node, e.g. stored 50 with 20 in and 35 out becomes 35; budgets were
            // capped by stored energy and free space, so the result stays within those bounds.
            storage.setStored(storage.getStored() + nodeState.incoming - nodeState.outgoing);
            nodeState.node.finishDynamicEnergyNode(world, nodeState.pos, tick, nodeState.incoming, nodeState.outgoing, 0.0D);
        }

        // Uses the load and grade-violation flags recorded during this allocation.
        updateOverloadState(world, cableRuntimeByPos.values());
        if (Nltst.LOGGER.isDebugEnabled()) {
            Nltst.LOGGER.debug(
                "DE deterministic network={} origin={} nodes={} cables={} available={} requested={} allocated={} bottleneck={}",
                component.networkId(),
                origin,
                nodeStates.size(),
                cableRuntimeByPos.size(),
                format(plan.available()),
                format(plan.requested()),
                format(plan.allocated()),
                plan.bottleneck()
            );
        }
        // Marking comes last, after storage has been written.
        markSolved(worldId, tick, component);
    }

    /**
     * Builds an analyzer snapshot for the network at origin by running the allocator without
     * callbacks and without writing results to storage.
     */
    public static DynamicEnergyAnalyzerSnapshot analyzeComponent(class_3218 world, class_2338 origin) {
        String focusLabel = describeEndpoint(world, origin);
        Component component = getCachedComponent(world, origin);
        // origin is neither a node nor connected to cables, or discovery found nothing.
        if (component.nodes().isEmpty() && component.cables().isEmpty()) {
            return DynamicEnergyAnalyzerSnapshot.noData(focusLabel);
        }

        long tick = world.method_8510();
        // Nodes are prepared just as in tickComponent so the reported budgets match what a tick
        // would see.
        for (Map.Entry<class_2338, DynamicEnergyNode> nodeEntry : component.nodes().entrySet()) {
            nodeEntry.getValue().prepareDynamicEnergyNode(world, nodeEntry.getKey(), tick);
        }

        List<NodeState> nodeStates = buildNodeStates(world, component.nodes());
        Map<class_2338, CableRuntime> cableRuntimeByPos = buildCableRuntime(world, component.cables());
        AllocationPlan plan = solveDeterministicAllocation(world, component, nodeStates, cableRuntimeByPos, false);

        // networkGrade ends as the strongest grade any node emits; weakestReceiver as the lowest
        // maximum input grade any node accepts; null where no ports report a profile.
        DynamicEnergyGrade networkGrade = null;
        DynamicEnergyGrade weakestReceiver = null;
        for (NodeState nodeState : nodeStates) {
            networkGrade = maxGrade(networkGrade, strongestOutputGrade(nodeState));
            weakestReceiver = minGrade(weakestReceiver, weakestInputGrade(nodeState));
        }

        DynamicEnergyGrade weakestCable = null;
        // Cables disabled by their operating envelope are left out of the weakest-cable figure.
        for (CableRuntime cableRuntime : cableRuntimeByPos.values()) {
            if (cableRuntime.environmentValid) {
                weakestCable = minGrade(weakestCable, cableRuntime.cable.getGrade());
            }
        }

        // Insertion-ordered set, so lines keep the order added and repeated text appears once.
        LinkedHashSet<String> findings = new LinkedHashSet<>();
        findings.add("Network " + component.networkId()
            + ": available " + format(plan.available())
            + " DE/t, requested " + format(plan.requested())
            + " DE/t, allocated " + format(plan.allocated()) + " DE/t.");
        findings.add("Deterministic allocation: priority bands, fair-share waterfill, stable BlockPos tie-breaks.");
        if (!plan.bottleneck().isBlank()) {
            findings.add("Bottleneck: " + plan.bottleneck() + ".");
        }
        for (String failure : plan.gradeFailures()) {
            findings.add("Grade failure: " + failure);
        }
        for (String disabled : plan.environmentFailures()) {
            findings.add("Disabled by environment: " + disabled);
        }
        // Size 2 means only the two header lines were added, i.e. no bottleneck and no failures
        // were reported.
        if (findings.size() == 2 && plan.allocated() <= EPSILON) {
            findings.add("No active deterministic transfer is currently available.");
        }

        LinkedHashSet<String> recommendations = new LinkedHashSet<>();
        if (!plan.gradeFailures().isEmpty()) {
            recommendations.add("Route active transfer through compatible grades or regulated outputs.");
        }
        if (!plan.environmentFailures().isEmpty()) {
            recommendations.add("Move or upgrade disabled DE parts for the listed operating envelope.");
        }
        // A shortfall is blamed on capacity only when grade failures do not already explain it.
        if (plan.allocated() + EPSILON < plan.requested() && plan.gradeFailures().isEmpty()) {
            recommendations.add("Add producer capacity or rated cable capacity on this deterministic network.");
        }

        // The branches run in precedence order, so grade failures outrank environment failures,
        // which outrank the active/idle split.
        String overallStateId;
        if (component.cables().isEmpty() || component.nodes().isEmpty()) {
            overallStateId = "local_only";
        } else if (!plan.gradeFailures().isEmpty()) {
            overallStateId = "active_unsafe";
        } else if (!plan.environmentFailures().isEmpty()) {
            overallStateId = "environment_disabled";
        } else if (plan.allocated() > EPSILON) {
            overallStateId = "active_safe";
        } else {
            overallStateId = "idle_safe";
        }

        // Findings are cut to six lines and recommendations to four, so later failure lines can be
        // dropped from the snapshot.
        return new DynamicEnergyAnalyzerSnapshot(
            DynamicEnergyAnalyzerSnapshot.ResultStatus.COMPLETE,
            focusLabel,
            overallStateId,
            component.nodes().size(),
            component.cables().size(),
            displayGrade(networkGrade),
            displayGrade(plan.strongestActiveSourceGrade()),
            displayGrade(weakestReceiver),
            displayGrade(weakestCable),
            plan.allocated() > EPSILON,
            limitLines(findings, 6),
            limitLines(recommendations, 4)
        );
    }

    /**
     * Runs the same waterfill on plain string ids, e.g. available 10 with A=8 and B=2 at priority
     * 1 and C=5 at priority 0: the first round shares 5 each, A takes 5 and B 2, then A alone
     * takes the last 3, giving A=8, B=2, C=0.
     */
    public static Map<String, Double> allocateForTest(
        double available,
        Map<String, Double> requestedById,
        Map<String, Integer> priorityById
    ) {
        List<TestRequest> requests = new ArrayList<>();
        // Negative requests are clamped to zero and ids with no priority entry fall into band 0.
        for (Map.Entry<String, Double> entry : requestedById.entrySet()) {
            requests.add(new TestRequest(
                entry.getKey(),
                Math.max(0.0D, entry.getValue()),
                priorityById.getOrDefault(entry.getKey(), 0)
            ));
        }
        // Waterfill needs equal priorities next to each other and highest first; the id tie-break
        // fixes the order inside a band.
        requests.sort(Comparator
            .comparingInt(TestRequest::priority)
            .reversed()
            .thenComparing(TestRequest::id));

        // Every id is pre-filled with zero so ones that get nothing still appear in the result.
        Map<String, Double> output = new LinkedHashMap<>();
        for (TestRequest request : requests) {
            output.put(request.id(), 0.0D);
        }
        waterfill(
            available,
            requests,
            request -> request.amount,
            request -> request.priority,
            (request, amount) -> output.merge(request.id(), amount, Double::sum)
        );
        return output;
    }

    /**
     * Sorts ids and rotates the list by the cursor; floorMod keeps negative cursors valid, e.g.
     * [a, b, c] with cursor 4 gives [b, c, a] and cursor -1 gives [c, a, b].
     */
    public static List<String> roundRobinOrderForTest(List<String> ids, long cursor) {
        List<String> sorted = ids.stream().sorted().toList();
        if (sorted.isEmpty()) {
            return List.of();
        }
        int offset = Math.floorMod(cursor, sorted.size());
        List<String> ordered = new ArrayList<>(sorted.size());
        for (int i = 0; i < sorted.size(); i++) {
            ordered.add(sorted.get((offset + i) % sorted.size()));
        }
        return ordered;
    }

    /**
     * Plans flows for one network: it finds legal routes, splits the allocatable total among sinks
     * by priority waterfill, then fills each sink from its sources in order, mutating NodeState
     * budgets and CableRuntime loads in place.
     */
    private static AllocationPlan solveDeterministicAllocation(
        class_3218 world,
        Component component,
        List<NodeState> nodeStates,
        Map<class_2338, CableRuntime> cableRuntimeByPos,
        boolean commitCallbacks
    ) {
        // Sources are sorted by priority band descending, then by the long from method_10063, then
        // by port id, so equal inputs always give the same order.
        List<NodeState> sources = nodeStates.stream()
            .filter(NodeState::canOffer)
            .sorted(Comparator
                .comparingInt(NodeState::sourcePriority).reversed()
                .thenComparingLong(NodeState::posLong)
                .thenComparing(NodeState::sourcePortId))
            .toList();
        // Sinks use the same ordering, and this order decides which sink draws from shared sources
        // first.
        List<NodeState> sinks = nodeStates.stream()
            .filter(NodeState::canRequest)
            .sorted(Comparator
                .comparingInt(NodeState::sinkPriority).reversed()
                .thenComparingLong(NodeState::posLong)
                .thenComparing(NodeState::sinkPortId))
            .toList();

        // Failure texts go into insertion-ordered sets so each is reported once, in discovery
        // order.
        LinkedHashSet<String> gradeFailures = new LinkedHashSet<>();
        LinkedHashSet<String> environmentFailures = new LinkedHashSet<>();
        for (NodeState nodeState : nodeStates) {
            environmentFailures.addAll(nodeState.environmentFailures);
        }
        for (CableRuntime runtime : cableRuntimeByPos.values()) {
            if (!runtime.environmentValid) {
                // A cable disabled by its envelope also has zero capacity, so it is both reported
                // here and skipped by path search.
                environmentFailures.add(describePos(runtime.pos) + " cable "
                    + runtime.cable.getDisplayName()
                    + " (" + runtime.environmentReason + ")");
            }
        }

        double available = sources.stream().mapToDouble(source -> source.sendBudget).sum();
        double requested = sinks.stream().mapToDouble(sink -> sink.receiveBudget).sum();
        DynamicEnergyGrade strongestActiveSourceGrade = null;
        String bottleneck = "";

        // With nothing to give or nothing wanted, no routes or grades are checked and no callbacks
        // fire.
        if (available <= EPSILON || requested <= EPSILON) {
            return new AllocationPlan(available, requested, 0.0D, "", List.copyOf(gradeFailures), List.copyOf(environmentFailures), null);
        }

        // Every sink is paired with every source before any flow, so paths are found on cables at
        // full capacity.
        for (NodeState sink : sinks) {
            sink.eligibleSources.clear();
            for (NodeState source : sources) {
                // A node that both sends and receives is never paired with itself.
                if (source == sink || source.sendBudget <= EPSILON) {
                    continue;
                }
                // The active neighbour map is rebuilt for each pair; it only removes cables that
                // are disabled or already full.
                CablePath path = findShortestPath(component.activeCableNeighbors(cableRuntimeByPos), source.outputPorts, sink.inputPorts, cableRuntimeByPos);
                if (path == null) {
                    continue;
                }

                DynamicEnergyGrade.TransferCheck check = evaluateTransferCheck(source, sink, path, cableRuntimeByPos, true);
                class_2350 sourceSide = resolveDirectionToward(source.pos, path.firstCable());
                class_2350 sinkSide = resolveDirectionToward(sink.pos, path.lastCable());
                // Failed checks also raise the strongest active grade, so the snapshot shows the
                // grade that was attempted.
                strongestActiveSourceGrade = maxGrade(strongestActiveSourceGrade, check.transferGrade());

                if (!check.transferAllowed()) {
                    String description = describeEndpoint(world, source.pos) + " -> " + describeEndpoint(world, sink.pos) + ": " + check.detail();
                    gradeFailures.add(description);
                    // Flagged cables count as overloaded in updateOverloadState, so a grade
                    // failure heats burn-type cables even though no energy moves on that route.
                    markCableGradeViolations(path, cableRuntimeByPos, check.transferGrade());
                    if (commitCallbacks) {
                        source.node.onDynamicEnergyTransferCheck(world, source.pos, sourceSide, DynamicEnergyGrade.EndpointRole.SOURCE, check);
                        sink.node.onDynamicEnergyTransferCheck(world, sink.pos, sinkSide, DynamicEnergyGrade.EndpointRole.SINK, check);
                    }
                    continue;
                }

                // The check and both sides are stored so the callbacks after a real flow can reuse
                // them without evaluating again.
                sink.eligibleSources.add(new EligibleSource(source, path, check, sourceSide, sinkSide));
            }
        }

        // Filtering keeps the sink order, which waterfill relies on for contiguous priority bands.
        List<NodeState> eligibleSinks = sinks.stream()
            .filter(sink -> !sink.eligibleSources.isEmpty())
            .toList();
        if (eligibleSinks.isEmpty()) {
            bottleneck = gradeFailures.isEmpty() ? "no legal route" : "grade legality";
            return new AllocationPlan(available, requested, 0.0D, bottleneck, List.copyOf(gradeFailures), List.copyOf(environmentFailures), strongestActiveSourceGrade);
        }

        // Summed over all usable cables, this is only an overall ceiling; per-route limits are
        // applied later through path capacity.
        double totalCableCapacity = cableRuntimeByPos.values().stream()
            .filter(cable -> cable.environmentValid)
            .mapToDouble(cable -> cable.remainingCapacity)
            .sum();
        // E.g. available 100, requested 80, cable total 50 gives 50; since 50 < 80 and 50 < 100
        // the bottleneck is cable capacity, while available 30 with ample cables gives producer
        // capacity.
        double allocatable = Math.min(available, Math.min(requested, totalCableCapacity));
        if (allocatable + EPSILON < requested) {
            bottleneck = allocatable + EPSILON < available ? "cable capacity" : "producer capacity";
        }

        // Each eligible sink's share of the allocatable total lands in allocatedRequest, highest
        // band first and evenly within a band.
        waterfill(
            allocatable,
            eligibleSinks,
            sink -> sink.receiveBudget,
            NodeState::sinkPriority,
            (sink, amount) -> sink.allocatedRequest += amount
        );

        // allocated counts only flow actually routed, which can fall short of allocatable when
        // sources or routes run dry.
        double allocated = 0.0D;
        for (NodeState sink : eligibleSinks) {
            double remainingForSink = sink.allocatedRequest;
            if (remainingForSink <= EPSILON) {
                continue;
            }

            // Sources are re-sorted per sink so each sink draws from the highest-priority,
            // lowest-position source first.
            List<EligibleSource> eligibleSources = new ArrayList<>(sink.eligibleSources);
            eligibleSources.sort(Comparator
                .comparingInt((EligibleSource candidate) -> candidate.source.sourcePriority()).reversed()
                .thenComparingLong(candidate -> candidate.source.posLong)
                .thenComparing(candidate -> candidate.source.sourcePortId()));

            for (EligibleSource eligible : eligibleSources) {
                if (remainingForSink <= EPSILON) {
                    break;
                }
                NodeState source = eligible.source;
                if (source.sendBudget <= EPSILON) {
                    continue;
                }
                double routeCapacity = eligible.path.remainingCapacity(cableRuntimeByPos);
                if (routeCapacity <= EPSILON) {
                    continue;
                }
                // Flow is the smallest of what the sink still needs, what the source can still
                // send, and the tightest cable left on the route, e.g. need 30, source 50, route
                // 20 gives 20.
                double flow = Math.min(remainingForSink, Math.min(source.sendBudget, routeCapacity));
                if (flow <= EPSILON) {
                    continue;
                }

                // Budgets are shared across sinks, so later sinks see what earlier ones left
                // behind.
                source.sendBudget -= flow;
                source.outgoing += flow;
                sink.receiveBudget -= flow;
                sink.incoming += flow;
                remainingForSink -= flow;
                allocated += flow;

                // Every cable on the route carries the full flow; remaining capacity is floored at
                // zero so later routes through it read as exhausted.
                for (class_2338 cablePos : eligible.path.cables()) {
                    CableRuntime runtime = cableRuntimeByPos.get(cablePos);
                    if (runtime != null) {
                        runtime.remainingCapacity = Math.max(0.0D, runtime.remainingCapacity - flow);
                        runtime.actualLoad += flow;
                    }
                }
                if (commitCallbacks) {
                    source.node.onDynamicEnergyTransferCheck(world, source.pos, eligible.sourceSide, DynamicEnergyGrade.EndpointRole.SOURCE, eligible.check);
                    sink.node.onDynamicEnergyTransferCheck(world, sink.pos, eligible.sinkSide, DynamicEnergyGrade.EndpointRole.SINK, eligible.check);
                }
            }

            // Only the first reason sticks; a sink left short by its routes is reported when no
            // capacity bottleneck was already set.
            if (remainingForSink > EPSILON && bottleneck.isBlank()) {
                bottleneck = "route capacity";
            }
        }

        return new AllocationPlan(available, requested, allocated, bottleneck, List.copyOf(gradeFailures), List.copyOf(environmentFailures), strongestActiveSourceGrade);
    }

    // Distributes supply band by band (requests pre-sorted by descending priority), splitting each band's share evenly
    // and redistributing leftovers until the band is satisfied or supply runs out.
    private static <T> void waterfill(
        double amount,
        List<T> sortedRequests,
        RequestAmount<T> requestedAmount,
        RequestPriority<T> priority,
        AllocationConsumer<T> consumer
    ) {
        // Negative supply is treated as none.
        double remainingSupply = Math.max(0.0D, amount);
        int index = 0;
        while (index < sortedRequests.size() && remainingSupply > EPSILON) {
            // Requests with the same priority as the current one form a band; the scan relies on
            // them being adjacent.
            int band = priority.priority(sortedRequests.get(index));
            List<MutableRequest<T>> bandRequests = new ArrayList<>();
            while (index < sortedRequests.size() && priority.priority(sortedRequests.get(index)) == band) {
                T request = sortedRequests.get(index++);
                double requested = Math.max(0.0D, requestedAmount.amount(request));
                // Zero or negative requests are left out of the band so they never take a share.
                if (requested > EPSILON) {
                    bandRequests.add(new MutableRequest<>(request, requested));
                }
            }

            while (!bandRequests.isEmpty() && remainingSupply > EPSILON) {
                // E.g. supply 6 among two requests of 5 gives 3 each and the band ends; supply 10
                // among 8 and 2 gives 5 and 2, then 3 more to the first.
                double share = remainingSupply / bandRequests.size();
                double usedThisRound = 0.0D;
                List<MutableRequest<T>> nextRound = new ArrayList<>();
                for (MutableRequest<T> request : bandRequests) {
                    double allocated = Math.min(request.remaining, share);
                    if (allocated > EPSILON) {
                        consumer.accept(request.value, allocated);
                        request.remaining -= allocated;
                        remainingSupply -= allocated;
                        usedThisRound += allocated;
                    }
                    if (request.remaining > EPSILON) {
                        nextRound.add(request);
                    }
                }
                // If every share fell at or below EPSILON nothing moved, so this stops an endless
                // loop and moves on to the next band with what is left.
                if (usedThisRound <= EPSILON) {
                    break;
                }
                bandRequests = nextRound;
            }
        }
    }

    /**
     * Turns each node with a storage into a NodeState, deriving its ports, priorities, budgets and
     * environment failures from the sides that touch loaded cable blocks.
     */
    private static List<NodeState> buildNodeStates(class_3218 world, Map<class_2338, DynamicEnergyNode> componentNodes) {
        List<NodeState> nodeStates = new ArrayList<>(componentNodes.size());
        for (Map.Entry<class_2338, DynamicEnergyNode> nodeEntry : componentNodes.entrySet()) {
            class_2338 pos = nodeEntry.getKey();
            DynamicEnergyNode node = nodeEntry.getValue();
            DynamicEnergyStorage storage = resolveStorage(node);
            // Nodes without any storage take no part in allocation.
            if (storage == null) {
                continue;
            }

            class_2350 facing = resolveFacing(world, pos);
            List<class_2338> outputPorts = new ArrayList<>();
            List<class_2338> inputPorts = new ArrayList<>();
            List<String> environmentFailures = new ArrayList<>();
            int sourcePriority = Integer.MIN_VALUE;
            int sinkPriority = Integer.MIN_VALUE;
            String sourcePortId = "";
            String sinkPortId = "";

            // Directions are walked in the fixed sortedDirections order, so the first side wins
            // priority ties.
            for (class_2350 direction : sortedDirections()) {
                class_2338 cablePos = pos.method_10093(direction);
                // Only sides touching a loaded cable block become ports.
                if (!isLoaded(world, cablePos) || !(world.method_8320(cablePos).method_26204() instanceof DynamicEnergyCableBlock)) {
                    continue;
                }

                OperatingEnvelope.Evaluation evaluation = node.getDynamicEnergyOperatingEnvelope(direction).evaluate(world, pos);
                // A side failing its envelope is reported and cannot send or receive, though other
                // sides still can.
                if (!evaluation.valid()) {
                    environmentFailures.add(describePos(pos) + " " + direction.method_10151() + " (" + evaluation.summary() + ")");
                    continue;
                }

                if (node.canExtractDynamicEnergy(direction)) {
                    // Ports are recorded as cable positions, not directions, because path search
                    // starts and ends on cables.
                    outputPorts.add(cablePos.method_10062());
                    int priority = node.getDynamicEnergyPriorityBand(direction, DynamicEnergyGrade.EndpointRole.SOURCE);
                    // The blank-id test makes the first output side count even when its priority
                    // equals Integer.MIN_VALUE.
                    if (priority > sourcePriority || sourcePortId.isBlank()) {
                        sourcePriority = priority;
                        sourcePortId = direction.method_10151();
                    }
                }
                if (node.canInsertDynamicEnergy(direction)) {
                    inputPorts.add(cablePos.method_10062());
                    int priority = node.getDynamicEnergyPriorityBand(direction, DynamicEnergyGrade.EndpointRole.SINK);
                    if (priority > sinkPriority || sinkPortId.isBlank()) {
                        sinkPriority = priority;
                        sinkPortId = direction.method_10151();
                    }
                }
            }

            // A node with no usable output side cannot send; otherwise sending is limited by both
            // stored energy and the remaining extract allowance this tick.
            double sendBudget = outputPorts.isEmpty() ? 0.0D : Math.min(storage.getStored(), storage.getRemainingExtractThisTick());
            // Receiving is limited by free space and the remaining insert allowance, e.g. capacity
            // 100, stored 70, allowance 50 gives 30.
            double receiveBudget = inputPorts.isEmpty() ? 0.0D : Math.min(storage.getCapacity() - storage.getStored(), storage.getRemainingInsertThisTick());
            nodeStates.add(new NodeState(
                pos.method_10062(),
                node,
                storage,
                Math.max(0.0D, storage.getDrive()),
                Math.max(0.0D, sendBudget),
                Math.max(0.0D, receiveBudget),
                List.copyOf(outputPorts),
                List.copyOf(inputPorts),
                facing,
                sourcePriority == Integer.MIN_VALUE ? 0 : sourcePriority,
                sinkPriority == Integer.MIN_VALUE ? 0 : sinkPriority,
                sourcePortId,
                sinkPortId,
                List.copyOf(environmentFailures)
            ));
        }
        return nodeStates;
    }

    /**
     * Returns the first non-null storage in sortedDirections order; the node uses that one storage
     * for all sides.
     */
    private static DynamicEnergyStorage resolveStorage(DynamicEnergyNode node) {
        for (class_2350 direction : sortedDirections()) {
            DynamicEnergyStorage storage = node.getDynamicEnergyStorage(direction);
            if (storage != null) {
                return storage;
            }
        }
        return null;
    }

    /**
     * Builds cable runtime entries sorted by the method_10063 long; the LinkedHashMap keeps that
     * order so summing, reporting and heat updates always visit cables alike.
     */
    private static Map<class_2338, CableRuntime> buildCableRuntime(
        class_3218 world,
        Map<class_2338, DynamicEnergyCableBlock> cables
    ) {
        Map<class_2338, CableRuntime> cableRuntime = new LinkedHashMap<>();
        cables.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.comparingLong(class_2338::method_10063)))
            .forEach(entry -> {
                // Each cable's envelope is evaluated at its own position once per solve.
                OperatingEnvelope.Evaluation evaluation = entry.getValue().getOperatingEnvelope().evaluate(world, entry.getKey());
                cableRuntime.put(
                    entry.getKey(),
                    new CableRuntime(entry.getKey(), entry.getValue(), evaluation.valid(), evaluation.summary())
                );
            });
        return cableRuntime;
    }

    /**
     * Works out which sides of source and sink face the route's end cables and evaluates grade
     * compatibility along the cables between them.
     */
    private static DynamicEnergyGrade.TransferCheck evaluateTransferCheck(
        NodeState source,
        NodeState sink,
        CablePath path,
        Map<class_2338, CableRuntime> cableRuntimeByPos,
        boolean activeAttempt
    ) {
        // The first path cable is adjacent to the source and the last to the sink, because path
        // search starts on source ports and ends on sink ports.
        class_2350 sourceSide = resolveDirectionToward(source.pos, path.firstCable());
        class_2350 sinkSide = resolveDirectionToward(sink.pos, path.lastCable());
        DynamicEnergyGrade.OutputProfile outputProfile = source.node.getDynamicEnergyOutputGradeProfile(sourceSide);
        DynamicEnergyGrade.InputProfile inputProfile = sink.node.getDynamicEnergyInputGradeProfile(sinkSide);
        // Nodes reporting no profile are given grade F defaults so the grade evaluation always
        // gets a profile.
        if (outputProfile == null) {
            outputProfile = new DynamicEnergyGrade.OutputProfile(DynamicEnergyGrade.F, DynamicEnergyGrade.OutputMode.RAW);
        }
        if (inputProfile == null) {
            inputProfile = new DynamicEnergyGrade.InputProfile(
                DynamicEnergyGrade.F,
                DynamicEnergyGrade.F,
                false,
                DynamicEnergyGrade.OverloadProfile.DEFAULT_MACHINE
            );
        }

        List<DynamicEnergyGrade> cableGrades = new ArrayList<>();
        // Cable grades are gathered in route order from source to sink.
        for (class_2338 cablePos : path.cables()) {
            CableRuntime runtime = cableRuntimeByPos.get(cablePos);
            if (runtime != null) {
                cableGrades.add(runtime.cable.getGrade());
            }
        }
        return activeAttempt
            ? DynamicEnergyGrade.evaluateActiveTransfer(outputProfile, inputProfile, cableGrades)
            : DynamicEnergyGrade.evaluateIdleCompatibility(outputProfile, inputProfile, cableGrades);
    }

    /**
     * Highest emitted grade over the node's output sides, or null when it has no outputs or none
     * report a profile.
     */
    private static DynamicEnergyGrade strongestOutputGrade(NodeState nodeState) {
        DynamicEnergyGrade strongest = null;
        for (class_2338 outputPort : nodeState.outputPorts) {
            class_2350 direction = resolveDirectionToward(nodeState.pos, outputPort);
            DynamicEnergyGrade.OutputProfile profile = nodeState.node.getDynamicEnergyOutputGradeProfile(direction);
            if (profile != null) {
                strongest = maxGrade(strongest, profile.emittedGrade());
            }
        }
        return strongest;
    }

    /**
     * Lowest maximum input grade over the node's input sides, or null when none apply.
     */
    private static DynamicEnergyGrade weakestInputGrade(NodeState nodeState) {
        DynamicEnergyGrade weakest = null;
        for (class_2338 inputPort : nodeState.inputPorts) {
            class_2350 direction = resolveDirectionToward(nodeState.pos, inputPort);
            DynamicEnergyGrade.InputProfile profile = nodeState.node.getDynamicEnergyInputGradeProfile(direction);
            if (profile != null) {
                weakest = minGrade(weakest, profile.maxInputGrade());
            }
        }
        return weakest;
    }

    /**
     * Null-tolerant maximum; ties return left.
     */
    private static DynamicEnergyGrade maxGrade(DynamicEnergyGrade left, DynamicEnergyGrade right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left.compareTo(right) >= 0 ? left : right;
    }

    /**
     * Null-tolerant minimum; ties return left.
     */
    private static DynamicEnergyGrade minGrade(DynamicEnergyGrade left, DynamicEnergyGrade right) {
        if (left == null) {
            return right;
        }
        if (right == null) {
            return left;
        }
        return left.compareTo(right) <= 0 ? left : right;
    }

    /**
     * Flags each cable on the route whose grade is below the grade being transferred; a null
     * transfer grade flags nothing.
     */
    private static void markCableGradeViolations(
        CablePath path,
        Map<class_2338, CableRuntime> cableRuntimeByPos,
        DynamicEnergyGrade transferGrade
    ) {
        if (transferGrade == null) {
            return;
        }
        for (class_2338 cablePos : path.cables()) {
            CableRuntime runtime = cableRuntimeByPos.get(cablePos);
            if (runtime != null && transferGrade.higherThan(runtime.cable.getGrade())) {
                runtime.gradeViolation = true;
            }
        }
    }

    // Breadth-first search over active cables from any source port to the nearest sink port.
    private static CablePath findShortestPath(
        Map<class_2338, List<class_2338>> cableNeighbors,
        List<class_2338> sourcePorts,
        List<class_2338> sinkPorts,
        Map<class_2338, CableRuntime> cableRuntimeByPos
    ) {
        // Multi-source search: all usable source ports start at distance zero, and the previous
        // map doubles as the visited set.
        Set<class_2338> sinks = new HashSet<>(sinkPorts);
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        Map<class_2338, class_2338> previous = new HashMap<>();

        // Sorting start cables and neighbours by the method_10063 long makes the chosen path the
        // same on every run among paths of equal length.
        List<class_2338> sortedSources = sourcePorts.stream()
            .filter(pos -> activeCable(cableRuntimeByPos, pos))
            .sorted(Comparator.comparingLong(class_2338::method_10063))
            .toList();
        for (class_2338 sourcePort : sortedSources) {
            queue.add(sourcePort);
            // Start cables map to null, which ends reconstructPath.
            previous.put(sourcePort, null);
        }

        class_2338 terminal = null;
        while (!queue.isEmpty()) {
            class_2338 current = queue.removeFirst();
            // The test runs on dequeue, so when one cable touches both endpoints the route is that
            // single cable.
            if (sinks.contains(current)) {
                terminal = current;
                break;
            }

            List<class_2338> neighbors = cableNeighbors.getOrDefault(current, List.of()).stream()
                .filter(pos -> activeCable(cableRuntimeByPos, pos))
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

        // No sink port is reachable through usable cables, or no source port is usable.
        if (terminal == null) {
            return null;
        }

        List<class_2338> path = reconstructPath(terminal, previous);
        return new CablePath(path);
    }

    /**
     * A cable is usable when it exists in this solve, passes its envelope and still has capacity
     * above EPSILON.
     */
    private static boolean activeCable(Map<class_2338, CableRuntime> cableRuntimeByPos, class_2338 pos) {
        CableRuntime runtime = cableRuntimeByPos.get(pos);
        return runtime != null && runtime.environmentValid && runtime.remainingCapacity > EPSILON;
    }

    /**
     * Follows previous links from the sink-side cable back to a start cable, then reverses so the
     * list runs source to sink.
     */
    private static List<class_2338> reconstructPath(class_2338 terminal, Map<class_2338, class_2338> previous) {
        List<class_2338> path = new ArrayList<>();
        class_2338 current = terminal;
        while (current != null) {
            path.add(current.method_10062());
            current = previous.get(current);
        }
        Collections.reverse(path);
        return List.copyOf(path);
    }

    /**
     * Runs once per solved tick over that network's cables; cables outside the ticked network keep
     * their heat unchanged.
     */
    private static void updateOverloadState(class_3218 world, Collection<CableRuntime> cableRuntime) {
        for (CableRuntime runtime : cableRuntime) {
            OverloadKey key = new OverloadKey(world.method_27983().method_29177(), runtime.pos);
            // E.g. capacity 100 with margin 1.5 is overloaded above 150 load; a grade violation
            // counts as overload at any load.
            boolean overloaded = runtime.actualLoad > runtime.cable.getCapacity() * runtime.cable.getOverloadMargin()
                || runtime.gradeViolation;
            // Only burn-type cables gain heat; an overloaded cable of another behaviour cools like
            // an idle one.
            if (overloaded && runtime.cable.getOverloadBehavior() == DynamicEnergyCableBlock.OverloadBehavior.BURN) {
                double heat = OVERLOAD_HEAT.getOrDefault(key, 0.0D) + OVERLOAD_HEAT_PER_TICK;
                if (heat >= OVERLOAD_BURN_THRESHOLD) {
                    // Heat is cleared before burning so a later cable at the same position starts
                    // cold.
                    OVERLOAD_HEAT.remove(key);
                    burnCable(world, runtime.pos);
                } else {
                    OVERLOAD_HEAT.put(key, heat);
                }
            } else {
                double cooled = Math.max(0.0D, OVERLOAD_HEAT.getOrDefault(key, 0.0D) - OVERLOAD_COOL_PER_TICK);
                if (cooled <= EPSILON) {
                    OVERLOAD_HEAT.remove(key);
                } else {
                    OVERLOAD_HEAT.put(key, cooled);
                }
            }
        }
    }

    /**
     * Removes the cable block with method_22352 and then places field_10036's default state when
     * method_26184 allows it at that spot.
     */
    private static void burnCable(class_3218 world, class_2338 cablePos) {
        world.method_22352(cablePos, false);
        if (class_2246.field_10036.method_9564().method_26184(world, cablePos)) {
            world.method_8652(cablePos, class_2246.field_10036.method_9564(), 3);
        }
    }

    /**
     * Only this world's markers from earlier ticks are removed; other worlds are pruned on their
     * own calls.
     */
    private static void pruneSolvedMarkers(class_2960 worldId, long currentTick) {
        SOLVED_TICKS.entrySet().removeIf(entry -> entry.getKey().worldId().equals(worldId) && entry.getValue() < currentTick);
    }

    /**
     * Every cable and node position gets this tick's marker, so a tick request from any member
     * returns early.
     */
    private static void markSolved(class_2960 worldId, long tick, Component component) {
        for (class_2338 cablePos : component.cables().keySet()) {
            SOLVED_TICKS.put(new PositionKey(worldId, cablePos), tick);
        }
        for (class_2338 nodePos : component.nodes().keySet()) {
            SOLVED_TICKS.put(new PositionKey(worldId, nodePos), tick);
        }
    }

    /**
     * Looks up the cached network for origin, first by direct key, then by scanning this world's
     * cached networks, and finally discovers and caches it.
     */
    private static Component getCachedComponent(class_3218 world, class_2338 origin) {
        class_2960 worldId = world.method_27983().method_29177();
        PositionKey originKey = new PositionKey(worldId, origin.method_10062());
        Component cached = COMPONENT_CACHE.get(new ComponentKey(worldId, origin.method_10062()));
        // The membership test guards against a cached entry whose network no longer lists origin.
        if (cached != null && (cached.nodes().containsKey(origin) || cached.cables().containsKey(origin))) {
            return cached;
        }

        for (Component component : COMPONENT_CACHE.values()) {
            if (component.worldId().equals(worldId)
                && (component.nodes().containsKey(originKey.pos()) || component.cables().containsKey(originKey.pos()))) {
                return component;
            }
        }

        // An empty discovery registers no keys, so the walk repeats on each call for such a
        // position.
        Component discovered = discoverComponent(world, origin);
        for (class_2338 nodePos : discovered.nodes().keySet()) {
            COMPONENT_CACHE.put(new ComponentKey(worldId, nodePos), discovered);
        }
        for (class_2338 cablePos : discovered.cables().keySet()) {
            COMPONENT_CACHE.put(new ComponentKey(worldId, cablePos), discovered);
        }
        return discovered;
    }

    /**
     * Breadth-first walk over loaded cable blocks from origin, collecting cables, adjacent nodes
     * that accept a connection, and cable-to-cable links.
     */
    private static Component discoverComponent(class_3218 world, class_2338 origin) {
        class_2960 worldId = world.method_27983().method_29177();
        Map<class_2338, DynamicEnergyNode> nodes = new LinkedHashMap<>();
        Map<class_2338, DynamicEnergyCableBlock> cables = new LinkedHashMap<>();
        Map<class_2338, Set<class_2338>> cableNeighbors = new LinkedHashMap<>();
        ArrayDeque<class_2338> queue = new ArrayDeque<>();
        Set<class_2338> seenCables = new HashSet<>();

        // A node origin is included even if none of its sides lead to cables; its connectable
        // sides seed the walk.
        DynamicEnergyNode originNode = resolveNode(world, origin);
        if (originNode != null) {
            nodes.put(origin.method_10062(), originNode);
            for (class_2350 direction : sortedDirections()) {
                if (!originNode.canConnectDynamicEnergy(direction)) {
                    continue;
                }
                class_2338 adjacent = origin.method_10093(direction);
                if (isCable(world, adjacent)) {
                    queue.add(adjacent.method_10062());
                }
            }
        }
        // A cable origin seeds the walk directly; a position that is neither yields an empty
        // network.
        if (isCable(world, origin)) {
            queue.add(origin.method_10062());
        }

        // Either limit ends the walk early, leaving unvisited cables out of the network.
        while (!queue.isEmpty() && cables.size() < MAX_CABLES_PER_COMPONENT && nodes.size() < MAX_NODES_PER_COMPONENT) {
            class_2338 cablePos = queue.removeFirst();
            // Unloaded positions are marked seen here and never become part of the network.
            if (!seenCables.add(cablePos) || !isLoaded(world, cablePos)) {
                continue;
            }
            if (!(world.method_8320(cablePos).method_26204() instanceof DynamicEnergyCableBlock cable)) {
                continue;
            }

            class_2338 immutableCablePos = cablePos.method_10062();
            cables.put(immutableCablePos, cable);
            for (class_2350 direction : sortedDirections()) {
                class_2338 neighborPos = immutableCablePos.method_10093(direction);
                if (!isLoaded(world, neighborPos)) {
                    continue;
                }

                // Cable links are recorded even when the neighbour is never visited, so the
                // adjacency map may name cables outside the cables map.
                if (world.method_8320(neighborPos).method_26204() instanceof DynamicEnergyCableBlock) {
                    cableNeighbors.computeIfAbsent(immutableCablePos, ignored -> new LinkedHashSet<>()).add(neighborPos.method_10062());
                    if (!seenCables.contains(neighborPos)) {
                        queue.add(neighborPos.method_10062());
                    }
                    continue;
                }

                DynamicEnergyNode neighborNode = resolveNode(world, neighborPos);
                // putIfAbsent keeps the first node object found when several cables touch the same
                // node.
                if (neighborNode != null && neighborNode.canConnectDynamicEnergy(direction.method_10153())) {
                    nodes.putIfAbsent(neighborPos.method_10062(), neighborNode);
                }
            }
        }

        // Adjacency lists are sorted by the method_10063 long; Map.copyOf below does not keep
        // order, which is why consumers sort again.
        Map<class_2338, List<class_2338>> immutableNeighbors = new LinkedHashMap<>();
        cableNeighbors.entrySet().stream()
            .sorted(Map.Entry.comparingByKey(Comparator.comparingLong(class_2338::method_10063)))
            .forEach(entry -> {
                immutableNeighbors.put(entry.getKey(), entry.getValue().stream()
                    .sorted(Comparator.comparingLong(class_2338::method_10063))
                    .toList());
            });

        // Id is the world id, a colon, then the lowest node position long, or the lowest cable
        // long when there are no nodes, e.g. nodes at 42 and 17 give ":17" after the world id.
        String networkId = worldId + ":" + nodes.keySet().stream()
            .mapToLong(class_2338::method_10063)
            .min()
            .orElseGet(() -> cables.keySet().stream().mapToLong(class_2338::method_10063).min().orElse(0L));
        return new Component(worldId, networkId, Map.copyOf(nodes), Map.copyOf(cables), Map.copyOf(immutableNeighbors));
    }

    /**
     * Returns the block entity at pos when it is a DynamicEnergyNode; unloaded positions give null
     * without touching the world.
     */
    private static DynamicEnergyNode resolveNode(class_3218 world, class_2338 pos) {
        if (!isLoaded(world, pos)) {
            return null;
        }
        class_2586 blockEntity = world.method_8321(pos);
        return blockEntity instanceof DynamicEnergyNode node ? node : null;
    }

    /**
     * Reads the field_12481 property from the block state when present; otherwise, or when
     * unloaded, falls back to field_11043.
     */
    private static class_2350 resolveFacing(class_3218 world, class_2338 pos) {
        if (!isLoaded(world, pos)) {
            return class_2350.field_11043;
        }
        if (world.method_8320(pos).method_28498(class_2741.field_12481)) {
            return world.method_8320(pos).method_11654(class_2741.field_12481);
        }
        return class_2350.field_11043;
    }

    private static boolean isCable(class_3218 world, class_2338 pos) {
        return isLoaded(world, pos) && world.method_8320(pos).method_26204() instanceof DynamicEnergyCableBlock;
    }

    /**
     * Tests whether the column holding pos is loaded, using x and z shifted right by 4, i.e.
     * divided by 16 rounding down.
     */
    private static boolean isLoaded(class_3218 world, class_2338 pos) {
        return world.method_8393(pos.method_10263() >> 4, pos.method_10260() >> 4);
    }

    /**
     * Maps the offset between two positions to a direction through method_50026, falling back to
     * field_11043 when that yields null.
     */
    private static class_2350 resolveDirectionToward(class_2338 origin, class_2338 adjacent) {
        int offsetX = adjacent.method_10263() - origin.method_10263();
        int offsetY = adjacent.method_10264() - origin.method_10264();
        int offsetZ = adjacent.method_10260() - origin.method_10260();
        class_2350 direction = class_2350.method_50026(offsetX, offsetY, offsetZ);
        return direction == null ? class_2350.field_11043 : direction;
    }

    /**
     * Fixed direction order used wherever a first match or tie-break must be the same on every
     * run.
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
     * Labels a position with its block id from class_7923.field_41175 and coordinates; unloaded
     * positions get coordinates only.
     */
    private static String describeEndpoint(class_3218 world, class_2338 pos) {
        if (!isLoaded(world, pos)) {
            return describePos(pos);
        }
        class_2960 blockId = class_7923.field_41175.method_10221(world.method_8320(pos).method_26204());
        return blockId + " @ " + pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
    }

    private static String describePos(class_2338 pos) {
        return pos.method_10263() + ", " + pos.method_10264() + ", " + pos.method_10260();
    }

    private static String displayGrade(DynamicEnergyGrade grade) {
        return grade == null ? "" : grade.displayString();
    }

    /**
     * Keeps the first max lines in insertion order as an immutable list.
     */
    private static List<String> limitLines(LinkedHashSet<String> lines, int max) {
        List<String> limited = new ArrayList<>(Math.min(lines.size(), max));
        for (String line : lines) {
            limited.add(line);
            if (limited.size() >= max) {
                break;
            }
        }
        return List.copyOf(limited);
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator on every system, e.g. 12.5 prints as
     * 12.500.
     */
    private static String format(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    /**
     * Mutable per-solve view of one node; budgets shrink and incoming/outgoing grow as flows are
     * planned, and tickComponent applies the totals afterwards.
     */
    private static final class NodeState {
        private final class_2338 pos;
        private final DynamicEnergyNode node;
        private final DynamicEnergyStorage storage;
        private final double drive;
        /**
         * Cached method_10063 long used as the position tie-break in sorts.
         */
        private final long posLong;
        private final List<class_2338> outputPorts;
        private final List<class_2338> inputPorts;
        private final class_2350 facing;
        private final int sourcePriority;
        private final int sinkPriority;
        private final String sourcePortId;
        private final String sinkPortId;
        private final List<String> environmentFailures;
        /**
         * Filled per sink during route checking with the sources it may legally draw from.
         */
        private final List<EligibleSource> eligibleSources = new ArrayList<>();
        /**
         * What the node can still send this solve; reduced by each planned flow.
         */
        private double sendBudget;
        private double receiveBudget;
        /**
         * This sink's waterfilled share of the allocatable total, which caps what it draws from
         * sources.
         */
        private double allocatedRequest;
        /**
         * incoming and outgoing sum all flows planned for this node and become its net storage
         * change.
         */
        private double incoming;
        private double outgoing;

        private NodeState(
            class_2338 pos,
            DynamicEnergyNode node,
            DynamicEnergyStorage storage,
            double drive,
            double sendBudget,
            double receiveBudget,
            List<class_2338> outputPorts,
            List<class_2338> inputPorts,
            class_2350 facing,
            int sourcePriority,
            int sinkPriority,
            String sourcePortId,
            String sinkPortId,
            List<String> environmentFailures
        ) {
            this.pos = pos;
            this.node = node;
            this.storage = storage;
            this.drive = drive;
            this.sendBudget = sendBudget;
            this.receiveBudget = receiveBudget;
            this.outputPorts = outputPorts;
            this.inputPorts = inputPorts;
            this.facing = facing;
            this.sourcePriority = sourcePriority;
            this.sinkPriority = sinkPriority;
            this.sourcePortId = sourcePortId;
            this.sinkPortId = sinkPortId;
            this.environmentFailures = environmentFailures;
            this.posLong = pos.method_10063();
        }

        /**
         * A node offers only with budget above EPSILON and at least one output port.
         */
        private boolean canOffer() {
            return sendBudget > EPSILON && !outputPorts.isEmpty();
        }

        /**
         * A node requests only with room above EPSILON and at least one input port.
         */
        private boolean canRequest() {
            return receiveBudget > EPSILON && !inputPorts.isEmpty();
        }

        private int sourcePriority() {
            return sourcePriority;
        }

        private int sinkPriority() {
            return sinkPriority;
        }

        private String sourcePortId() {
            return sourcePortId;
        }

        private String sinkPortId() {
            return sinkPortId;
        }

        private long posLong() {
            return posLong;
        }
    }

    /**
     * Per-solve state of one cable: its usability, capacity left for further routes, load carried
     * this tick, and whether a higher-grade transfer was attempted through it.
     */
    private static final class CableRuntime {
        private final class_2338 pos;
        private final DynamicEnergyCableBlock cable;
        private final boolean environmentValid;
        private final String environmentReason;
        private double remainingCapacity;
        private double actualLoad;
        private boolean gradeViolation;

        private CableRuntime(class_2338 pos, DynamicEnergyCableBlock cable, boolean environmentValid, String environmentReason) {
            this.pos = pos;
            this.cable = cable;
            this.environmentValid = environmentValid;
            this.environmentReason = environmentReason;
            // Disabled cables start with no capacity, which keeps them out of paths and out of the
            // capacity total.
            this.remainingCapacity = environmentValid ? cable.getCapacity() : 0.0D;
        }
    }

    /**
     * Cached snapshot of one network; its maps are immutable copies shared by every member
     * position's cache key.
     */
    private record Component(
        class_2960 worldId,
        String networkId,
        Map<class_2338, DynamicEnergyNode> nodes,
        Map<class_2338, DynamicEnergyCableBlock> cables,
        Map<class_2338, List<class_2338>> cableNeighbors
    ) {
        /**
         * Returns adjacency restricted to usable cables on both ends, so path search cannot step
         * onto disabled or full cables.
         */
        private Map<class_2338, List<class_2338>> activeCableNeighbors(Map<class_2338, CableRuntime> cableRuntimeByPos) {
            Map<class_2338, List<class_2338>> active = new LinkedHashMap<>();
            for (Map.Entry<class_2338, List<class_2338>> entry : cableNeighbors.entrySet()) {
                if (!activeCable(cableRuntimeByPos, entry.getKey())) {
                    continue;
                }
                List<class_2338> neighbors = entry.getValue().stream()
                    .filter(pos -> activeCable(cableRuntimeByPos, pos))
                    .sorted(Comparator.comparingLong(class_2338::method_10063))
                    .toList();
                active.put(entry.getKey(), neighbors);
            }
            return active;
        }
    }

    /**
     * Ordered cables from the source side to the sink side; findShortestPath always returns at
     * least one cable.
     */
    private record CablePath(List<class_2338> cables) {
        private class_2338 firstCable() {
            return cables.get(0);
        }

        private class_2338 lastCable() {
            return cables.get(cables.size() - 1);
        }

        /**
         * Tightest remaining capacity along the route, e.g. 100, 40 and 70 give 40; a cable
         * missing from the runtime map, or an empty route, gives zero.
         */
        private double remainingCapacity(Map<class_2338, CableRuntime> cableRuntimeByPos) {
            double capacity = Double.POSITIVE_INFINITY;
            for (class_2338 cablePos : cables) {
                CableRuntime runtime = cableRuntimeByPos.get(cablePos);
                if (runtime == null) {
                    return 0.0D;
                }
                capacity = Math.min(capacity, runtime.remainingCapacity);
            }
            return capacity == Double.POSITIVE_INFINITY ? 0.0D : capacity;
        }
    }

    /**
     * A legal source for one sink, holding the route and check so flow and callbacks reuse them.
     */
    private record EligibleSource(
        NodeState source,
        CablePath path,
        DynamicEnergyGrade.TransferCheck check,
        class_2350 sourceSide,
        class_2350 sinkSide
    ) {
    }

    /**
     * Totals and diagnostics from one allocation, shared by ticking and analysis.
     */
    private record AllocationPlan(
        double available,
        double requested,
        double allocated,
        String bottleneck,
        List<String> gradeFailures,
        List<String> environmentFailures,
        DynamicEnergyGrade strongestActiveSourceGrade
    ) {
    }

    /**
     * Lets waterfill read amounts from either NodeState or TestRequest.
     */
    private interface RequestAmount<T> {
        double amount(T request);
    }

    private interface RequestPriority<T> {
        int priority(T request);
    }

    /**
     * Receives each share waterfill hands out; a request can be called several times across
     * rounds.
     */
    private interface AllocationConsumer<T> {
        void accept(T request, double amount);
    }

    /**
     * Tracks how much of one request is still unmet during a waterfill band.
     */
    private static final class MutableRequest<T> {
        private final T value;
        private double remaining;

        private MutableRequest(T value, double remaining) {
            this.value = value;
            this.remaining = remaining;
        }
    }

    private record TestRequest(String id, double amount, int priority) {
    }

    /**
     * World-scoped position key for solved markers; records compare by world id and position.
     */
    private record PositionKey(class_2960 worldId, class_2338 pos) {
    }

    /**
     * World-scoped key under which each member position maps to its network.
     */
    private record ComponentKey(class_2960 worldId, class_2338 origin) {
    }

    /**
     * World-scoped key for a cable's overload heat.
     */
    private record OverloadKey(class_2960 worldId, class_2338 pos) {
    }
}
