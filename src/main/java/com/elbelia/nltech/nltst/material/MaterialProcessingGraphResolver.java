/*
 * Builds a breadth-first graph of processing states, each a material id paired with a processing
 * form, that can be reached by running loaded machine processes. buildGraph takes visits from a
 * FIFO queue and asks resolveMachineStepCandidates for every "material_processor" process whose
 * single material-source input matches the visited state. Each accepted output becomes a state one
 * machine step deeper. resolveGraphOutputs produces those output states by merging
 * registry-resolved outputs with explicit item or tag outputs, keyed by state. Machines,
 * processes, candidates, outputs and steps are all sorted by fixed comparators, and the records at
 * the end carry the result.
 */
package com.elbelia.nltech.nltst.material;

import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineMaterialProfile;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public final class MaterialProcessingGraphResolver {
    /**
     * Used by the three-argument buildGraph; buildGraph raises any value below 1 to 1.
     */
    public static final int DEFAULT_MAX_MACHINE_STEPS = 4;

    private MaterialProcessingGraphResolver() {
    }

    @Nullable
    public static ProcessingState resolveProcessingState(class_1799 stack) {
        NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(stack);
        if (manifestation == null) {
            return null;
        }

        NltstMaterialRegistry.ProcessingForm form = NltstMaterialRegistry.ProcessingForm.fromManifestationType(manifestation.type());
        return form == null ? null : new ProcessingState(manifestation.materialId(), form);
    }

    @Nullable
    public static ProcessingGraph buildGraph(class_1799 stack, int maxMachineSteps) {
        ProcessingState state = resolveProcessingState(stack);
        if (state == null) {
            return null;
        }

        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(state.materialId());
        return material == null ? null : buildGraph(material, state.form(), maxMachineSteps);
    }

    /**
     * Uses DEFAULT_MAX_MACHINE_STEPS and no cutoff forms.
     */
    public static ProcessingGraph buildGraph(
            NltstMaterialRegistry.CompiledMaterial material,
            NltstMaterialRegistry.ProcessingForm startForm
    ) {
        return buildGraph(material, startForm, DEFAULT_MAX_MACHINE_STEPS);
    }

    public static ProcessingGraph buildGraph(
            NltstMaterialRegistry.CompiledMaterial material,
            NltstMaterialRegistry.ProcessingForm startForm,
            int maxMachineSteps
    ) {
        return buildGraph(material, startForm, maxMachineSteps, Set.of());
    }

    /**
     * States whose form is in terminalForms are recorded but never expanded, so the search stops
     * there.
     */
    public static ProcessingGraph buildGraph(
            NltstMaterialRegistry.CompiledMaterial material,
            NltstMaterialRegistry.ProcessingForm startForm,
            int maxMachineSteps,
            Set<NltstMaterialRegistry.ProcessingForm> terminalForms
    ) {
        // A cap of 0 or -3 becomes 1, so the start state can always expand at least once.
        int cappedSteps = Math.max(1, maxMachineSteps);
        ProcessingState startState = new ProcessingState(material.id(), startForm);
        // A null set is treated as empty; Set.copyOf throws if the set itself contains null.
        Set<NltstMaterialRegistry.ProcessingForm> cutoffForms = terminalForms == null ? Set.of() : Set.copyOf(terminalForms);

        // Holds the depth at which each state was first discovered; the FIFO queue makes that its
        // shallowest depth, and LinkedHashMap keeps discovery order.
        Map<ProcessingState, Integer> stateDepths = new LinkedHashMap<>();
        Map<ProcessingState, List<MachineStep>> outgoingSteps = new LinkedHashMap<>();
        // States that had candidate steps but sat at the depth cap, so the graph may continue past
        // them.
        Set<ProcessingState> truncatedStates = new LinkedHashSet<>();
        Deque<StateVisit> pending = new ArrayDeque<>();
        List<MachineStep> machineSteps = new ArrayList<>();

        // The start state is registered at depth 0 with an empty step list, so it appears in the
        // graph and becomes terminal when nothing expands it.
        stateDepths.put(startState, 0);
        outgoingSteps.put(startState, new ArrayList<>());
        pending.addLast(new StateVisit(startState, 0));

        while (!pending.isEmpty()) {
            StateVisit visit = pending.removeFirst();
            NltstMaterialRegistry.CompiledMaterial sourceMaterial = NltstMaterialRegistry.get(visit.state().materialId());
            // A state whose material is not registered gets no steps and so ends up terminal
            // rather than truncated.
            if (sourceMaterial == null) {
                continue;
            }
            // Cutoff forms are tested after the material lookup; a start state with a cutoff form
            // yields a one-state graph.
            if (cutoffForms.contains(visit.state().form())) {
                continue;
            }

            List<MachineStepCandidate> candidates = resolveMachineStepCandidates(sourceMaterial, visit.state().form());
            // With no candidates the state is a dead end, so it is terminal but not truncated.
            if (candidates.isEmpty()) {
                continue;
            }
            // The cap is checked only after candidates exist, so only states that could have
            // continued are marked truncated. With a cap of 4, a depth-3 state still expands into
            // depth-4 states, and a depth-4 state with candidates is truncated.
            if (visit.machineDepth() >= cappedSteps) {
                truncatedStates.add(visit.state());
                continue;
            }

            // The entry normally exists already, from the start setup or an earlier putIfAbsent.
            List<MachineStep> stepsForState = outgoingSteps.computeIfAbsent(visit.state(), ignored -> new ArrayList<>());
            for (MachineStepCandidate candidate : candidates) {
                List<StateOutput> acceptedOutputs = new ArrayList<>();
                for (StateOutput output : candidate.outputs()) {
                    int targetDepth = visit.machineDepth() + 1;
                    Integer seenDepth = stateDepths.get(output.state());
                    // An output already seen at a shallower depth is dropped, which removes edges
                    // back to earlier layers and so breaks cycles. For A to B to A, A sits at 0
                    // and the step from B targets 2, so it is dropped. A sibling at the same depth
                    // is kept as an edge.
                    if (seenDepth != null && seenDepth < targetDepth) {
                        continue;
                    }

                    acceptedOutputs.add(output);
                    // Only the first discovery queues a visit, so each state is expanded at most
                    // once.
                    if (seenDepth == null) {
                        stateDepths.put(output.state(), targetDepth);
                        outgoingSteps.putIfAbsent(output.state(), new ArrayList<>());
                        pending.addLast(new StateVisit(output.state(), targetDepth));
                    }
                }

                // A candidate whose outputs were all dropped as back-edges produces no step.
                if (acceptedOutputs.isEmpty()) {
                    continue;
                }

                MachineStep step = new MachineStep(
                        visit.state(),
                        candidate.machineId(),
                        candidate.processId(),
                        visit.machineDepth(),
                        List.copyOf(acceptedOutputs),
                        candidate.requiresExtraInputs()
                );
                stepsForState.add(step);
                machineSteps.add(step);
            }
        }

        // Steps are re-sorted by source depth, source state key, machine and process, because
        // discovery order mixes them.
        for (List<MachineStep> stepsForState : outgoingSteps.values()) {
            stepsForState.sort(machineStepComparator());
        }
        machineSteps.sort(machineStepComparator());

        Set<ProcessingState> terminalStates = new LinkedHashSet<>();
        List<Map.Entry<ProcessingState, Integer>> orderedStates = new ArrayList<>(stateDepths.entrySet());
        // Terminal states are listed by depth, then by the materialId|form key.
        orderedStates.sort(Comparator.<Map.Entry<ProcessingState, Integer>>comparingInt(Map.Entry::getValue)
                .thenComparing(entry -> stateSortKey(entry.getKey())));
        for (Map.Entry<ProcessingState, Integer> entry : orderedStates) {
            ProcessingState state = entry.getKey();
            List<MachineStep> steps = outgoingSteps.getOrDefault(state, List.of());
            // Truncated states never receive steps, so they also count as terminal here.
            if (steps.isEmpty() || truncatedStates.contains(state)) {
                terminalStates.add(state);
            }
        }

        // The graph holds copies wrapped as unmodifiable, so later changes to the working maps
        // cannot reach it.
        return new ProcessingGraph(
                startState,
                Collections.unmodifiableMap(new LinkedHashMap<>(stateDepths)),
                List.copyOf(machineSteps),
                Collections.unmodifiableSet(new LinkedHashSet<>(terminalStates)),
                Collections.unmodifiableSet(new LinkedHashSet<>(truncatedStates))
        );
    }

    /**
     * Returns an empty list when the material id is not registered.
     */
    public static List<ResolvedMachineOutput> resolveResolvedMachineOutputs(
            GenericMachineBlockEntity.MachineDefinition machineDefinition,
            GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            class_2960 sourceMaterialId
    ) {
        NltstMaterialRegistry.CompiledMaterial sourceMaterial = NltstMaterialRegistry.get(sourceMaterialId);
        if (sourceMaterial == null) {
            return List.of();
        }
        return resolveResolvedMachineOutputs(machineDefinition, processDefinition, sourceMaterial);
    }

    public static List<ResolvedMachineOutput> resolveResolvedMachineOutputs(
            GenericMachineBlockEntity.MachineDefinition machineDefinition,
            GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            NltstMaterialRegistry.CompiledMaterial sourceMaterial
    ) {
        List<ResolvedMachineOutput> resolved = new ArrayList<>();
        // Each resolved item output asks the registry for the legal outputs of the machine's
        // processor mode and grade, narrowed to the requested form when one is given.
        for (GenericMachineMaterialProfile.ResolvedItemOutputDefinition resolvedItemOutput : processDefinition.resolvedItemOutputs()) {
            List<NltstMaterialRegistry.ResolvedProcessingOutput> candidateOutputs;
            if (resolvedItemOutput.requestedForm() == null) {
                candidateOutputs = NltstMaterialRegistry.resolveLegalProcessingOutputs(
                        sourceMaterial,
                        machineDefinition.processorMode(),
                        machineDefinition.processGrade()
                );
            } else {
                candidateOutputs = NltstMaterialRegistry.resolveLegalProcessingOutputs(
                        sourceMaterial,
                        machineDefinition.processorMode(),
                        machineDefinition.processGrade(),
                        resolvedItemOutput.requestedForm()
                );
            }

            // A non-negative outputIndex selects one candidate. With three candidates, index 1
            // takes the second and index 3 adds nothing; a negative index takes all of them.
            if (resolvedItemOutput.outputIndex() >= 0) {
                if (resolvedItemOutput.outputIndex() < candidateOutputs.size()) {
                    resolved.add(new ResolvedMachineOutput(
                            resolvedItemOutput.slotRole(),
                            candidateOutputs.get(resolvedItemOutput.outputIndex())
                    ));
                }
                continue;
            }

            for (NltstMaterialRegistry.ResolvedProcessingOutput output : candidateOutputs) {
                resolved.add(new ResolvedMachineOutput(resolvedItemOutput.slotRole(), output));
            }
        }

        // Sorted by slot role priority, then by state key, then by ascending chance.
        resolved.sort(resolvedMachineOutputComparator());
        return List.copyOf(resolved);
    }

    /**
     * Reads every loaded machine definition on each call and sorts them by machine id and
     * processor mode, so candidate order does not follow registry map order.
     */
    private static List<MachineStepCandidate> resolveMachineStepCandidates(
            NltstMaterialRegistry.CompiledMaterial sourceMaterial,
            NltstMaterialRegistry.ProcessingForm sourceForm
    ) {
        List<MachineStepCandidate> candidates = new ArrayList<>();
        List<GenericMachineBlockEntity.MachineDefinition> machineDefinitions =
                new ArrayList<>(GenericMachineRegistry.getLoadedMachineDefinitions().values());
        machineDefinitions.sort(machineDefinitionComparator());

        for (GenericMachineBlockEntity.MachineDefinition machineDefinition : machineDefinitions) {
            // Only machines whose processing type is "material_processor" can form graph edges.
            if (!"material_processor".equals(machineDefinition.processingTypeName())) {
                continue;
            }

            List<GenericMachineMaterialProfile.ProcessDefinition> processes =
                    new ArrayList<>(machineDefinition.materialProfile().processes());
            // Processes are visited in processId order.
            processes.sort(Comparator.comparing(GenericMachineMaterialProfile.ProcessDefinition::processId));
            for (GenericMachineMaterialProfile.ProcessDefinition processDefinition : processes) {
                if (!matchesSourceState(processDefinition, sourceMaterial, sourceForm)) {
                    continue;
                }

                List<StateOutput> outputs = resolveGraphOutputs(
                        machineDefinition,
                        processDefinition,
                        sourceMaterial
                );
                // A process whose outputs resolve to no processing state adds no edge.
                if (outputs.isEmpty()) {
                    continue;
                }

                candidates.add(new MachineStepCandidate(
                        machineDefinition.machineId(),
                        processDefinition.processId(),
                        List.copyOf(outputs),
                        processUsesExtraInputs(processDefinition, sourceMaterial, sourceForm)
                ));
            }
        }

        candidates.sort(machineStepCandidateComparator());
        return List.copyOf(candidates);
    }

    /**
     * Counts the item inputs that are material sources, have a non-blank form equal to sourceForm,
     * and whose predicate accepts the material.
     */
    private static boolean matchesSourceState(
            GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            NltstMaterialRegistry.CompiledMaterial sourceMaterial,
            NltstMaterialRegistry.ProcessingForm sourceForm
    ) {
        int matches = 0;
        // For example, two inputs that both require this form and accept the material give a count
        // of 2, so no edge is formed.
        for (GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
            if (!itemInput.materialSource() || itemInput.processingForm().isBlank()) {
                continue;
            }

            // The second argument is a context label passed to parse along with the form text.
            NltstMaterialRegistry.ProcessingForm requiredForm = NltstMaterialRegistry.ProcessingForm.parse(
                    itemInput.processingForm(),
                    "material processing graph source input"
            );
            if (requiredForm != sourceForm) {
                continue;
            }
            if (!itemInput.materialPredicate().test(sourceMaterial)) {
                continue;
            }
            matches++;
        }

        // Only a process with exactly one material-source input matching this state forms a graph edge.
        return matches == 1;
    }

    /**
     * Returns false only when the process has no plain inputs, no requirement gates, and exactly
     * one item input, which is a matching material source. Any other item input, such as a
     * non-source input or a source input of another form, makes it true.
     */
    private static boolean processUsesExtraInputs(
            GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            NltstMaterialRegistry.CompiledMaterial sourceMaterial,
            NltstMaterialRegistry.ProcessingForm sourceForm
    ) {
        if (!processDefinition.inputs().isEmpty() || !processDefinition.requirementGates().isEmpty()) {
            return true;
        }

        int matchedSourceInputs = 0;
        for (GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
            if (!itemInput.materialSource() || itemInput.processingForm().isBlank()) {
                return true;
            }

            NltstMaterialRegistry.ProcessingForm requiredForm = NltstMaterialRegistry.ProcessingForm.parse(
                    itemInput.processingForm(),
                    "material processing graph source input"
            );
            if (requiredForm != sourceForm || !itemInput.materialPredicate().test(sourceMaterial)) {
                return true;
            }
            matchedSourceInputs++;
        }
        // With zero item inputs the count is 0, so the result is true.
        return matchedSourceInputs != 1;
    }

    /**
     * Collects output states from two places, the registry-resolved outputs and the process's
     * explicit itemOutputs, and merges entries that land on the same state. It then sorts them and
     * numbers outputOrder from 0.
     */
    private static List<StateOutput> resolveGraphOutputs(
            GenericMachineBlockEntity.MachineDefinition machineDefinition,
            GenericMachineMaterialProfile.ProcessDefinition processDefinition,
            NltstMaterialRegistry.CompiledMaterial sourceMaterial
    ) {
        Map<ProcessingState, MutableStateOutput> merged = new LinkedHashMap<>();
        for (ResolvedMachineOutput resolvedOutput : resolveResolvedMachineOutputs(machineDefinition, processDefinition, sourceMaterial)) {
            ProcessingState state = new ProcessingState(
                    resolvedOutput.output().targetMaterial().id(),
                    resolvedOutput.output().resolvedForm()
            );
            addGraphOutput(
                    merged,
                    new StateOutput(
                            state,
                            Math.max(1, resolvedOutput.output().definition().count()),
                            resolvedOutput.output().definition().chance(),
                            resolvedOutput.slotRole(),
                            isSecondaryBranch(resolvedOutput.slotRole(), resolvedOutput.output().definition().chance()),
                            0
                    )
            );
        }

        for (GenericMachineMaterialProfile.ItemOutputDefinition itemOutput : processDefinition.itemOutputs()) {
            for (ProcessingState state : resolveItemOutputStates(itemOutput)) {
                addGraphOutput(
                        merged,
                        new StateOutput(
                                state,
                                Math.max(1, itemOutput.count()),
                                itemOutput.chance(),
                                itemOutput.slotRole(),
                                isSecondaryBranch(itemOutput.slotRole(), itemOutput.chance()),
                                0
                        )
                );
            }
        }

        List<StateOutput> outputs = new ArrayList<>(merged.size());
        int order = 0;
        // After sorting, the outputs are numbered 0, 1, 2 and so on, in sorted order.
        for (MutableStateOutput mergedOutput : merged.values().stream().sorted(mutableStateOutputComparator()).toList()) {
            outputs.add(new StateOutput(
                    mergedOutput.state(),
                    mergedOutput.count(),
                    mergedOutput.chance(),
                    mergedOutput.slotRole(),
                    mergedOutput.secondary(),
                    order++
            ));
        }
        return List.copyOf(outputs);
    }

    /**
     * On a repeated state the merge keeps the larger count and chance, and stays secondary only
     * when both entries are secondary. The slot role with the lower priority number wins, and a
     * tie keeps the existing one. A byproduct with count 1 and chance 0.5, merged with an output
     * with count 2 and chance 1.0, gives count 2, chance 1.0, role output, not secondary.
     */
    private static void addGraphOutput(Map<ProcessingState, MutableStateOutput> merged, StateOutput output) {
        MutableStateOutput existing = merged.get(output.state());
        if (existing == null) {
            merged.put(output.state(), new MutableStateOutput(
                    output.state(),
                    output.count(),
                    output.chance(),
                    output.slotRole(),
                    output.secondary()
            ));
            return;
        }

        boolean secondary = existing.secondary() && output.secondary();
        String preferredSlotRole = slotRolePriority(output.slotRole()) < slotRolePriority(existing.slotRole())
                ? output.slotRole()
                : existing.slotRole();
        merged.put(output.state(), new MutableStateOutput(
                output.state(),
                Math.max(existing.count(), output.count()),
                Math.max(existing.chance(), output.chance()),
                preferredSlotRole,
                secondary
        ));
    }

    /**
     * A non-blank itemId takes precedence over the tag, and the tag is only consulted when itemId
     * is blank.
     */
    private static Collection<ProcessingState> resolveItemOutputStates(GenericMachineMaterialProfile.ItemOutputDefinition itemOutput) {
        List<ProcessingState> outputs = new ArrayList<>();
        if (!itemOutput.itemId().isBlank()) {
            class_2960 itemId = class_2960.method_12829(itemOutput.itemId());
                // Builds a single class_1799 from the registered entry, so this branch yields at
                // most one state.
                if (itemId != null && class_7923.field_41178.method_10250(itemId)) {
                    addItemState(outputs, new class_1799(
                        class_7923.field_41178.method_10223(itemId),
                        Math.max(1, itemOutput.count())
                    ));
                    return List.copyOf(outputs);
                }

                // An explicit item id that is not registered yields no states.
                return List.of();
            }

            // With a blank itemId and no tag key, the output contributes nothing.
            class_6862<class_1792> itemTag = itemOutput.itemTagKey();
            if (itemTag == null) {
                return List.of();
            }

            List<class_1792> taggedItems = new ArrayList<>();
            // Scans every entry of field_41178 and keeps those whose method_7854 result matches
            // the tag through method_31573.
            for (class_1792 item : class_7923.field_41178) {
                if (item.method_7854().method_31573(itemTag)) {
                    taggedItems.add(item);
                }
            }
            // Tagged items are ordered by their registry id string, so state order does not depend
            // on registry iteration.
            taggedItems.sort(Comparator.comparing(item -> class_7923.field_41178.method_10221(item).toString()));

            for (class_1792 item : taggedItems) {
                addItemState(outputs, new class_1799(item, Math.max(1, itemOutput.count())));
            }
            // Several tagged items can map to the same state; the LinkedHashSet keeps the first
            // and drops the repeats.
            return List.copyOf(new LinkedHashSet<>(outputs));
    }

    /**
     * Stacks without a manifestation, or whose manifestation type has no processing form, are
     * skipped silently.
     */
    private static void addItemState(List<ProcessingState> outputs, class_1799 stack) {
        NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(stack);
        if (manifestation == null) {
            return;
        }

        NltstMaterialRegistry.ProcessingForm form = NltstMaterialRegistry.ProcessingForm.fromManifestationType(manifestation.type());
        if (form == null) {
            return;
        }

        outputs.add(new ProcessingState(manifestation.materialId(), form));
    }

    /**
     * Secondary means a chance below 0.999 or the byproduct role; 0.9995 counts as primary, and "
     * ByProduct " normalizes to byproduct.
     */
    private static boolean isSecondaryBranch(String slotRole, double chance) {
        return chance < 0.999 || "byproduct".equals(normalizeSlotRole(slotRole));
    }

    private static Comparator<GenericMachineBlockEntity.MachineDefinition> machineDefinitionComparator() {
        return Comparator.comparing(GenericMachineBlockEntity.MachineDefinition::machineId)
                .thenComparing(GenericMachineBlockEntity.MachineDefinition::processorMode);
    }

    private static Comparator<MachineStepCandidate> machineStepCandidateComparator() {
        return Comparator.comparing(MachineStepCandidate::machineId)
                .thenComparing(MachineStepCandidate::processId);
    }

    private static Comparator<MachineStep> machineStepComparator() {
        return Comparator.comparingInt(MachineStep::sourceDepth)
                .thenComparing(step -> stateSortKey(step.sourceState()))
                .thenComparing(MachineStep::machineId)
                .thenComparing(MachineStep::processId);
    }

    /**
     * Chance is compared in ascending order, so among equal roles and states, less likely outputs
     * come first.
     */
    private static Comparator<ResolvedMachineOutput> resolvedMachineOutputComparator() {
        return Comparator.comparingInt((ResolvedMachineOutput output) -> slotRolePriority(output.slotRole()))
                .thenComparing(output -> stateSortKey(new ProcessingState(
                        output.output().targetMaterial().id(),
                        output.output().resolvedForm()
                )))
                .thenComparingDouble(output -> output.output().definition().chance());
    }

    private static Comparator<MutableStateOutput> mutableStateOutputComparator() {
        // Boolean natural order puts non-secondary outputs (false) before secondary ones within
        // the same role priority.
        return Comparator.comparingInt((MutableStateOutput output) -> slotRolePriority(output.slotRole()))
                .thenComparing(MutableStateOutput::secondary)
                .thenComparing(output -> stateSortKey(output.state()));
    }

    /**
     * Roles are compared after trimming and lowercasing; null, blank and any other role share
     * priority 2.
     */
    private static int slotRolePriority(String slotRole) {
        return switch (normalizeSlotRole(slotRole)) {
            case "output" -> 0;
            case "byproduct" -> 1;
            default -> 2;
        };
    }

    /**
     * Keys compare as plain strings, so ordering is lexicographic on the material id text followed
     * by "|" and the form's serialized name.
     */
    private static String stateSortKey(ProcessingState state) {
        return state.materialId() + "|" + state.form().serializedName();
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale.
     */
    private static String normalizeSlotRole(@Nullable String slotRole) {
        return slotRole == null ? "" : slotRole.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Serves as a map and set key across the graph, so the material id and form together define
     * state identity through record equality.
     */
    public record ProcessingState(
            class_2960 materialId,
            NltstMaterialRegistry.ProcessingForm form
    ) {
    }

    public record ResolvedMachineOutput(
            String slotRole,
            NltstMaterialRegistry.ResolvedProcessingOutput output
    ) {
    }

    /**
     * secondary marks a low-chance or byproduct branch; outputOrder is the position after
     * resolveGraphOutputs sorts the outputs.
     */
    public record StateOutput(
            ProcessingState state,
            int count,
            double chance,
            String slotRole,
            boolean secondary,
            int outputOrder
    ) {
    }

    /**
     * sourceDepth is the depth of the visit that expanded sourceState, and outputs holds only the
     * outputs not dropped as back-edges.
     */
    public record MachineStep(
            ProcessingState sourceState,
            String machineId,
            String processId,
            int sourceDepth,
            List<StateOutput> outputs,
            boolean requiresExtraInputs
    ) {
    }

    /**
     * stateDepths holds every reached state; terminalStates includes truncated states as well as
     * dead ends and cutoff forms.
     */
    public record ProcessingGraph(
            ProcessingState startState,
            Map<ProcessingState, Integer> stateDepths,
            List<MachineStep> machineSteps,
            Set<ProcessingState> terminalStates,
            Set<ProcessingState> truncatedStates
    ) {
        /**
         * Returns 0 for a graph containing only its start state; null depths are skipped.
         */
        public int maxStateDepth() {
            int maxDepth = 0;
            for (Integer depth : stateDepths.values()) {
                if (depth != null) {
                    maxDepth = Math.max(maxDepth, depth);
                }
            }
            return maxDepth;
        }
    }

    private record MachineStepCandidate(
            String machineId,
            String processId,
            List<StateOutput> outputs,
            boolean requiresExtraInputs
    ) {
    }

    /**
     * addGraphOutput replaces an entry whole on each merge instead of changing its fields.
     */
    private record MutableStateOutput(
            ProcessingState state,
            int count,
            double chance,
            String slotRole,
            boolean secondary
    ) {
    }

    /**
     * A queue entry pairing a state with the number of machine steps taken to reach it.
     */
    private record StateVisit(
            ProcessingState state,
            int machineDepth
    ) {
    }
}
