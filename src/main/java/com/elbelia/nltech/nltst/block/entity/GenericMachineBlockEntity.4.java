package com.elbelia.nltech.nltst.block.entity;

import com.elbelia.nltech.nltst.energy.DynamicEnergyNode;
import com.elbelia.nltech.nltst.energy.SimpleDynamicEnergyStorage;
import com.elbelia.nltech.nltst.material.MaterialProcessingGraphResolver;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1263;
import net.minecraft.class_1278;
import net.minecraft.class_1799;
import net.minecraft.class_2371;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.jetbrains.annotations.Nullable;

public class GenericMachineBlockEntity extends class_2586 implements class_1263, class_1278, ExtendedScreenHandlerFactory, DynamicEnergyNode {
	private class_2371<class_1799> machineSlots = class_2371.method_10213(0, class_1799.field_8037);
	private MachineDefinition machineDefinition = MachineDefinition.fallback("unknown");
	private GenericMachineMaterialProfile materialProfile = GenericMachineMaterialProfile.empty();
	private final Map<String, GenericMachineMaterialProfile.TankState> materialTanks = new LinkedHashMap<>();
	private SimpleDynamicEnergyStorage dynamicEnergyStorage = new SimpleDynamicEnergyStorage(0.0D, 0.0D, 0.0D);
	private String activeRecipeId = "";
	@Nullable
	private class_2960 activeMaterialId;
	@Nullable
	private NltstMaterialRegistry.OreGrade activeSourceOreGrade;
	private double activeSourceOutputRatio = 1.0D;
	private int activeRecipeTick;
	private int activeBatchCount = 1;
	private int progress;
	private int maxProgress = 20;
	private int activityPerTick;

	/**
	 * Returns how many copies of the process can run now, from 0 up to parallelProcessCount *
	 * batchSize. The count is capped by fluid inputs, consumed items and free room for every tank
	 * and item output. 0 means the process cannot start.
	 */
	private int resolveRunnableProcessCopies(GenericMachineMaterialProfile.ProcessDefinition processDefinition) {
		if(!this.requirementsSatisfied(processDefinition.requirementGates())) {
			return 0;
		}

		// The 1.0E-6 tolerance lets a start go ahead when stored energy equals the minimum but
		// floating-point rounding left it a hair below.
		if(this.dynamicEnergyStorage.getStored() + 1.0E-6D < this.machineDefinition.minimumEnergyToStart()) {
			return 0;
		}

		// Processes with resolved item outputs only ever run a single copy, because their outputs
		// depend on the source material found in the inputs.
		if(processDefinition.usesResolvedItemOutputs()) {
			if(!this.hasProcessInputsForCopies(processDefinition, 1)) {
				return 0;
			}
			ResolvedProcessSource resolvedSource = this.findResolvedProcessSource(processDefinition);
			if(resolvedSource == null) {
				this.logProcessFailure(processDefinition.processId() + "|missing_source", "process " + processDefinition.processId() + " found matching inputs but could not resolve a source material for output lookup.");
				return 0;
			}
			return this.canOutputMaterialProcess(processDefinition, 1, resolvedSource.materialId(), resolvedSource.toManifestationReference()) ? 1 : 0;
		}

		// Upper bound on copies for one cycle, never below 1. For example, 2 parallel processes
		// with a batch size of 4 allow up to 8 copies.
		int copyLimit = Math.max(1, this.machineDefinition.parallelProcessCount() * this.machineDefinition.batchSize());
		int runnableCopies = copyLimit;
		for(GenericMachineMaterialProfile.InputDefinition inputDefinition : processDefinition.inputs()) {
			GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(inputDefinition.tankId());
			if(tankState == null || tankState.materialId() == null || tankState.amount() < inputDefinition.amount()) {
				return 0;
			}

			NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
			if(material == null || !inputDefinition.condition().test(material)) {
				return 0;
			}

			// Integer division keeps whole copies only. For example, 2500 in the tank at 1000 per
			// copy allows 2 copies.
			runnableCopies = Math.min(runnableCopies, (int)(tankState.amount() / inputDefinition.amount()));
		}

		for(GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
			int available = this.countMatchingItemsForRole(itemInput);
			int costPerCopy = itemInput.consume() ? itemInput.count() : 0;
			// Items that are not consumed only have to be present in the required count. They
			// never limit the number of copies.
			if(!itemInput.consume()) {
				if(available < itemInput.count()) {
					return 0;
				}
				continue;
			}
			// Math.max(1, ...) keeps the divisor above zero.
			runnableCopies = Math.min(runnableCopies, Math.max(0, available / Math.max(1, costPerCopy)));
		}

		for(GenericMachineMaterialProfile.OutputDefinition outputDefinition : processDefinition.outputs()) {
			runnableCopies = Math.min(runnableCopies, this.maxTankOutputCopies(outputDefinition));
		}

		for(GenericMachineMaterialProfile.ItemOutputDefinition itemOutput : processDefinition.itemOutputs()) {
			runnableCopies = Math.min(runnableCopies, this.maxItemOutputCopies(itemOutput));
		}

		return Math.max(0, runnableCopies);
	}

