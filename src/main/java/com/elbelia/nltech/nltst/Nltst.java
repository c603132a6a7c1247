/*
 * Sets up the mod's content and server-side behaviour: blocks, items, block entity types, a screen
 * handler type and recipe serializers are registered in static fields, and onInitialize then wires
 * data-driven registries, world generation, creative-tab entries and packet receivers. Two
 * gameplay systems live here. Resin tapping finds a qualifying tree from a knife click, using
 * world-persisted state to reject trees near player-placed or broken blocks and to count down a
 * per-tree yield. Resource contact watches broken blocks and, once a second, every player's
 * inventory, and marks first contacts with command tags on the player.
 */
package com.elbelia.nltech.nltst;

import com.elbelia.nltech.nltst.block.HeatProofIronBoxBlock;
import com.elbelia.nltech.nltst.block.RefineryValveBlock;
import com.elbelia.nltech.nltst.block.RocketFuelControllerBlock;
import com.elbelia.nltech.nltst.block.RocketLaunchingStationControllerBlock;
import com.elbelia.nltech.nltst.block.TestTerminalBlock;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.block.entity.HeatProofIronBoxBlockEntity;
import com.elbelia.nltech.nltst.block.entity.RocketFuelControllerBlockEntity;
import com.elbelia.nltech.nltst.block.entity.RocketLaunchingStationControllerBlockEntity;
import com.elbelia.nltech.nltst.energy.DynamicEnergyAnalyzerItem;
import com.elbelia.nltech.nltst.energy.DynamicEnergyGradeReferenceItem;
import com.elbelia.nltech.nltst.energy.DynamicEnergyWireRegistry;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsAnalyzerItem;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsNodeBlock;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsNodeBlockEntity;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsRegistry;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsTransportKind;
import com.elbelia.nltech.nltst.material.CrushingPotCraftingRecipe;
import com.elbelia.nltech.nltst.material.CrushingPotItem;
import com.elbelia.nltech.nltst.material.CrushingShardCraftingRecipe;
import com.elbelia.nltech.nltst.material.CrushingShardItem;
import com.elbelia.nltech.nltst.material.MaterialFormItem;
import com.elbelia.nltech.nltst.material.MaterialToolCraftingRecipe;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.material.SieveItem;
import com.elbelia.nltech.nltst.multiblock.MultiblockControllerDefinitionRegistry;
import com.elbelia.nltech.nltst.multiblock.MultiblockPatternRegistry;
import com.elbelia.nltech.nltst.oil.DeepSoilAnalyzerItem;
import com.elbelia.nltech.nltst.oil.OilSurveyMapItem;
import com.elbelia.nltech.nltst.oil.PrimitiveOilInteractions;
import com.elbelia.nltech.nltst.oil.PrimitiveOilPumpBlock;
import com.elbelia.nltech.nltst.oil.PrimitiveOilPumpBlockEntity;
import com.elbelia.nltech.nltst.oil.PrimitiveOilPumpSnapshot;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;
import com.elbelia.nltech.nltst.world.NltstWorldgenBootstrap;
import com.elbelia.nltech.nltst.world.moon.MoonBlocks;
import com.elbelia.nltech.nltst.world.overworld.OverworldOreGeneration;
import com.elbelia.nltech.nltst.world.overworld.ResourceProvinceDebugScannerItem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.itemgroup.v1.ItemGroupEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.object.builder.v1.block.entity.FabricBlockEntityTypeBuilder;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1703;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1865;
import net.minecraft.class_1866;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2397;
import net.minecraft.class_2465;
import net.minecraft.class_2487;
import net.minecraft.class_2498;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_26;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3481;
import net.minecraft.class_3620;
import net.minecraft.class_3917;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_7706;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric loads this class as the common entry point. Its static fields are registered while the
 * class initializes, which happens before onInitialize runs.
 */
public class Nltst implements ModInitializer {
    /**
     * Used as the logger name and reused as the namespace of every identifier built from MOD_ID;
     * the registration helpers and block entity ids below repeat the same literal.
     */
    public static final String MOD_ID = "nltst";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Packet channel identifiers. The client and server must use the same id for each channel, and
     * this class registers server receivers for only four of them (oil pump request, machine
     * setting, screen action, sieve finish).
     */
    public static final class_2960 OPEN_TEST_TERMINAL = new class_2960(MOD_ID, "open_test_terminal");
    public static final class_2960 OPEN_ROCKET_FUEL_CONTROLLER = new class_2960(MOD_ID, "open_rocket_fuel_controller");
    public static final class_2960 OPEN_ROCKET_LAUNCH_CONTROLLER = new class_2960(MOD_ID, "open_rocket_launch_controller");
    public static final class_2960 OPEN_DEEP_SOIL_ANALYZER = new class_2960(MOD_ID, "open_deep_soil_analyzer");
    public static final class_2960 DEEP_SOIL_ANALYZER_RESULT = new class_2960(MOD_ID, "deep_soil_analyzer_result");
    public static final class_2960 OPEN_OIL_SURVEY_MAP = new class_2960(MOD_ID, "open_oil_survey_map");
    public static final class_2960 OPEN_RESOURCE_PROVINCE_DEBUG_SCANNER = new class_2960(MOD_ID, "open_resource_province_debug_scanner");
    public static final class_2960 OPEN_DYNAMIC_ENERGY_ANALYZER = new class_2960(MOD_ID, "open_dynamic_energy_analyzer");
    public static final class_2960 DYNAMIC_ENERGY_ANALYZER_RESULT = new class_2960(MOD_ID, "dynamic_energy_analyzer_result");
    public static final class_2960 OPEN_DYNAMIC_ENERGY_GRADE_REFERENCE = new class_2960(MOD_ID, "open_dynamic_energy_grade_reference");
    public static final class_2960 OPEN_DYNAMIC_LOGISTICS_ANALYZER = new class_2960(MOD_ID, "open_dynamic_logistics_analyzer");
    public static final class_2960 OPEN_PRIMITIVE_OIL_PUMP = new class_2960(MOD_ID, "open_primitive_oil_pump");
    public static final class_2960 PRIMITIVE_OIL_PUMP_UPDATE = new class_2960(MOD_ID, "primitive_oil_pump_update");
    /**
     * Client-to-server channel; its receiver answers on PRIMITIVE_OIL_PUMP_UPDATE.
     */
    public static final class_2960 PRIMITIVE_OIL_PUMP_REQUEST = new class_2960(MOD_ID, "primitive_oil_pump_request");
    public static final class_2960 UPDATE_GENERIC_MACHINE_SETTING = new class_2960(MOD_ID, "update_generic_machine_setting");
    public static final class_2960 PREVIEW_ROCKET_FUEL_STRUCTURE = new class_2960(MOD_ID, "preview_rocket_fuel_structure");
    public static final class_2960 PREVIEW_ROCKET_LAUNCH_STRUCTURE = new class_2960(MOD_ID, "preview_rocket_launch_structure");
    public static final class_2960 TRIGGER_GENERIC_SCREEN_ACTION = new class_2960(MOD_ID, "trigger_generic_screen_action");
    public static final class_2960 SIEVE_MINIGAME_STARTED = new class_2960(MOD_ID, "sieve_minigame_started");
    public static final class_2960 SIEVE_MINIGAME_FINISHED = new class_2960(MOD_ID, "sieve_minigame_finished");
    /**
     * Command tag added to a player on first contact with any natural resource, so the intro
     * messages are sent only while the tag is absent.
     */
    private static final String RESOURCE_CONTACT_TAG = "nltst.resource_contact";
    /**
     * Prefix for per-grade, per-material command tags; handleResourceContact appends the grade
     * name and the material namespace and path.
     */
    private static final String RESOURCE_GRADE_TAG_PREFIX = "nltst.resource_contact.grade.";
    /**
     * Counts server ticks modulo 20 so inventory scanning runs on one tick in twenty.
     */
    private static int resourceContactInventoryTick;
    /**
     * A tree counts as damaged (tappable) when its hash modulo this value is 0, so a quarter of
     * the residue classes qualify.
     */
    private static final int PRIMITIVE_RESIN_DAMAGED_TREE_DENOMINATOR = 4;
    /**
     * Together with the maximum this gives an inclusive range of 2 to 4 resin per tree; see
     * primitiveResinCapacity.
     */
    private static final int PRIMITIVE_RESIN_MIN_PER_TREE = 2;
    private static final int PRIMITIVE_RESIN_MAX_PER_TREE = 4;
    /**
     * Caps both the downward search for a trunk's lowest log and the upward trunk height scan, so
     * neither loop visits more than 32 positions per column.
     */
    private static final int PRIMITIVE_RESIN_MAX_TRUNK_HEIGHT = 32;
    /**
     * Single-column trunks need at least 4 consecutive log layers; 2x2 trunks need 6.
     */
    private static final int PRIMITIVE_RESIN_SINGLE_TRUNK_MIN_HEIGHT = 4;
    private static final int PRIMITIVE_RESIN_DOUBLE_TRUNK_MIN_HEIGHT = 6;
    /**
     * Minimum natural leaves in the scan box around the trunk: 8 for a single column, 20 for a 2x2
     * trunk.
     */
    private static final int PRIMITIVE_RESIN_SINGLE_TRUNK_MIN_LEAVES = 8;
    private static final int PRIMITIVE_RESIN_DOUBLE_TRUNK_MIN_LEAVES = 20;
    /**
     * Only this machine id is reported as a primitive alpha machine by isPrimitiveAlphaMachine.
     */
    private static final Set<String> PRIMITIVE_ALPHA_MACHINES = Set.of("primitive_blast_furnace");

