/*
 * Registers this mod's client-side EMI content. It first removes item, block and fluid stacks
 * outside the primitive alpha set, then adds categories and recipe displays for primitive alpha
 * machines and materials and for two multiblock structures. register bootstraps and loads the
 * material, machine and multiblock registries before anything else, because every later loop reads
 * their contents. Stacks are removed through EmiRegistry.removeEmiStacks with predicates that
 * compare item, block or fluid keys by identity. Material fluids that stay visible are re-added as
 * a 1000-unit still-fluid stack, and their flowing form is hidden.
 */
package com.elbelia.nltech.nltst.compat.emi;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineMaterialProfile;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.multiblock.MultiblockControllerDefinitionRegistry;
import com.elbelia.nltech.nltst.world.moon.MoonBlocks;

import dev.emi.emi.api.EmiPlugin;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiStack;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1792;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3611;

@Environment(EnvType.CLIENT)
public class NltstEmiPlugin implements EmiPlugin {
    /**
     * Each category pairs an id in the nltst namespace with the icon stack EMI shows for it. The
     * multiblock displays return MULTIBLOCK_CATEGORY from getCategory. Three categories reuse the
     * crushing pot icon.
     */
    public static final class_2960 MULTIBLOCK_CATEGORY_ID = new class_2960("nltst", "multiblocks");
    public static final EmiRecipeCategory MULTIBLOCK_CATEGORY = new EmiRecipeCategory(MULTIBLOCK_CATEGORY_ID, EmiStack.of(Nltst.ROCKET_FUEL_CONTROLLER_ITEM));
    public static final class_2960 INLINE_MACHINE_CATEGORY_ID = new class_2960("nltst", "inline_machine_recipes");
    public static final EmiRecipeCategory INLINE_MACHINE_CATEGORY = new EmiRecipeCategory(INLINE_MACHINE_CATEGORY_ID, EmiStack.of(Nltst.PRIMITIVE_BLAST_FURNACE_ITEM));
    public static final class_2960 MATERIAL_MANIFESTATIONS_CATEGORY_ID = new class_2960("nltst", "material_manifestations");
    public static final EmiRecipeCategory MATERIAL_MANIFESTATIONS_CATEGORY = new EmiRecipeCategory(MATERIAL_MANIFESTATIONS_CATEGORY_ID, EmiStack.of(Nltst.CRUSHING_POT));
    public static final class_2960 MATERIAL_CATEGORY_ID = new class_2960("nltst", "materials");
    public static final EmiRecipeCategory MATERIAL_CATEGORY = new EmiRecipeCategory(MATERIAL_CATEGORY_ID, EmiStack.of(Nltst.CRUSHING_POT));
    public static final class_2960 MATERIAL_VEINS_CATEGORY_ID = new class_2960("nltst", "material_veins");
    public static final EmiRecipeCategory MATERIAL_VEINS_CATEGORY = new EmiRecipeCategory(MATERIAL_VEINS_CATEGORY_ID, EmiStack.of(Nltst.SIEVE));
    public static final class_2960 ORE_PROCESSING_CATEGORY_ID = new class_2960("nltst", "ore_processing");
    public static final EmiRecipeCategory ORE_PROCESSING_CATEGORY = new EmiRecipeCategory(ORE_PROCESSING_CATEGORY_ID, EmiStack.of(Nltst.CRUSHING_POT));

