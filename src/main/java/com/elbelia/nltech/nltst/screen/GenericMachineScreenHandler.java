/*
 * Builds the container for generic machine screens from either a live machine inventory or data
 * read from an opening packet. On the packet path it backs the slots with a plain inventory and
 * property array of the announced sizes. Slot positions come from a JSON layout loaded by
 * LayoutDataLoader; slots are added as machine slots, then 27 main-inventory slots, then 9 hotbar
 * slots, and shift-click transfer depends on that order. Numeric machine state arrives through a
 * 17-value property delegate that the getters read by index. Named actions go to an ActionHandler,
 * and HeldItemInventory lets an item in the player's hand serve as a one-slot machine inventory.
 */
package com.elbelia.nltech.nltst.screen;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1735;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2540;
import net.minecraft.class_3913;
import net.minecraft.class_3919;

import org.jetbrains.annotations.Nullable;

public class GenericMachineScreenHandler extends class_1703 {
	/**
	 * Number of synced integer properties; the getters read indices 0 to 16, and the constructor
	 * checks that the delegate supplies at least this many.
	 */
	public static final int PROPERTY_COUNT = 17;
	private static final Gson GSON = new Gson();

	private final class_1263 machineInventory;
	private final class_3913 propertyDelegate;
	private final class_2338 machinePos;
	private final String layoutName;
	/**
	 * One role per machine inventory slot, padded to the inventory size by normalizeRoles;
	 * output-type roles make a slot extract-only and keep it out of shift-click insertion.
	 */
	private final List<String> machineSlotRoles;
	private final int machineSlotCount;
	/**
	 * Values sent when the screen opened; the primary-setting getters fall back to them until the
	 * synced maximum at property 6 becomes positive.
	 */
	private final int openingPrimarySetting;
	private final int openingPrimarySettingMax;
	/**
	 * Hotbar index 0 to 8 that gets locked; any other value, such as the -1 from
	 * OpeningData.forMachine, locks no slot.
	 */
	private final int lockedHotbarSlot;
	private final boolean machineTelemetryEnabled;
	private final ActionHandler actionHandler;

	/**
	 * Packet path: rebuilds OpeningData from the buffer, then goes through the private constructor
	 * that creates an empty inventory and property array.
	 */
	public GenericMachineScreenHandler(int syncId, class_1661 playerInventory, class_2540 buf) {
		this(syncId, playerInventory, readOpeningData(buf));
	}

	/**
	 * Builds from a machine block entity using its own property delegate and opening data, with a
	 * handler that refuses every action.
	 */
	public GenericMachineScreenHandler(int syncId, class_1661 playerInventory, GenericMachineBlockEntity machine) {
		this(syncId, playerInventory, machine, machine.createPropertyDelegate(), OpeningData.forMachine(machine),
				(player, actionId) -> false);
	}

	public GenericMachineScreenHandler(
			int syncId,
			class_1661 playerInventory,
			class_1263 machineInventory,
			class_3913 propertyDelegate,
			OpeningData openingData
	) {
		this(syncId, playerInventory, machineInventory, propertyDelegate, openingData, (player, actionId) -> false);
	}

	/**
	 * Order matters here: the size and property checks run before any slot exists, the layout is
	 * loaded (and may throw) before the inventory's open hook runs, and machine slots are added
	 * before player slots so indices 0 to machineSlotCount-1 are always the machine.
	 */
	public GenericMachineScreenHandler(
			int syncId,
			class_1661 playerInventory,
			class_1263 machineInventory,
			class_3913 propertyDelegate,
			OpeningData openingData,
			ActionHandler actionHandler
	) {
		super(Nltst.GENERIC_MACHINE_SCREEN_HANDLER, syncId);
		this.machineInventory = machineInventory;
		this.propertyDelegate = propertyDelegate;
		// Stored as an immutable position so later changes to the passed object don't move it.
		this.machinePos = openingData.machinePos().method_10062();
		// A null or blank layout name falls back to the generic_machine layout file.
		this.layoutName = openingData.layoutName() == null || openingData.layoutName().isBlank()
				? "generic_machine"
				: openingData.layoutName();
		// The role count follows the real inventory size, not the count in openingData, so
		// machineSlotCount always matches the inventory.
		this.machineSlotRoles = normalizeRoles(machineInventory.method_5439(), openingData.machineSlotRoles());
		this.machineSlotCount = this.machineSlotRoles.size();
		// Negative opening values are clamped to 0.
		this.openingPrimarySetting = Math.max(0, openingData.primarySetting());
		this.openingPrimarySettingMax = Math.max(0, openingData.primarySettingMax());
		this.lockedHotbarSlot = openingData.lockedHotbarSlot();
			this.machineTelemetryEnabled = openingData.machineTelemetryEnabled();
			// A null handler is replaced by one that refuses everything, so triggerAction never
			// calls through null.
			this.actionHandler = actionHandler == null ? (player, actionId) -> false : actionHandler;

		// These checks throw if the inventory has fewer slots than machineSlotCount or the
		// delegate has fewer than PROPERTY_COUNT values.
		method_17359(machineInventory, this.machineSlotCount);
		method_17361(propertyDelegate, PROPERTY_COUNT);
		LayoutData layoutData = LayoutDataLoader.load(this.layoutName);
		machineInventory.method_5435(playerInventory.field_7546);
		// Registers the properties so their values are synced with the open screen.
		method_17360(propertyDelegate);

		addMachineSlots(layoutData);
		addPlayerInventorySlots(playerInventory, layoutData);
	}

