/*
 * Turns JSON predicate trees into MaterialPredicate objects and evaluates them against
 * NltstMaterialRegistry.CompiledMaterial values. fromJson checks the element and hands objects to
 * parseNode. parseNode builds All/Any/Not combinators by calling fromJson again on each child, and
 * sends any object with a "property" key to parseLeaf. parseLeaf resolves the property through
 * MaterialPropertyKey.byName, rejects properties not allowed in the caller's domain, and builds a
 * ComparisonPredicate. At test time ComparisonPredicate pulls the value through
 * MaterialPropertyKey.extract, which applies the same normalizeToken as parsing, so string
 * comparisons ignore case and surrounding whitespace.
 */
package com.elbelia.nltech.nltst.material;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

/**
 * Compiled boolean predicate over the derived material view.
 */
public interface MaterialPredicate {
	/**
	 * Shared predicate that accepts every material; fromJson and parseNode return it for absent
	 * input and for objects carrying no recognised key.
	 */
	MaterialPredicate ANY = ignored -> true;

	boolean test(NltstMaterialRegistry.CompiledMaterial material);

	static MaterialPredicate any() {
		return ANY;
	}

	/**
	 * Entry point for parsing and also the recursive step for every child. A missing or JSON null
	 * element yields ANY, so a null entry inside an "any" array makes that array match everything.
	 * Arrays and primitives at any level throw IllegalStateException naming sourceDescription.
	 */
	static MaterialPredicate fromJson(
		@Nullable JsonElement element,
		MaterialPredicateDomain domain,
		String sourceDescription
	) {
		if (element == null || element.isJsonNull()) {
			return ANY;
		}
		if (!element.isJsonObject()) {
			throw new IllegalStateException("Material predicate in " + sourceDescription + " must be a JSON object");
		}
		return parseNode(element.getAsJsonObject(), domain, sourceDescription);
	}

	private static MaterialPredicate parseNode(
		JsonObject jsonObject,
		MaterialPredicateDomain domain,
		String sourceDescription
	) {
		// A "property" key makes the object a leaf; any "all", "any" or "not" keys beside it are
		// then ignored.
		if (jsonObject.has("property")) {
			return parseLeaf(jsonObject, domain, sourceDescription);
		}

		// "all", "any" and "not" may appear together in one object; each present key adds one
		// component and several components are ANDed. Example: {"any":[A,B],"not":C} becomes
		// All([Any([A,B]), Not(C)]).
		List<MaterialPredicate> components = new ArrayList<>();
		// An empty "all" array yields an AllPredicate with no children, which matches every
		// material.
		if (jsonObject.has("all")) {
			JsonArray allArray = jsonObject.getAsJsonArray("all");
			List<MaterialPredicate> children = new ArrayList<>(allArray.size());
			for (JsonElement child : allArray) {
				children.add(fromJson(child, domain, sourceDescription));
			}
			components.add(new AllPredicate(children));
		}
		// An empty "any" array yields an AnyPredicate with no children, which AnyPredicate.test
		// also treats as matching every material.
		if (jsonObject.has("any")) {
			JsonArray anyArray = jsonObject.getAsJsonArray("any");
			List<MaterialPredicate> children = new ArrayList<>(anyArray.size());
			for (JsonElement child : anyArray) {
				children.add(fromJson(child, domain, sourceDescription));
			}
			components.add(new AnyPredicate(children));
		}
		if (jsonObject.has("not")) {
			components.add(new NotPredicate(fromJson(jsonObject.get("not"), domain, sourceDescription)));
		}

		// Objects whose keys are all unrecognised fall through to ANY, so a misspelled operator
		// key silently matches everything.
		if (components.isEmpty()) {
			return ANY;
		}
		if (components.size() == 1) {
			return components.get(0);
		}
		return new AllPredicate(components);
	}

