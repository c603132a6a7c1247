/*
 * Runs a heated processing box on the server tick. Each tick it turns a matching item in the water
 * slot into 1,000 mB of stored water, moves heat up or down depending on the block beneath, and
 * then advances one of two recipes on the input slot: impure dust, or a full container of unstable
 * naphtha. The tick steps, the property delegate read by the screen and the NBT read/write pair
 * all share the heat, water, cooling and progress fields. Heat is updated before processing, so
 * both recipes see this tick's heat. Every state change goes through method_5431, which is
 * overridden at the end to also call method_8413 on the world.
 */
package com.elbelia.nltech.nltst.block.entity;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.material.ProgressionGrade;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;

import java.util.List;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2371;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3913;
import net.minecraft.class_3922;

import org.jetbrains.annotations.Nullable;

public class HeatProofIronBoxBlockEntity extends class_2586 implements class_1263,
		ExtendedScreenHandlerFactory,
		GenericMachineScreenHandler.SlotMaxCountProvider {
	private static final int WATER_SLOT = 0;
	private static final int INPUT_SLOT = 1;
	private static final int OUTPUT_SLOT = 2;
	private static final int SLOT_COUNT = 3;
	/**
	 * The delegate serves only indices 0, 1 and 13 to 16. Every other index reads 0 and ignores
	 * writes.
	 */
	private static final int PROPERTY_COUNT = 17;
	/**
	 * handleWaterSlot refuses a fill once more than 9,000 mB are stored, so filling never goes
	 * past this cap.
	 */
	private static final int MAX_WATER_MB = 10_000;
	private static final double MAX_HEAT = 100.0D;
	/**
	 * Heating from 0 to 100 takes 1,250 ticks at this rate. At the loss rate below, cooling from
	 * 100 back to 0 takes 2,500 ticks.
	 */
	private static final double HEAT_GAIN_PER_TICK = 0.08D;
	private static final double HEAT_LOSS_PER_TICK = 0.04D;
	private static final double OVERHEAT_DESTRUCTION_THRESHOLD = 80.0D;
	private static final double REGULAR_PROGRESS_SPEED = 1.0D;
	/**
	 * progressStep rounds up, so this becomes a step of 2 per tick, while the regular speed stays
	 * 1. Both recipes therefore finish in about half the ticks on the upgraded block.
	 */
	private static final double UPGRADED_PROGRESS_SPEED = 1.35D;
	private static final double REGULAR_WATER_USAGE_MULTIPLIER = 1.0D;
	/**
	 * scaledWaterUse rounds up after scaling. For example, a base cost of 5 mB becomes ceil(2.75)
	 * = 3 mB.
	 */
	private static final double UPGRADED_WATER_USAGE_MULTIPLIER = 0.55D;
	private static final class_2960 UNSTABLE_NAPHTHA_MATERIAL = new class_2960("nltst", "unstable_naphtha");
	private static final class_2960 REFINED_NAPHTHA_MATERIAL = new class_2960("nltst", "refined_naphtha");
	/**
	 * Naphtha refines only between 55 and 68 inclusive. From 72 up the contents are lost. Strictly
	 * between 68 and 72 the recipe only stalls.
	 */
	private static final double NAPHTHA_MIN_HEAT = 55.0D;
	private static final double NAPHTHA_MAX_HEAT = 68.0D;
	private static final double NAPHTHA_OVERHEAT_THRESHOLD = 72.0D;
	private static final int NAPHTHA_MAX_PROGRESS = 180;

	private final class_2371<class_1799> inventory = class_2371.method_10213(SLOT_COUNT, class_1799.field_8037);
	private double heatPercent;
	private int storedWaterMb;
	private boolean coolingEnabled;
	private int coolingTargetPercent;
	private int progress;
	/**
	 * 240 is the idle value that resetProgressIfNeeded restores. The recipes overwrite it with
	 * their own durations.
	 */
	private int maxProgress = 240;

	public HeatProofIronBoxBlockEntity(class_2338 pos, class_2680 state) {
		super(Nltst.HEAT_PROOF_IRON_BOX_ENTITY, pos, state);
	}

	/**
	 * Nothing happens when world.field_9236 is true, so all of the logic below runs only on the
	 * other side.
	 */
	public static void tick(class_1937 world, class_2338 pos, class_2680 state, HeatProofIronBoxBlockEntity blockEntity) {
		if (world.field_9236) {
			return;
		}

		blockEntity.tickServer();
	}

	/**
	 * Water is handled first so a new fill is available for cooling this tick. Heat comes next so
	 * processing checks this tick's heat.
	 */
	private void tickServer() {
		handleWaterSlot();
		updateHeat();
		updateProcessing();
	}

	/**
	 * Writes are clamped to the same ranges as method_11014. Heat arrives as an int, so writing it
	 * drops any fraction.
	 */
	public class_3913 createPropertyDelegate() {
		return new class_3913() {
			@Override
			public int method_17390(int index) {
				return switch (index) {
					case 0 -> progress;
					// maxProgress is reported as at least 1, so a reader never receives zero.
					case 1 -> Math.max(1, maxProgress);
					case 13 -> getHeatPercentRounded();
					case 14 -> storedWaterMb;
					case 15 -> coolingEnabled ? 1 : 0;
					case 16 -> coolingTargetPercent;
					default -> 0;
				};
			}

			@Override
			public void method_17391(int index, int value) {
				switch (index) {
					case 0 -> progress = value;
					case 1 -> maxProgress = Math.max(1, value);
					case 13 -> heatPercent = Math.max(0.0D, Math.min(MAX_HEAT, value));
					case 14 -> storedWaterMb = Math.max(0, Math.min(MAX_WATER_MB, value));
					case 15 -> coolingEnabled = value > 0;
					case 16 -> coolingTargetPercent = Math.max(0, Math.min(100, value));
					default -> {
					}
				}
			}

			@Override
			public int method_17389() {
				return PROPERTY_COUNT;
			}
		};
	}

	/**
	 * Math.round rounds halves up, so 64.5 shows as 65.
	 */
	public int getHeatPercentRounded() {
		return (int) Math.round(heatPercent);
	}

	public int getStoredWaterMb() {
		return storedWaterMb;
	}

	public boolean isCoolingEnabled() {
		return coolingEnabled;
	}

	public int getCoolingTargetPercent() {
		return coolingTargetPercent;
	}

	/**
	 * Heat only rises when the block below is a class_3922 that has the field_17352 property and
	 * that property is true. Without a world the answer is false.
	 */
	public boolean isHeatedByCampfire() {
		if (this.field_11863 == null) {
			return false;
		}

		class_2680 belowState = this.field_11863.method_8320(this.field_11867.method_10074());
		return belowState.method_26204() instanceof class_3922
				&& belowState.method_28498(class_3922.field_17352)
				&& belowState.method_11654(class_3922.field_17352);
	}

	/**
	 * Turning cooling on snapshots the current rounded heat as the target: heat 63.6 gives a
	 * target of 64. Turning it off leaves the old target in place.
	 */
	public void toggleCooling() {
		if (this.coolingEnabled) {
			this.coolingEnabled = false;
		} else {
			this.coolingEnabled = true;
			this.coolingTargetPercent = getHeatPercentRounded();
		}

		method_5431();
	}

	/**
	 * This is passed to the screen handler as its action callback. The player must first pass
	 * method_5443, and "toggle_cooling" is the only action it recognises.
	 */
	public boolean handleScreenAction(class_1657 player, String actionId) {
		if (!method_5443(player)) {
			return false;
		}

		if (!"toggle_cooling".equals(actionId)) {
			return false;
		}

		toggleCooling();
		return true;
	}

	/**
	 * Swaps a field_8705 stack in the water slot for a new field_8550 stack and credits 1,000 mB.
	 * With 9,000 mB stored the fill succeeds and reaches 10,000; with 9,001 mB it is refused and
	 * the item stays.
	 */
	private void handleWaterSlot() {
		class_1799 waterSlot = inventory.get(WATER_SLOT);
		if (!waterSlot.method_31574(class_1802.field_8705) || storedWaterMb > MAX_WATER_MB - 1_000) {
			return;
		}

		inventory.set(WATER_SLOT, new class_1799(class_1802.field_8550));
		storedWaterMb += 1_000;
		method_5431();
	}

	/**
	 * Heat first moves by the gain or loss rate and is clamped to 0 to 100, then cooling may pull
	 * it back to the target.
	 */
	private void updateHeat() {
		boolean heated = isHeatedByCampfire();
		double previousHeat = heatPercent;

		if (heated) {
			heatPercent = Math.min(MAX_HEAT, heatPercent + HEAT_GAIN_PER_TICK);
		} else {
			heatPercent = Math.max(0.0D, heatPercent - HEAT_LOSS_PER_TICK);
		}

		// Cooling pins heat to the target, spending water for any excess and while the campfire keeps heating.
		if (coolingEnabled) {
			// Cooling cannot run dry, so with no water it switches itself off before doing
			// anything else.
			if (storedWaterMb <= 0) {
				coolingEnabled = false;
			} else {
				double target = Math.max(0.0D, Math.min(MAX_HEAT, coolingTargetPercent));
				if (heatPercent > target) {
					double excess = heatPercent - target;
					heatPercent = target;
					// Each point of excess heat costs 50 mB, rounded up, with a minimum of 1. An
					// excess of 0.5 costs 25 mB, or ceil(25 × 0.55) = 14 mB on the upgraded block.
					storedWaterMb = Math.max(0, storedWaterMb - scaledWaterUse(Math.max(1, (int) Math.ceil(excess * 50.0D))));
				} else if (heated && heatPercent >= target - 0.000001D) {
					heatPercent = target;
					storedWaterMb = Math.max(0, storedWaterMb - scaledWaterUse(5));
				}

				if (storedWaterMb <= 0) {
					coolingEnabled = false;
				}
			}
		}

		// method_5431 runs only when heat really moved, so a box resting at 0 or held exactly at
		// its target does not notify every tick from here.
		if (Math.abs(previousHeat - heatPercent) > 0.000001D) {
			method_5431();
		}
	}

	/**
	 * Checks run in a fixed order: an empty slot, then naphtha, then dust. For dust, overheat
	 * destruction is checked before the under-heat stall, and both come before the output lookup.
	 */
	private void updateProcessing() {
		class_1799 inputStack = inventory.get(INPUT_SLOT);
		if (inputStack.method_7960()) {
			resetProgressIfNeeded();
			return;
		}

		if (isUnstableNaphthaContainer(inputStack)) {
			updateNaphthaProcessing(inputStack);
			return;
		}

		if (!isImpureDust(inputStack)) {
			resetProgressIfNeeded();
			return;
		}

		// Above 80 heat the whole input stack is deleted, not refined.
		if (heatPercent > OVERHEAT_DESTRUCTION_THRESHOLD) {
			inventory.set(INPUT_SLOT, class_1799.field_8037);
			progress = 0;
			method_5431();
			return;
		}

		// Below 50 heat, progress is reset to 0 every tick, so partial work is lost. maxProgress
		// is set to 320 for display.
		if (heatPercent < 50.0D) {
			progress = 0;
			maxProgress = processDurationForHeat(heatPercent);
			return;
		}

		// Only the first legal "heat_refine" output at grade F is used. A null result means the
		// input cannot be refined here.
		NltstMaterialRegistry.ResolvedProcessingOutput output = resolveHeatRefineOutput(inputStack);
		if (output == null) {
			resetProgressIfNeeded();
			return;
		}

		NltstMaterialRegistry.ManifestationReference sourceManifestation = NltstMaterialRegistry.resolveStackManifestation(inputStack);
		class_1799 outputStack = NltstMaterialRegistry.createProcessingOutputStack(output, 1, sourceManifestation);
		if (outputStack.method_7960() || !canAcceptOutput(outputStack)) {
			resetProgressIfNeeded();
			return;
		}

		// The duration is recomputed every tick from current heat, while accumulated progress is
		// kept. A heat change mid-run therefore moves the finish line.
		maxProgress = processDurationForHeat(heatPercent);
		progress += progressStep();
		if (progress < maxProgress) {
			method_5431();
			return;
		}

		// The roll compares method_43058 on field_9229 with the heat-based chance. A failed roll,
		// or no world, produces nothing, yet the input below is still consumed.
		if (field_11863 != null && field_11863.field_9229.method_43058() <= successChanceForHeat(heatPercent)) {
			class_1799 currentOutput = inventory.get(OUTPUT_SLOT);
			if (currentOutput.method_7960()) {
				inventory.set(OUTPUT_SLOT, outputStack);
			} else {
				currentOutput.method_7933(outputStack.method_7947());
			}
		}

		// Exactly one input item is used per completed cycle, whether or not the roll succeeded.
		inputStack.method_7934(1);
		if (inputStack.method_7960()) {
			inventory.set(INPUT_SLOT, class_1799.field_8037);
		}
		progress = 0;
		method_5431();
	}

	/**
	 * Unlike dust, this recipe has a fixed 180-tick duration, needs water, and always succeeds
	 * once finished.
	 */
	private void updateNaphthaProcessing(class_1799 inputStack) {
		NltstMaterialRegistry.ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(inputStack);
		if (container == null || !container.full() || container.materialId() == null || !UNSTABLE_NAPHTHA_MATERIAL.equals(container.materialId())) {
			resetProgressIfNeeded();
			return;
		}

		// From 72 heat the slot is replaced with a copy of the container's empty shell, and its
		// contents are lost.
		if (heatPercent >= NAPHTHA_OVERHEAT_THRESHOLD) {
			inventory.set(INPUT_SLOT, container.emptyShell().method_7972());
			progress = 0;
			maxProgress = NAPHTHA_MAX_PROGRESS;
			method_5431();
			return;
		}

		class_1799 outputStack = NltstMaterialRegistry.createFilledContainer(REFINED_NAPHTHA_MATERIAL, container.containerType());
		if (outputStack == null || outputStack.method_7960() || !canAcceptOutput(outputStack)) {
			resetProgressIfNeeded();
			return;
		}

		// Water is checked every tick but deducted only on completion. Running short mid-run
		// resets progress to 0.
		int waterUse = naphthaWaterUse(container);
		if (heatPercent < NAPHTHA_MIN_HEAT || heatPercent > NAPHTHA_MAX_HEAT || storedWaterMb < waterUse) {
			progress = 0;
			maxProgress = NAPHTHA_MAX_PROGRESS;
			return;
		}

		// A fixed duration: 180 ticks regular, 90 ticks upgraded with a step of 2.
		maxProgress = NAPHTHA_MAX_PROGRESS;
		progress += progressStep();
		if (progress < maxProgress) {
			method_5431();
			return;
		}

		// The whole input slot is cleared and a refined container of the same container type goes
		// to output.
		storedWaterMb = Math.max(0, storedWaterMb - waterUse);
		inventory.set(INPUT_SLOT, class_1799.field_8037);
		class_1799 currentOutput = inventory.get(OUTPUT_SLOT);
		if (currentOutput.method_7960()) {
			inventory.set(OUTPUT_SLOT, outputStack);
		} else {
			currentOutput.method_7933(outputStack.method_7947());
		}

		progress = 0;
		method_5431();
	}

	/**
	 * An empty output slot always accepts. Otherwise the stacks must match under method_31577 and
	 * the combined count must fit.
	 */
	private boolean canAcceptOutput(class_1799 outputStack) {
		class_1799 currentOutput = inventory.get(OUTPUT_SLOT);
		if (currentOutput.method_7960()) {
			return true;
		}

		if (!class_1799.method_31577(currentOutput, outputStack)) {
			return false;
		}

		// The limit is the smaller of the stack's own method_7914 value and the slot cap of 64.
		return currentOutput.method_7947() + outputStack.method_7947() <= Math.min(currentOutput.method_7914(), getSlotMaxCount(OUTPUT_SLOT));
	}

	/**
	 * Duration falls as heat rises. At 57 heat: normalized 0.5, so 320 − 50 = 270 ticks, or 135
	 * ticks at a step of 2.
	 */
	private int processDurationForHeat(double currentHeat) {
		if (currentHeat < 50.0D) {
			return 320;
		}

		if (currentHeat <= 64.0D) {
			double normalized = (currentHeat - 50.0D) / 14.0D;
			return Math.max(220, (int) Math.round(320.0D - normalized * 100.0D));
		}

		// Just above 64 up to 65.5 the duration is a flat 200 ticks.
		if (currentHeat <= 65.5D) {
			return 200;
		}

		// This falls from 190 ticks at 66 to 120 at 80: 73 gives normalized 0.5, so 155 ticks.
		// From 65.5 to 66 the normalized value is slightly negative, which gives about 190 to 191
		// ticks.
		double normalized = Math.min(1.0D, (currentHeat - 66.0D) / 14.0D);
		return Math.max(120, (int) Math.round(190.0D - normalized * 70.0D));
	}

	/**
	 * The chance is certain up to 66, then drops linearly to 0.2 at 80. At 73, normalized 0.5
	 * gives 0.6. Because dust above 80 is destroyed first, the 0.2 floor is reached only at
	 * exactly 80.
	 */
	private double successChanceForHeat(double currentHeat) {
		if (currentHeat <= 65.0D) {
			return 1.0D;
		}

		double normalized = Math.min(1.0D, Math.max(0.0D, (currentHeat - 66.0D) / 14.0D));
		return Math.max(0.2D, 1.0D - normalized * 0.8D);
	}

	/**
	 * Both block variants share this entity. The variant is read from the current block state each
	 * time, not stored.
	 */
	private boolean isUpgradedBox() {
		return this.method_11010().method_27852(Nltst.UPGRADED_HEAT_PROOF_IRON_BOX);
	}

	private int progressStep() {
		return Math.max(1, (int) Math.ceil(isUpgradedBox() ? UPGRADED_PROGRESS_SPEED : REGULAR_PROGRESS_SPEED));
	}

	private int scaledWaterUse(int baseUse) {
		double multiplier = isUpgradedBox() ? UPGRADED_WATER_USAGE_MULTIPLIER : REGULAR_WATER_USAGE_MULTIPLIER;
		return Math.max(1, (int) Math.ceil(baseUse * multiplier));
	}

	/**
	 * capacityMb / 8 is integer division with a floor of 125 mB. Capacity 1,000 costs 125 mB;
	 * 4,000 costs 500 mB, or 275 mB upgraded.
	 */
	private int naphthaWaterUse(NltstMaterialRegistry.ContainerStackInfo container) {
		return scaledWaterUse((int) Math.max(125L, container.capacityMb() / 8L));
	}

	/**
	 * Returns null when the stack has no manifestation, its material is not in the registry, or no
	 * heat-refine output is legal.
	 */
	private @Nullable NltstMaterialRegistry.ResolvedProcessingOutput resolveHeatRefineOutput(class_1799 inputStack) {
		NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(inputStack);
		if (manifestation == null) {
			return null;
		}

		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(manifestation.materialId());
		if (material == null) {
			return null;
		}

		List<NltstMaterialRegistry.ResolvedProcessingOutput> outputs = NltstMaterialRegistry.resolveLegalProcessingOutputs(
				material,
				"heat_refine",
				ProgressionGrade.F
		);
		return outputs.isEmpty() ? null : outputs.get(0);
	}

	private boolean isImpureDust(class_1799 stack) {
		NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(stack);
		return manifestation != null
				&& NltstMaterialRegistry.ProcessingForm.fromManifestationType(manifestation.type()) == NltstMaterialRegistry.ProcessingForm.IMPURE_DUST;
	}

	private boolean isUnstableNaphthaContainer(class_1799 stack) {
		NltstMaterialRegistry.ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(stack);
		return container != null && container.full() && UNSTABLE_NAPHTHA_MATERIAL.equals(container.materialId());
	}

	/**
	 * The water and input slots hold one item each. The output slot, and any other index, holds
	 * 64.
	 */
	private int getSlotMaxCount(int slot) {
		return switch (slot) {
			case WATER_SLOT, INPUT_SLOT -> 1;
			default -> 64;
		};
	}

	/**
	 * Notifies only when state actually differs from the idle pair (0, 240), so an idle box does
	 * not call method_5431 every tick.
	 */
	private void resetProgressIfNeeded() {
		if (progress != 0 || maxProgress != 240) {
			progress = 0;
			maxProgress = 240;
			method_5431();
		}
	}

	@Override
	public int method_5439() {
		return inventory.size();
	}

	@Override
	public boolean method_5442() {
		for (class_1799 stack : inventory) {
			if (!stack.method_7960()) {
				return false;
			}
		}

		return true;
	}

	@Override
	public class_1799 method_5438(int slot) {
		return inventory.get(slot);
	}

	/**
	 * Notifies only when something was actually removed.
	 */
	@Override
	public class_1799 method_5434(int slot, int amount) {
		class_1799 result = class_1262.method_5430(this.inventory, slot, amount);
		if (!result.method_7960()) {
			this.method_5431();
		}

		return result;
	}

	@Override
	public class_1799 method_5441(int slot) {
		class_1799 result = class_1262.method_5428(this.inventory, slot);
		if (!result.method_7960()) {
			this.method_5431();
		}

		return result;
	}

	/**
	 * Out-of-range slots are ignored. An oversized stack is stored as the portion returned by
	 * method_7971 at the slot's cap.
	 */
	@Override
	public void method_5447(int slot, class_1799 stack) {
		if (slot < 0 || slot >= this.inventory.size()) {
			return;
		}

		class_1799 storedStack = stack;
		if (!stack.method_7960() && stack.method_7947() > getSlotMaxCount(slot)) {
			storedStack = stack.method_7971(getSlotMaxCount(slot));
		}

		this.inventory.set(slot, storedStack);
		this.method_5431();
	}

	@Override
	public int method_5444() {
		return 1;
	}

	@Override
	public int getMaxCountForSlot(int slot) {
		return getSlotMaxCount(slot);
	}

	/**
	 * The player must be within 64 (as computed by method_5649) of the block centre, and this
	 * entity must still be the one at its position.
	 */
	@Override
	public boolean method_5443(class_1657 player) {
		return this.field_11863 != null
				&& this.field_11863.method_8321(this.field_11867) == this
				&& player.method_5649((double) this.field_11867.method_10263() + 0.5D,
				(double) this.field_11867.method_10264() + 0.5D,
				(double) this.field_11867.method_10260() + 0.5D) <= 64.0D;
	}

	/**
	 * The output slot never passes this check. The input slot takes dust or a full unstable
	 * naphtha container, and the water slot takes only field_8705.
	 */
	@Override
	public boolean method_5437(int slot, class_1799 stack) {
		if (slot == INPUT_SLOT) {
			return isImpureDust(stack) || isUnstableNaphthaContainer(stack);
		}

		if (slot == WATER_SLOT) {
			return stack.method_31574(class_1802.field_8705);
		}

		return false;
	}

	/**
	 * Clearing resets progress but leaves heat, water and cooling untouched.
	 */
	@Override
	public void method_5448() {
		this.inventory.clear();
		progress = 0;
		method_5431();
	}

	@Override
	public class_2561 method_5476() {
		return class_2561.method_43471(isUpgradedBox()
				? "block.nltst.upgraded_heat_proof_iron_box"
				: "block.nltst.heat_proof_iron_box");
	}

	/**
	 * This OpeningData must match the one built in createMenu field for field. The water slot is
	 * labelled "input" here.
	 */
	@Override
	public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
		new GenericMachineScreenHandler.OpeningData(
				this.field_11867,
				"heat_proof_iron_box",
				SLOT_COUNT,
				List.of("input", "input", "output"),
				0,
				0,
				-1,
				false
		).write(buf);
	}

	@Override
	public @Nullable class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
		return new GenericMachineScreenHandler(
				syncId,
				playerInventory,
				this,
				this.createPropertyDelegate(),
				new GenericMachineScreenHandler.OpeningData(
						this.field_11867,
						"heat_proof_iron_box",
						SLOT_COUNT,
						List.of("input", "input", "output"),
						0,
						0,
						-1,
						false
				),
				this::handleScreenAction
		);
	}

	@Override
	protected void method_11007(class_2487 nbt) {
		super.method_11007(nbt);
		class_1262.method_5426(nbt, this.inventory);
		nbt.method_10549("HeatPercent", heatPercent);
		nbt.method_10569("StoredWaterMb", storedWaterMb);
		nbt.method_10556("CoolingEnabled", coolingEnabled);
		nbt.method_10569("CoolingTargetPercent", coolingTargetPercent);
		nbt.method_10569("Progress", progress);
		nbt.method_10569("MaxProgress", maxProgress);
	}

	/**
	 * Loaded values are clamped to the same ranges used at runtime: progress to at least 0 and
	 * maxProgress to at least 1.
	 */
	@Override
	public void method_11014(class_2487 nbt) {
		super.method_11014(nbt);
		class_1262.method_5429(nbt, this.inventory);
		heatPercent = Math.max(0.0D, Math.min(MAX_HEAT, nbt.method_10574("HeatPercent")));
		storedWaterMb = Math.max(0, Math.min(MAX_WATER_MB, nbt.method_10550("StoredWaterMb")));
		coolingEnabled = nbt.method_10577("CoolingEnabled");
		coolingTargetPercent = Math.max(0, Math.min(100, nbt.method_10550("CoolingTargetPercent")));
		progress = Math.max(0, nbt.method_10550("Progress"));
		maxProgress = Math.max(1, nbt.method_10550("MaxProgress"));
	}

	@Override
	public class_2487 method_16887() {
		return this.method_38244();
	}

	@Override
	public @Nullable class_2596<class_2602> method_38235() {
		return class_2622.method_38585(this);
	}

	/**
	 * After the base behaviour, and when a world is present, this calls method_8413 with the
	 * unchanged state as both old and new and flag 3. Every change routed here therefore also
	 * reaches the world at this position.
	 */
	@Override
	public void method_5431() {
		super.method_5431();
		if (this.field_11863 != null) {
			this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
		}
	}
}
