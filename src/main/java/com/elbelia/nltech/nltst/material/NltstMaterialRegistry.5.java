package com.elbelia.nltech.nltst.material;
import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyWireRegistry;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsPipeSize;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsTransportKind;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2404;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Reload listener that also holds the nested definition, profile and compiled records used to
 * describe materials.
 */
public final class NltstMaterialRegistry implements SimpleSynchronousResourceReloadListener {

	public enum MaterialState {
		SOLID("solid"),
		LIQUID("liquid"),
		GAS("gas"),
		MOLTEN("molten"),
		SLURRY("slurry");

		private final String serializedName;

		MaterialState(String serializedName) {
			this.serializedName = serializedName;
		}

		public String serializedName() {
			return this.serializedName;
		}

		/**
		 * Input is normalized before comparison, so serialized names must already be in normalized
		 * form. Unknown values throw instead of returning a default.
		 */
		public static MaterialState parse(String rawValue) {
			String normalized = normalizeToken(rawValue);
			for (MaterialState value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported material state '" + rawValue + "'");
		}
	}

	public enum OreHost {
		STONE("stone", "Stone"),
		DEEPSLATE("deepslate", "Deepslate"),
		MOON("moon", "Moon");

		private final String serializedName;
		private final String displayName;

		OreHost(String serializedName, String displayName) {
			this.serializedName = serializedName;
			this.displayName = displayName;
		}

		public String serializedName() {
			return this.serializedName;
		}

		public String displayName() {
			return this.displayName;
		}

		/**
		 * The context only feeds the error message and does not change which value matches.
		 */
		public static OreHost parse(String rawValue, String context) {
			String normalized = normalizeToken(rawValue);
			for (OreHost value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported ore host '" + rawValue + "' in " + context);
		}
	}

	public record ManifestationReference(
		class_2960 materialId,
		ManifestationType type,
		@Nullable OreHost oreHost,
		@Nullable OreGrade oreGrade,
		double outputRatio
	) {
		public ManifestationReference(class_2960 materialId, ManifestationType type) {
			// Ore host and grade come from the type. Output ratio is 1.0 when the type has no
			// grade, otherwise the grade's default ratio, matching OreModule.gradeRatio for a null
			// grade.
			this(materialId, type, type.oreHost(), type.oreGrade(), type.oreGrade() == null ? 1.0 : type.oreGrade().defaultOutputRatio());
		}

		/**
		 * Keeps the material id and type and replaces all three ore fields together. Passing nulls
		 * clears the ore data.
		 */
		public ManifestationReference withOreData(@Nullable OreHost oreHost, @Nullable OreGrade oreGrade, double outputRatio) {
			return new ManifestationReference(this.materialId, this.type, oreHost, oreGrade, outputRatio);
		}

		@Nullable
		public OreHost oreHost() {
			return this.oreHost;
		}

		@Nullable
		public OreGrade oreGrade() {
			return this.oreGrade;
		}
	}

	public record ContainerStackInfo(
		boolean full,
		ManifestationType containerType,
		long capacityMb,
		@Nullable class_2960 materialId,
		@Nullable CompiledMaterial material,
		String sourceKind,
		Set<String> transportClasses,
		class_1799 emptyShell
	) {
		/**
		 * Always the exact inverse of full.
		 */
		public boolean empty() {
			return !this.full;
		}

		@Nullable
		public class_2960 materialId() {
			return this.materialId;
		}

		@Nullable
		public CompiledMaterial material() {
			return this.material;
		}
	}

	public record ManifestationContent(
		class_2960 registryId,
		@Nullable class_1792 item,
		@Nullable class_2248 block,
		@Nullable NltstMaterialFluid stillFluid,
		@Nullable NltstMaterialFluid flowingFluid,
		boolean generatedAssets
	) {
		@Nullable
		public class_1792 item() {
			return this.item;
		}

		@Nullable
		public class_2248 block() {
			return this.block;
		}

		@Nullable
		public NltstMaterialFluid stillFluid() {
			return this.stillFluid;
		}

		@Nullable
		public NltstMaterialFluid flowingFluid() {
			return this.flowingFluid;
		}
	}

