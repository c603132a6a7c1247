/*
 * Builds a client-side EMI entry describing one compiled material: up to four representative
 * stacks, a list of search inputs, and grouped lists of the machines and multiblock controllers
 * that reference the material. The constructor computes every list once from the machine, material
 * and multiblock registries, and addWidgets passes them to a single inspector widget. Machine and
 * multiblock matches are tallied per display name by a UsageAccumulator and then turned into
 * UseGroups sorted by match count. Static helpers also choose a starting processing form and build
 * a processing graph from it.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineMaterialProfile;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.material.MaterialProcessingGraphResolver;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.multiblock.MultiblockControllerDefinitionRegistry;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jetbrains.annotations.Nullable;

@Environment(EnvType.CLIENT)
public class MaterialEmiRecipe implements EmiRecipe {
	/**
	 * Namespaced "nltst" with path "material/" plus the material id's path, so a material whose id
	 * path is "copper" gets nltst:material/copper.
	 */
	private final class_2960 id;
	private final NltstMaterialRegistry.CompiledMaterial material;
	/**
	 * Holds at most four stacks, chosen in the fixed priority order of buildAnchors.
	 */
	private final List<EmiStack> anchors;
	/**
	 * Every EMI-visible manifestation of the material, or the anchors when none qualify.
	 */
	private final List<EmiIngredient> inputs;
	private final List<UseGroup> machineUses;
	private final List<UseGroup> multiblockUses;

	public MaterialEmiRecipe(NltstMaterialRegistry.CompiledMaterial material) {
		this.id = new class_2960("nltst", "material/" + material.id().method_12832());
		this.material = material;
		// Anchors must be built before inputs because buildSearchInputs falls back to them.
		this.anchors = buildAnchors(material);
		this.inputs = buildSearchInputs(material, this.anchors);
		this.machineUses = buildMachineUses(material);
		this.multiblockUses = buildMultiblockUses(material);
	}

	@Override
	public EmiRecipeCategory getCategory() {
		return NltstEmiPlugin.MATERIAL_CATEGORY;
	}

	@Override
	public class_2960 getId() {
		return this.id;
	}

	@Override
	public List<EmiIngredient> getInputs() {
		return this.inputs;
	}

	@Override
	public List<EmiStack> getOutputs() {
		// No outputs are reported, so the material's stacks appear on this entry only as inputs.
		return List.of();
	}

	@Override
	public boolean supportsRecipeTree() {
		return false;
	}

	@Override
	public int getDisplayWidth() {
		return 300;
	}

	@Override
	public int getDisplayHeight() {
		return 258;
	}

	@Override
	public void addWidgets(WidgetHolder widgets) {
		// The visible area can be smaller than the declared size; if either dimension is zero or
		// negative, no widget is added.
		int width = MaterialInspectorFormatter.visibleWidth(widgets, this.getDisplayWidth());
		int height = MaterialInspectorFormatter.visibleHeight(widgets, this.getDisplayHeight());
		if (width <= 0 || height <= 0) {
			return;
		}
		widgets.add(new MaterialInspectorWidget(
				0,
				0,
				width,
				height,
				this.getDisplayHeight(),
				this.material,
				this.anchors,
				this.machineUses,
				this.multiblockUses));
	}

	/**
	 * Walks a fixed priority list (fluid containers, then item forms, grade ores, moon ore, wire
	 * and liquid) and keeps the first four manifestations that exist, are shown in EMI and have
	 * content. An item is preferred over a fluid, and fluids use an amount of 1000. For example, a
	 * material with only INGOT, DUST, PLATE, STORAGE_BLOCK and LIQUID yields those four item
	 * stacks, and LIQUID is dropped.
	 */
	static List<EmiStack> buildAnchors(NltstMaterialRegistry.CompiledMaterial material) {
		List<EmiStack> output = new ArrayList<>(4);
		// Wrapped in a mutable list so the grade ore types can be appended between the fixed
		// groups.
		List<NltstMaterialRegistry.ManifestationType> anchorTypes = new ArrayList<>(List.of(
				NltstMaterialRegistry.ManifestationType.BUCKET,
				NltstMaterialRegistry.ManifestationType.SMALL_CELL,
				NltstMaterialRegistry.ManifestationType.MEDIUM_CELL,
				NltstMaterialRegistry.ManifestationType.LARGE_CELL,
				NltstMaterialRegistry.ManifestationType.INGOT,
				NltstMaterialRegistry.ManifestationType.DUST,
				NltstMaterialRegistry.ManifestationType.IMPURE_DUST,
				NltstMaterialRegistry.ManifestationType.TINY_DUST,
				NltstMaterialRegistry.ManifestationType.NUGGET,
				NltstMaterialRegistry.ManifestationType.CRUSHED,
				NltstMaterialRegistry.ManifestationType.PLATE,
				NltstMaterialRegistry.ManifestationType.STORAGE_BLOCK));
		anchorTypes.addAll(NltstMaterialRegistry.gradeOreManifestationTypes());
		anchorTypes.addAll(List.of(
				NltstMaterialRegistry.ManifestationType.ORE_MOON,
				NltstMaterialRegistry.ManifestationType.WIRE_MEDIUM,
				NltstMaterialRegistry.ManifestationType.LIQUID));
		for (NltstMaterialRegistry.ManifestationType type : anchorTypes) {
			NltstMaterialRegistry.CompiledManifestation manifestation = material.manifestation(type);
			if (manifestation == null || !manifestation.showsInEmi() || manifestation.content() == null) {
				continue;
			}
			if (manifestation.content().item() != null) {
				output.add(EmiStack.of(manifestation.content().item()));
			} else if (manifestation.content().stillFluid() != null) {
				output.add(EmiStack.of(manifestation.content().stillFluid(), 1_000L));
			}
			// The size check comes after the add, so the result never exceeds four; skipped
			// manifestations do not count toward the limit.
			if (output.size() >= 4) {
				break;
			}
		}
		return List.copyOf(output);
	}

	/**
	 * Uses every manifestation in the map's iteration order, with the same visibility, content and
	 * item-over-fluid rules as buildAnchors but without a size limit.
	 */
	static List<EmiIngredient> buildSearchInputs(NltstMaterialRegistry.CompiledMaterial material, List<EmiStack> anchors) {
		List<EmiIngredient> inputs = new ArrayList<>();
		for (NltstMaterialRegistry.CompiledManifestation manifestation : material.manifestations().values()) {
			if (!manifestation.showsInEmi() || manifestation.content() == null) {
				continue;
			}
			if (manifestation.content().item() != null) {
				inputs.add(EmiStack.of(manifestation.content().item()));
			} else if (manifestation.content().stillFluid() != null) {
				inputs.add(EmiStack.of(manifestation.content().stillFluid(), 1_000L));
			}
		}
		// The cast widens each EmiStack to EmiIngredient so the fallback matches the declared list
		// type.
		return inputs.isEmpty() ? anchors.stream().map(stack -> (EmiIngredient) stack).toList() : List.copyOf(inputs);
	}

	/**
	 * Groups machine definitions by translated title, so two definitions that share a title merge
	 * into one group. Definitions with no tanks, processes or requirements are skipped before a
	 * group is created. Each matching tank, process input, process output or requirement records
	 * one label, and repeated labels are counted.
	 */
	private static List<UseGroup> buildMachineUses(NltstMaterialRegistry.CompiledMaterial material) {
		Map<String, UsageAccumulator> groups = new LinkedHashMap<>();
		for (GenericMachineBlockEntity.MachineDefinition machineDefinition : GenericMachineRegistry.getLoadedMachineDefinitions().values()) {
			GenericMachineMaterialProfile profile = machineDefinition.materialProfile();
			if (profile.tanks().isEmpty() && profile.processes().isEmpty() && profile.requirements().isEmpty()) {
				continue;
			}
			String machineName = class_2561.method_43471(machineDefinition.titleTranslationKey()).getString();
			UsageAccumulator accumulator = groups.computeIfAbsent(machineName, ignored -> new UsageAccumulator());
			for (GenericMachineMaterialProfile.TankDefinition tank : profile.tanks()) {
				if (tank.accepts().test(material)) {
					accumulator.record("accepts in " + MaterialInspectorFormatter.humanizeToken(tank.role()) + " tank");
				}
			}
			for (GenericMachineMaterialProfile.ProcessDefinition process : profile.processes()) {
				for (GenericMachineMaterialProfile.InputDefinition input : process.inputs()) {
					// Fluid-style inputs and item inputs record the same "consumes in" label, so a
					// process that matches two inputs shows as that label x2.
					if (input.condition().test(material)) {
						accumulator.record("consumes in " + MaterialInspectorFormatter.humanizeToken(process.processId()));
					}
				}
				for (GenericMachineMaterialProfile.ItemInputDefinition itemInput : process.itemInputs()) {
					if (matchesProcessItemInput(material, itemInput)) {
						accumulator.record("consumes in " + MaterialInspectorFormatter.humanizeToken(process.processId()));
					}
				}
				for (GenericMachineMaterialProfile.OutputDefinition output : process.outputs()) {
					// Plain outputs match only by exact material id.
					if (material.id().equals(output.materialId())) {
						accumulator.record("outputs from " + MaterialInspectorFormatter.humanizeToken(process.processId()));
					}
				}
				for (GenericMachineMaterialProfile.ResolvedItemOutputDefinition resolvedOutput : process.resolvedItemOutputs()) {
					// A resolved output counts when the registry finds any legal output for this
					// material under the machine's processor mode and grade, narrowed to the
					// requested form when one is set.
					List<NltstMaterialRegistry.ResolvedProcessingOutput> resolvedOutputs = resolvedOutput.requestedForm() == null
							? NltstMaterialRegistry.resolveLegalProcessingOutputs(
									material,
									machineDefinition.processorMode(),
									machineDefinition.processGrade())
							: NltstMaterialRegistry.resolveLegalProcessingOutputs(
									material,
									machineDefinition.processorMode(),
									machineDefinition.processGrade(),
									resolvedOutput.requestedForm());
					if (!resolvedOutputs.isEmpty()) {
						accumulator.record("outputs from " + MaterialInspectorFormatter.humanizeToken(process.processId()));
					}
				}
			}
			for (GenericMachineMaterialProfile.RequirementDefinition requirement : profile.requirements().values()) {
				if (requirement.condition().test(material)) {
					accumulator.record("checks requirement " + MaterialInspectorFormatter.humanizeToken(requirement.requirementId()));
				}
			}
		}
		return finishGroups(groups);
	}

	private static List<UseGroup> buildMultiblockUses(NltstMaterialRegistry.CompiledMaterial material) {
		class_310 client = class_310.method_1551();
		// Loads the controller registry with the client's method_1478 result, or with null when no
		// client instance exists.
		MultiblockControllerDefinitionRegistry.ensureLoaded(client == null ? null : client.method_1478());
		Map<String, UsageAccumulator> groups = new LinkedHashMap<>();
		for (MultiblockControllerDefinitionRegistry.ControllerDefinition definition : MultiblockControllerDefinitionRegistry.all()) {
			// Groups are keyed by the humanized path of the controller id, and an accumulator is
			// created even for controllers that never match.
			String controllerName = MaterialInspectorFormatter.humanizeToken(definition.id().method_12832());
			UsageAccumulator accumulator = groups.computeIfAbsent(controllerName, ignored -> new UsageAccumulator());
			for (MultiblockControllerDefinitionRegistry.MachineLinkDefinition link : definition.machineLinks()) {
				// Links that require a payload are never listed.
				if (link.requirePayload() || !matchesMultiblockLink(material, link)) {
					continue;
				}
				// The connection id names the link when it is set; otherwise the linked machine id
				// is used.
				String detail = link.connectionId().isBlank()
						? MaterialInspectorFormatter.humanizeToken(link.machineId())
						: MaterialInspectorFormatter.humanizeToken(link.connectionId()) + " link";
				accumulator.record("checks on " + detail);
			}
		}
		return finishGroups(groups);
	}

	/**
	 * Drops accumulators with no matches, which includes the ones created eagerly for controllers,
	 * then sorts by match count descending and name ascending. For example, A(3), B(5) and C(3)
	 * come out as B, A, C.
	 */
	private static List<UseGroup> finishGroups(Map<String, UsageAccumulator> groups) {
		return groups.entrySet().stream()
				.map(entry -> entry.getValue().isEmpty()
						? null
						: new UseGroup(entry.getKey(), entry.getValue().totalMatches(), entry.getValue().details()))
				.filter(group -> group != null)
				.sorted(Comparator.comparingInt(UseGroup::matches).reversed().thenComparing(UseGroup::name))
				.toList();
	}

	/**
	 * There are two routes to a match. The link's direct condition is tried first when it is
	 * enabled; if it fails or is disabled, the named requirement on the linked machine's profile
	 * is checked. A blank requirement id, an unknown machine or an unknown requirement gives
	 * false.
	 */
	private static boolean matchesMultiblockLink(NltstMaterialRegistry.CompiledMaterial material, MultiblockControllerDefinitionRegistry.MachineLinkDefinition link) {
		if (link.usesDirectMaterialCondition() && link.materialCondition().test(material)) {
			return true;
		}
		if (link.materialRequirementId().isBlank()) {
			return false;
		}
		GenericMachineBlockEntity.MachineDefinition machineDefinition = GenericMachineRegistry.getMachineDefinition(link.machineId());
		if (machineDefinition == null) {
			return false;
		}
		GenericMachineMaterialProfile.RequirementDefinition requirement = machineDefinition.materialProfile().requirement(link.materialRequirementId());
		return requirement != null && requirement.condition().test(material);
	}

	/**
	 * An item input matches only if its predicate accepts the material, it names a processing
	 * form, and that form resolves to a manifestation type the material actually has.
	 */
	private static boolean matchesProcessItemInput(NltstMaterialRegistry.CompiledMaterial material, GenericMachineMaterialProfile.ItemInputDefinition itemInput) {
		if (!itemInput.materialPredicate().test(material)) {
			return false;
		}
		if (itemInput.processingForm().isBlank()) {
			return false;
		}
		NltstMaterialRegistry.ProcessingForm processingForm = NltstMaterialRegistry.ProcessingForm.parse(itemInput.processingForm(), "EMI material usage processing_form");
		NltstMaterialRegistry.ManifestationType manifestationType = processingForm.resolveManifestationType(material);
		return manifestationType != null && material.hasManifestation(manifestationType);
	}

	@Nullable
	static MaterialProcessingGraphResolver.ProcessingGraph buildProcessingGraph(NltstMaterialRegistry.CompiledMaterial material) {
		NltstMaterialRegistry.@Nullable ProcessingForm startForm = defaultStartForm(material);
		if (startForm == null) {
			return null;
		}
		MaterialProcessingGraphResolver.ProcessingGraph graph = MaterialProcessingGraphResolver.buildGraph(
				material,
				startForm,
				4,
				oreProcessingTerminalForms());
		return graph.machineSteps().isEmpty() ? null : graph;
	}

	private static Set<NltstMaterialRegistry.ProcessingForm> oreProcessingTerminalForms() {
		return Set.of(
				NltstMaterialRegistry.ProcessingForm.DUST,
				NltstMaterialRegistry.ProcessingForm.TINY_DUST,
				NltstMaterialRegistry.ProcessingForm.NUGGET,
				NltstMaterialRegistry.ProcessingForm.INGOT);
	}

	@Nullable
	static NltstMaterialRegistry.ProcessingForm defaultStartForm(NltstMaterialRegistry.CompiledMaterial material) {
		for (NltstMaterialRegistry.ProcessingForm form : List.of(
				NltstMaterialRegistry.ProcessingForm.ORE,
				NltstMaterialRegistry.ProcessingForm.CRUSHED_ORE,
				NltstMaterialRegistry.ProcessingForm.IMPURE_DUST,
				NltstMaterialRegistry.ProcessingForm.DUST,
				NltstMaterialRegistry.ProcessingForm.TINY_DUST,
				NltstMaterialRegistry.ProcessingForm.NUGGET,
				NltstMaterialRegistry.ProcessingForm.INGOT)) {
			if (hasProcessingManifestation(material, form)) {
				return form;
			}
		}
		return null;
	}

	static boolean hasProcessingManifestation(NltstMaterialRegistry.CompiledMaterial material, NltstMaterialRegistry.ProcessingForm form) {
		// ORE is checked through firstOreManifestationType instead of a single resolved type.
		if (form == NltstMaterialRegistry.ProcessingForm.ORE) {
			return material.firstOreManifestationType() != null;
		}
		NltstMaterialRegistry.ManifestationType manifestationType = form.resolveManifestationType(material);
		return manifestationType != null && material.hasManifestation(manifestationType);
	}

	@Environment(EnvType.CLIENT)
	public record UseGroup(String name, int matches, List<UseDetail> details) {
	}

	@Environment(EnvType.CLIENT)
	public record UseDetail(String label, int count) {
		public String displayLabel() {
			// For example, label "consumes in smelting" with count 3 displays as "consumes in
			// smelting x3", while a count of 1 shows the bare label.
			return this.count > 1 ? this.label + " x" + this.count : this.label;
		}
	}

	@Environment(EnvType.CLIENT)
	private static final class UsageAccumulator {
		private final Map<String, Integer> detailCounts = new LinkedHashMap<>();
		private int totalMatches;

		void record(String label) {
			this.totalMatches++;
			// merge starts a new label at 1 and adds 1 to an existing one.
			this.detailCounts.merge(label, 1, Integer::sum);
		}

		boolean isEmpty() {
			// True until the first record call.
			return this.totalMatches <= 0;
		}

		int totalMatches() {
			return this.totalMatches;
		}

		List<UseDetail> details() {
			return this.detailCounts.entrySet().stream()
					.map(entry -> new UseDetail(entry.getKey(), entry.getValue()))
					.toList();
		}
	}
}
