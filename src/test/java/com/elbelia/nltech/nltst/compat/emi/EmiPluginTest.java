/*
 * Checks the EMI plugin's output through one registry that is built once for the class. A TestGame
 * is set up and EMI registration runs, and both tests then read the resulting categories, recipes,
 * hidden stacks and index stacks. Pages are found by id and grouped by category identity. Each
 * page is rendered by building its widgets into one draw context, and the assertions inspect the
 * items and strings that context collects. The first test covers every page kind and what it
 * draws, and the second covers hiding and how often a shown fluid is indexed.
 */
package com.elbelia.nltech.nltst.compat.emi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.ManifestationType;
import com.elbelia.nltech.nltst.world.moon.MoonBlocks;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.registry.EmiRegistryImpl;
import dev.emi.emi.screen.WidgetGroup;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.fabricmc.loader.impl.StandInLauncher;
import net.minecraft.class_1792;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3611;
import net.minecraft.class_4597;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class EmiPluginTest {
    /**
     * Shared by both tests and filled in the static block, so it is ready before any test runs.
     */
    private static final EmiRegistryImpl EMI;

    static {
        // The game is created first, so registration runs against its content.
        new TestGame();
        EMI = StandInLauncher.registerEmi();
    }

    private static NltstMaterialRegistry.CompiledMaterial material(String path) {
        return NltstMaterialRegistry.require(new class_2960("nltst", path));
    }

    private static EmiRecipe recipe(String id) {
        // Returns the first recipe whose id string matches, and a missing page fails with an
        // AssertionError naming the id, never a null.
        return EMI.recipes.stream().filter(r -> r.getId().toString().equals(id)).findFirst().orElseThrow(() -> new AssertionError("no page " + id));
    }

    private static Set<String> ids(EmiRecipeCategory category) {
        // Categories are compared by identity, so only the plugin's own category instances match.
        return EMI.recipes.stream().filter(r -> r.getCategory() == category).map(r -> r.getId().toString()).collect(Collectors.toSet());
    }

    /** The page's widgets as EMI builds them at the recipe's size, drawn into one frame. */
    private static class_332 draw(EmiRecipe recipe) {
        // The group takes the recipe's own display width and height, so widgets are laid out at
        // the page's size.
        WidgetGroup holder = new WidgetGroup(recipe.getDisplayWidth(), recipe.getDisplayHeight());
        recipe.addWidgets(holder);
        class_332 context = new class_332(class_310.method_1551(), new class_4597.class_4598());
        // The mouse is placed at -1, -1 and the partial tick is 0 for every widget.
        holder.widgets.forEach(widget -> widget.method_25394(context, -1, -1, 0.0F));
        return context;
    }

    private static Set<class_1792> items(class_332 context) {
        // Reduces the drawn stacks to a set of items, so counts, order and duplicates are ignored.
        return context.items.stream().map(drawn -> drawn.stack().method_7909()).collect(Collectors.toSet());
    }

    private static String name(NltstMaterialRegistry.CompiledMaterial material) {
        // The material's display name as a translated string, for matching against drawn text.
        return class_2561.method_43471(material.translationKey()).getString();
    }

    private static class_1792 vanilla(String path) {
        return class_7923.field_41178.method_10223(new class_2960("minecraft", path));
    }

    @Test
    void everyPageKindIsRegisteredAndDrawsItsContent() {
        // The list is compared in order, so a change in the order the categories are registered
        // also fails here.
        assertEquals(List.of("nltst:inline_machine_recipes", "nltst:material_manifestations", "nltst:material_veins", "nltst:ore_processing", "nltst:materials", "nltst:multiblocks"),
                EMI.categories.stream().map(category -> category.getId().toString()).toList());
        for (EmiRecipe recipe : EMI.recipes) {
            assertTrue(EMI.categories.contains(recipe.getCategory()), recipe.getId() + " in a registered category");
            class_332 drawn = draw(recipe);
            // A page passes if it draws at least one text or one item.
            assertFalse(drawn.texts.isEmpty() && drawn.items.isEmpty(), recipe.getId() + " draws nothing");
        }

        // Materials and manifestations: one page each per primitive alpha material shown in EMI.
        Set<String> shown = NltstMaterialRegistry.all().stream().filter(m -> Nltst.isPrimitiveAlphaMaterial(m.id()) && m.showsInEmi())
                .map(m -> m.id().method_12832()).collect(Collectors.toSet());
        // An empty set would let the equalities below pass for two empty categories.
        assertFalse(shown.isEmpty());
        // This is exact set equality, so both an extra page and a missing page fail it.
        assertEquals(shown.stream().map(path -> "nltst:material/" + path).collect(Collectors.toSet()), ids(NltstEmiPlugin.MATERIAL_CATEGORY));
        assertEquals(shown.stream().map(path -> "nltst:material_manifestations/" + path).collect(Collectors.toSet()), ids(NltstEmiPlugin.MATERIAL_MANIFESTATIONS_CATEGORY));
        NltstMaterialRegistry.CompiledMaterial iron = material("iron");
        assertTrue(draw(recipe("nltst:material/iron")).drawnStrings().contains(name(iron)));
        assertTrue(items(draw(recipe("nltst:material_manifestations/iron"))).contains(iron.manifestation(ManifestationType.INGOT).content().item()));
        // Joining the drawn strings lets the name match inside a longer line instead of only as a
        // whole string.
        assertTrue(String.join("\n", draw(recipe("nltst:material_veins/iron")).drawnStrings()).contains(name(iron)));

        // The primitive blast furnace's process from its data: raw iron in, iron ingot out.
        EmiRecipe furnace = recipe("nltst:material_processor_recipe/primitive_blast_furnace/primitive_blast_furnace_process_0");
        // The furnace's process page belongs to the inline machine category, and its drawing must
        // hold the input, the output and the furnace item itself.
        assertEquals(NltstEmiPlugin.INLINE_MACHINE_CATEGORY, furnace.getCategory());
        assertTrue(items(draw(furnace)).containsAll(Set.of(vanilla("raw_iron"), vanilla("iron_ingot"), Nltst.PRIMITIVE_BLAST_FURNACE_ITEM)));

        // Ore processing: iron's ore through the furnace's ore process to the ingot its material resolves.
        assertEquals(Set.of("nltst:material_ore_processing/iron"), ids(NltstEmiPlugin.ORE_PROCESSING_CATEGORY));
        // Only iron has an ore processing page. Its drawing must show the item of its first ore
        // manifestation, the furnace and its ingot.
        assertTrue(items(draw(recipe("nltst:material_ore_processing/iron"))).containsAll(Set.of(iron.manifestation(iron.firstOreManifestationType()).content().item(),
                Nltst.PRIMITIVE_BLAST_FURNACE_ITEM, iron.manifestation(ManifestationType.INGOT).content().item())));

        // Both rocket multiblocks, each previewing its structure with the controller in the legend.
        assertEquals(Set.of("nltst:rocket_fuel_controller_multiblock", "nltst:rocket_launching_station_multiblock"), ids(NltstEmiPlugin.MULTIBLOCK_CATEGORY));
        // Each multiblock page must draw its controller item.
        assertTrue(items(draw(recipe("nltst:rocket_fuel_controller_multiblock"))).contains(Nltst.ROCKET_FUEL_CONTROLLER_ITEM));
        assertTrue(items(draw(recipe("nltst:rocket_launching_station_multiblock"))).contains(Nltst.ROCKET_LAUNCHING_STATION_CONTROLLER_ITEM));
    }

    @Test
    void nonAlphaContentIsHiddenAndEachShownFluidIsListedOnce() {
        NltstMaterialRegistry.CompiledMaterial iron = material("iron");
        NltstMaterialRegistry.CompiledMaterial rocketFuel = material("rocket_fuel");
        NltstMaterialRegistry.ManifestationContent lightCrude = material("light_crude_oil").manifestation(ManifestationType.LIQUID).content();

        assertTrue(EMI.isHidden(EmiStack.of(Nltst.ROCKET_FUEL_CONTROLLER_ITEM)), "fixed list");
        assertTrue(EMI.isHidden(EmiStack.of(MoonBlocks.MOON_ROCK)), "a listed block's item form");
        assertTrue(EMI.isHidden(EmiStack.of(GenericMachineRegistry.requireItem("dynamic_coal_generator"))), "non-alpha machine");
        assertTrue(EMI.isHidden(EmiStack.of(iron.manifestation(ManifestationType.ORE_MOON).content().item())), "moon ore manifestation");
        assertTrue(EMI.isHidden(EmiStack.of(rocketFuel.manifestation(ManifestationType.LIQUID).content().stillFluid(), 1000L)), "non-alpha material");
        assertTrue(EMI.isHidden(EmiStack.of(lightCrude.flowingFluid(), 1000L)), "flowing fluid");
        // A hidden material also loses its pages, so no recipe id path may end with /rocket_fuel.
        assertFalse(EMI.recipes.stream().anyMatch(r -> r.getId().method_12832().endsWith("/rocket_fuel")), "no pages for a non-alpha material");

        // Alpha content stays visible: the furnace item, iron's ingot and the still light crude
        // oil.
        assertFalse(EMI.isHidden(EmiStack.of(Nltst.PRIMITIVE_BLAST_FURNACE_ITEM)));
        assertFalse(EMI.isHidden(EmiStack.of(iron.manifestation(ManifestationType.INGOT).content().item())));
        assertFalse(EMI.isHidden(EmiStack.of(lightCrude.stillFluid(), 1000L)));
        // Counting index stacks by their fluid key, the still light crude oil must appear exactly
        // once.
        assertEquals(1, EMI.stacks.stream().filter(s -> s.getKeyOfType(class_3611.class) == lightCrude.stillFluid()).count());
    }
}