	public record RegisteredContent(
		@Nullable NltstMaterialFluid stillFluid,
		@Nullable NltstMaterialFluid flowingFluid,
		@Nullable class_2404 fluidBlock,
		@Nullable MaterialBucketItem bucketItem,
		int tickRate,
		int levelDecreasePerBlock,
		float blastResistance
	) {
		@Nullable
		public NltstMaterialFluid stillFluid() {
			return this.stillFluid;
		}

		@Nullable
		public NltstMaterialFluid flowingFluid() {
			return this.flowingFluid;
		}

		@Nullable
		public class_2404 fluidBlock() {
			return this.fluidBlock;
		}

		@Nullable
		public MaterialBucketItem bucketItem() {
			return this.bucketItem;
		}
	}

	public record ThermalProfile(
		int temperature,
		double pressure,
		String viscosityClass,
		String densityClass,
		int boilingPoint,
		int freezingPoint,
		int luminosity
	) {
	}

	public record ToolingProfile(
		int durability
	) {
	}

	public record FuelProfile(
		String family,
		int ignitionTemperature,
		long dePerBucket,
		int burnTicks,
		@Nullable class_2960 byproductMaterial
	) {
		@Nullable
		public class_2960 byproductMaterial() {
			return this.byproductMaterial;
		}
	}

	public record DepositProfile(
		Set<String> dimensions,
		double rarity,
		int minDepth,
		int maxDepth,
		int radiusMin,
		int radiusMax,
		int thicknessMin,
		int thicknessMax,
		long yieldPerBlock,
		long yieldRandomBonus,
		boolean respawnable,
		String extractionFamily
	) {

		public boolean containsDimension(class_2960 dimensionId) {
			// The dimension id is normalized before lookup, so the stored set must hold ids in
			// that same normalized form or they will never match.
			return this.dimensions.contains(normalizeToken(dimensionId.toString()));
		}
	}

	public record OreFeatureDefinition(
		class_2960 placedFeature,
		Set<String> dimensions,
		String surveyBand,
		String prospectorNameKey,
		Set<String> hosts
	) {

		public boolean targetsDimension(class_2960 dimensionId) {
			// Same normalized lookup as DepositProfile.containsDimension.
			return this.dimensions.contains(normalizeToken(dimensionId.toString()));
		}
	}

	public record DensityProfile(
		double outer,
		double core,
		double curvePower
	) {
	}

	public record ScoreWeights(
		double radial,
		double depth,
		double biome,
		double terrain
	) {
		public double total() {
			// Plain sum with no normalization. Weights of 0.4, 0.3, 0.2 and 0.1 total 1.0, but
			// nothing here enforces that.
			return this.radial + this.depth + this.biome + this.terrain;
		}
	}

	public record DepthProfile(
		int preferredY,
		int spread,
		int minY,
		int maxY
	) {
		/**
		 * Both bounds are inclusive: with minY -64 and maxY 16, both -64 and 16 count as inside.
		 * The preferred Y and spread play no part in this check.
		 */
		public boolean contains(int y) {
			return y >= this.minY && y <= this.maxY;
		}
	}

	public record ResourceProvinceProfile(
		boolean enabled,
		Set<String> dimensions,
		int sectorSize,
		List<String> provinceFamilies,
		class_2960 primaryOre,
		List<class_2960> secondaryOres,
		String pattern,
		double shapePower,
		DensityProfile density,
		ScoreWeights scoreWeights,
		DepthProfile depth,
		Map<String, Double> terrainWeights,
		Map<String, Double> biomeWeights
	) {

		public boolean targetsDimension(class_2960 dimensionId) {
			// A disabled province never targets any dimension, even if the dimension is listed.
			return this.enabled && this.dimensions.contains(normalizeToken(dimensionId.toString()));
		}
	}

	public record WorldgenProfile(
		@Nullable DepositProfile reservoir,
		List<OreFeatureDefinition> oreFeatures,
		@Nullable ResourceProvinceProfile resourceProvince
	) {
		@Nullable
		public DepositProfile reservoir() {
			return this.reservoir;
		}

		@Nullable
		public ResourceProvinceProfile resourceProvince() {
			return this.resourceProvince;
		}
	}

	public record ChemistryProfile(
		@Nullable String formula,
		@Nullable String family,
		List<String> elements,
		Set<String> componentTags,
		Set<String> contaminants,
		@Nullable Double purity,
		Set<String> decompositionProducts,
		@Nullable String phaseNote,
		List<String> facts
	) {
		@Nullable
		public String formula() {
			return this.formula;
		}

		@Nullable
		public String family() {
			return this.family;
		}

		@Nullable
		public Double purity() {
			return this.purity;
		}

		@Nullable
		public String phaseNote() {
			return this.phaseNote;
		}
	}