	private boolean hasProcessInputsForCopies(GenericMachineMaterialProfile.ProcessDefinition processDefinition, int copies) {
		for(GenericMachineMaterialProfile.InputDefinition inputDefinition : processDefinition.inputs()) {
			GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(inputDefinition.tankId());
			if(tankState == null || tankState.materialId() == null || tankState.amount() < inputDefinition.amount() * copies) {
				return false;
			}

			NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(tankState.materialId());
			if(material == null || !inputDefinition.condition().test(material)) {
				return false;
			}
		}

		for(GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
			// Non-consumed items are needed once, whatever the number of copies.
			int required = itemInput.consume() ? itemInput.count() * copies : itemInput.count();
			if(this.countMatchingItemsForRole(itemInput) < required) {
				return false;
			}
		}

		return true;
	}

	private boolean consumeMaterialProcessInputs(GenericMachineMaterialProfile.ProcessDefinition processDefinition, int copies) {
		for(GenericMachineMaterialProfile.InputDefinition inputDefinition : processDefinition.inputs()) {
			GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(inputDefinition.tankId());
			if(tankState != null) {
				tankState.extract(inputDefinition.amount() * copies);
			}
		}

		for(GenericMachineMaterialProfile.ItemInputDefinition itemInput : processDefinition.itemInputs()) {
			// Non-consumed items were only checked for presence and are left in place.
			if(!itemInput.consume()) {
				continue;
			}

			int required = itemInput.count() * copies;
			if(!this.consumeItemInput(itemInput, required)) {
				return false;
			}
		}

		return true;
	}

	private void finishMaterialProcess(GenericMachineMaterialProfile.ProcessDefinition processDefinition, int copies) {
		// Resolved outputs are looked up once, before the copy loop. The list is empty when no
		// active material is set.
		List<MaterialProcessingGraphResolver.ResolvedMachineOutput> resolvedItemOutputs = processDefinition.usesResolvedItemOutputs() && this.activeMaterialId != null
				? this.resolveMachineProcessingOutputs(processDefinition, this.activeMaterialId)
				: List.of();
		NltstMaterialRegistry.ManifestationReference sourceReference = this.activeSourceManifestationReference();

		for(int copy = 0; copy < copies; copy++) {
			for(GenericMachineMaterialProfile.OutputDefinition outputDefinition : processDefinition.outputs()) {
				// Each output rolls its chance separately for every copy, and is kept when the
				// roll is at most the chance. A chance of 1.0 or more, or a missing world, always
				// produces the output.
				if(this.field_11863 != null && outputDefinition.chance() < 1.0D && this.field_11863.field_9229.method_43058() > outputDefinition.chance()) {
					continue;
				}

				GenericMachineMaterialProfile.TankState tankState = this.materialTanks.get(outputDefinition.tankId());
				if(tankState != null) {
					tankState.insert(outputDefinition.materialId(), outputDefinition.amount());
				}
			}

			for(GenericMachineMaterialProfile.ItemOutputDefinition itemOutput : processDefinition.itemOutputs()) {
				if(this.field_11863 != null && itemOutput.chance() < 1.0D && this.field_11863.field_9229.method_43058() > itemOutput.chance()) {
					continue;
				}

				class_1799 outputStack = this.resolveItemOutputStack(itemOutput);
				if(!outputStack.method_7960()) {
					this.insertIntoOutputRole(itemOutput.slotRole(), outputStack);
				}
			}

			for(MaterialProcessingGraphResolver.ResolvedMachineOutput resolvedOutput : resolvedItemOutputs) {
				if(this.field_11863 != null && resolvedOutput.output().definition().chance() < 1.0D && this.field_11863.field_9229.method_43058() > resolvedOutput.output().definition().chance()) {
					continue;
				}

				// Each resolved output adds a stack of 1 per copy. It carries the crushed-source
				// reference when one exists.
				class_1799 outputStack = NltstMaterialRegistry.createProcessingOutputStack(resolvedOutput.output(), 1, sourceReference);
				if(!outputStack.method_7960()) {
					this.insertIntoOutputRole(resolvedOutput.slotRole(), outputStack);
				}
			}
		}

		// The cycle state is reset only after all copies have delivered their outputs.
		this.clearActiveCycle();
	}