	/**
	 * Backs the screen with an empty inventory of the announced slot count and a zeroed property
	 * array; syncing fills both later.
	 */
	private GenericMachineScreenHandler(int syncId, class_1661 playerInventory, OpeningData openingData) {
		this(syncId, playerInventory, new class_1277(openingData.machineSlotCount()), new class_3919(PROPERTY_COUNT), openingData);
	}

	/**
	 * Slots with no position in the layout go into a three-wide grid with 24-pixel spacing from
	 * (83, 60). For example, the first two unplaced slots land at (83, 60) and (107, 60), and the
	 * fourth at (83, 84). overflowSlot counts only unplaced slots, so placed slots leave no gaps
	 * in that grid.
	 */
	private void addMachineSlots(LayoutData layoutData) {
		int overflowSlot = 0;
		for (int slotIndex = 0; slotIndex < machineSlotCount; slotIndex++) {
			SlotPosition slotPosition = layoutData.slotPosition(slotIndex);
			if (slotPosition == null) {
				slotPosition = new SlotPosition(83 + (overflowSlot % 3) * 24, 60 + (overflowSlot / 3) * 24);
				overflowSlot++;
			}
			if (isOutputRole(machineSlotRoles.get(slotIndex))) {
				method_7621(new OutputMachineSlot(machineInventory, slotIndex, slotPosition.x(), slotPosition.y()));
			} else {
				method_7621(new MachineSlot(machineInventory, slotIndex, slotPosition.x(), slotPosition.y()));
			}
		}
	}