	public record StorageProfile(
		Set<String> compatibilityTags,
		Set<String> requirements,
		Set<String> hazards,
		String pipeTier,
		String pumpTier
	) {
	}

	public record RenderProfile(
		String template,
		int colorArgb,
		List<Integer> gradientArgb,
		class_2960 stillTexture,
		class_2960 flowingTexture
	) {

		/**
		 * Textures resolve in three steps: an explicit fluid texture, then this profile's texture,
		 * then a default built from the resolved template, state and fluid kind. Colour and
		 * gradient always carry over unchanged, and a null definition returns this profile as is.
		 */
		public RenderProfile withFluidOverrides(@Nullable FluidDefinition fluidDefinition, MaterialState state) {
			if (fluidDefinition == null) {
				return this;
			}

			// A blank template keeps the base template, so the fallback textures below are derived
			// from whichever template survives.
			String nextTemplate = fluidDefinition.template().isBlank() ? this.template : fluidDefinition.template();
			class_2960 nextStill = fluidDefinition.stillTexture() != null ? fluidDefinition.stillTexture() : this.stillTexture;
			class_2960 nextFlowing = fluidDefinition.flowingTexture() != null ? fluidDefinition.flowingTexture() : this.flowingTexture;
			if (nextStill == null) {
				nextStill = defaultStillTexture(nextTemplate, state, fluidDefinition.kind());
			}
			if (nextFlowing == null) {
				nextFlowing = defaultFlowingTexture(nextTemplate, state, fluidDefinition.kind());
			}

			return new RenderProfile(nextTemplate, this.colorArgb, this.gradientArgb, nextStill, nextFlowing);
		}
	}

	public enum EmiVisibility {
		PUBLIC("public"),
		HIDDEN("hidden"),
		DEBUG("debug");

		private final String serializedName;

		EmiVisibility(String serializedName) {
			this.serializedName = serializedName;
		}

		public String serializedName() {
			return this.serializedName;
		}

		public boolean showsInEmi() {
			return switch (this) {
				case PUBLIC -> true;
				case HIDDEN -> false;
				// DEBUG entries show only in a development environment and stay hidden in normal
				// play.
				case DEBUG -> FabricLoader.getInstance().isDevelopmentEnvironment();
			};
		}

		public static EmiVisibility parse(String rawValue) {
			String normalized = normalizeToken(rawValue);
			for (EmiVisibility value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported EMI visibility '" + rawValue + "'");
		}
	}

	public record UiProfile(
		EmiVisibility emiVisibility
	) {

		public boolean showsInEmi() {
			return this.emiVisibility.showsInEmi();
		}
	}

	/**
	 * A subset of MaterialState: only the flowing states, with no solid or gas.
	 */
	public enum FluidKind {
		LIQUID("liquid"),
		MOLTEN("molten"),
		SLURRY("slurry");

		private final String serializedName;

		FluidKind(String serializedName) {
			this.serializedName = serializedName;
		}

		public String serializedName() {
			return this.serializedName;
		}

		public static FluidKind parse(String rawValue) {
			String normalized = normalizeToken(rawValue);
			for (FluidKind value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported fluid kind '" + rawValue + "'");
		}
	}

	public record FluidDefinition(
		boolean placeable,
		FluidKind kind,
		String fluidIdPath,
		int tickRate,
		int levelDecreasePerBlock,
		float blastResistance,
		String template,
		@Nullable class_2960 stillTexture,
		@Nullable class_2960 flowingTexture
	) {
		@Nullable
		public class_2960 stillTexture() {
			return this.stillTexture;
		}

		@Nullable
		public class_2960 flowingTexture() {
			return this.flowingTexture;
		}
	}

	public record GasDefinition(
		boolean containedOnly
	) {
	}

	public record ContainerDefinition(
		boolean enabled,
		String itemIdPath,
		ManifestationType sourceManifestation,
		EmiVisibility visibility
	) {
	}

	public record SolidFormDefinition(
		boolean enabled,
		String path,
		EmiVisibility visibility
	) {
	}

	public record BlockFormDefinition(
		boolean enabled,
		String path,
		EmiVisibility visibility
	) {
	}

	public record SolidModule(
		Map<ManifestationType, SolidFormDefinition> itemForms,
		BlockFormDefinition storageBlock
	) {
	}

	public record ElementAccessDefinition(
		String symbol,
		ProgressionGrade extractGrade,
		ProgressionGrade refineGrade,
		Set<String> groupTags,
		@Nullable String notes
	) {
		@Nullable
		public String notes() {
			return this.notes;
		}
	}