	@Nullable
	private NltstMaterialRegistry.ManifestationReference activeSourceManifestationReference() {
		// A source reference exists only when both the material and the ore grade are set. Its
		// type is always CRUSHED and its host is always null.
		if(this.activeMaterialId != null && this.activeSourceOreGrade != null) {
			return new NltstMaterialRegistry.ManifestationReference(
					this.activeMaterialId,
					NltstMaterialRegistry.ManifestationType.CRUSHED,
					null,
					this.activeSourceOreGrade,
					this.activeSourceOutputRatio
			);
		}
		return null;
	}

	@Nullable
	private GenericMachineMaterialProfile.ProcessDefinition getActiveMaterialProcess() {
		if(this.activeRecipeId.isBlank()) {
			return null;
		}

		for(GenericMachineMaterialProfile.ProcessDefinition processDefinition : this.materialProfile.processes()) {
			if(processDefinition.processId().equals(this.activeRecipeId)) {
				return processDefinition;
			}
		}

		// If the profile no longer lists the active recipe id, the stale cycle is cleared as a
		// side effect of this lookup.
		this.clearActiveCycle();
		return null;
	}

	private void applyMachineEnergyDrain() {
		double drain = this.machineDefinition.idleDrain();
		if(this.isMachineCycleActive()) {
			drain += this.machineDefinition.activeDrain();
		}

		// Drains at or below 1.0E-6 are skipped.
		if(drain > 1.0E-6D) {
			this.dynamicEnergyStorage.removeInternal(drain);
		}
	}

	private boolean isMachineCycleActive() {
		// A fuel burn sets activeMaterialId with a blank recipe id, so either field marks the
		// cycle as active.
		return !this.activeRecipeId.isBlank() || this.activeMaterialId != null;
	}

	private void clearActiveCycle() {
		if(this.shouldLogFuelModel()) {
			this.logFuelModel("active_clear before tank=" + this.describeFuelRuntimeSnapshot());
		}
		this.activeRecipeId = "";
		this.activeMaterialId = null;
		this.activeSourceOreGrade = null;
		this.activeSourceOutputRatio = 1.0D;
		this.activeRecipeTick = 0;
		this.activeBatchCount = 1;
		this.progress = 0;
		this.activityPerTick = 0;
		// maxProgress is kept at 1 or more.
		this.maxProgress = Math.max(1, this.machineDefinition.defaultMaxProgress());
		if(this.shouldLogFuelModel()) {
			this.logFuelModel("active_clear after tank=" + this.describeFuelRuntimeSnapshot());
		}
	}

