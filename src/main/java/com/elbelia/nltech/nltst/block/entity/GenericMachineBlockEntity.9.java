package com.elbelia.nltech.nltst.block.entity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGrade;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1278;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2350;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_6862;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public class GenericMachineBlockEntity extends class_2586 implements class_1263, class_1278, ExtendedScreenHandlerFactory, DynamicEnergyNode {
	private String machineId = "";
	public static final class GeneratorRecipeDefinition {
		/**
		 * The fe_per_tick, total_fe and use_constant_fe_per_tick keys are aliases of the de keys.
		 * They are listed here so the unknown-key check accepts them.
		 */
		private static final Set<String> ALLOWED_GENERATOR_RECIPE_KEYS = Set.of("recipe_id", "enabled", "input_item", "input_item_tag", "input_count", "burn_ticks", "use_constant_de_per_tick", "use_constant_fe_per_tick", "total_de", "total_fe", "de_per_tick", "fe_per_tick", "consume_input_on_start", "pause_if_energy_full", "freeze_progress_if_energy_full", "require_room_for_full_output_before_start", "require_any_room_before_start", "byproduct_item", "byproduct_count", "byproduct_chance", "byproduct_chance_percent");
		private final String recipeId;
		private final boolean enabled;
		private final String inputItemId;
		private final String inputItemTag;
		private final int inputCount;
		private final int burnTicks;
		private final boolean useConstantDePerTick;
		private final double totalDe;
		private final double dePerTick;
		private final boolean consumeInputOnStart;
		private final boolean pauseIfEnergyFull;
		private final boolean freezeProgressIfEnergyFull;
		private final boolean requireRoomForFullOutputBeforeStart;
		private final boolean requireAnyRoomBeforeStart;
		private final String byproductItemId;
		private final int byproductCount;
		private final double byproductChanceFraction;
		private final double byproductChancePercent;

		private GeneratorRecipeDefinition(String recipeId, boolean enabled, String inputItemId, String inputItemTag, int inputCount, int burnTicks, boolean useConstantDePerTick, double totalDe, double dePerTick, boolean consumeInputOnStart, boolean pauseIfEnergyFull, boolean freezeProgressIfEnergyFull, boolean requireRoomForFullOutputBeforeStart, boolean requireAnyRoomBeforeStart, String byproductItemId, int byproductCount, double byproductChanceFraction, double byproductChancePercent) {
			this.recipeId = recipeId;
			this.enabled = enabled;
			this.inputItemId = inputItemId;
			this.inputItemTag = inputItemTag;
			// Both counts are floored at 1. A zero burnTicks would divide by zero in
			// getDeProducedOnTick.
			this.inputCount = Math.max(1, inputCount);
			this.burnTicks = Math.max(1, burnTicks);
			this.useConstantDePerTick = useConstantDePerTick;
			this.totalDe = Math.max(0.0D, totalDe);
			this.dePerTick = Math.max(0.0D, dePerTick);
			this.consumeInputOnStart = consumeInputOnStart;
			this.pauseIfEnergyFull = pauseIfEnergyFull;
			this.freezeProgressIfEnergyFull = freezeProgressIfEnergyFull;
			this.requireRoomForFullOutputBeforeStart = requireRoomForFullOutputBeforeStart;
			this.requireAnyRoomBeforeStart = requireAnyRoomBeforeStart;
			this.byproductItemId = byproductItemId;
			this.byproductCount = Math.max(0, byproductCount);
			this.byproductChanceFraction = class_3532.method_15363((float) byproductChanceFraction, 0.0F, 1.0F);
			// -1 is the unset marker for the percent. getByproductChanceFraction then uses the
			// fraction field instead.
			this.byproductChancePercent = class_3532.method_15363((float) byproductChancePercent, -1.0F, 100.0F);
		}

		/**
		 * Unknown keys throw before any value is read. A recipe with no recipe_id gets
		 * "<machineId>_recipe_<index>".
		 */
		private static GeneratorRecipeDefinition fromJson(String machineId, int index, JsonObject recipeJson) {
			MachineDefinition.requireKnownKeys(recipeJson, ALLOWED_GENERATOR_RECIPE_KEYS, "machine " + machineId + " generator recipe " + index);
			String recipeId = MachineDefinition.readString(recipeJson, "recipe_id", machineId + "_recipe_" + index);
			return new GeneratorRecipeDefinition(
				recipeId,
				MachineDefinition.readBoolean(recipeJson, "enabled", true),
				MachineDefinition.readString(recipeJson, "input_item", ""),
				MachineDefinition.readString(recipeJson, "input_item_tag", ""),
				MachineDefinition.readInt(recipeJson, "input_count", 1),
				MachineDefinition.readInt(recipeJson, "burn_ticks", 20),
				MachineDefinition.readBoolean(recipeJson, "use_constant_de_per_tick", MachineDefinition.readBoolean(recipeJson, "use_constant_fe_per_tick", false)),
				MachineDefinition.readDouble(recipeJson, "total_de", MachineDefinition.readDouble(recipeJson, "total_fe", 0.0D)),
				MachineDefinition.readDouble(recipeJson, "de_per_tick", MachineDefinition.readDouble(recipeJson, "fe_per_tick", 0.0D)),
				MachineDefinition.readBoolean(recipeJson, "consume_input_on_start", true),
				MachineDefinition.readBoolean(recipeJson, "pause_if_energy_full", true),
				MachineDefinition.readBoolean(recipeJson, "freeze_progress_if_energy_full", true),
				MachineDefinition.readBoolean(recipeJson, "require_room_for_full_output_before_start", false),
				MachineDefinition.readBoolean(recipeJson, "require_any_room_before_start", true),
				MachineDefinition.readString(recipeJson, "byproduct_item", ""),
				MachineDefinition.readInt(recipeJson, "byproduct_count", 0),
				MachineDefinition.readDouble(recipeJson, "byproduct_chance", 0.0D),
				MachineDefinition.readDouble(recipeJson, "byproduct_chance_percent", -1.0D)
			);
		}

		/**
		 * The stack must hold at least inputCount items. A set item id takes precedence, and the
		 * tag is then ignored even if the id does not resolve. With neither set, nothing matches.
		 */
		public boolean matchesInput(class_1799 stack) {
			if (stack.method_7960() || stack.method_7947() < this.inputCount) {
				return false;
			}
			if (!this.inputItemId.isBlank()) {
				class_2960 itemIdentifier = class_2960.method_12829(this.inputItemId);
				// A null identifier or an id missing from the registry yields no match rather than
				// an exception.
				return itemIdentifier != null
					&& class_7923.field_41178.method_10250(itemIdentifier)
					&& stack.method_31574(class_7923.field_41178.method_10223(itemIdentifier));
			}
			if (!this.inputItemTag.isBlank()) {
				class_2960 tagIdentifier = class_2960.method_12829(this.inputItemTag);
				if (tagIdentifier == null) {
					return false;
				}
				class_6862<class_1792> itemTag = class_6862.method_40092(class_7923.field_41178.method_30517(), tagIdentifier);
				return stack.method_31573(itemTag);
			}
			return false;
		}

		/**
		 * In constant mode the total is always dePerTick * burnTicks, for example 2.5 * 20 = 50.
		 * Otherwise a totalDe at or below 1e-6 counts as unset and the same product is used.
		 */
		public double getTotalDeProduced() {
			if (this.useConstantDePerTick) {
				return this.dePerTick * this.burnTicks;
			}
			return this.totalDe > 1.0E-6D ? this.totalDe : this.dePerTick * this.burnTicks;
		}

		// Spreads the total over the burn time in whole units, so the per-tick amounts sum to the floored total.
		public double getDeProducedOnTick(int tickNumberStartingAtOne) {
			// Ticks outside 1..burnTicks produce nothing.
			if (tickNumberStartingAtOne <= 0 || tickNumberStartingAtOne > this.burnTicks) {
				return 0.0D;
			}
			if (this.useConstantDePerTick) {
				// Constant mode returns the raw per-tick value, unfloored.
				return this.dePerTick;
			}
			double fullTotal = this.getTotalDeProduced();
			// For a total of 10 over 3 ticks, the cumulative floors are 3, 6 and 10, so the ticks
			// yield 3, 3 and 4. A total of 10.5 still sums to 10.
			double producedUntilCurrent = Math.floor(((double) tickNumberStartingAtOne) / this.burnTicks * fullTotal);
			double producedUntilPrevious = Math.floor(((double) (tickNumberStartingAtOne - 1)) / this.burnTicks * fullTotal);
			return Math.max(0.0D, producedUntilCurrent - producedUntilPrevious);
		}

		public double getByproductChanceFraction() {
			// A percent of 0 or more overrides the fraction, so 25 becomes 0.25. Only the -1
			// default falls through to the fraction.
			if (this.byproductChancePercent >= 0.0D) {
				return class_3532.method_15363((float) (this.byproductChancePercent / 100.0D), 0.0F, 1.0F);
			}
			return class_3532.method_15363((float) this.byproductChanceFraction, 0.0F, 1.0F);
		}

		public String recipeId() {
			return this.recipeId;
		}

		public boolean enabled() {
			return this.enabled;
		}

		public String inputItemId() {
			return this.inputItemId;
		}

		public String inputItemTag() {
			return this.inputItemTag;
		}

		public int inputCount() {
			return this.inputCount;
		}

		public int burnTicks() {
			return this.burnTicks;
		}

		public boolean pauseIfEnergyFull() {
			return this.pauseIfEnergyFull;
		}

		public boolean freezeProgressIfEnergyFull() {
			return this.freezeProgressIfEnergyFull;
		}

		public String byproductItemId() {
			return this.byproductItemId;
		}

		public int byproductCount() {
			return this.byproductCount;
		}
	}

	/**
	 * The static readers and validators report bad configuration by throwing
	 * IllegalStateException, naming the machine and field.
	 */
	public static final class MachineDefinition {
		private static final Set<String> ALLOWED_GRADE_CONTRACT_KEYS = Set.of("native_grade", "max_input_grade", "output_grade", "output_mode", "require_regulated_input_above_native", "overload_profile");
		private static final Set<String> ALLOWED_OVERLOAD_PROFILE_KEYS = Set.of("failure_mode", "stress_limit", "stress_per_violation", "stress_recovery_per_tick", "fault_ticks", "throttle_factor");
		private static final Set<String> ALLOWED_SIDE_RULE_TOKENS = Set.of("all", "none", "front", "back", "left", "right", "sides", "up", "down", "horizontal", "vertical", "north", "south", "east", "west");
		private static final Set<String> ALLOWED_SLOT_ROLE_TOKENS = Set.of("input", "secondary", "output", "generic", "fuel", "battery", "upgrade", "catalyst", "container_input", "container_output", "byproduct");
		private static final Set<String> ALLOWED_PROGRESS_BEHAVIORS = Set.of("pause", "reset");
		private static final Set<String> ALLOWED_RESERVATION_MODES = Set.of("consume_on_start", "consume_on_finish");
		private static final Set<String> ALLOWED_OUTPUT_BLOCKING_BEHAVIORS = Set.of("wait", "reset");
		/**
		 * Side rules are comma-separated, case-insensitive token lists that matchesRule evaluates.
		 */
		private final String itemOutputSides;
		private final String materialInputSides;
		private final String materialOutputSides;
		private final Map<String, String> slotRoles;

		public boolean matchesItemOutput(class_2350 side, class_2350 facing) {
			return matchesRule(this.itemOutputSides, side, facing);
		}

		public boolean matchesMaterialInput(class_2350 side, class_2350 facing) {
			return matchesRule(this.materialInputSides, side, facing);
		}

		public boolean matchesMaterialOutput(class_2350 side, class_2350 facing) {
			return matchesRule(this.materialOutputSides, side, facing);
		}

		/**
		 * With no grade_contract, every grade is the tier grade. The mode is REGULATED only when
		 * driveMode equals "regulated" ignoring case, and RAW otherwise.
		 */
		private static DynamicEnergyGrade.MachineContract readGradeContract(@Nullable JsonObject defaultsJson, DynamicEnergyGrade tierGrade, String machineId, String driveMode) {
			if (defaultsJson == null) {
				return new DynamicEnergyGrade.MachineContract(tierGrade, tierGrade, tierGrade, "regulated".equalsIgnoreCase(driveMode) ? DynamicEnergyGrade.OutputMode.REGULATED : DynamicEnergyGrade.OutputMode.RAW, false, DynamicEnergyGrade.OverloadProfile.DEFAULT_MACHINE);
			}
			requireKnownKeys(defaultsJson, ALLOWED_GRADE_CONTRACT_KEYS, "machine " + machineId + " grade_contract");
			DynamicEnergyGrade nativeGrade = defaultsJson.has("native_grade")
				? DynamicEnergyGrade.parse(readString(defaultsJson, "native_grade", ""), "machine " + machineId + " grade_contract.native_grade")
				: tierGrade;
			// max_input_grade and output_grade default to the native grade, not the tier grade.
			// Overriding native_grade alone therefore moves all three.
			DynamicEnergyGrade maxInputGrade = defaultsJson.has("max_input_grade")
				? DynamicEnergyGrade.parse(readString(defaultsJson, "max_input_grade", ""), "machine " + machineId + " grade_contract.max_input_grade")
				: nativeGrade;
			DynamicEnergyGrade outputGrade = defaultsJson.has("output_grade")
				? DynamicEnergyGrade.parse(readString(defaultsJson, "output_grade", ""), "machine " + machineId + " grade_contract.output_grade")
				: nativeGrade;
			DynamicEnergyGrade.OutputMode outputMode = defaultsJson.has("output_mode")
				? DynamicEnergyGrade.OutputMode.parse(readString(defaultsJson, "output_mode", ""), "machine " + machineId + " grade_contract.output_mode")
				: ("regulated".equalsIgnoreCase(driveMode) ? DynamicEnergyGrade.OutputMode.REGULATED : DynamicEnergyGrade.OutputMode.RAW);
			boolean requireRegulatedInputAboveNative = readBoolean(defaultsJson, "require_regulated_input_above_native", false);
			DynamicEnergyGrade.OverloadProfile overloadProfile = readOverloadProfile(defaultsJson.has("overload_profile") ? defaultsJson.getAsJsonObject("overload_profile") : null, machineId);
			return new DynamicEnergyGrade.MachineContract(nativeGrade, maxInputGrade, outputGrade, outputMode, requireRegulatedInputAboveNative, overloadProfile);
		}

		/**
		 * Absent keys take the defaults trip, 2.0, 1.0, 0.25, 80 and 0.35.
		 */
		private static DynamicEnergyGrade.OverloadProfile readOverloadProfile(@Nullable JsonObject profileJson, String machineId) {
			if (profileJson == null) {
				return DynamicEnergyGrade.OverloadProfile.DEFAULT_MACHINE;
			}
			requireKnownKeys(profileJson, ALLOWED_OVERLOAD_PROFILE_KEYS, "machine " + machineId + " grade_contract.overload_profile");
			return new DynamicEnergyGrade.OverloadProfile(
				DynamicEnergyGrade.FailureMode.parse(readString(profileJson, "failure_mode", "trip"), "machine " + machineId + " grade_contract.overload_profile.failure_mode"),
				readDouble(profileJson, "stress_limit", 2.0D),
				readDouble(profileJson, "stress_per_violation", 1.0D),
				readDouble(profileJson, "stress_recovery_per_tick", 0.25D),
				readInt(profileJson, "fault_ticks", 80),
				readDouble(profileJson, "throttle_factor", 0.35D)
			);
		}

		// Prefers "generator_recipes" and falls back to the legacy "inline_recipes" array.
		private static List<GeneratorRecipeDefinition> readGeneratorRecipes(String machineId, JsonObject defaultsJson) {
			// When generator_recipes is present, inline_recipes is ignored entirely, even if the
			// generator array is empty.
			JsonArray generatorArray = defaultsJson.has("generator_recipes") ? defaultsJson.getAsJsonArray("generator_recipes") : null;
			JsonArray legacyArray = defaultsJson.has("inline_recipes") ? defaultsJson.getAsJsonArray("inline_recipes") : null;
			JsonArray effectiveArray = generatorArray != null ? generatorArray : legacyArray;
			if (effectiveArray == null) {
				return Collections.emptyList();
			}
			List<GeneratorRecipeDefinition> recipes = new ArrayList<>();

			int index = 0;
			for (JsonElement jsonElement : effectiveArray) {
				if (!jsonElement.isJsonObject()) {
					// Non-object entries are skipped without using up an index, so default ids
					// count only object entries.
					continue;
				}
				recipes.add(GeneratorRecipeDefinition.fromJson(machineId, index++, jsonElement.getAsJsonObject()));
			}

			return recipes;
		}

		/**
		 * Tokens form a union: the first token that matches returns true. A blank or null rule
		 * matches no side. facing is only dereferenced for a non-blank rule.
		 */
		private static boolean matchesRule(String rule, class_2350 side, class_2350 facing) {
			if (rule == null || rule.isBlank()) {
				return false;
			}

			class_2350 front = facing;
			class_2350 back = facing.method_10153();
			// Left and right are taken relative to facing. "front", "back", "left", "right" and
			// "sides" follow the block's orientation, while the other tokens do not.
			class_2350 left = front.method_10160();
			class_2350 right = front.method_10170();

			for (String token : rule.toLowerCase(Locale.ROOT).split(",")) {
				String trimmed = token.trim();
				if (!trimmed.isBlank()) {
					if ("all".equals(trimmed)) {
						return true;
					}
					if ("none".equals(trimmed)) {
						// "none" matches nothing but does not stop the scan, so "none,front" still
						// matches the front.
						continue;
					}
					if ("front".equals(trimmed) && side == front) {
						return true;
					}
					if ("back".equals(trimmed) && side == back) {
						return true;
					}
					if ("horizontal".equals(trimmed) && side.method_10166().method_10179()) {
						return true;
					}
					if ("vertical".equals(trimmed) && side.method_10166().method_10178()) {
						return true;
					}
					// If facing is vertical, front and back are never horizontal, so "sides" then
					// matches all four horizontal directions.
					if ("sides".equals(trimmed) && side.method_10166().method_10179() && side != front && side != back) {
						return true;
					}
					if ("left".equals(trimmed) && side == left) {
						return true;
					}
					if ("right".equals(trimmed) && side == right) {
						return true;
					}
					if ("up".equals(trimmed) && side == class_2350.field_11036) {
						return true;
					}
					if ("down".equals(trimmed) && side == class_2350.field_11033) {
						return true;
					}
					// Absolute tokens such as north fall through to this comparison. Tokens that
					// match nothing here are silently ignored, since validateSideRule is what
					// rejects them.
					if (trimmed.equals(side.method_10151())) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * The first unknown key throws. An empty object passes.
		 */
		static void requireKnownKeys(JsonObject json, Set<String> allowedKeys, String context) {
			for (String key : json.keySet()) {
				if (!allowedKeys.contains(key)) {
					throw new IllegalStateException("Unknown key '" + key + "' in " + context);
				}
			}

		}

		private static void validateSideRule(String machineId, String fieldName, String rule) {
			if (rule == null || rule.isBlank()) {
				return;
			}

			for (String token : rule.toLowerCase(Locale.ROOT).split(",")) {
				String trimmed = token.trim();
				if (!trimmed.isBlank() && !ALLOWED_SIDE_RULE_TOKENS.contains(trimmed)) {
					throw new IllegalStateException("Machine " + machineId + " uses unsupported token '" + trimmed + "' in " + fieldName);
				}
			}

		}

		/**
		 * Values are trimmed and lower-cased before the check, so " Input " is accepted. A null
		 * value normalizes to "" and is rejected. The message shows the raw value.
		 */
		private static void validateSlotRoles(String machineId, Map<String, String> slotRoles) {
			for (Map.Entry<String, String> entry : slotRoles.entrySet()) {
				String normalized = normalizeToken(entry.getValue());
				if (!ALLOWED_SLOT_ROLE_TOKENS.contains(normalized)) {
					throw new IllegalStateException("Machine " + machineId + " uses unsupported slot role '" + entry.getValue() + "' for slot " + entry.getKey());
				}
			}

		}

		private static String normalizeToken(String rawValue) {
			return rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
		}

		@Nullable
		private static Boolean readBooleanObject(JsonObject json, String key) {
			return json.has(key) ? json.get(key).getAsBoolean() : null;
		}

		/**
		 * An explicit value always wins. A blank value becomes "pause" when bufferedProgress is
		 * true or absent, and "reset" when it is false.
		 */
		private static String normalizeProgressBehavior(String rawValue, @Nullable Boolean bufferedProgress) {
			String normalized = normalizeToken(rawValue);
			if (normalized.isBlank()) {
				normalized = bufferedProgress == null ? "pause" : (bufferedProgress ? "pause" : "reset");
			}

			if (!ALLOWED_PROGRESS_BEHAVIORS.contains(normalized)) {
				throw new IllegalStateException("Unsupported progress_behavior '" + rawValue + "'");
			} else {
				return normalized;
			}
		}

		/**
		 * There is no default here, so a blank value throws.
		 */
		private static String normalizeReservationMode(String rawValue) {
			String normalized = normalizeToken(rawValue);
			if (!ALLOWED_RESERVATION_MODES.contains(normalized)) {
				throw new IllegalStateException("Unsupported input_reservation_mode '" + rawValue + "'");
			} else {
				return normalized;
			}
		}

		private static String normalizeOutputBlockingBehavior(String rawValue) {
			String normalized = normalizeToken(rawValue);
			if (!ALLOWED_OUTPUT_BLOCKING_BEHAVIORS.contains(normalized)) {
				throw new IllegalStateException("Unsupported output_blocking_behavior '" + rawValue + "'");
			} else {
				return normalized;
			}
		}

		/**
		 * A present key always overrides the fallback. If its value does not convert, Gson throws
		 * instead of falling back.
		 */
		private static String readString(JsonObject json, String key, String fallback) {
			return json.has(key) ? json.get(key).getAsString() : fallback;
		}

		private static int readInt(JsonObject json, String key, int fallback) {
			return json.has(key) ? json.get(key).getAsInt() : fallback;
		}

		private static boolean readBoolean(JsonObject json, String key, boolean fallback) {
			return json.has(key) ? json.get(key).getAsBoolean() : fallback;
		}

		private static double readDouble(JsonObject json, String key, double fallback) {
			return json.has(key) ? json.get(key).getAsDouble() : fallback;
		}

		/**
		 * Keys are kept as written. A missing or non-object element gives an empty, mutable map.
		 */
		private static Map<String, String> readStringMap(@Nullable JsonElement element) {
			Map<String, String> output = new HashMap<>();
			if (element == null || !element.isJsonObject()) {
				return output;
			}

			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				output.put(entry.getKey(), entry.getValue().getAsString());
			}

			return output;
		}

		private static Map<String, Double> readDoubleMap(@Nullable JsonElement element) {
			Map<String, Double> output = new HashMap<>();
			if (element == null || !element.isJsonObject()) {
				return output;
			}

			for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
				// Keys are lower-cased, so "Foo" and "foo" collide and the later entry wins.
				// Negative values become 0.
				output.put(entry.getKey().toLowerCase(Locale.ROOT), Math.max(0.0D, entry.getValue().getAsDouble()));
			}

			return output;
		}

		// Non-numeric slot keys are ignored.
		private static int highestDeclaredSlotIndex(Map<String, String> slotRoles) {
			// Stays -1 when no key is a non-negative number. For keys "0", "3" and "tank", the
			// result is 3.
			int highestIndex = -1;

			for (String key : slotRoles.keySet()) {
				try {
					highestIndex = Math.max(highestIndex, Integer.parseInt(key));
				} catch (NumberFormatException e) {
				}
			}

			return highestIndex;
		}
	}
}