	public enum ProcessingForm {
		ORE("ore"),
		CRUSHED_ORE("crushed_ore"),
		IMPURE_DUST("impure_dust"),
		TINY_DUST("tiny_dust"),
		DUST("dust"),
		NUGGET("nugget"),
		INGOT("ingot"),
		ROD("rod"),
		BOLT("bolt"),
		PLATE("plate"),
		DOUBLE_PLATE("double_plate"),
		REINFORCEMENT("reinforcement"),
		WIRE_SMALL("wire_small"),
		WIRE_MEDIUM("wire_medium"),
		WIRE_LARGE("wire_large");

		private final String serializedName;

		ProcessingForm(String serializedName) {
			this.serializedName = serializedName;
		}

		public static ProcessingForm parse(String rawValue, String context) {
			String normalized = normalizeToken(rawValue);
			for (ProcessingForm value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported processing form '" + rawValue + "' in " + context);
		}

		public String serializedName() {
			return this.serializedName;
		}

		/**
		 * The ore and early dust stages need no refine access; every later form from dust onward
		 * does.
		 */
		public boolean requiresRefineAccess() {
			return switch (this) {
				case ORE, CRUSHED_ORE, IMPURE_DUST, TINY_DUST -> false;
				default -> true;
			};
		}

		@Nullable
		public ManifestationType resolveManifestationType(CompiledMaterial material) {
			return switch (this) {
				// ORE is the only form whose type depends on the material. The first ore
				// manifestation may be absent, so callers must handle null.
				case ORE -> material.firstOreManifestationType();
				case CRUSHED_ORE -> ManifestationType.CRUSHED;
				case IMPURE_DUST -> ManifestationType.IMPURE_DUST;
				case TINY_DUST -> ManifestationType.TINY_DUST;
				case DUST -> ManifestationType.DUST;
				case NUGGET -> ManifestationType.NUGGET;
				case INGOT -> ManifestationType.INGOT;
				case ROD -> ManifestationType.ROD;
				case BOLT -> ManifestationType.BOLT;
				case PLATE -> ManifestationType.PLATE;
				case DOUBLE_PLATE -> ManifestationType.DOUBLE_PLATE;
				case REINFORCEMENT -> ManifestationType.REINFORCEMENT;
				case WIRE_SMALL -> ManifestationType.WIRE_SMALL;
				case WIRE_MEDIUM -> ManifestationType.WIRE_MEDIUM;
				case WIRE_LARGE -> ManifestationType.WIRE_LARGE;
			};
		}

		@Nullable
		public static ProcessingForm fromManifestationType(ManifestationType manifestationType) {
			// The ore check runs before the switch so every ore host variant maps to ORE. Types
			// with no processing form return null.
			if (manifestationType.isOre()) {
				return ORE;
			}
			return switch (manifestationType) {
				case INGOT -> INGOT;
				case DUST -> DUST;
				case IMPURE_DUST -> IMPURE_DUST;
				case TINY_DUST -> TINY_DUST;
				case NUGGET -> NUGGET;
				case CRUSHED -> CRUSHED_ORE;
				case BOLT -> BOLT;
				case ROD -> ROD;
				case PLATE -> PLATE;
				case DOUBLE_PLATE -> DOUBLE_PLATE;
				case REINFORCEMENT -> REINFORCEMENT;
				case WIRE_SMALL -> WIRE_SMALL;
				case WIRE_MEDIUM -> WIRE_MEDIUM;
				case WIRE_LARGE -> WIRE_LARGE;
				default -> null;
			};
		}
	}

	public enum ProcessingOutputClass {
		FEEDSTOCK("feedstock"),
		EXTRACT("extract"),
		REFINE("refine");

		private final String serializedName;

		ProcessingOutputClass(String serializedName) {
			this.serializedName = serializedName;
		}

		public String serializedName() {
			return this.serializedName;
		}

		/**
		 * Every class except FEEDSTOCK needs element access.
		 */
		public boolean requiresElementAccess() {
			return this != FEEDSTOCK;
		}

		public static ProcessingOutputClass parse(String rawValue, String context) {
			String normalized = normalizeToken(rawValue);
			for (ProcessingOutputClass value : values()) {
				if (value.serializedName.equals(normalized)) {
					return value;
				}
			}
			throw new IllegalStateException("Unsupported processing output_class '" + rawValue + "' in " + context);
		}
	}