	private static MaterialPredicate parseLeaf(
		JsonObject jsonObject,
		MaterialPredicateDomain domain,
		String sourceDescription
	) {
		// The "" fallback cannot be reached from parseNode, which only calls this method when
		// "property" is present.
		String propertyName = readString(jsonObject, "property", "");
		// byName normalises the name, so " Thermal.Temperature " resolves the same as
		// "thermal.temperature"; the original spelling is kept for error messages.
		MaterialPropertyKey propertyKey = MaterialPropertyKey.byName(propertyName);
		if (propertyKey == null) {
			throw new IllegalStateException("Unknown material property '" + propertyName + "' in " + sourceDescription);
		}
		// Domain gate applied at load time, e.g. "render.color" inside a machine predicate throws
		// because RENDER_COLOR allows only RENDER and TELEMETRY.
		if (!propertyKey.supports(domain)) {
			throw new IllegalStateException("Material property '" + propertyName + "' is not valid in " + domain.serializedName + " predicates (" + sourceDescription + ")");
		}

		// Operators are checked in a fixed order (equals, any_of, contains, contains_any,
		// contains_all, then min/max) and the first present one wins; any later operator keys in
		// the same leaf are ignored.
		if (jsonObject.has("equals")) {
			// The operand is parsed with the property's own type, so equals on a set-valued
			// property fails here through parseScalar.
			Object expected = parseScalar(jsonObject.get("equals"), propertyKey.type);
			return new ComparisonPredicate(propertyKey, ComparisonMode.EQUALS, expected, null, null);
		}
		if (jsonObject.has("any_of")) {
			// The LinkedHashSet drops duplicate operands after parsing, so ["Iron","iron "]
			// collapses to one entry. At test time ANY_OF uses Set.contains, which relies on
			// equals, so numeric operands stored as Double only match extracted values that are
			// also Double.
			Set<Object> values = new LinkedHashSet<>();
			for (JsonElement valueElement : jsonObject.getAsJsonArray("any_of")) {
				values.add(parseScalar(valueElement, propertyKey.type));
			}
			return new ComparisonPredicate(propertyKey, ComparisonMode.ANY_OF, values, null, null);
		}
		if (jsonObject.has("contains")) {
			// The operand is always parsed as a normalised string, whatever the property type; at
			// test time CONTAINS yields false unless the extracted value is a Set.
			return new ComparisonPredicate(propertyKey, ComparisonMode.CONTAINS, parseScalar(jsonObject.get("contains"), PropertyType.STRING), null, null);
		}
		if (jsonObject.has("contains_any")) {
			return new ComparisonPredicate(propertyKey, ComparisonMode.CONTAINS_ANY, parseStringSet(jsonObject.getAsJsonArray("contains_any")), null, null);
		}
		if (jsonObject.has("contains_all")) {
			return new ComparisonPredicate(propertyKey, ComparisonMode.CONTAINS_ALL, parseStringSet(jsonObject.getAsJsonArray("contains_all")), null, null);
		}
		// Either bound may be omitted, leaving that side open. Both bounds are inclusive: with min
		// 300 and max 500, values 300 and 500 pass while 500.1 fails.
		if (jsonObject.has("min") || jsonObject.has("max")) {
			Double min = jsonObject.has("min") ? jsonObject.get("min").getAsDouble() : null;
			Double max = jsonObject.has("max") ? jsonObject.get("max").getAsDouble() : null;
			return new ComparisonPredicate(propertyKey, ComparisonMode.RANGE, null, min, max);
		}

		// A leaf that names a property but carries none of the operators above is a load error,
		// not a match-all.
		throw new IllegalStateException("Material predicate leaf for '" + propertyName + "' in " + sourceDescription + " has no supported operator");
	}

	/**
	 * Converts one operand by the property's type: STRING values are normalised and BOOLEAN and
	 * NUMBER values use Gson's getAsBoolean and getAsDouble. STRING_SET is rejected, so equals and
	 * any_of cannot target set properties.
	 */
	private static Object parseScalar(JsonElement jsonElement, PropertyType propertyType) {
		return switch (propertyType) {
			case STRING -> normalizeToken(jsonElement.getAsString());
			case BOOLEAN -> jsonElement.getAsBoolean();
			case NUMBER -> jsonElement.getAsDouble();
			case STRING_SET -> throw new IllegalStateException("Set-valued properties must use contains/contains_any/contains_all operators");
		};
	}

	/**
	 * Builds the operand set for contains_any and contains_all; each entry is normalised, so
	 * duplicates that differ only in case or padding collapse.
	 */
	private static Set<String> parseStringSet(JsonArray jsonArray) {
		Set<String> values = new LinkedHashSet<>();
		for (JsonElement element : jsonArray) {
			values.add(normalizeToken(element.getAsString()));
		}
		return values;
	}

	private static String readString(JsonObject jsonObject, String key, String fallback) {
		return jsonObject.has(key) ? jsonObject.get(key).getAsString() : fallback;
	}