    /**
     * Each block is built with a map colour, tool requirement, strength and sound group, then
     * paired with a block item registered under the same id so the item places that block.
     */
    public static final class_2248 TEST_TERMINAL_BLOCK = registerBlock("test_terminal", new TestTerminalBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(4.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 TEST_TERMINAL_ITEM = registerItem("test_terminal", new class_1747(TEST_TERMINAL_BLOCK, new class_1792.class_1793()));
    public static final class_2248 HASTELLOY_C_276_REFINERY_CASING = registerBlock("hastelloy_c_276_refinery_casing", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_33533).method_29292().method_9632(6.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 HASTELLOY_C_276_REFINERY_CASING_ITEM = registerItem("hastelloy_c_276_refinery_casing", new class_1747(HASTELLOY_C_276_REFINERY_CASING, new class_1792.class_1793()));
    public static final class_2248 HASTELLOY_C_276_REFINERY_SHIELDING = registerBlock("hastelloy_c_276_refinery_shielding", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(6.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 HASTELLOY_C_276_REFINERY_SHIELDING_ITEM = registerItem("hastelloy_c_276_refinery_shielding", new class_1747(HASTELLOY_C_276_REFINERY_SHIELDING, new class_1792.class_1793()));
    public static final class_2248 REFINERY_VALVE = registerBlock("refinery_valve", new RefineryValveBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15994).method_29292().method_9632(6.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 REFINERY_VALVE_ITEM = registerItem("refinery_valve", new class_1747(REFINERY_VALVE, new class_1792.class_1793()));
    public static final class_2248 ROCKET_FUEL_CONTROLLER_BLOCK = registerBlock("rocket_fuel_controller", new RocketFuelControllerBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15983).method_29292().method_9632(6.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 ROCKET_FUEL_CONTROLLER_ITEM = registerItem("rocket_fuel_controller", new class_1747(ROCKET_FUEL_CONTROLLER_BLOCK, new class_1792.class_1793()));
    public static final class_2248 ROCKET_LAUNCHING_STATION_CONTROLLER = registerBlock("rocket_launching_station_controller", new RocketLaunchingStationControllerBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15983).method_29292().method_9632(6.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 ROCKET_LAUNCHING_STATION_CONTROLLER_ITEM = registerItem("rocket_launching_station_controller", new class_1747(ROCKET_LAUNCHING_STATION_CONTROLLER, new class_1792.class_1793()));
    public static final class_2248 TUNGSTENSTEEN_BASE = registerBlock("tungstensteen_base", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(6.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 TUNGSTENSTEEN_BASE_ITEM = registerItem("tungstensteen_base", new class_1747(TUNGSTENSTEEN_BASE, new class_1792.class_1793()));
    public static final class_2248 FABRICATION_UNIT = registerBlock("fabrication_unit", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_29292().method_9632(5.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 FABRICATION_UNIT_ITEM = registerItem("fabrication_unit", new class_1747(FABRICATION_UNIT, new class_1792.class_1793()));
    public static final class_2248 ROCKET_LAUNCHPAD_RING_BLOCK = registerBlock("rocket_launchpad_ring_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_29292().method_9632(5.0F).method_9626(class_2498.field_11544)));
    public static final class_1792 ROCKET_LAUNCHPAD_RING_ITEM = registerItem("rocket_launchpad_ring_block", new class_1747(ROCKET_LAUNCHPAD_RING_BLOCK, new class_1792.class_1793()));
    public static final class_2248 LAUNCHPAD_CENTRAL_BLOCK = registerBlock("launchpad_central_block", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_29292().method_9632(5.0F).method_9626(class_2498.field_11544)));
    public static final class_1792 LAUNCHPAD_CENTRAL_ITEM = registerItem("launchpad_central_block", new class_1747(LAUNCHPAD_CENTRAL_BLOCK, new class_1792.class_1793()));
    public static final class_2248 TUNGSTENSTEEL_COMPUTER_ARRAY = registerBlock("tungstensteel_computer_array", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(6.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 TUNGSTENSTEEL_COMPUTER_ARRAY_ITEM = registerItem("tungstensteel_computer_array", new class_1747(TUNGSTENSTEEL_COMPUTER_ARRAY, new class_1792.class_1793()));
    public static final class_2248 TUNGSTENSTEEL_HARDENED_SUPPORT_FRAME = registerBlock("tungstensteel_hardened_support_frame", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(6.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 TUNGSTENSTEEL_HARDENED_SUPPORT_FRAME_ITEM = registerItem("tungstensteel_hardened_support_frame", new class_1747(TUNGSTENSTEEL_HARDENED_SUPPORT_FRAME, new class_1792.class_1793()));
    public static final class_2248 TUNGSTENSTEEL_REINFORCED_SUPPORTS = registerBlock("tungstensteel_reinforced_supports", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(7.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 TUNGSTENSTEEL_REINFORCED_SUPPORTS_ITEM = registerItem("tungstensteel_reinforced_supports", new class_1747(TUNGSTENSTEEL_REINFORCED_SUPPORTS, new class_1792.class_1793()));
    /**
     * Empty cells are material-form items with a null material and a stack size of 1.
     */
    public static final class_1792 EMPTY_SMALL_CELL = registerItem("empty_small_cell", new MaterialFormItem(null, NltstMaterialRegistry.ManifestationType.SMALL_CELL, new class_1792.class_1793().method_7889(1)));
    public static final class_1792 EMPTY_MEDIUM_CELL = registerItem("empty_medium_cell", new MaterialFormItem(null, NltstMaterialRegistry.ManifestationType.MEDIUM_CELL, new class_1792.class_1793().method_7889(1)));
    public static final class_1792 EMPTY_LARGE_CELL = registerItem("empty_large_cell", new MaterialFormItem(null, NltstMaterialRegistry.ManifestationType.LARGE_CELL, new class_1792.class_1793().method_7889(1)));
    public static final class_1792 BASIC_MACHINE_COMPONENT = registerItem("basic_machine_component", new class_1792(new class_1792.class_1793()));
    public static final class_1792 BASIC_MACHINE_FRAME = registerItem("basic_machine_frame", new class_1792(new class_1792.class_1793()));
    public static final class_1792 RESIN = registerItem("resin", new class_1792(new class_1792.class_1793()));
    public static final class_1792 WOODEN_BOARD = registerItem("wooden_board", new class_1792(new class_1792.class_1793()));
    public static final class_1792 TREATED_WOODEN_BOARD = registerItem("treated_wooden_board", new class_1792(new class_1792.class_1793()));
    public static final class_1792 STEEL_MACHINE_FRAME = registerItem("steel_machine_frame", new class_1792(new class_1792.class_1793()));
    /**
     * Machine blocks and items are looked up by id from GenericMachineRegistry rather than created
     * here, so that registry must already hold these ids when this class initializes.
     */
    public static final class_2248 BASIC_ITEM_INJECTOR = GenericMachineRegistry.requireBlock("basic_item_injector");
    public static final class_1792 BASIC_ITEM_INJECTOR_ITEM = GenericMachineRegistry.requireItem("basic_item_injector");
    public static final class_2248 BASIC_FUEL_INJECTOR = GenericMachineRegistry.requireBlock("basic_fuel_injector");
    public static final class_1792 BASIC_FUEL_INJECTOR_ITEM = GenericMachineRegistry.requireItem("basic_fuel_injector");
    public static final class_2248 BASIC_COMBINED_CABLE = registerBlock("basic_combined_cable", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(4.0F).method_9626(class_2498.field_11533)));
    public static final class_1792 BASIC_COMBINED_CABLE_ITEM = registerItem("basic_combined_cable", new class_1747(BASIC_COMBINED_CABLE, new class_1792.class_1793()));
    public static final class_2248 DYNAMIC_COAL_GENERATOR = GenericMachineRegistry.requireBlock("dynamic_coal_generator");
    public static final class_1792 DYNAMIC_COAL_GENERATOR_ITEM = GenericMachineRegistry.requireItem("dynamic_coal_generator");
    public static final class_2248 PRIMITIVE_BLAST_FURNACE = GenericMachineRegistry.requireBlock("primitive_blast_furnace");
    public static final class_1792 PRIMITIVE_BLAST_FURNACE_ITEM = GenericMachineRegistry.requireItem("primitive_blast_furnace");
    public static final class_2248 DE_SINK = GenericMachineRegistry.requireBlock("de_sink");
    public static final class_1792 DE_SINK_ITEM = GenericMachineRegistry.requireItem("de_sink");
    public static final class_1792 DEEP_SOIL_ANALYZER = registerItem("deep_soil_analyzer", new DeepSoilAnalyzerItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 OIL_SURVEY_MAP = registerItem("oil_survey_map", new OilSurveyMapItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 RESOURCE_PROVINCE_DEBUG_SCANNER = registerItem("resource_province_debug_scanner", new ResourceProvinceDebugScannerItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 DYNAMIC_ENERGY_ANALYZER = registerItem("dynamic_energy_analyzer", new DynamicEnergyAnalyzerItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 DE_GRADE_REFERENCE = registerItem("de_grade_reference", new DynamicEnergyGradeReferenceItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 DYNAMIC_LOGISTICS_ANALYZER = registerItem("dynamic_logistics_analyzer", new DynamicLogisticsAnalyzerItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 CRUSHING_POT = registerItem("crushing_pot", new CrushingPotItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 CRUSHING_SHARD = registerItem("crushing_shard", new CrushingShardItem(new class_1792.class_1793().method_7889(1)));
    public static final class_1792 SIEVE = registerItem("sieve", new SieveItem(new class_1792.class_1793().method_7889(1)));
    public static final class_2248 PRIMITIVE_OIL_PUMP = registerBlock("primitive_oil_pump", new PrimitiveOilPumpBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_29292().method_9632(3.5F).method_9626(class_2498.field_11544)));
    public static final class_1792 PRIMITIVE_OIL_PUMP_ITEM = registerItem("primitive_oil_pump", new class_1747(PRIMITIVE_OIL_PUMP, new class_1792.class_1793()));
    /**
     * The two heat-proof box variants differ only in strength; both are non-opaque and share one
     * block entity type.
     */
    public static final class_2248 HEAT_PROOF_IRON_BOX = registerBlock("heat_proof_iron_box", new HeatProofIronBoxBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(4.0F).method_9626(class_2498.field_11533).method_22488()));
    public static final class_1792 HEAT_PROOF_IRON_BOX_ITEM = registerItem("heat_proof_iron_box", new class_1747(HEAT_PROOF_IRON_BOX, new class_1792.class_1793()));
    public static final class_2248 UPGRADED_HEAT_PROOF_IRON_BOX = registerBlock("upgraded_heat_proof_iron_box", new HeatProofIronBoxBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(5.0F).method_9626(class_2498.field_11533).method_22488()));
    public static final class_1792 UPGRADED_HEAT_PROOF_IRON_BOX_ITEM = registerItem("upgraded_heat_proof_iron_box", new class_1747(UPGRADED_HEAT_PROOF_IRON_BOX, new class_1792.class_1793()));
    public static final class_2248 FORCED_DRAFT_DRUM = registerBlock("forced_draft_drum", new class_2248(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(3.5F).method_9626(class_2498.field_11533).method_22488()));
    public static final class_1792 FORCED_DRAFT_DRUM_ITEM = registerItem("forced_draft_drum", new class_1747(FORCED_DRAFT_DRUM, new class_1792.class_1793()));
    /**
     * All four logistics nodes use the same block class and differ by transport kind and map
     * colour; they share DYNAMIC_LOGISTICS_NODE_ENTITY.
     */
    public static final class_2248 ITEM_NETWORK_NODE = registerBlock("item_network_node", new DynamicLogisticsNodeBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16005).method_29292().method_9632(3.0F).method_9626(class_2498.field_11533), DynamicLogisticsTransportKind.ITEM));
    public static final class_1792 ITEM_NETWORK_NODE_ITEM = registerItem("item_network_node", new class_1747(ITEM_NETWORK_NODE, new class_1792.class_1793()));
    public static final class_2248 LIQUID_NETWORK_NODE = registerBlock("liquid_network_node", new DynamicLogisticsNodeBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15983).method_29292().method_9632(3.0F).method_9626(class_2498.field_11533), DynamicLogisticsTransportKind.LIQUID));
    public static final class_1792 LIQUID_NETWORK_NODE_ITEM = registerItem("liquid_network_node", new class_1747(LIQUID_NETWORK_NODE, new class_1792.class_1793()));
    public static final class_2248 GAS_NETWORK_NODE = registerBlock("gas_network_node", new DynamicLogisticsNodeBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_16023).method_29292().method_9632(3.0F).method_9626(class_2498.field_11533), DynamicLogisticsTransportKind.GAS));
    public static final class_1792 GAS_NETWORK_NODE_ITEM = registerItem("gas_network_node", new class_1747(GAS_NETWORK_NODE, new class_1792.class_1793()));
    public static final class_2248 UNIVERSAL_NETWORK_NODE = registerBlock("universal_network_node", new DynamicLogisticsNodeBlock(class_4970.class_2251.method_9637().method_31710(class_3620.field_15994).method_29292().method_9632(4.0F).method_9626(class_2498.field_11533), DynamicLogisticsTransportKind.UNIVERSAL));
    public static final class_1792 UNIVERSAL_NETWORK_NODE_ITEM = registerItem("universal_network_node", new class_1747(UNIVERSAL_NETWORK_NODE, new class_1792.class_1793()));
    /**
     * Static initializers run in textual order, so each block entity type must come after the
     * blocks it names; moving these above the block fields would pass unset nulls to the builder.
     */
    public static final class_2591<RocketFuelControllerBlockEntity> ROCKET_FUEL_CONTROLLER_BLOCK_ENTITY = class_2378.method_10230(class_7923.field_41181, new class_2960("nltst", "rocket_fuel_controller"), FabricBlockEntityTypeBuilder.create(RocketFuelControllerBlockEntity::new, new class_2248[] { ROCKET_FUEL_CONTROLLER_BLOCK }).build());
    public static final class_2591<RocketLaunchingStationControllerBlockEntity> ROCKET_LAUNCHING_STATION_ENTITY = class_2378.method_10230(class_7923.field_41181, new class_2960("nltst", "rocket_launching_station_controller"), FabricBlockEntityTypeBuilder.create(RocketLaunchingStationControllerBlockEntity::new, new class_2248[] { ROCKET_LAUNCHING_STATION_CONTROLLER }).build());
    /**
     * The generic machine entity type is bound to whatever blocks GenericMachineRegistry reports
     * at this moment; blocks it returns later are not added to this type.
     */
    public static final class_2591<GenericMachineBlockEntity> GENERIC_MACHINE_ENTITY = class_2378.method_10230(class_7923.field_41181, new class_2960("nltst", "generic_machine"), FabricBlockEntityTypeBuilder.create(GenericMachineBlockEntity::new, GenericMachineRegistry.getRegisteredBlocks().toArray(class_2248[]::new)).build());
    public static final class_2591<PrimitiveOilPumpBlockEntity> PRIMITIVE_OIL_PUMP_ENTITY = class_2378.method_10230(class_7923.field_41181, new class_2960("nltst", "primitive_oil_pump"), FabricBlockEntityTypeBuilder.create(PrimitiveOilPumpBlockEntity::new, new class_2248[] { PRIMITIVE_OIL_PUMP }).build());
    public static final class_2591<HeatProofIronBoxBlockEntity> HEAT_PROOF_IRON_BOX_ENTITY = class_2378.method_10230(class_7923.field_41181, new class_2960("nltst", "heat_proof_iron_box"), FabricBlockEntityTypeBuilder.create(HeatProofIronBoxBlockEntity::new, new class_2248[] { HEAT_PROOF_IRON_BOX, UPGRADED_HEAT_PROOF_IRON_BOX }).build());
    public static final class_2591<DynamicLogisticsNodeBlockEntity> DYNAMIC_LOGISTICS_NODE_ENTITY = class_2378.method_10230(class_7923.field_41181, new class_2960("nltst", "dynamic_logistics_node"), FabricBlockEntityTypeBuilder.create(DynamicLogisticsNodeBlockEntity::new, new class_2248[] { ITEM_NETWORK_NODE, LIQUID_NETWORK_NODE, GAS_NETWORK_NODE, UNIVERSAL_NETWORK_NODE }).build());
    /**
     * Uses Fabric's extended screen handler type, whose factory also receives a packet buffer
     * written by the server when the screen opens.
     */
    public static final class_3917<GenericMachineScreenHandler> GENERIC_MACHINE_SCREEN_HANDLER = (class_3917<GenericMachineScreenHandler>)class_2378.method_10230(class_7923.field_41187, new class_2960("nltst", "generic_machine"), new ExtendedScreenHandlerType(GenericMachineScreenHandler::new));
    /**
     * Special serializers build the recipe from its constructor alone, with no ingredient data
     * read from JSON.
     */
    public static final class_1865<CrushingPotCraftingRecipe> CRUSHING_POT_RECIPE_SERIALIZER = (class_1865<CrushingPotCraftingRecipe>)class_2378.method_10230(class_7923.field_41189, new class_2960("nltst", "crushing_pot_crafting"), new class_1866<>(CrushingPotCraftingRecipe::new));
    public static final class_1865<CrushingShardCraftingRecipe> CRUSHING_SHARD_RECIPE_SERIALIZER = (class_1865<CrushingShardCraftingRecipe>)class_2378.method_10230(class_7923.field_41189, new class_2960("nltst", "crushing_shard_crafting"), new class_1866<>(CrushingShardCraftingRecipe::new));
    /**
     * The custom serializer is cast through the raw type to fit the registry's generic signature.
     */
    public static final class_1865<MaterialToolCraftingRecipe> MATERIAL_TOOL_CRAFTING_RECIPE_SERIALIZER = (class_1865<MaterialToolCraftingRecipe>)class_2378.method_10230(class_7923.field_41189, new class_2960("nltst", "material_tool_crafting"), (class_1865)new MaterialToolCraftingRecipe.Serializer());

    /**
     * The order here matters: built-in materials and machines are bootstrapped before their
     * server-data reload listeners are registered, and both come before the item group callbacks
     * that read NltstMaterialRegistry.all().
     */
    public void onInitialize() {
        LOGGER.info("Loading NLTST (NLTech Space Technologies)");
        NltstMaterialRegistry.bootstrapBuiltinRegistration();
        GenericMachineRegistry.bootstrapBuiltinRegistration();
        // Registers reload listeners for server data, so these registries can be refreshed when
        // data packs load or reload.
        NltstMaterialRegistry.registerReload(class_3264.field_14190);
        GenericMachineRegistry.registerReload(class_3264.field_14190);
        MultiblockPatternRegistry.register(class_3264.field_14190);
        MultiblockControllerDefinitionRegistry.register(class_3264.field_14190);
        MoonBlocks.register();
        OverworldOreGeneration.register();
        NltstWorldgenBootstrap.bootstrap();
        // Both resin and resource-contact hooks register world and tick callbacks; they are set up
        // once here and keep running for the server's lifetime.
        registerResourceContactFeedback();
        registerPrimitiveResinExtraction();
        PrimitiveOilInteractions.register();
        DynamicEnergyWireRegistry.bootstrap();
        DynamicLogisticsRegistry.bootstrap();
        // Adds the heat-proof boxes, draft drum and primitive blast furnace to one creative tab in
        // this order.
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40197).register(entries -> {
            entries.method_45421(HEAT_PROOF_IRON_BOX_ITEM);
            entries.method_45421(UPGRADED_HEAT_PROOF_IRON_BOX_ITEM);
            entries.method_45421(FORCED_DRAFT_DRUM_ITEM);
            entries.method_45421(PRIMITIVE_BLAST_FURNACE_ITEM);
        });
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41062).register(entries -> {
            // A LinkedHashSet drops duplicate items and keeps insertion order, so the fixed items
            // come first and material items follow in registry iteration order.
            Set<class_1792> ingredientEntries = new LinkedHashSet<>();
            ingredientEntries.add(EMPTY_SMALL_CELL);
            ingredientEntries.add(EMPTY_MEDIUM_CELL);
            ingredientEntries.add(EMPTY_LARGE_CELL);
            ingredientEntries.add(RESIN);
            ingredientEntries.add(WOODEN_BOARD);
            ingredientEntries.add(TREATED_WOODEN_BOARD);
            ingredientEntries.add(STEEL_MACHINE_FRAME);
            // Materials outside the primitive alpha set are skipped entirely before any of their
            // manifestations are examined.
            for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
                if (!isPrimitiveAlphaMaterial(material.id()))
                    continue;
                for (NltstMaterialRegistry.CompiledManifestation manifestation : material.manifestations().values()) {
                    // A manifestation is listed only if the material and the manifestation are
                    // both shown in EMI, it passes the alpha manifestation filter, it has content
                    // with an item, and its type is not an ore form.
                    if (material.showsInEmi() && manifestation.showsInEmi() && isPrimitiveAlphaManifestation(manifestation) && manifestation.content() != null && manifestation.content().item() != null && !manifestation.type().isOre())
                        ingredientEntries.add(manifestation.content().item());
                }
            }
            // Items are added to the tab only after the set is complete, so duplicates never reach
            // the tab.
            ingredientEntries.forEach(item -> entries.method_45421(item));
        });
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_41060).register(entries -> {
            entries.method_45421(CRUSHING_POT);
            entries.method_45421(SIEVE);
        });
        ItemGroupEvents.modifyEntriesEvent(class_7706.field_40743).register(entries -> {
            // Mirrors the ingredient tab filter but keeps only ore-type manifestations, so each
            // qualifying manifestation item goes to exactly one of the two tabs.
            Set<class_1792> oreEntries = new LinkedHashSet<>();
            for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
                if (!isPrimitiveAlphaMaterial(material.id()))
                    continue;
                for (NltstMaterialRegistry.CompiledManifestation manifestation : material.manifestations().values()) {
                    // Same conditions as the ingredient tab, with the ore test inverted.
                    if (material.showsInEmi() && manifestation.showsInEmi() && isPrimitiveAlphaManifestation(manifestation) && manifestation.content() != null && manifestation.content().item() != null && manifestation.type().isOre())
                        oreEntries.add(manifestation.content().item());
                }
            }
            oreEntries.forEach(item -> entries.method_45421(item));
        });
        // Replies only when the requested position is within container reach of the player and a
        // primitive oil pump block entity exists there in the player's current world. Otherwise
        // the request is ignored.
        ServerPlayNetworking.registerGlobalReceiver(PRIMITIVE_OIL_PUMP_REQUEST, (server, player, handler, buf, responseSender) -> {
            // The position is read on the network thread before the task is queued; the world
            // lookup then runs on the server thread inside server.execute.
            class_2338 pos = buf.method_10811();
            server.execute(() -> {
                PrimitiveOilPumpBlockEntity pump;
                // Squared distance from the block centre; 64.0 allows up to 8 blocks. Example: a
                // player 9 blocks away gives 81 > 64, so nothing is sent.
                if (player.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D) > 64.0D)
                    return;
                class_2586 blockEntity = player.method_37908().method_8321(pos);
                if (blockEntity instanceof PrimitiveOilPumpBlockEntity) {
                    pump = (PrimitiveOilPumpBlockEntity) blockEntity;
                    PrimitiveOilPumpSnapshot snapshot = pump.createSnapshot();
                    class_2540 out = PacketByteBufs.create();
                    PrimitiveOilPumpSnapshot.toPacket(snapshot, out);
                    ServerPlayNetworking.send(player, PRIMITIVE_OIL_PUMP_UPDATE, out);
                }
            });
        });
        // The client must write position, setting id string and VarInt value in exactly this
        // order, because they are read back sequentially.
        ServerPlayNetworking.registerGlobalReceiver(UPDATE_GENERIC_MACHINE_SETTING, (server, player, handler, buf, responseSender) -> {
            class_2338 pos = buf.method_10811();
            String settingId = buf.method_19772();
            int value = buf.method_10816();
            server.execute(() -> {
                // Same 8-block squared-distance limit as the oil pump request, checked on the
                // server thread before the world is touched.
                if (player.method_5649(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D) > 64.0D)
                    return;
                class_2586 blockEntity = player.method_37908().method_8321(pos);
                // Besides the block entity type, the machine's own player-use check must pass
                // before the setting is changed.
                if (blockEntity instanceof GenericMachineBlockEntity machine && machine.method_5443(player))
                    machine.updateIntegerSetting(settingId, value);
            });
        });
        // No position is sent; the action goes to whatever screen handler the player has open, and
        // is dropped unless that handler is a generic machine screen handler.
        ServerPlayNetworking.registerGlobalReceiver(TRIGGER_GENERIC_SCREEN_ACTION, (server, player, handler, buf, responseSender) -> {
            String actionId = buf.method_19772();
            server.execute(() -> {
                class_1703 currentHandler = player.field_7512;
                if (currentHandler instanceof GenericMachineScreenHandler screenHandler)
                    screenHandler.triggerAction(player, actionId);
            });
        });
        // Reads the session id as a raw long and the step as a VarInt; the client must write them
        // in that order. Validation is left to SieveItem.handleFinishPacket on the server thread.
        ServerPlayNetworking.registerGlobalReceiver(SIEVE_MINIGAME_FINISHED, (server, player, handler, buf, responseSender) -> {
            long sessionId = buf.readLong();
            int step = buf.method_10816();
            server.execute(() -> SieveItem.handleFinishPacket(player, sessionId, step));
        });
    }

    /**
     * Delegates to the material registry so callers here and elsewhere share one alpha-material
     * rule.
     */
    public static boolean isPrimitiveAlphaMaterial(class_2960 materialId) {
        return NltstMaterialRegistry.isPrimitiveAlphaMaterial(materialId);
    }

    /**
     * Membership test against the fixed set, so only "primitive_blast_furnace" returns true.
     */
    public static boolean isPrimitiveAlphaMachine(String machineId) {
        return PRIMITIVE_ALPHA_MACHINES.contains(machineId);
    }

    /**
     * Excludes moon ore, every logistics pipe type and the four medium or large wire types; every
     * other manifestation type is treated as part of the alpha set.
     */
    public static boolean isPrimitiveAlphaManifestation(NltstMaterialRegistry.CompiledManifestation manifestation) {
        NltstMaterialRegistry.ManifestationType type = manifestation.type();
        if (type == NltstMaterialRegistry.ManifestationType.ORE_MOON)
            return false;
        // Pipes are rejected by a type predicate, so new pipe types are excluded without editing
        // the switch below.
        if (type.isLogisticsPipe())
            return false;
        return switch (type) {
            case WIRE_MEDIUM -> false;
            case WIRE_LARGE -> false;
            case INSULATED_WIRE_MEDIUM -> false;
            case INSULATED_WIRE_LARGE -> false;
            default -> true;
        };
    }

    /**
     * Hooks block breaks (resin tracking plus resource contact from the broken block) and a
     * per-tick inventory scan.
     */
    private static void registerResourceContactFeedback() {
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            // Breaking a tracked log or leaf marks that position as player-touched, which later
            // disqualifies any tree whose trunk or leaf box includes it.
            if (world instanceof class_3218)
                trackPrimitiveResinBlockChange((class_3218) world, pos, state);
            // Contact is judged from the block state that was broken, via the block's registered
            // manifestation.
            if (player instanceof class_3222)
                handleResourceBlockContact((class_3222) player, state);
        });
        // Runs at the end of every server tick; the throttle lives inside
        // scanResourceContactInventories.
        ServerTickEvents.END_SERVER_TICK.register(Nltst::scanResourceContactInventories);
    }

    /**
     * Returning PASS leaves the click to vanilla handling; FAIL and SUCCESS both stop further
     * processing, and only SUCCESS marks a resin extraction.
     */
    private static void registerPrimitiveResinExtraction() {
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            // Only the logical server with a server player takes part, so world state and
            // inventories are changed in one place.
            if (world.field_9236 || !(world instanceof class_3218) || !(player instanceof class_3222))
                return class_1269.field_5811;
            class_3218 serverWorld = (class_3218) world;
            class_3222 serverPlayer = (class_3222) player;
            class_1799 toolStack = player.method_5998(hand);
            // Placement tracking runs for every server-side block click before the knife check, so
            // trying to place a tracked block with any item stack in hand marks the target
            // position.
            trackPrimitiveResinPlacementAttempt(serverWorld, player, hand, hitResult, toolStack);
            // Only a stack that resolves to a KNIFE manifestation continues; any other item passes
            // through untouched.
            NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(toolStack);
            if (manifestation == null || manifestation.type() != NltstMaterialRegistry.ManifestationType.KNIFE)
                return class_1269.field_5811;
            class_2680 state = world.method_8320(hitResult.method_17777());
            // isAnySpruceStem accepts two blocks, but findPrimitiveResinTree later accepts only
            // the natural vertical log, so the other block reaches the "not damaged" message.
            if (!isAnySpruceStem(state)) {
                // A knife on other log- or leaf-tagged blocks gets a spruce-only hint and FAIL; a
                // knife on anything else passes.
                if (!state.method_26164(class_3481.field_15475) && !state.method_26164(class_3481.field_15503))
                    return class_1269.field_5811;
                serverPlayer.method_7353(class_2561.method_43471("message.nltst.resin.knife_spruce_only"), true);
                return class_1269.field_5814;
            }
            // The tree is null when no qualifying trunk, height or leaf count is found, and
            // invalid when its hash does not mark it as damaged; both cases give the same message.
            PrimitiveResinTree tree = findPrimitiveResinTree(serverWorld, hitResult.method_17777());
            if (tree == null || !tree.valid()) {
                serverPlayer.method_7353(class_2561.method_43471("message.nltst.resin.tree_not_damaged"), true);
                return class_1269.field_5814;
            }
            PrimitiveResinWorldState resinState = PrimitiveResinWorldState.get(serverWorld);
            // Unvisited trees start at their hashed capacity, so the first click on a 3-capacity
            // tree sees 3 and stores 2.
            int remaining = resinState.remainingFor(tree);
            if (remaining <= 0) {
                serverPlayer.method_7353(class_2561.method_43471("message.nltst.resin.tree_not_damaged"), true);
                return class_1269.field_5814;
            }
            class_1799 resinStack = new class_1799(RESIN);
            // If the inventory cannot take the resin, it is dropped at the player instead.
            if (!serverPlayer.method_31548().method_7394(resinStack))
                serverPlayer.method_5775(resinStack);
            // Keyed by the tree root, which is the lowest log of the column or the chosen 2x2
            // corner, so clicks anywhere on the same trunk share one counter.
            resinState.setRemaining(tree.root(), remaining - 1);
            // Damages the knife by 1, and the callback reports a break for the hand that held it.
            toolStack.method_7956(1, serverPlayer, brokenPlayer -> brokenPlayer.method_20236(hand));
            serverPlayer.method_7353(class_2561.method_43471("message.nltst.resin.collected"), true);
            return class_1269.field_5812;
        });
    }

    /**
     * Only block items whose block is in the tracked set are considered; the placement context
     * gives the position the block would go to, which may be next to the clicked block rather than
     * the clicked block itself.
     */
    private static void trackPrimitiveResinPlacementAttempt(class_3218 world, class_1657 player, class_1268 hand, class_3965 hitResult, class_1799 stack) {
        if (!(stack.method_7909() instanceof class_1747 blockItem) || !isPrimitiveResinTrackedBlock(blockItem.method_7711()))
            return;
        class_1750 context = new class_1750(player, hand, stack, hitResult);
        // The position is marked even if the placement later fails, since this runs before vanilla
        // placement.
        PrimitiveResinWorldState.get(world).markPlayerTouched(context.method_8037());
    }

    /**
     * Marks the broken position when the broken block was one of the tracked blocks.
     */
    private static void trackPrimitiveResinBlockChange(class_3218 world, class_2338 pos, class_2680 state) {
        if (isPrimitiveResinTrackedBlock(state.method_26204()))
            PrimitiveResinWorldState.get(world).markPlayerTouched(pos);
    }

    /**
     * The six blocks whose placement or removal marks a position as player-touched for resin
     * scanning.
     */
    private static boolean isPrimitiveResinTrackedBlock(class_2248 block) {
        return block == class_2246.field_10037
                || block == class_2246.field_10436
                || block == class_2246.field_10155
                || block == class_2246.field_10558
                || block == class_2246.field_9988
                || block == class_2246.field_10217;
    }

    /**
     * Accepts either of two stem blocks with no axis check; used only for the first filter and the
     * spruce-only hint.
     */
    private static boolean isAnySpruceStem(class_2680 state) {
        return state.method_27852(class_2246.field_10037) || state.method_27852(class_2246.field_10436);
    }

    /**
     * Requires the log block, the presence of the axis property, and a vertical (Y) axis, so
     * sideways logs never count as trunk.
     */
    private static boolean isNaturalSpruceLog(class_2680 state) {
        return state.method_27852(class_2246.field_10037)
                && state.method_28498(class_2465.field_11459)
                && state.method_11654(class_2465.field_11459) == class_2350.class_2351.field_11052;
    }

    /**
     * Leaves count only when their persistent property is false, which excludes player-placed
     * leaves that are marked persistent.
     */
    private static boolean isNaturalSpruceLeaf(class_2680 state) {
        return state.method_27852(class_2246.field_9988)
                && state.method_28498(class_2397.field_11200)
                && !state.method_11654(class_2397.field_11200);
    }

    /**
     * Tries the four 2x2 footprints that can include the column of the clicked log, then falls
     * back to a single-column tree.
     */
    private static PrimitiveResinTree findPrimitiveResinTree(class_3218 world, class_2338 clickedPos) {
        if (!isNaturalSpruceLog(world.method_8320(clickedPos)))
            return null;
        // Scanning starts from the lowest vertical log under the click, so trunk height is
        // measured from the ground.
        class_2338 columnRoot = findPrimitiveResinColumnRoot(world, clickedPos);
        // Corners are tried at offsets (-1,-1), (-1,0), (0,-1) and (0,0) from the column root. The
        // first corner whose four base logs all qualify decides the result, even if its scan then
        // fails.
        for (int dx = -1; dx <= 0; dx++) {
            for (int dz = -1; dz <= 0; dz++) {
                class_2338 corner = columnRoot.method_10069(dx, 0, dz);
                // A 2x2 base needs all four base positions to be vertical logs with the block tag
                // tested in isPrimitiveResinTrunkBase beneath each one.
                if (!isPrimitiveResinTrunkBase(world, corner, 2))
                    continue;
                if (!primitiveResinFootprintContains(corner, 2, clickedPos))
                    continue;
                PrimitiveResinTree tree = scanPrimitiveResinTree(world, corner, 2);
                // The click must fall inside the scanned trunk volume, including its height;
                // otherwise no tree is returned.
                return tree != null && tree.containsTrunk(clickedPos) ? tree : null;
            }
        }
        // Single-column fallback, used only when none of the four 2x2 corners has a full base.
        PrimitiveResinTree tree = scanPrimitiveResinTree(world, columnRoot, 1);
        return tree != null && tree.containsTrunk(clickedPos) ? tree : null;
    }

    /**
     * Walks down at most 32 blocks while the block below is a vertical log, and returns the lowest
     * such log, or the start position if the block below is not one.
     */
    private static class_2338 findPrimitiveResinColumnRoot(class_3218 world, class_2338 pos) {
        class_2338 root = pos;
        for (int i = 0; i < PRIMITIVE_RESIN_MAX_TRUNK_HEIGHT; i++) {
            class_2338 below = root.method_10074();
            if (!isNaturalSpruceLog(world.method_8320(below)))
                break;
            root = below;
        }
        return root;
    }

    /**
     * Every one of the width by width base logs must sit on a block in the field_29822 block tag;
     * a single failure rejects the base.
     */
    private static boolean isPrimitiveResinTrunkBase(class_3218 world, class_2338 root, int width) {
        for (int dx = 0; dx < width; dx++) {
            for (int dz = 0; dz < width; dz++) {
                class_2338 basePos = root.method_10069(dx, 0, dz);
                if (!isNaturalSpruceLog(world.method_8320(basePos)) || !world.method_8320(basePos.method_10074()).method_26164(class_3481.field_29822))
                    return false;
            }
        }
        return true;
    }

    /**
     * Checks only the horizontal footprint, so the clicked position's height plays no part here.
     */
    private static boolean primitiveResinFootprintContains(class_2338 root, int width, class_2338 pos) {
        int dx = pos.method_10263() - root.method_10263();
        int dz = pos.method_10260() - root.method_10260();
        return dx >= 0 && dx < width && dz >= 0 && dz < width;
    }

    /**
     * Measures trunk height, rejects player-touched trunks and leaf areas, counts natural leaves,
     * then computes validity and capacity from the hash.
     */
    private static PrimitiveResinTree scanPrimitiveResinTree(class_3218 world, class_2338 root, int width) {
        if (!isPrimitiveResinTrunkBase(world, root, width))
            return null;
        PrimitiveResinWorldState resinState = PrimitiveResinWorldState.get(world);
        int height = 0;
        // Height is the count of consecutive layers from the root in which every footprint column
        // is a vertical log, capped at 32.
        for (; height < PRIMITIVE_RESIN_MAX_TRUNK_HEIGHT; height++) {
            boolean allColumnsContinue = true;
            for (int dx = 0; dx < width; dx++) {
                for (int dz = 0; dz < width; dz++) {
                    class_2338 trunkPos = root.method_10069(dx, height, dz);
                    if (!isNaturalSpruceLog(world.method_8320(trunkPos))) {
                        allColumnsContinue = false;
                        break;
                    }
                    // A player-touched trunk log anywhere in the measured trunk rejects the tree
                    // at once.
                    if (resinState.wasPlayerTouched(trunkPos))
                        return null;
                }
                // The inner break only leaves the dz loop, so both flag checks are needed to stop
                // the dx loop and the height loop.
                if (!allColumnsContinue)
                    break;
            }
            if (!allColumnsContinue)
                break;
        }
        // Example: a single column with logs at heights 0 to 4 has height 5 and passes the minimum
        // of 4; a 2x2 trunk of height 5 fails its minimum of 6.
        int minHeight = width == 2 ? PRIMITIVE_RESIN_DOUBLE_TRUNK_MIN_HEIGHT : PRIMITIVE_RESIN_SINGLE_TRUNK_MIN_HEIGHT;
        if (height < minHeight)
            return null;
        int leafCount = 0;
        // Scans from 4 layers below the trunk top to 3 above it, never below the root. Example: a
        // single column of height 10 covers y 6 to 13, 8 layers of 7 by 7, or 392 positions.
        for (int y = Math.max(0, height - 4); y <= height + 3; y++) {
            // The box extends 3 blocks beyond the footprint on each side, giving 7 by 7 for width
            // 1 and 8 by 8 for width 2.
            for (int dx = -3; dx <= width + 2; dx++) {
                for (int dz = -3; dz <= width + 2; dz++) {
                    class_2338 scanPos = root.method_10069(dx, y, dz);
                    // Any player-touched position inside the box, leaf or not, disqualifies the
                    // tree.
                    if (resinState.wasPlayerTouched(scanPos))
                        return null;
                    if (isNaturalSpruceLeaf(world.method_8320(scanPos)))
                        leafCount++;
                }
            }
        }
        // The leaf minimum is checked only after the whole box has been scanned without hitting a
        // touched position.
        int minLeaves = width == 2 ? PRIMITIVE_RESIN_DOUBLE_TRUNK_MIN_LEAVES : PRIMITIVE_RESIN_SINGLE_TRUNK_MIN_LEAVES;
        if (leafCount < minLeaves)
            return null;
        // Validity and capacity come from the same hash, so they stay fixed for a given seed,
        // root, dimension and width across reloads.
        boolean valid = isPrimitiveResinValidTree(world, root, width);
        int capacity = primitiveResinCapacity(world, root, width);
        return new PrimitiveResinTree(root, width, height, valid, capacity);
    }

    /**
     * floorMod keeps the result in 0 to 3 even for negative hashes; only residue 0 marks the tree
     * as damaged.
     */
    private static boolean isPrimitiveResinValidTree(class_3218 world, class_2338 root, int width) {
        return Math.floorMod(primitiveResinTreeHash(world, root, width), PRIMITIVE_RESIN_DAMAGED_TREE_DENOMINATOR) == 0;
    }

    private static int primitiveResinCapacity(class_3218 world, class_2338 root, int width) {
        // span is 4 - 2 + 1 = 3, the number of possible capacities.
        int span = PRIMITIVE_RESIN_MAX_PER_TREE - PRIMITIVE_RESIN_MIN_PER_TREE + 1;
        // The unsigned shift drops the low three bits, which include the two bits that decide
        // validity, and leaves a non-negative value. Example: a shifted hash of 10 gives 10 mod 3
        // = 1, so capacity is 2 + 1 = 3.
        long hash = primitiveResinTreeHash(world, root, width) >>> 3;
        return PRIMITIVE_RESIN_MIN_PER_TREE + Math.floorMod(hash, span);
    }

    // Mixes world seed, root position, dimension and trunk width with a SplitMix64-style finalizer.
    private static long primitiveResinTreeHash(class_3218 world, class_2338 root, int width) {
        // Starts from the world seed, so the same tree position gives different results in
        // different worlds.
        long value = world.method_8412();
        value ^= root.method_10063() * -7046029254386353131L;
        value ^= world.method_27983().method_29177().toString().hashCode() * -4658895280553007687L;
        // width is widened to long before the multiply, so single and 2x2 trunks at the same root
        // hash differently.
        value ^= width * -7723592293110705685L;
        value ^= value >>> 30;
        value *= -4658895280553007687L;
        value ^= value >>> 27;
        value *= -7723592293110705685L;
        value ^= value >>> 31;
        return value;
    }

    /**
     * Resolves the broken block to its registered manifestation and passes it on; the reference
     * may be null for blocks without one.
     */
    private static void handleResourceBlockContact(class_3222 player, class_2680 state) {
        NltstMaterialRegistry.ManifestationReference reference = NltstMaterialRegistry.getBlockManifestation(state.method_26204());
        handleResourceContact(player, reference);
    }

    /**
     * Example: the counter goes 1, 2, ... 19, 0, so the scan runs on every twentieth call, which
     * is about once a second at 20 ticks per second.
     */
    private static void scanResourceContactInventories(MinecraftServer server) {
        resourceContactInventoryTick = (resourceContactInventoryTick + 1) % 20;
        if (resourceContactInventoryTick != 0)
            return;
        for (class_3222 player : server.method_3760().method_14571()) {
            // Covers every slot the player inventory exposes, and skips empty stacks before
            // resolving a manifestation.
            for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
                class_1799 stack = player.method_31548().method_5438(slot);
                if (!stack.method_7960())
                    handleResourceContact(player, NltstMaterialRegistry.resolveStackManifestation(stack));
            }
        }
    }

    /**
     * Only natural resource manifestations count; null references and non-natural forms return at
     * once.
     */
    private static void handleResourceContact(class_3222 player, NltstMaterialRegistry.ManifestationReference reference) {
        if (reference == null || !NltstMaterialRegistry.isNaturalResourceManifestation(reference))
            return;
        // Adding the tag returns false when it could not be added, so the intro messages are sent
        // only when the tag was absent and has just been stored. The messages go to chat, not the
        // action bar.
        if (!player.method_5752().contains(RESOURCE_CONTACT_TAG) && player.method_5780(RESOURCE_CONTACT_TAG)) {
            player.method_7353(class_2561.method_43471("message.nltst.resource_contact.title")
                    .method_27695(new class_124[] { class_124.field_1065, class_124.field_1067 }), false);
            player.method_7353(class_2561.method_43471("message.nltst.resource_contact.body")
                    .method_27692(class_124.field_1080), false);
        }
        // Only HIGH and ULTRA grades get extra feedback; lower grades stop after the first-contact
        // check.
        NltstMaterialRegistry.OreGrade grade = reference.oreGrade();
        if (grade != NltstMaterialRegistry.OreGrade.HIGH && grade != NltstMaterialRegistry.OreGrade.ULTRA)
            return;
        String materialKey = reference.materialId().method_12836() + "." + reference.materialId().method_12832();
        // With grade name g and material id ns:path, the tag is the prefix followed by g, ".", ns,
        // ".", path, so each grade of each material is announced once per player.
        String gradeTag = RESOURCE_GRADE_TAG_PREFIX + grade.serializedName() + "." + materialKey;
        // Both tests are needed: an existing tag means it was already announced, and a failed add
        // means the tag could not be stored, so no message is sent in either case.
        if (player.method_5752().contains(gradeTag) || !player.method_5780(gradeTag))
            return;
        // Grade messages go to the action bar, with a different colour for ULTRA than for HIGH.
        if (grade == NltstMaterialRegistry.OreGrade.ULTRA)
            player.method_7353(class_2561.method_43471("message.nltst.resource_contact.grade.ultra")
                    .method_27692(class_124.field_1076), true);
        else
            player.method_7353(class_2561.method_43471("message.nltst.resource_contact.grade.high")
                    .method_27692(class_124.field_1065), true);
    }

    /**
     * Result of a tree scan: the root is the lowest corner log, width is 1 or 2, height is the log
     * layer count, and capacity is the hashed resin yield.
     */
    private record PrimitiveResinTree(class_2338 root, int width, int height, boolean valid, int capacity) {
        /**
         * True when the position lies within the width by width footprint and within the measured
         * height above the root.
         */
        private boolean containsTrunk(class_2338 pos) {
            int dx = pos.method_10263() - root.method_10263();
            int dz = pos.method_10260() - root.method_10260();
            int dy = pos.method_10264() - root.method_10264();
            return dx >= 0 && dx < width && dz >= 0 && dz < width && dy >= 0 && dy < height;
        }
    }

    /**
     * Per-world persistent data for resin tapping, holding remaining yield per tree root and the
     * set of player-touched positions, both keyed by packed block positions.
     */
    private static final class PrimitiveResinWorldState extends class_18 {
        private static final String DATA_NAME = "nltst_primitive_resin";
        /**
         * A missing entry means the tree is still at full hashed capacity; stored values are never
         * below 0.
         */
        private final Map<Long, Integer> remainingByRoot = new HashMap<>();
        /**
         * Positions are added and never removed here, so a touched spot stays disqualifying across
         * saves.
         */
        private final Set<Long> playerTouchedBlocks = new HashSet<>();

        /**
         * Loads existing data through fromNbt or creates an empty state, and returns the instance
         * managed by the world's persistent state manager under DATA_NAME.
         */
        private static PrimitiveResinWorldState get(class_3218 world) {
            class_26 manager = world.method_17983();
            return manager.method_17924(PrimitiveResinWorldState::fromNbt, PrimitiveResinWorldState::new, DATA_NAME);
        }

        /**
         * Falls back to the tree's capacity when the root has no entry, and clamps stored values
         * to at least 0.
         */
        private int remainingFor(PrimitiveResinTree tree) {
            return Math.max(0, this.remainingByRoot.getOrDefault(tree.root().method_10063(), tree.capacity()));
        }

        /**
         * Stores the value clamped at 0 and flags the state dirty so the world saves it.
         */
        private void setRemaining(class_2338 root, int remaining) {
            this.remainingByRoot.put(root.method_10063(), Math.max(0, remaining));
            method_80();
        }

        /**
         * Marks dirty only when the position is new, so repeated marks of the same spot do not
         * trigger extra saves.
         */
        private void markPlayerTouched(class_2338 pos) {
            if (this.playerTouchedBlocks.add(pos.method_10063()))
                method_80();
        }

        /**
         * Exact position match on the packed long value.
         */
        private boolean wasPlayerTouched(class_2338 pos) {
            return this.playerTouchedBlocks.contains(pos.method_10063());
        }

        /**
         * Writes roots and remaining yields as two parallel arrays filled in one pass, so index i
         * in both refers to the same tree.
         */
        public class_2487 method_75(class_2487 nbt) {
            // Both arrays are sized from the same map before iterating, so their lengths match.
            long[] roots = new long[this.remainingByRoot.size()];
            int[] remaining = new int[this.remainingByRoot.size()];
            int index = 0;
            for (Map.Entry<Long, Integer> entry : this.remainingByRoot.entrySet()) {
                roots[index] = entry.getKey();
                remaining[index] = entry.getValue();
                index++;
            }
            nbt.method_10564("Roots", roots);
            nbt.method_10539("Remaining", remaining);
            nbt.method_10564("PlayerTouchedBlocks", toLongArray(this.playerTouchedBlocks));
            return nbt;
        }

        /**
         * Rebuilds state from the saved arrays, clamping any negative remaining yield to 0.
         */
        private static PrimitiveResinWorldState fromNbt(class_2487 nbt) {
            PrimitiveResinWorldState state = new PrimitiveResinWorldState();
            long[] roots = nbt.method_10565("Roots");
            int[] remaining = nbt.method_10561("Remaining");
            // Pairs entries by index up to the shorter array, so a length mismatch drops the
            // unmatched trailing entries instead of failing.
            for (int i = 0; i < Math.min(roots.length, remaining.length); i++)
                state.remainingByRoot.put(roots[i], Math.max(0, remaining[i]));
            // Touched positions are restored as packed longs in the same form markPlayerTouched
            // uses.
            for (long pos : nbt.method_10565("PlayerTouchedBlocks"))
                state.playerTouchedBlocks.add(pos);
            return state;
        }

        /**
         * Unboxes the set into a primitive array in the set's iteration order for NBT storage.
         */
        private static long[] toLongArray(Set<Long> values) {
            long[] result = new long[values.size()];
            int index = 0;
            for (long value : values)
                result[index++] = value;
            return result;
        }
    }

    /**
     * Registers into the block registry under the "nltst" namespace and returns the same block, so
     * it can initialize a static field directly.
     */
    private static class_2248 registerBlock(String name, class_2248 block) {
        return class_2378.method_10230(class_7923.field_41175, new class_2960("nltst", name), block);
    }

    /**
     * Item counterpart of registerBlock, using the same "nltst" namespace.
     */
    private static class_1792 registerItem(String name, class_1792 item) {
        return class_2378.method_10230(class_7923.field_41178, new class_2960("nltst", name), item);
    }
}