	/**
	 * Empties at most one full container from the container input slots into the fuel tank. When
	 * no burn is running, the container is only accepted if a burn can start from the filled tank.
	 */
	private void tryDrainEmitterFuelContainer() {
		GenericMachineMaterialProfile.TankDefinition fuelTank = this.resolveFuelTankDefinition();
		GenericMachineMaterialProfile.TankState fuelState = this.resolveFuelTankState();
		if(fuelTank == null || fuelState == null || this.machineDefinition.containerInputSlotRole().isBlank()) {
			return;
		}

		for(int slotIndex = 0; slotIndex < this.machineSlots.size(); slotIndex++) {
			// Slot roles are compared case-insensitively.
			if(!this.machineDefinition.containerInputSlotRole().equalsIgnoreCase(this.getMachineSlotRole(slotIndex))) {
				continue;
			}

			class_1799 stack = this.machineSlots.get(slotIndex);
			if(stack.method_7960()) {
				continue;
			}

			NltstMaterialRegistry.ContainerStackInfo container = NltstMaterialRegistry.inspectContainer(stack);
			// Only full containers are taken. Partly filled ones stay in the slot.
			if(container == null || !container.full()) {
				continue;
			}
			this.logContainerFuel("recognized slot=" + slotIndex + " item=" + class_7923.field_41178.method_10221(stack.method_7909())
					+ " material=" + container.materialId() + " amountMb=" + container.capacityMb());
			this.logContainerFuel("target tank=" + fuelTank.tankId() + " tankBefore=" + fuelState.amount() + "/" + fuelTank.capacity()
					+ " activeBefore=" + (this.activeMaterialId == null ? "<none>" : this.activeMaterialId));

			String containerRejection = explainContainerTankRejection(fuelTank, fuelState, container);
			if(!containerRejection.isBlank()) {
				this.logContainerFuel("rejected slot=" + slotIndex + " tank=" + fuelTank.tankId() + " reason=" + containerRejection);
				continue;
			}

			class_1799 returnedShell = container.emptyShell().method_7972();
			// A single-item stack empties its slot, so the returned shell may go into that same
			// slot.
			boolean sourceWillBeEmpty = stack.method_7947() == 1;
			if(!this.canStoreReturnedStack(returnedShell, slotIndex, sourceWillBeEmpty)) {
				this.logContainerFuel("rejected slot=" + slotIndex + " tank=" + fuelTank.tankId() + " reason=no_room_for_empty_shell");
				continue;
			}

			class_2960 tankMaterialBefore = fuelState.materialId();
			long tankAmountBefore = fuelState.amount();
			// Check on a copy of the tank whether a burn could start once the container is emptied into it.
			GenericMachineMaterialProfile.TankState simulatedFuelState = fuelState.copyCapped(fuelTank.capacity());
			simulatedFuelState.insert(container.materialId(), container.capacityMb());
			// While a burn is already running, the container only tops up the tank and no burn
			// start is required.
			boolean shouldStartBurn = this.activeMaterialId == null;
			String burnBlocker = shouldStartBurn ? this.explainMaterialFuelBurnBlocker(simulatedFuelState) : "";
			if(shouldStartBurn && !burnBlocker.isBlank()) {
				this.logContainerFuel("rejected slot=" + slotIndex + " tank=" + fuelTank.tankId() + " reason=burn_prep_failed blocker=" + burnBlocker);
				continue;
			}

			fuelState.insert(container.materialId(), container.capacityMb());
			this.logContainerFuel("accepted slot=" + slotIndex + " tank=" + fuelTank.tankId() + " tankAfterInsert=" + fuelState.amount() + "/" + fuelTank.capacity());
			if(this.shouldLogFuelModel()) {
				this.logFuelModel("tank_insert source=container slot=" + slotIndex + " snapshot=" + this.describeFuelRuntimeSnapshot());
			}
			// The container is used up and the shell returned only after the insert and any
			// required burn start have both succeeded.
			if(!shouldStartBurn || this.tryStartMaterialFuelBurn(fuelTank, fuelState)) {
				stack.method_7934(1);
				if(!returnedShell.method_7960()) {
					this.storeReturnedStack(returnedShell, slotIndex, sourceWillBeEmpty);
				}
				this.logContainerFuel("shell commit slot=" + slotIndex
						+ " returned=" + (returnedShell.method_7960() ? "<none>" : class_7923.field_41178.method_10221(returnedShell.method_7909()))
						+ " sourceNowEmpty=" + sourceWillBeEmpty
						+ " tankFinal=" + fuelState.amount() + "/" + fuelTank.capacity()
						+ " activeAfter=" + (this.activeMaterialId == null ? "<none>" : this.activeMaterialId));
				this.syncStateIfNeeded(true);
				// At most one container is emptied per call.
				return;
			}

			// The burn failed to start, so the tank's earlier material and amount are restored and
			// the container stays in its slot.
			fuelState.setContents(tankMaterialBefore, tankAmountBefore, fuelTank.capacity());
			this.logContainerFuel("rolled back slot=" + slotIndex + " tank=" + fuelTank.tankId() + " reason=burn_start_failed_after_insert");
			if(this.shouldLogFuelModel()) {
				this.logFuelModel("tank_rollback source=container slot=" + slotIndex + " snapshot=" + this.describeFuelRuntimeSnapshot());
			}
		}
	}

	private boolean tryStartMaterialFuelBurn() {
		return this.tryStartMaterialFuelBurn(this.resolveFuelTankDefinition(), this.resolveFuelTankState());
	}