    @Override
    public void register(EmiRegistry registry) {
        // Bootstrap and loading must run before the loops below, because allRegistrations,
        // getMachineDefinition and all() read what these calls fill. The three ensureLoaded calls
        // all take the same value from the client instance.
        NltstMaterialRegistry.bootstrapBuiltinRegistration();
        GenericMachineRegistry.bootstrapBuiltinRegistration();
        class_310 client = class_310.method_1551();
        NltstMaterialRegistry.ensureLoaded(client.method_1478());
        GenericMachineRegistry.ensureLoaded(client.method_1478());
        MultiblockControllerDefinitionRegistry.ensureLoaded(client.method_1478());

        // Runs before any category or recipe is added. It removes the hard-coded non-alpha stacks
        // and the item and block of every machine registration that is not primitive alpha.
        removeNonPrimitiveAlphaStacks(registry);

        registry.addCategory(INLINE_MACHINE_CATEGORY);
        for (GenericMachineRegistry.BuiltinMachineRegistration registration : GenericMachineRegistry.allRegistrations()) {
            // Only primitive alpha machines get recipe displays, and a machine whose definition
            // lookup returns null is skipped as well.
            if (!Nltst.isPrimitiveAlphaMachine(registration.machineId())) {
                continue;
            }
            GenericMachineBlockEntity.MachineDefinition definition = GenericMachineRegistry.getMachineDefinition(registration.machineId());
            if (definition == null) {
                continue;
            }
            EmiStack workstation = MachineEmiDescriptionHelper.workstationStack(registration);
            // An emitter with generator recipes gets one display per enabled recipe, so a list in
            // which every entry is disabled yields none. An emitter with an empty list still gets
            // a single display built from its definition alone.
            if ("emitter".equals(definition.processingTypeName())) {
                if (!definition.generatorRecipes().isEmpty()) {
                    for (GenericMachineBlockEntity.GeneratorRecipeDefinition generatorRecipeDefinition : definition.generatorRecipes()) {
                        if (!generatorRecipeDefinition.enabled()) {
                            continue;
                        }
                        registry.addRecipe(new InlineMachineGeneratorEmiRecipe(definition, workstation, generatorRecipeDefinition));
                    }
                } else {
                    registry.addRecipe(new InlineMachineGeneratorEmiRecipe(definition, workstation));
                }
            }
            // A material processor gets one display per process in its material profile, but a
            // display with no outputs is dropped. Machines of any other processing type get no
            // display.
            if ("material_processor".equals(definition.processingTypeName())) {
                for (GenericMachineMaterialProfile.ProcessDefinition process : definition.materialProfile().processes()) {
                    MaterialProcessorEmiRecipe processorRecipe = new MaterialProcessorEmiRecipe(definition, workstation, process);
                    if (!processorRecipe.getOutputs().isEmpty()) {
                        registry.addRecipe(processorRecipe);
                    }
                }
            }
        }
        registry.addCategory(MATERIAL_MANIFESTATIONS_CATEGORY);
        registry.addCategory(MATERIAL_VEINS_CATEGORY);
        registry.addCategory(ORE_PROCESSING_CATEGORY);
        registry.addCategory(MATERIAL_CATEGORY);
        // Visibility is applied to every material before the alpha and showsInEmi filters, so
        // stacks of filtered-out materials are removed even though those materials get no recipes.
        for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
            applyMaterialStackVisibility(registry, material);
            if (!Nltst.isPrimitiveAlphaMaterial(material.id())) {
                continue;
            }
            if (!material.showsInEmi()) {
                continue;
            }
            registry.addRecipe(new MaterialEmiRecipe(material));
            registry.addRecipe(new MaterialManifestationsEmiRecipe(material));
            // Either create may return null, and a null result adds nothing.
            MaterialVeinEmiRecipe veinRecipe = MaterialVeinEmiRecipe.create(material);
            if (veinRecipe != null) {
                registry.addRecipe(veinRecipe);
            }
            MaterialOreProcessingEmiRecipe oreProcessingRecipe = MaterialOreProcessingEmiRecipe.create(material);
            if (oreProcessingRecipe != null) {
                registry.addRecipe(oreProcessingRecipe);
            }
        }
        // The two multiblock displays are added on every run, independent of the machine and
        // material filters above.
        registry.addCategory(MULTIBLOCK_CATEGORY);
        registry.addRecipe(new RocketFuelControllerEmiRecipe());
        registry.addRecipe(new RocketLaunchingStationEmiRecipe());
    }

    /**
     * Decides for each manifestation whether its stacks stay in the index. All four checks must
     * hold; otherwise the item, block and fluids of its content are removed. A manifestation with
     * null content is left untouched.
     */
    private void applyMaterialStackVisibility(EmiRegistry registry, NltstMaterialRegistry.CompiledMaterial material) {
        for (NltstMaterialRegistry.CompiledManifestation manifestation : material.manifestations().values()) {
            NltstMaterialRegistry.ManifestationContent content = manifestation.content();
            if (content == null) {
                continue;
            }
            boolean visible = Nltst.isPrimitiveAlphaMaterial(material.id())
                    && material.showsInEmi()
                    && manifestation.showsInEmi()
                    && Nltst.isPrimitiveAlphaManifestation(manifestation);
            if (!visible) {
                removeManifestationStacks(registry, content);
                continue;
            }
            // For a visible fluid manifestation, the still fluid is added as a 1000-unit stack.
            // Any stack keyed to the flowing fluid is then removed, leaving a single entry per
            // fluid.
            if (content.stillFluid() != null) {
                registry.addEmiStack(EmiStack.of(content.stillFluid(), 1000L));
                if (content.flowingFluid() != null) {
                    registry.removeEmiStacks(stack -> stack.getKeyOfType(class_3611.class) == content.flowingFluid());
                }
            }
        }
    }

    /**
     * Removes any stack whose item, block or fluid key is the same object as one of the content's
     * objects. The null checks on content.item() and content.block() stop a stack that lacks that
     * key type, and so yields null, from matching a null field. The fluid != null check guards
     * fluids the same way.
     */
    private void removeManifestationStacks(EmiRegistry registry, NltstMaterialRegistry.ManifestationContent content) {
        registry.removeEmiStacks(stack -> {
            class_1792 item = stack.getKeyOfType(class_1792.class);
            if (content.item() != null && item == content.item()) {
                return true;
            }
            class_2248 block = stack.getKeyOfType(class_2248.class);
            if (content.block() != null && block == content.block()) {
                return true;
            }
            class_3611 fluid = stack.getKeyOfType(class_3611.class);
            return fluid != null && (fluid == content.stillFluid() || fluid == content.flowingFluid());
        });
    }

    /**
     * Hides stacks outside the primitive alpha set. It covers fixed item and block lists,
     * including the two moon blocks, and then the item and block of each non-alpha machine
     * registration. Items and blocks go through separate helpers because removeBlockStacks also
     * matches item stacks against block.method_8389().
     */
    private void removeNonPrimitiveAlphaStacks(EmiRegistry registry) {
        removeItemStacks(
                registry,
                Nltst.TEST_TERMINAL_ITEM,
                Nltst.HASTELLOY_C_276_REFINERY_CASING_ITEM,
                Nltst.HASTELLOY_C_276_REFINERY_SHIELDING_ITEM,
                Nltst.REFINERY_VALVE_ITEM,
                Nltst.ROCKET_FUEL_CONTROLLER_ITEM,
                Nltst.ROCKET_LAUNCHING_STATION_CONTROLLER_ITEM,
                Nltst.TUNGSTENSTEEN_BASE_ITEM,
                Nltst.FABRICATION_UNIT_ITEM,
                Nltst.ROCKET_LAUNCHPAD_RING_ITEM,
                Nltst.LAUNCHPAD_CENTRAL_ITEM,
                Nltst.TUNGSTENSTEEL_COMPUTER_ARRAY_ITEM,
                Nltst.TUNGSTENSTEEL_HARDENED_SUPPORT_FRAME_ITEM,
                Nltst.TUNGSTENSTEEL_REINFORCED_SUPPORTS_ITEM,
                Nltst.BASIC_MACHINE_COMPONENT,
                Nltst.BASIC_MACHINE_FRAME,
                Nltst.BASIC_COMBINED_CABLE_ITEM,
                Nltst.PRIMITIVE_OIL_PUMP_ITEM,
                Nltst.OIL_SURVEY_MAP,
                Nltst.ITEM_NETWORK_NODE_ITEM,
                Nltst.LIQUID_NETWORK_NODE_ITEM,
                Nltst.GAS_NETWORK_NODE_ITEM,
                Nltst.UNIVERSAL_NETWORK_NODE_ITEM,
                Nltst.DEEP_SOIL_ANALYZER,
                Nltst.RESOURCE_PROVINCE_DEBUG_SCANNER,
                Nltst.DYNAMIC_ENERGY_ANALYZER,
                Nltst.DYNAMIC_LOGISTICS_ANALYZER,
                Nltst.DE_GRADE_REFERENCE
        );
        removeBlockStacks(
                registry,
                Nltst.TEST_TERMINAL_BLOCK,
                Nltst.HASTELLOY_C_276_REFINERY_CASING,
                Nltst.HASTELLOY_C_276_REFINERY_SHIELDING,
                Nltst.REFINERY_VALVE,
                Nltst.ROCKET_FUEL_CONTROLLER_BLOCK,
                Nltst.ROCKET_LAUNCHING_STATION_CONTROLLER,
                Nltst.TUNGSTENSTEEN_BASE,
                Nltst.FABRICATION_UNIT,
                Nltst.ROCKET_LAUNCHPAD_RING_BLOCK,
                Nltst.LAUNCHPAD_CENTRAL_BLOCK,
                Nltst.TUNGSTENSTEEL_COMPUTER_ARRAY,
                Nltst.TUNGSTENSTEEL_HARDENED_SUPPORT_FRAME,
                Nltst.TUNGSTENSTEEL_REINFORCED_SUPPORTS,
                Nltst.BASIC_COMBINED_CABLE,
                Nltst.PRIMITIVE_OIL_PUMP,
                Nltst.ITEM_NETWORK_NODE,
                Nltst.LIQUID_NETWORK_NODE,
                Nltst.GAS_NETWORK_NODE,
                Nltst.UNIVERSAL_NETWORK_NODE,
                MoonBlocks.MOON_ROCK,
                MoonBlocks.MOON_SAND
        );
        // A non-alpha machine loses both its registered item and its block, so neither reaches the
        // index.
        for (GenericMachineRegistry.BuiltinMachineRegistration registration : GenericMachineRegistry.allRegistrations()) {
            if (!Nltst.isPrimitiveAlphaMachine(registration.machineId())) {
                removeItemStacks(registry, registration.item());
                removeBlockStacks(registry, registration.block());
            }
        }
    }

    /**
     * Matches by reference. A stack with no item key is always kept, and a stack with an item key
     * is removed only if that key is the same object as one of items. An empty items array removes
     * nothing.
     */
    private void removeItemStacks(EmiRegistry registry, class_1792... items) {
        registry.removeEmiStacks(stack -> {
            class_1792 stackItem = stack.getKeyOfType(class_1792.class);
            if (stackItem == null) {
                return false;
            }
            for (class_1792 item : items) {
                if (stackItem == item) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * A stack is removed if its block key is one of blocks, or if its item key equals that block's
     * method_8389() result. Both block-keyed and item-keyed entries tied to a listed block are
     * therefore caught. Unlike removeItemStacks, there is no early exit for stacks without a key.
     */
    private void removeBlockStacks(EmiRegistry registry, class_2248... blocks) {
        registry.removeEmiStacks(stack -> {
            class_2248 stackBlock = stack.getKeyOfType(class_2248.class);
            class_1792 stackItem = stack.getKeyOfType(class_1792.class);
            for (class_2248 block : blocks) {
                if (stackBlock == block || stackItem == block.method_8389()) {
                    return true;
                }
            }
            return false;
        });
    }
}
