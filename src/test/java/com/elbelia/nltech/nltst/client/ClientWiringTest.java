/*
 * Checks what the client side registers for nltst content once a TestGame is built: fluid render
 * handlers and render layers for material fluids, item colour providers for containers, tools and
 * crushing shards, the order of the lines tooltips gain, and cloud renderers for the planet
 * dimensions. Each test builds its own TestGame before it reads the Fabric registries. The tooltip
 * helpers locate lines by translation key or by literal prefix, so the assertions can compare the
 * positions of those lines.
 */
package com.elbelia.nltech.nltst.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.material.CrushingShardItem;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import java.util.List;
import net.fabricmc.fabric.api.blockrenderlayer.v1.BlockRenderLayerMap;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandler;
import net.fabricmc.fabric.api.client.render.fluid.v1.FluidRenderHandlerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.DimensionRenderingRegistry;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1836;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_326;
import net.minecraft.class_5250;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import org.junit.jupiter.api.Test;

class ClientWiringTest {
    private static final class_2960 IRON = new class_2960("nltst", "iron");
    private static final class_2960 HEAVY_CRUDE = new class_2960("nltst", "heavy_crude_oil");

    /**
     * Looks up an nltst item by path in the registry field_41178.
     */
    private static class_1792 item(String id) {
        return class_7923.field_41178.method_10223(new class_2960("nltst", id));
    }

    private static List<class_2561> tooltip(TestGame game, class_1792 item) {
        // Builds a one-item stack and asks it for its tooltip as the game's player with
        // class_1836.BASIC.
        return new class_1799(item).method_7950(game.player, class_1836.BASIC);
    }