	private boolean tryStartMaterialFuelBurn(@Nullable GenericMachineMaterialProfile.TankDefinition fuelTank, @Nullable GenericMachineMaterialProfile.TankState fuelState) {
		String blocker = this.explainMaterialFuelBurnBlocker(fuelTank, fuelState);
		if(!blocker.isBlank()) {
			this.logContainerFuel("burn blocked reason=" + blocker + " active=" + (this.activeMaterialId == null ? "<none>" : this.activeMaterialId));
			return false;
		}

		class_2960 fuelMaterialId = fuelState.materialId();
		NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(fuelMaterialId);
		// The whole fuelBurnAmount is taken from the tank when the burn starts, not per tick.
		fuelState.extract(this.machineDefinition.fuelBurnAmount());
		// A blank recipe id with a set material marks this cycle as a fuel burn, not a process.
		this.activeRecipeId = "";
		this.activeMaterialId = fuelMaterialId;
		this.activeSourceOreGrade = null;
		this.activeSourceOutputRatio = 1.0D;
		this.activeRecipeTick = 0;
		this.activeBatchCount = 1;
		this.progress = 0;
		this.maxProgress = Math.max(1, this.materialFuelBurnTicks(material));
		if(this.shouldLogFuelModel()) {
			this.logFuelModel("burn_reserve material=" + fuelMaterialId + " reservedMb=" + this.machineDefinition.fuelBurnAmount() + " snapshot=" + this.describeFuelRuntimeSnapshot());
		}
		this.logContainerFuel("burn started material=" + fuelMaterialId + " tankAfterExtract=" + fuelState.amount() + " maxProgress=" + this.maxProgress);
		return true;
	}

	/**
	 * For example, fuelBurnAmount 250 and 1600 burn ticks per bucket give 0.25 * 1600 = 400 ticks.
	 * The result is never below 1, and is 1 for a material without fuel data.
	 */
	private int materialFuelBurnTicks(NltstMaterialRegistry.CompiledMaterial material) {
		if(material.fuel() == null) {
			return 1;
		}

		// Fuel values are given per bucket of 1000 mb.
		double bucketFraction = this.machineDefinition.fuelBurnAmount() / 1000.0D;
		return Math.max(1, (int)Math.round(material.fuel().burnTicks() * bucketFraction));
	}

	/**
	 * For example, 8000 DE per bucket at 250 mb gives 2000 DE spread over 400 ticks, which is 5 DE
	 * per tick. A material without fuel data gives 0.
	 */
	private double materialFuelDePerTick(NltstMaterialRegistry.CompiledMaterial material, int tickIndex) {
		if(material.fuel() == null) {
			return 0.0D;
		}

		double bucketFraction = this.machineDefinition.fuelBurnAmount() / 1000.0D;
		double totalDe = material.fuel().dePerBucket() * bucketFraction;
		return totalDe / Math.max(1, this.materialFuelBurnTicks(material));
	}

	@Nullable
	private GenericMachineMaterialProfile.TankDefinition resolveFuelTankDefinition() {
		// An explicit fuel tank id takes precedence. Otherwise the first tank with role "fuel", in
		// any case, is used.
		if(!this.machineDefinition.fuelTankId().isBlank()) {
			return this.materialProfile.tank(this.machineDefinition.fuelTankId());
		}

		for(GenericMachineMaterialProfile.TankDefinition tankDefinition : this.materialProfile.tanks()) {
			if("fuel".equalsIgnoreCase(tankDefinition.role())) {
				return tankDefinition;
			}
		}
		return null;
	}

	@Nullable
	private GenericMachineMaterialProfile.TankState resolveFuelTankState() {
		GenericMachineMaterialProfile.TankDefinition definition = this.resolveFuelTankDefinition();
		return definition == null ? null : this.materialTanks.get(definition.tankId());
	}

	private String explainMaterialFuelBurnBlocker(@Nullable GenericMachineMaterialProfile.TankState fuelState) {
		return this.explainMaterialFuelBurnBlocker(this.resolveFuelTankDefinition(), fuelState);
	}

	/**
	 * Source material and manifestation found for a process, used for output lookup.
	 */
	private record ResolvedProcessSource(class_2960 materialId, NltstMaterialRegistry.ManifestationType manifestationType, @Nullable NltstMaterialRegistry.OreHost oreHost, @Nullable NltstMaterialRegistry.OreGrade oreGrade, double outputRatio) {
		NltstMaterialRegistry.ManifestationReference toManifestationReference() {
			return new NltstMaterialRegistry.ManifestationReference(this.materialId, this.manifestationType, this.oreHost, this.oreGrade, this.outputRatio);
		}

		@Nullable
		public NltstMaterialRegistry.OreHost oreHost() {
			return this.oreHost;
		}

		@Nullable
		public NltstMaterialRegistry.OreGrade oreGrade() {
			return this.oreGrade;
		}
	}
}