	public record ProcessingTargetDefinition(
		class_2960 materialId,
		@Nullable String elementSymbol
	) {
		@Nullable
		public String elementSymbol() {
			return this.elementSymbol;
		}
	}

	public record ProcessingCandidateDefinition(
		ProcessingOutputClass outputClass,
		ProcessingTargetDefinition target,
		ProgressionGrade minimumProcessGrade,
		Set<ProcessingForm> legalForms,
		int count,
		double chance,
		Set<String> processFamilies
	) {
	}

	public record ProcessingModule(
		String feedClass,
		Set<String> processTags,
		List<ProcessingCandidateDefinition> candidateOutputs
	) {
	}

	public record CompiledProcessingOutput(
		ProcessingOutputClass outputClass,
		class_2960 targetMaterialId,
		@Nullable String targetElementSymbol,
		Set<String> surfacedElementSymbols,
		ProgressionGrade minimumProcessGrade,
		Set<ProcessingForm> legalForms,
		int count,
		double chance,
		Set<String> processFamilies
	) {
		/**
		 * An empty family set matches every process family. The argument is normalized before
		 * lookup, so stored families must already be in normalized form.
		 */
		public boolean matchesProcessFamily(String processFamily) {
			return this.processFamilies.isEmpty() || this.processFamilies.contains(normalizeToken(processFamily));
		}

		@Nullable
		public String targetElementSymbol() {
			return this.targetElementSymbol;
		}
	}

	public record CompiledProcessingProfile(
		String feedClass,
		Set<String> processTags,
		List<CompiledProcessingOutput> outputs,
		Set<String> outputMaterials,
		Set<String> outputElements,
		Set<String> outputClasses,
		Set<String> outputForms,
		@Nullable ProgressionGrade minimumProcessGrade,
		@Nullable ProgressionGrade firstExtractGrade,
		@Nullable ProgressionGrade firstRefineGrade
	) {
		@Nullable
		public ProgressionGrade minimumProcessGrade() {
			return this.minimumProcessGrade;
		}

		@Nullable
		public ProgressionGrade firstExtractGrade() {
			return this.firstExtractGrade;
		}

		@Nullable
		public ProgressionGrade firstRefineGrade() {
			return this.firstRefineGrade;
		}
	}

	public record ResolvedProcessingOutput(
		CompiledProcessingOutput definition,
		CompiledMaterial targetMaterial,
		ProcessingForm resolvedForm,
		ManifestationType manifestationType,
		ManifestationContent content
	) {
	}

	public record ContainerModule(
		Map<ManifestationType, ContainerDefinition> forms
	) {
	}

	public record OreModule(
		Map<ManifestationType, BlockFormDefinition> hostForms,
		Map<OreGrade, Double> gradeRatios
	) {

		/**
		 * A null grade yields 1.0. A grade missing from the map falls back to its own default
		 * ratio rather than zero.
		 */
		public double gradeRatio(@Nullable OreGrade grade) {
			if (grade == null) {
				return 1.0;
			}

			return this.gradeRatios.getOrDefault(grade, grade.defaultOutputRatio());
		}
	}

	public record WireSizeDefinition(
		boolean enabled,
		int capacity,
		double drag,
		DynamicEnergyGrade grade,
		double overloadMargin,
		DynamicEnergyCableBlock.OverloadBehavior overloadBehavior
	) {
	}

	public record ElectricalProfile(
		String wireId,
		List<Integer> gradientArgb,
		Map<DynamicEnergyWireRegistry.WireSize, WireSizeDefinition> sizes
	) {

		public ElectricalProfile withGradient(List<Integer> resolvedGradientArgb) {
			// The gradient is copied into an immutable list. Later changes to the caller's list do
			// not reach this profile, and List.copyOf rejects null elements.
			return new ElectricalProfile(this.wireId, List.copyOf(resolvedGradientArgb), this.sizes);
		}

		/**
		 * LinkedHashSet keeps the size map's iteration order. Disabled sizes are left out, and ids
		 * are normalized like other tokens.
		 */
		public Set<String> enabledWireSizes() {
			return this.sizes.entrySet().stream()
				.filter(entry -> entry.getValue().enabled())
				.map(entry -> normalizeToken(entry.getKey().id()))
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}
	}

	public record LogisticsPipeDefinition(
		boolean enabled,
		DynamicLogisticsTransportKind kind,
		DynamicLogisticsPipeSize size,
		int transferRate,
		int packetSize,
		int baseLatency,
		int latencyPerBlock,
		OperatingEnvelope environment
	) {
	}

}