    /** Index of the first line with this translation key (-1 if none). */
    private static int keyAt(List<class_2561> lines, String key) {
        // Only class_5250 lines are asked for a key, so lines of other types are skipped and never
        // cast.
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i) instanceof class_5250 text && key.equals(text.getKey()))
                return i;
        return -1;
    }

    private static int literalAt(List<class_2561> lines, String prefix) {
        // Returns the index of the first line whose rendered string starts with prefix, or -1, and
        // finds the lines with literal labels such as Thermal and Grade.
        for (int i = 0; i < lines.size(); i++)
            if (lines.get(i).getString().startsWith(prefix))
                return i;
        return -1;
    }

    @Test
    void materialFluidsRenderTranslucentInTheirMaterialColour() {
        // The instance is unused and is built only for the registrations its setup leaves behind.
        new TestGame();
        int fluids = 0;
        for (NltstMaterialRegistry.CompiledMaterial material : NltstMaterialRegistry.all()) {
            NltstMaterialRegistry.RegisteredContent content = material.registeredContent();
            // Materials with no registered content or no still fluid are skipped, so fluids counts
            // only the materials that were checked.
            if (content == null || content.stillFluid() == null)
                continue;
            FluidRenderHandler handler = FluidRenderHandlerRegistry.INSTANCE.get(content.stillFluid());
            // Still and flowing forms must share one handler instance, so the single colour check
            // covers both.
            assertSame(handler, FluidRenderHandlerRegistry.INSTANCE.get(content.flowingFluid()));
            assertEquals(material.render().colorArgb(), handler.getFluidColor(), material.id().toString());
            // Null parts, such as an absent fluid block, are skipped, and each present part must
            // map to the layer class_1921.method_23583.
            for (Object part : new Object[] { content.stillFluid(), content.flowingFluid(), content.fluidBlock() })
                if (part != null)
                    assertEquals(class_1921.method_23583(), BlockRenderLayerMap.INSTANCE.layers.get(part), material.id() + " " + part);
            fluids++;
        }
        // This stops the loop from passing when no material had a fluid at all.
        assertTrue(fluids >= 1);
        // A solid material has no fluid, so nothing is registered for it.
        NltstMaterialRegistry.RegisteredContent iron = NltstMaterialRegistry.get(IRON).registeredContent();
        assertTrue(iron == null || iron.stillFluid() == null);
    }

    @Test
    void containersAndToolsTakeTheMaterialTintAndShardsTheirKindTint() {
        new TestGame();
        class_1792 bucket = NltstMaterialRegistry.getBucketItem(HEAVY_CRUDE);
        class_326 colors = ColorProviderRegistry.ITEM.get(bucket);
        int tint = NltstMaterialRegistry.get(HEAVY_CRUDE).bucketTintArgb();
        // Tint index 0 must stay -1 while index 1 takes the material's bucket tint. The small cell
        // and the hammer are checked at index 1 in the same way.
        assertArrayEquals(new int[] { -1, tint }, new int[] { colors.getColor(new class_1799(bucket), 0), colors.getColor(new class_1799(bucket), 1) });
        assertEquals(tint, ColorProviderRegistry.ITEM.get(item("heavy_crude_oil_small_cell")).getColor(new class_1799(item("heavy_crude_oil_small_cell")), 1));
        assertEquals(NltstMaterialRegistry.get(IRON).bucketTintArgb(), ColorProviderRegistry.ITEM.get(item("iron_hammer")).getColor(new class_1799(item("iron_hammer")), 1));
        // Forms outside the tinted list get no colour provider.
        assertNull(ColorProviderRegistry.ITEM.get(item("iron_ingot")));
        class_1799 shard = CrushingShardItem.createStack(CrushingShardItem.Kind.IRON);
        // Shards are coloured at tint index 0 by the Kind held in the stack and not by a material.
        assertEquals(CrushingShardItem.Kind.IRON.tintRgb(), ColorProviderRegistry.ITEM.get(Nltst.CRUSHING_SHARD).getColor(shard, 0));
    }

    @Test
    void tooltipsAddResourceContactThenMaterialStatsThenContainerThenEnergy() {
        TestGame game = new TestGame();
        List<class_2561> ore = tooltip(game, item("low_grade_iron_ore"));
        int natural = keyAt(ore, "tooltip.nltst.resource_contact.natural");
        int ratio = keyAt(ore, "tooltip.nltst.resource_contact.output_ratio");
        // natural > 0 rules out both a missing line (-1) and index 0, the first tooltip line. The
        // host and output ratio lines must both come after it.
        assertTrue(natural > 0 && keyAt(ore, "tooltip.nltst.resource_contact.host") > natural && ratio > natural);
        // The host line must read the same as that translation filled with the literal Stone.
        assertEquals(class_2561.method_43469("tooltip.nltst.resource_contact.host", "Stone").getString(), ore.get(keyAt(ore, "tooltip.nltst.resource_contact.host")).getString());
        assertTrue(literalAt(ore, "Thermal: ") > ratio);

        List<class_2561> cell = tooltip(game, item("heavy_crude_oil_small_cell"));
        // Capacity comes from the registry for SMALL_CELL, so the filled and the empty cell are
        // checked against this one value.
        long capacity = NltstMaterialRegistry.containerCapacityLiters(NltstMaterialRegistry.ManifestationType.SMALL_CELL);
        int contents = keyAt(cell, "tooltip.nltst.container.material");
        // For the cell the order is resource contact, then the Thermal line, then the container
        // lines.
        assertTrue(contents > literalAt(cell, "Thermal: ") && literalAt(cell, "Thermal: ") > keyAt(cell, "tooltip.nltst.resource_contact.natural"));
        assertEquals("material.nltst.heavy_crude_oil", ((class_5250) ((class_5250) cell.get(contents)).getArgs()[0]).getKey());
        // The line after the contents line carries amount and capacity as strings, and a filled
        // cell reports its full capacity for both.
        assertArrayEquals(new Object[] { Long.toString(capacity), Long.toString(capacity) }, ((class_5250) cell.get(contents + 1)).getArgs());

        // An empty cell reads as empty with nothing of its capacity filled.
        List<class_2561> empty = tooltip(game, Nltst.EMPTY_SMALL_CELL);
        int emptyContents = keyAt(empty, "tooltip.nltst.container.material");
        assertEquals("tooltip.nltst.container.empty", ((class_5250) ((class_5250) empty.get(emptyContents)).getArgs()[0]).getKey());
        assertArrayEquals(new Object[] { "0", Long.toString(capacity) }, ((class_5250) empty.get(emptyContents + 1)).getArgs());

        List<class_2561> wire = tooltip(game, item("copper_wire_small"));
        assertTrue(literalAt(wire, "Grade: ") > literalAt(wire, "Thermal: "));
        // A vanilla item that holds no material gets only its name.
        assertEquals(1, tooltip(game, class_1802.field_20391).size());
    }

    @Test
    void thePlanetsRenderNoClouds() {
        new TestGame();
        for (String planet : List.of("moon", "test")) {
            // Each planet key is built from class_7924.field_41223 and an nltst path, and each
            // must have a cloud renderer.
            DimensionRenderingRegistry.CloudRenderer clouds = DimensionRenderingRegistry.getCloudRenderer(class_5321.method_29179(class_7924.field_41223, new class_2960("nltst", planet)));
            assertNotNull(clouds, planet);
            // Calling render with a null argument fails the test if the renderer throws on it.
            clouds.render(null);
        }
        // The vanilla key class_1937.field_25179 must have no renderer registered.
        assertNull(DimensionRenderingRegistry.getCloudRenderer(class_1937.field_25179));
    }
}