		/**
		 * Adds player inventory indices 9 to 35 as three rows of 18-pixel cells, then the hotbar
		 * (indices 0 to 8) 58 pixels below the layout's inventory origin. This puts the hotbar
		 * last in the slot list, which method_7601 relies on.
		 */
		private void addPlayerInventorySlots(class_1661 playerInventory, LayoutData layoutData) {
		int inventoryX = layoutData.playerInventoryX();
		int inventoryY = layoutData.playerInventoryY();
		int hotbarY = inventoryY + 58;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 9; column++) {
				method_7621(new class_1735(playerInventory, column + row * 9 + 9, inventoryX + column * 18, inventoryY + row * 18));
			}
		}

		for (int column = 0; column < 9; column++) {
				method_7621(new LockedPlayerSlot(playerInventory, column, inventoryX + column * 18, hotbarY, column == lockedHotbarSlot));
			}
		}

	public int getMachineSlotCount() {
		return this.machineSlotCount;
	}

	/**
	 * Out-of-range indices report generic instead of throwing.
	 */
	public String getMachineSlotRole(int slotIndex) {
		return slotIndex >= 0 && slotIndex < machineSlotRoles.size() ? machineSlotRoles.get(slotIndex) : "generic";
	}

	public String getLayoutName() {
		return layoutName;
	}

	public class_2338 getMachinePos() {
		return machinePos;
	}

	public boolean isMachineTelemetryEnabled() {
		return machineTelemetryEnabled;
	}

	/**
	 * Bounds-checked read that returns 0 for any index the delegate doesn't have.
	 */
	public int getRawProperty(int index) {
		return index >= 0 && index < propertyDelegate.method_17389() ? propertyDelegate.method_17390(index) : 0;
	}

	/**
	 * The logistics readings use indices 4 to 12, the same positions that getActivityPerTick
	 * through getMaxOutputFlow read below.
	 */
	public int getLogisticsKindOrdinal() {
		return getRawProperty(4);
	}

	/**
	 * Each of the six faces maps to one property, from 5 for north to 10 for down.
	 */
	public int getLogisticsFaceModeOrdinal(class_2350 direction) {
		return switch (direction) {
			case field_11043 -> getRawProperty(5);
			case field_11035 -> getRawProperty(6);
			case field_11039 -> getRawProperty(7);
			case field_11034 -> getRawProperty(8);
			case field_11036 -> getRawProperty(9);
			case field_11033 -> getRawProperty(10);
		};
	}

	public int getLogisticsPacketCount() {
		return getRawProperty(11);
	}

	public int getLogisticsTierOrdinal() {
		return getRawProperty(12);
	}

	public class_1799 getMachineStack(int slotIndex) {
		return slotIndex >= 0 && slotIndex < machineInventory.method_5439() ? machineInventory.method_5438(slotIndex) : class_1799.field_8037;
	}

	public int getProgress() {
		return propertyDelegate.method_17390(0);
	}

	/**
	 * Never below 1, so a progress ratio built from it has no zero divisor.
	 */
	public int getMaxProgress() {
		return Math.max(1, propertyDelegate.method_17390(1));
	}

	public int getEnergyStored() {
		return propertyDelegate.method_17390(2);
	}

	public int getMaxEnergy() {
		return Math.max(0, propertyDelegate.method_17390(3));
	}

	public int getActivityPerTick() {
		return propertyDelegate.method_17390(4);
	}

	/**
	 * Property 6 holds the synced maximum. While it is 0 or less, the value sent at opening is
	 * returned; otherwise property 5 is returned, clamped at 0. Before the first sync both are 0,
	 * so the opening value wins.
	 */
	public int getPrimarySettingValue() {
		return propertyDelegate.method_17390(6) > 0 ? Math.max(0, propertyDelegate.method_17390(5)) : openingPrimarySetting;
	}

	public int getPrimarySettingMax() {
		int syncedValue = propertyDelegate.method_17390(6);
		return syncedValue > 0 ? syncedValue : openingPrimarySettingMax;
	}

	/**
	 * The property holds hundredths, so a raw 250 reads as 2.5.
	 */
	public double getDrive() {
		return propertyDelegate.method_17390(7) / 100.0;
	}

	public int getIncomingFlow() {
		return propertyDelegate.method_17390(8);
	}

	public int getOutgoingFlow() {
		return propertyDelegate.method_17390(9);
	}

	/**
	 * Same hundredths scale as getDrive: a raw 75 reads as 0.75.
	 */
	public double getLossPerTick() {
		return propertyDelegate.method_17390(10) / 100.0;
	}

	public int getMaxInputFlow() {
		return propertyDelegate.method_17390(11);
	}

	public int getMaxOutputFlow() {
		return propertyDelegate.method_17390(12);
	}

	public int getHeatPercent() {
		return propertyDelegate.method_17390(13);
	}

	public int getStoredWaterMb() {
		return propertyDelegate.method_17390(14);
	}

	public boolean isCoolingEnabled() {
		return propertyDelegate.method_17390(15) > 0;
	}

	public int getCoolingTargetPercent() {
		return propertyDelegate.method_17390(16);
	}

	/**
	 * Null or blank ids are refused without reaching the handler; otherwise the handler's answer
	 * is returned.
	 */
	public boolean triggerAction(class_1657 player, String actionId) {
		return actionId != null && !actionId.isBlank() && actionHandler.handle(player, actionId);
	}

	/**
	 * Shift-click transfer. With 4 machine slots, the main inventory is slots 4 to 30 and the
	 * hotbar 31 to 39. A machine stack moves into the player range, filled from the end. A player
	 * stack first tries the machine's input slots, and only if nothing moved there does it move
	 * between the main inventory and the hotbar. Returning empty tells the caller to stop
	 * repeating the move.
	 */
	public class_1799 method_7601(class_1657 player, int index) {
		class_1735 slot = field_7761.get(index);
		if (slot == null || !slot.method_7681()) {
			return class_1799.field_8037;
		}

		class_1799 stackInSlot = slot.method_7677();
		class_1799 result = stackInSlot.method_7972();
		if (index < machineSlotCount) {
			if (!method_7616(stackInSlot, machineSlotCount, field_7761.size(), true)) {
				return class_1799.field_8037;
			}
			slot.method_7670(stackInSlot, result);
		} else if (!insertIntoMachineSlots(stackInSlot)) {
			int playerInventoryStart = machineSlotCount;
			int hotbarStart = machineSlotCount + 27;
			if (index < hotbarStart) {
				if (!method_7616(stackInSlot, hotbarStart, field_7761.size(), false)) {
					return class_1799.field_8037;
				}
			} else if (!method_7616(stackInSlot, playerInventoryStart, hotbarStart, false)) {
				return class_1799.field_8037;
			}
		}

		// An emptied slot is cleared; otherwise the slot is only marked changed.
		if (stackInSlot.method_7960()) {
			slot.method_48931(class_1799.field_8037);
		} else {
			slot.method_7668();
		}

		// The count is unchanged, so nothing moved and no transfer is reported.
		if (stackInSlot.method_7947() == result.method_7947()) {
			return class_1799.field_8037;
		}

		slot.method_7667(player, stackInSlot);
		return result;
	}

	/**
	 * Makes two passes over the non-output machine slots. The first only tops up slots already
	 * holding items; the second also fills empty ones, so a stack merges into matching stacks
	 * before it opens new slots. Each call targets a single slot, and the loop stops once the
	 * stack is used up. Returns true if any part moved, even if some is left.
	 */
	private boolean insertIntoMachineSlots(class_1799 stack) {
		boolean moved = false;
		for (int pass = 0; pass < 2; pass++) {
			for (int slotIndex = 0; slotIndex < machineSlotCount && !stack.method_7960(); slotIndex++) {
				if (isOutputRole(machineSlotRoles.get(slotIndex))) {
					continue;
				}
				if (pass == 0 && field_7761.get(slotIndex).method_7677().method_7960()) {
					continue;
				}
				moved |= method_7616(stack, slotIndex, slotIndex + 1, false);
			}
		}
		return moved;
	}

	@Override
	public boolean method_7597(class_1657 player) {
		// Delegated to the inventory, so for HeldItemInventory the screen stays usable only while
		// the player still holds the expected item.
		return machineInventory.method_5443(player);
	}

	@Override
	public void method_7595(class_1657 player) {
		// Lets the inventory run its close hook after the base handler's own close handling.
		super.method_7595(player);
		machineInventory.method_5432(player);
	}

	/**
	 * Wraps the stack in the given hand as a one-slot inventory that is read and written through
	 * access.
	 */
	public static class_1263 createHeldItemInventory(class_1657 player, class_1268 hand, HeldItemSlotAccess access) {
		return new HeldItemInventory(player, hand, access);
	}

	/**
	 * Pads or trims the list to slotCount and turns null or blank roles into generic; for example,
	 * slotCount 3 with ["input", ""] gives input, generic, generic.
	 */
	private static List<String> normalizeRoles(int slotCount, List<String> rawRoles) {
		List<String> roles = new ArrayList<>(slotCount);
		for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
			String role = slotIndex < rawRoles.size() ? rawRoles.get(slotIndex) : "generic";
			roles.add(role == null || role.isBlank() ? "generic" : role);
		}
		return Collections.unmodifiableList(roles);
	}

	/**
	 * Case-insensitive match; output, container_output and byproduct count as output roles.
	 */
	private static boolean isOutputRole(String role) {
		if (role == null) {
			return false;
		}
		return switch (role.toLowerCase()) {
			case "output", "container_output", "byproduct" -> true;
			default -> false;
		};
	}

	/**
	 * Reads the fields in exactly the order OpeningData.write writes them, so a change to one must
	 * be mirrored in the other. A negative slot count reads as no roles.
	 */
	private static OpeningData readOpeningData(class_2540 buf) {
		class_2338 machinePos = buf.method_10811();
		String layoutName = buf.method_19772();
		int slotCount = Math.max(0, buf.method_10816());
		List<String> slotRoles = new ArrayList<>(slotCount);
		for (int slotIndex = 0; slotIndex < slotCount; slotIndex++) {
			slotRoles.add(buf.method_19772());
		}
		int primarySetting = buf.method_10816();
		int primarySettingMax = buf.method_10816();
		int lockedHotbarSlot = buf.method_10816();
		boolean machineTelemetryEnabled = buf.readBoolean();
		return new OpeningData(machinePos, layoutName, slotCount, slotRoles, primarySetting, primarySettingMax, lockedHotbarSlot, machineTelemetryEnabled);
	}

	/**
	 * Checks a layout against a machine definition. Every slot below requiredSlotCount needs a
	 * position, no higher index may appear, a non-blank primarySettingId must be an input field
	 * id, and every tank id in the layout must be in tankIds. slotPositions is sized to the
	 * highest index plus one, so a size above requiredSlotCount means a declared index is too
	 * high.
	 */
	public static void validateBuiltinLayout(String layoutName, int requiredSlotCount, List<String> tankIds, String primarySettingId, String context) {
		LayoutDefinition layout = LayoutDataLoader.loadDefinition(layoutName);
		for (int slotIndex = 0; slotIndex < requiredSlotCount; slotIndex++) {
			if (layout.slotPosition(slotIndex) == null) {
				throw new IllegalStateException("Missing GUI slot position " + slotIndex + " in " + context + " layout '" + layoutName + "'");
			}
		}
		if (layout.slotPositions().size() > requiredSlotCount) {
			throw new IllegalStateException("GUI layout '" + layoutName + "' declares slot indices past slot_count for " + context);
		}
		if (!primarySettingId.isBlank() && !layout.inputFieldIds().contains(primarySettingId)) {
			throw new IllegalStateException("GUI layout '" + layoutName + "' is missing input field '" + primarySettingId + "' for " + context);
		}
		for (String tankId : layout.fluidTankIds()) {
			if (!tankIds.contains(tankId)) {
				throw new IllegalStateException("GUI layout '" + layoutName + "' references unknown machine tank '" + tankId + "' for " + context);
			}
		}
	}

	/**
	 * Data sent when the screen opens; write here and readOpeningData must stay field-for-field in
	 * step.
	 */
	public record OpeningData(
			class_2338 machinePos,
			String layoutName,
			int machineSlotCount,
			List<String> machineSlotRoles,
			int primarySetting,
			int primarySettingMax,
			int lockedHotbarSlot,
			boolean machineTelemetryEnabled
	) {
		public void write(class_2540 buf) {
			buf.method_10807(machinePos);
			buf.method_10814(layoutName);
			buf.method_10804(machineSlotCount);
			for (String slotRole : machineSlotRoles) {
				buf.method_10814(slotRole);
			}
			buf.method_10804(primarySetting);
			buf.method_10804(primarySettingMax);
			buf.method_10804(lockedHotbarSlot);
			buf.writeBoolean(machineTelemetryEnabled);
		}

		/**
		 * Locks no hotbar slot (-1) and turns telemetry on for every block entity.
		 */
		public static OpeningData forMachine(GenericMachineBlockEntity machine) {
			return new OpeningData(
					machine.method_11016(),
					machine.getMachineGuiLayoutName(),
					machine.method_5439(),
					machine.getMachineSlotRoles(),
					machine.getPrimarySettingValue(),
					machine.getMaxPrimarySetting(),
					-1,
					true
			);
		}
	}

	@FunctionalInterface
	public interface ActionHandler {
		boolean handle(class_1657 player, String actionId);
	}

	/**
	 * Links a held item to its stored stack. read extracts the stack, write stores it back,
	 * expectedItem is what the hand must hold, isValid filters insertions, and maxCount caps the
	 * stored count.
	 */
	public interface HeldItemSlotAccess {
		class_1792 expectedItem();
		class_1799 read(class_1799 toolStack);
		void write(class_1799 toolStack, class_1799 storedStack);
		boolean isValid(class_1799 stack);
		int maxCount();
	}

	/**
	 * A machine inventory implements this to give per-slot capacity, which MachineSlot uses in
	 * place of the default limit.
	 */
	public interface SlotMaxCountProvider {
		int getMaxCountForSlot(int slotIndex);
	}

		private record SlotPosition(int x, int y) {
		}

		/**
		 * slotPositions may hold nulls for indices the layout skips; slotPosition returns null for
		 * those and for out-of-range indices.
		 */
		private record LayoutData(int playerInventoryX, int playerInventoryY, List<SlotPosition> slotPositions) {
			@Nullable
			private SlotPosition slotPosition(int slotIndex) {
				return slotIndex >= 0 && slotIndex < slotPositions.size() ? slotPositions.get(slotIndex) : null;
			}
		}

		private record LayoutDefinition(
				int playerInventoryX,
				int playerInventoryY,
				List<SlotPosition> slotPositions,
				Set<String> fluidTankIds,
				Set<String> inputFieldIds
		) {
			@Nullable
			private SlotPosition slotPosition(int slotIndex) {
				return slotIndex >= 0 && slotIndex < slotPositions.size() ? slotPositions.get(slotIndex) : null;
			}

			private LayoutData asLayoutData() {
				return new LayoutData(playerInventoryX, playerInventoryY, slotPositions);
			}
		}

		/**
		 * Unknown keys at every checked level make loading fail. Keys such as energyBar or texts
		 * are allowed here but not read.
		 */
		private static final class LayoutDataLoader {
			private static final Set<String> ALLOWED_LAYOUT_KEYS = Set.of(
					"width",
					"height",
					"textureWidth",
					"textureHeight",
					"backgroundTexture",
					"playerInventory",
					"textBounds",
					"slots",
					"energyBar",
					"fluidTanks",
					"inputFields",
					"progressWidgets",
					"texts",
					"buttons"
			);
			private static final Set<String> ALLOWED_PLAYER_INVENTORY_KEYS = Set.of("x", "y");
			private static final Set<String> ALLOWED_SLOT_KEYS = Set.of("index", "x", "y", "role");
			private static final Set<String> ALLOWED_FLUID_TANK_KEYS = Set.of("id", "x", "y", "width", "height");
			private static final Set<String> ALLOWED_INPUT_FIELD_KEYS = Set.of("id", "x", "y", "width", "height", "maxLength", "maxValue");
			private static final Set<String> ALLOWED_BUTTON_KEYS = Set.of("id", "x", "y", "width", "height", "literal", "value", "translationKey");

			private static LayoutData load(String layoutName) {
				return loadDefinition(layoutName).asLayoutData();
			}

			/**
			 * Reads from the classpath on each call, with no caching. Every failure, including the
			 * ones thrown inside, is rethrown as an IllegalStateException naming the layout, with
			 * the cause attached.
			 */
			private static LayoutDefinition loadDefinition(String layoutName) {
				String resourcePath = "assets/nltst/machine_gui_layouts/" + layoutName + ".json";
				try (InputStream inputStream = GenericMachineScreenHandler.class.getClassLoader().getResourceAsStream(resourcePath)) {
					if (inputStream == null) {
						throw new IllegalStateException("Missing machine GUI layout " + resourcePath);
					}
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
						JsonObject root = GSON.fromJson(reader, JsonObject.class);
						if (root == null) {
							throw new IllegalStateException("Empty machine GUI layout " + resourcePath);
						}
						requireKnownKeys(root, ALLOWED_LAYOUT_KEYS, "machine GUI layout " + layoutName);

						JsonObject playerInventory = root.has("playerInventory") ? root.getAsJsonObject("playerInventory") : null;
						if (playerInventory != null) {
							requireKnownKeys(playerInventory, ALLOWED_PLAYER_INVENTORY_KEYS, "machine GUI layout " + layoutName + " playerInventory");
						}
						// A missing playerInventory object or missing coordinate defaults to (36,
						// 137).
						int inventoryX = playerInventory != null && playerInventory.has("x") ? playerInventory.get("x").getAsInt() : 36;
						int inventoryY = playerInventory != null && playerInventory.has("y") ? playerInventory.get("y").getAsInt() : 137;

						JsonArray slotArray = root.has("slots") ? root.getAsJsonArray("slots") : new JsonArray();
						// The first pass finds the highest index so the list can be sized before
						// filling; a slot without an index key fails here.
						int highestSlotIndex = -1;
						for (JsonElement slotElement : slotArray) {
							JsonObject slotObject = slotElement.getAsJsonObject();
							requireKnownKeys(slotObject, ALLOWED_SLOT_KEYS, "machine GUI layout " + layoutName + " slot");
							highestSlotIndex = Math.max(highestSlotIndex, slotObject.get("index").getAsInt());
						}
						// Skipped indices stay null. For example, indices 0 and 2 give a list of 3
						// with null at 1, and that slot then gets the fallback grid position.
						List<SlotPosition> slotPositions = new ArrayList<>(Collections.nCopies(Math.max(0, highestSlotIndex + 1), null));
						for (JsonElement slotElement : slotArray) {
							JsonObject slotObject = slotElement.getAsJsonObject();
							int slotIndex = slotObject.get("index").getAsInt();
							// Each index may appear only once; a negative index fails on the list
							// access and is wrapped below.
							if (slotPositions.get(slotIndex) != null) {
								throw new IllegalStateException("Duplicate GUI slot index " + slotIndex + " in machine GUI layout " + layoutName);
							}
							slotPositions.set(slotIndex, new SlotPosition(
									slotObject.get("x").getAsInt(),
									slotObject.get("y").getAsInt()
							));
						}

						Set<String> fluidTankIds = new LinkedHashSet<>();
						JsonArray fluidTankArray = root.has("fluidTanks") ? root.getAsJsonArray("fluidTanks") : new JsonArray();
						for (JsonElement fluidTankElement : fluidTankArray) {
							JsonObject fluidTankObject = fluidTankElement.getAsJsonObject();
							requireKnownKeys(fluidTankObject, ALLOWED_FLUID_TANK_KEYS, "machine GUI layout " + layoutName + " fluidTanks");
							String tankId = fluidTankObject.get("id").getAsString();
							// Tank ids must be unique, while input field ids are optional and
							// duplicates of them collapse silently.
							if (!fluidTankIds.add(tankId)) {
								throw new IllegalStateException("Duplicate GUI fluid tank id '" + tankId + "' in machine GUI layout " + layoutName);
							}
						}
						Set<String> inputFieldIds = new LinkedHashSet<>();
						JsonArray inputFieldArray = root.has("inputFields") ? root.getAsJsonArray("inputFields") : new JsonArray();
						for (JsonElement inputFieldElement : inputFieldArray) {
							JsonObject inputFieldObject = inputFieldElement.getAsJsonObject();
							requireKnownKeys(inputFieldObject, ALLOWED_INPUT_FIELD_KEYS, "machine GUI layout " + layoutName + " inputFields");
							if (inputFieldObject.has("id")) {
								inputFieldIds.add(inputFieldObject.get("id").getAsString());
							}
						}
						// Buttons are only key-checked; none of their values are kept.
						JsonArray buttonArray = root.has("buttons") ? root.getAsJsonArray("buttons") : new JsonArray();
						for (JsonElement buttonElement : buttonArray) {
							requireKnownKeys(buttonElement.getAsJsonObject(), ALLOWED_BUTTON_KEYS, "machine GUI layout " + layoutName + " buttons");
						}
						return new LayoutDefinition(
								inventoryX,
								inventoryY,
								Collections.unmodifiableList(slotPositions),
								Collections.unmodifiableSet(fluidTankIds),
								Collections.unmodifiableSet(inputFieldIds)
						);
					}
				} catch (Exception e) {
					throw new IllegalStateException("Failed to load machine GUI layout " + layoutName, e);
				}
			}

			private static void requireKnownKeys(JsonObject jsonObject, Set<String> allowedKeys, String context) {
				for (String key : jsonObject.keySet()) {
					if (!allowedKeys.contains(key)) {
						throw new IllegalStateException("Unknown key '" + key + "' in " + context);
					}
				}
			}
		}

	private static class MachineSlot extends class_1735 {
		private MachineSlot(class_1263 inventory, int index, int x, int y) {
			super(inventory, index, x, y);
		}

		/**
		 * Insertion needs both the inventory's per-slot validity check and the base slot rule.
		 */
		@Override
		public boolean method_7680(class_1799 stack) {
			return field_7871.method_5437(method_34266(), stack) && super.method_7680(stack);
		}

		@Override
		public int method_7675() {
			return resolveMaxItemCount();
		}

		@Override
		public int method_7676(class_1799 stack) {
			return Math.min(resolveMaxItemCount(), stack.method_7914());
		}

		/**
		 * Uses the per-slot cap from a SlotMaxCountProvider inventory, clamped at 0, and otherwise
		 * the base slot limit. The stack-aware override also limits this to the item's own max
		 * stack size, so a cap of 128 still gives 64 for an item that stacks to 64.
		 */
		private int resolveMaxItemCount() {
			if (field_7871 instanceof SlotMaxCountProvider provider) {
				return Math.max(0, provider.getMaxCountForSlot(method_34266()));
			}
			return super.method_7675();
		}
	}

	/**
	 * Rejects all insertion, including shift-click, but still allows removal.
	 */
	private static final class OutputMachineSlot extends MachineSlot {
		private OutputMachineSlot(class_1263 inventory, int index, int x, int y) {
			super(inventory, index, x, y);
		}

		@Override
		public boolean method_7680(class_1799 stack) {
			return false;
		}
	}

	/**
	 * When locked, the slot neither gives up nor accepts items, so the item there can't be moved
	 * through this screen.
	 */
	private static final class LockedPlayerSlot extends class_1735 {
		private final boolean locked;

		private LockedPlayerSlot(class_1263 inventory, int index, int x, int y, boolean locked) {
			super(inventory, index, x, y);
			this.locked = locked;
		}

		@Override
		public boolean method_7674(class_1657 playerEntity) {
			return !locked && super.method_7674(playerEntity);
		}

		@Override
		public boolean method_7680(class_1799 stack) {
			return !locked && super.method_7680(stack);
		}
	}

	/**
	 * One-slot inventory mirrored onto a held item. The stack is read once at construction, and
	 * every change goes through method_5431. That call writes the stack back to the item if the
	 * hand still holds expectedItem and marks the player inventory changed.
	 */
	private static final class HeldItemInventory implements class_1263 {
		private final class_1657 player;
		private final class_1268 hand;
		private final HeldItemSlotAccess access;
		private class_1799 storedStack;

		private HeldItemInventory(class_1657 player, class_1268 hand, HeldItemSlotAccess access) {
			this.player = player;
			this.hand = hand;
			this.access = access;
			this.storedStack = readStoredStack();
		}

		@Override
		public int method_5439() {
			return 1;
		}

		@Override
		public boolean method_5442() {
			return storedStack.method_7960();
		}

		@Override
		public class_1799 method_5438(int slot) {
			return slot == 0 ? storedStack : class_1799.field_8037;
		}

		@Override
		public class_1799 method_5434(int slot, int amount) {
			// Splits the cached stack in place, then syncs the remainder back to the item.
			if (slot != 0 || storedStack.method_7960()) {
				return class_1799.field_8037;
			}
			class_1799 split = storedStack.method_7971(amount);
			method_5431();
			return split;
		}

		@Override
		public class_1799 method_5441(int slot) {
			if (slot != 0) {
				return class_1799.field_8037;
			}
			class_1799 removed = storedStack;
			storedStack = class_1799.field_8037;
			method_5431();
			return removed;
		}

		@Override
		public void method_5447(int slot, class_1799 stack) {
			if (slot != 0) {
				return;
			}
			// Stores a copy and caps its count at access.maxCount(), treated as at least 1. For
			// example, a stack of 40 with maxCount 16 is stored as 16, and the other 24 are not
			// kept here.
			storedStack = stack.method_7972();
			if (!storedStack.method_7960()) {
				storedStack.method_7939(Math.min(storedStack.method_7947(), Math.max(1, access.maxCount())));
			}
			method_5431();
		}

		@Override
		public void method_5431() {
			syncToTool();
			player.method_31548().method_5431();
		}

		@Override
		public boolean method_5443(class_1657 player) {
			// Usable only by the opening player and only while that hand still holds the expected
			// item.
			return player == this.player && player.method_5998(hand).method_31574(access.expectedItem());
		}

		@Override
		public boolean method_5437(int slot, class_1799 stack) {
			// Only slot 0 accepts items, only non-empty stacks, and only those access accepts.
			return slot == 0 && !stack.method_7960() && access.isValid(stack);
		}

		@Override
		public void method_5448() {
			storedStack = class_1799.field_8037;
			method_5431();
		}

		private class_1799 readStoredStack() {
			class_1799 toolStack = player.method_5998(hand);
			return toolStack.method_31574(access.expectedItem()) ? access.read(toolStack) : class_1799.field_8037;
		}

		private void syncToTool() {
			class_1799 toolStack = player.method_5998(hand);
			// If the hand no longer holds the expected item, nothing is written, so the change
			// stays only in this inventory.
			if (!toolStack.method_31574(access.expectedItem())) {
				return;
			}
			access.write(toolStack, storedStack);
		}
	}
}