	/**
	 * Shared by parsing and extraction so both sides compare the same form: null becomes "", then
	 * the value is trimmed and lower-cased with Locale.ROOT so the result does not depend on the
	 * default locale. Example: " Iron_Ore " becomes "iron_ore".
	 */
	private static String normalizeToken(String value) {
		return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Builds the domain set for a property key; the signature requires at least one domain.
	 */
	private static EnumSet<MaterialPredicateDomain> domains(MaterialPredicateDomain first, MaterialPredicateDomain... rest) {
		EnumSet<MaterialPredicateDomain> values = EnumSet.of(first);
		values.addAll(Arrays.asList(rest));
		return values;
	}

	/**
	 * Context a predicate is compiled for; parseLeaf checks each property against it, and
	 * serializedName only appears in that error text.
	 */
	public enum MaterialPredicateDomain {
		MACHINE("machine"),
		MULTIBLOCK("multiblock"),
		EXTRACTION("extraction"),
		SURVEY("survey"),
		STORAGE("storage"),
		TELEMETRY("telemetry"),
		RENDER("render");

		private final String serializedName;

		MaterialPredicateDomain(String serializedName) {
			this.serializedName = serializedName;
		}
	}

	/**
	 * Declared kind of a property's value; parseScalar uses it to choose how to read an operand.
	 */
	enum PropertyType {
		STRING,
		BOOLEAN,
		NUMBER,
		STRING_SET
	}

	/**
	 * Operator chosen by parseLeaf from the leaf's JSON key; ComparisonPredicate.test switches on
	 * it.
	 */
	enum ComparisonMode {
		EQUALS,
		ANY_OF,
		CONTAINS,
		CONTAINS_ANY,
		CONTAINS_ALL,
		RANGE
	}

	/**
	 * Short-circuits on the first child that fails; an empty child list matches every material.
	 */
	record AllPredicate(List<MaterialPredicate> children) implements MaterialPredicate {
		@Override
		public boolean test(NltstMaterialRegistry.CompiledMaterial material) {
			for (MaterialPredicate child : children) {
				if (!child.test(material)) {
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Short-circuits on the first child that matches.
	 */
	record AnyPredicate(List<MaterialPredicate> children) implements MaterialPredicate {
		@Override
		public boolean test(NltstMaterialRegistry.CompiledMaterial material) {
			// An empty list is accepted explicitly rather than rejected, so "any": [] behaves like
			// no constraint.
			if (children.isEmpty()) {
				return true;
			}
			for (MaterialPredicate child : children) {
				if (child.test(material)) {
					return true;
				}
			}
			return false;
		}
	}

	record NotPredicate(MaterialPredicate child) implements MaterialPredicate {
		@Override
		public boolean test(NltstMaterialRegistry.CompiledMaterial material) {
			return !child.test(material);
		}
	}

	/**
	 * expected holds a single value for EQUALS and CONTAINS, a Set for ANY_OF, CONTAINS_ANY and
	 * CONTAINS_ALL, and null for RANGE, which reads min and max instead.
	 */
	record ComparisonPredicate(
		MaterialPropertyKey propertyKey,
		ComparisonMode comparisonMode,
		@Nullable Object expected,
		@Nullable Double min,
		@Nullable Double max
	) implements MaterialPredicate {
		@Override
		public boolean test(NltstMaterialRegistry.CompiledMaterial material) {
			// The property is extracted again on every call, already normalised by extract so it
			// lines up with the parsed operands.
			Object actual = propertyKey.extract(material);
			return switch (comparisonMode) {
				case EQUALS -> equalsValue(actual, expected);
				// A property that extracts to null, such as fuel.family on a material without fuel
				// data, never satisfies ANY_OF.
				case ANY_OF -> actual != null && expected instanceof Set<?> values && values.contains(actual);
				case CONTAINS -> actual instanceof Set<?> values && values.contains(expected);
				// With an empty operand set CONTAINS_ANY is false (anyMatch over nothing) while
				// CONTAINS_ALL is true (containsAll of nothing).
				case CONTAINS_ANY -> actual instanceof Set<?> values && expected instanceof Set<?> expectedValues && expectedValues.stream().anyMatch(values::contains);
				case CONTAINS_ALL -> actual instanceof Set<?> values && expected instanceof Set<?> expectedValues && values.containsAll(expectedValues);
				// Non-numeric or null values fail, so a RANGE on a fuel.* or deposit.* number
				// rejects materials that lack that section.
				case RANGE -> actual instanceof Number number && matchesRange(number.doubleValue(), min, max);
			};
		}

		/**
		 * Null on either side is a non-match. Numbers compare by double value through
		 * Double.compare, so Integer 3 equals Double 3.0; other types fall back to equals.
		 */
		private boolean equalsValue(@Nullable Object actual, @Nullable Object expectedValue) {
			if (actual == null || expectedValue == null) {
				return false;
			}
			if (actual instanceof Number actualNumber && expectedValue instanceof Number expectedNumber) {
				return Double.compare(actualNumber.doubleValue(), expectedNumber.doubleValue()) == 0;
			}
			return actual.equals(expectedValue);
		}

		/**
		 * Each bound is skipped when null; a value equal to a bound passes.
		 */
		private boolean matchesRange(double value, @Nullable Double minimum, @Nullable Double maximum) {
			if (minimum != null && value < minimum) {
				return false;
			}
			if (maximum != null && value > maximum) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Registry of properties a predicate may name. Each constant carries the dotted name used in
	 * JSON, its PropertyType, the domains allowed to use it, and an extractor. When an optional
	 * section is absent, extractors return null for scalar properties and an empty set for set
	 * properties. Only RENDER_TEMPLATE and RENDER_COLOR allow the RENDER domain, so render
	 * predicates can use nothing else.
	 */
	public enum MaterialPropertyKey {
		/**
		 * Converted to a string here, then normalised by extract like any other string value.
		 */
		ID("id", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.id().toString()),
		CATEGORIES("categories", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::categories),
		TAGS("tags", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::tags),
		FAMILIES("families", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::families),
		STATE("state", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.state().serializedName()),
		VISIBLE("visible", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::visible),
		PLACEABLE("placeable", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::placeable),
		BUCKET_ENABLED("bucket_enabled", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::bucketEnabled),
		MANIFESTATIONS("manifestations", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::manifestationTokens),
		TRANSPORT_CLASSES("transport.classes", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::transportClasses),
		/**
		 * Materials without fluid data yield null, which fails every operator on this property.
		 */
		FLUID_KIND("fluid.kind", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.fluid() == null ? null : material.fluid().kind().serializedName()),
		TEMPERATURE("thermal.temperature", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.thermal().temperature()),
		PRESSURE("thermal.pressure", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.thermal().pressure()),
		VISCOSITY_CLASS("thermal.viscosity_class", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.thermal().viscosityClass()),
		DENSITY_CLASS("thermal.density_class", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.thermal().densityClass()),
		BOILING_POINT("thermal.boiling_point", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.thermal().boilingPoint()),
		FREEZING_POINT("thermal.freezing_point", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.thermal().freezingPoint()),
		/**
		 * Widened to double so range and equals work on plain number values.
		 */
		LUMINOSITY("thermal.luminosity", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> (double) material.thermal().luminosity()),
		FUEL_ENABLED("fuel.enabled", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::fuelEnabled),
		FUEL_FAMILY("fuel.family", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.fuel() == null ? null : material.fuel().family()),
		/**
		 * Boxed as Double so numeric ANY_OF sets, which hold Doubles, can match through
		 * Set.contains.
		 */
		FUEL_IGNITION_TEMPERATURE("fuel.ignition_temperature", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.fuel() == null ? null : Double.valueOf(material.fuel().ignitionTemperature())),
		FUEL_DE_PER_BUCKET("fuel.de_per_bucket", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.fuel() == null ? null : Double.valueOf(material.fuel().dePerBucket())),
		FUEL_BURN_TICKS("fuel.burn_ticks", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.fuel() == null ? null : Double.valueOf(material.fuel().burnTicks())),
		FUEL_BYPRODUCT_MATERIAL("fuel.byproduct_material", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.fuel() == null || material.fuel().byproductMaterial() == null ? null : material.fuel().byproductMaterial().toString()),
		DEPOSIT_ENABLED("deposit.enabled", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::depositEnabled),
		/**
		 * An empty set rather than null, so CONTAINS fails but CONTAINS_ALL with an empty operand
		 * set still passes for materials without deposit data.
		 */
		DEPOSIT_DIMENSIONS("deposit.dimensions", PropertyType.STRING_SET, domains(MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.TELEMETRY), material -> material.deposit() == null ? java.util.Set.of() : material.deposit().dimensions()),
		DEPOSIT_RARITY("deposit.rarity", PropertyType.NUMBER, domains(MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.TELEMETRY), material -> material.deposit() == null ? null : Double.valueOf(material.deposit().rarity())),
		DEPOSIT_MIN_DEPTH("deposit.min_depth", PropertyType.NUMBER, domains(MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.TELEMETRY), material -> material.deposit() == null ? null : Double.valueOf(material.deposit().minDepth())),
		DEPOSIT_MAX_DEPTH("deposit.max_depth", PropertyType.NUMBER, domains(MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.TELEMETRY), material -> material.deposit() == null ? null : Double.valueOf(material.deposit().maxDepth())),
		EXTRACTION_FAMILY("deposit.extraction_family", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.TELEMETRY), material -> material.deposit() == null ? null : material.deposit().extractionFamily()),
		/**
		 * Yields false rather than null when deposit data is absent, so "equals": false matches
		 * materials with no deposit.
		 */
		DEPOSIT_RESPAWNABLE("deposit.respawnable", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.TELEMETRY), material -> material.deposit() != null && material.deposit().respawnable()),
		ORE_HOSTS("ore.hosts", PropertyType.STRING_SET, domains(MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.TELEMETRY, MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK), NltstMaterialRegistry.CompiledMaterial::oreHostTokens),
		ORE_GRADES("ore.grades", PropertyType.STRING_SET, domains(MaterialPredicateDomain.EXTRACTION, MaterialPredicateDomain.SURVEY, MaterialPredicateDomain.TELEMETRY, MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK), NltstMaterialRegistry.CompiledMaterial::oreGradeTokens),
		ELECTRICAL_ENABLED("electrical.enabled", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::electricalEnabled),
		ELECTRICAL_WIRE_SIZES("electrical.wire_sizes", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::wireSizeTokens),
		LOGISTICS_ENABLED("logistics.enabled", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::logisticsEnabled),
		LOGISTICS_PIPE_CLASSES("logistics.pipe_classes", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::logisticsPipeClasses),
		LOGISTICS_PIPE_SIZES("logistics.pipe_sizes", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::logisticsPipeSizes),
		LOGISTICS_TRANSFER_RATE("logistics.transfer_rate", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> (double) material.logisticsTransferRate()),
		LOGISTICS_PACKET_SIZE("logistics.packet_size", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> (double) material.logisticsPacketSize()),
		LOGISTICS_LATENCY_PER_BLOCK("logistics.latency_per_block", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> (double) material.logisticsLatencyPerBlock()),
		LOGISTICS_ENVIRONMENT_VACUUM("logistics.environment.vacuum_compatible", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.logisticsEnvironment().vacuumCompatible()),
		LOGISTICS_ENVIRONMENT_RAIN("logistics.environment.works_in_rain", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.logisticsEnvironment().worksInRain()),
		CHEMISTRY_FORMULA("chemistry.formula", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.chemistry() == null ? null : material.chemistry().formula()),
		CHEMISTRY_FAMILY("chemistry.family", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.chemistry() == null ? null : material.chemistry().family()),
		CHEMISTRY_COMPONENT_TAGS("chemistry.component_tags", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.chemistry() == null ? java.util.Set.of() : material.chemistry().componentTags()),
		CHEMISTRY_CONTAMINANTS("chemistry.contaminants", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.chemistry() == null ? java.util.Set.of() : material.chemistry().contaminants()),
		CHEMISTRY_PURITY("chemistry.purity", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.chemistry() == null ? null : material.chemistry().purity()),
		CHEMISTRY_DECOMPOSITION_PRODUCTS("chemistry.decomposition_products", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.chemistry() == null ? java.util.Set.of() : material.chemistry().decompositionProducts()),
		PROCESSING_ENABLED("processing.enabled", PropertyType.BOOLEAN, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), NltstMaterialRegistry.CompiledMaterial::processingEnabled),
		PROCESSING_FEED_CLASS("processing.feed_class", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.processing() == null ? null : material.processing().feedClass()),
		PROCESSING_PROCESS_TAGS("processing.process_tags", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.processing() == null ? java.util.Set.of() : material.processing().processTags()),
		PROCESSING_OUTPUT_MATERIALS("processing.output_materials", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.processing() == null ? java.util.Set.of() : material.processing().outputMaterials()),
		PROCESSING_OUTPUT_ELEMENTS("processing.output_elements", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.processing() == null ? java.util.Set.of() : material.processing().outputElements()),
		PROCESSING_OUTPUT_CLASSES("processing.output_classes", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.processing() == null ? java.util.Set.of() : material.processing().outputClasses()),
		PROCESSING_OUTPUT_FORMS("processing.output_forms", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.processing() == null ? java.util.Set.of() : material.processing().outputForms()),
		/**
		 * Grades are exposed as their numeric rank so a min/max range can select by grade; a
		 * missing processing section or grade yields null.
		 */
		PROCESSING_MIN_PROCESS_GRADE("processing.min_process_grade", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.processing() == null || material.processing().minimumProcessGrade() == null ? null : (double) material.processing().minimumProcessGrade().rank()),
		PROCESSING_FIRST_EXTRACT_GRADE("processing.first_extract_grade", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.processing() == null || material.processing().firstExtractGrade() == null ? null : (double) material.processing().firstExtractGrade().rank()),
		PROCESSING_FIRST_REFINE_GRADE("processing.first_refine_grade", PropertyType.NUMBER, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.TELEMETRY), material -> material.processing() == null || material.processing().firstRefineGrade() == null ? null : (double) material.processing().firstRefineGrade().rank()),
		STORAGE_COMPATIBILITY_TAGS("storage.compatibility_tags", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.storage() == null ? java.util.Set.of() : material.storage().compatibilityTags()),
		STORAGE_REQUIREMENTS("storage.requirements", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.storage() == null ? java.util.Set.of() : material.storage().requirements()),
		STORAGE_HAZARDS("storage.hazards", PropertyType.STRING_SET, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.storage() == null ? java.util.Set.of() : material.storage().hazards()),
		STORAGE_PIPE_TIER("storage.pipe_tier", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.storage() == null ? null : material.storage().pipeTier()),
		STORAGE_PUMP_TIER("storage.pump_tier", PropertyType.STRING, domains(MaterialPredicateDomain.MACHINE, MaterialPredicateDomain.MULTIBLOCK, MaterialPredicateDomain.STORAGE, MaterialPredicateDomain.TELEMETRY), material -> material.storage() == null ? null : material.storage().pumpTier()),
		RENDER_TEMPLATE("render.template", PropertyType.STRING, domains(MaterialPredicateDomain.RENDER, MaterialPredicateDomain.TELEMETRY), material -> material.render().template()),
		/**
		 * The ARGB colour is widened to double; equals compares it numerically.
		 */
		RENDER_COLOR("render.color", PropertyType.NUMBER, domains(MaterialPredicateDomain.RENDER, MaterialPredicateDomain.TELEMETRY), material -> (double) material.render().colorArgb());

		/**
		 * Maps each serialized name to its constant. Collectors.toMap throws on a duplicate key,
		 * so two constants sharing a name fail when the enum class is initialised. Keys are stored
		 * as written, all lower case, while byName normalises the lookup.
		 */
		private static final Map<String, MaterialPropertyKey> LOOKUP = Arrays.stream(values())
			.collect(Collectors.toMap(MaterialPropertyKey::serializedName, Function.identity()));

		private final String serializedName;
		private final PropertyType type;
		private final EnumSet<MaterialPredicateDomain> supportedDomains;
		private final Function<NltstMaterialRegistry.CompiledMaterial, Object> extractor;

		MaterialPropertyKey(
			String serializedName,
			PropertyType type,
			EnumSet<MaterialPredicateDomain> supportedDomains,
			Function<NltstMaterialRegistry.CompiledMaterial, Object> extractor
		) {
			this.serializedName = serializedName;
			this.type = type;
			this.supportedDomains = supportedDomains;
			this.extractor = extractor;
		}

		public boolean supports(MaterialPredicateDomain domain) {
			return this.supportedDomains.contains(domain);
		}

		/**
		 * Normalises the raw extractor output before comparison. Strings go through
		 * normalizeToken, and a class_2960 value becomes its toString form without further
		 * normalisation. Sets are copied into a new LinkedHashSet of normalised toString forms,
		 * skipping null elements, e.g. {"Iron", " COPPER"} becomes {"iron", "copper"}. Booleans,
		 * numbers and null pass through unchanged.
		 */
		public Object extract(NltstMaterialRegistry.CompiledMaterial material) {
			Object raw = this.extractor.apply(material);
			if (raw instanceof String value) {
				return normalizeToken(value);
			}
			if (raw instanceof class_2960 id) {
				return id.toString();
			}
			if (raw instanceof Set<?> set) {
				Set<String> normalized = new LinkedHashSet<>();
				for (Object value : set) {
					if (value != null) {
						normalized.add(normalizeToken(value.toString()));
					}
				}
				return normalized;
			}
			return raw;
		}

		public String serializedName() {
			return this.serializedName;
		}

		/**
		 * Returns null for an unknown name; parseLeaf turns that into a load error.
		 */
		public static @Nullable MaterialPropertyKey byName(String serializedName) {
			return LOOKUP.get(normalizeToken(serializedName));
		}
	}
}
