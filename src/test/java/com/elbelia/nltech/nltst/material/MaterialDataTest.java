/*
 * Checks the data-driven material system against the shipped packages and against altered copies:
 * what is registered at start, that a reload rebuilds the same set, that malformed packages are
 * refused while the earlier materials stay published, and how material items are named, tinted and
 * described. overlay builds a resource source that lays files written under a temporary directory
 * over the server's own data, so a test can add or replace single files and reload a registry from
 * it; the logistics tests reuse it. JUnit makes a new instance for each test, so each test gets
 * its own game and its own dataRoot.
 */
package com.elbelia.nltech.nltst.material;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.logistics.DynamicLogisticsPipeBlock;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.CompiledMaterial;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.ManifestationType;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class MaterialDataTest {
    private final TestGame game = new TestGame();

    @TempDir
    Path dataRoot;

    /**
     * The shipped packages compile at start into the forms the other jobs use: graded, deepslate
     * and moon iron ores, iron's uniform solid forms, storage block and default item pipe, copper
     * wires and pipes, placeable crude fluids with bucket and cells, and rocket fuel's bucket.
     */
    @Test
    void startCompilesThePackagesIntoRegisteredForms() {
        // These ids must exist as blocks; the next list must exist as items.
        for (String id : List.of("very_low_grade_iron_ore", "ultra_grade_iron_ore", "deepslate_high_grade_iron_ore", "moon_iron_ore",
                "iron_block", "copper_wire_small", "copper_pipe_liquid_small_pipe", "iron_pipe_item_small_pipe", "light_crude_oil")) {
            assertTrue(class_7923.field_41175.method_10250(id(id)), id);
        }
        for (String id : List.of("iron_ingot", "iron_crushed", "iron_impure_dust", "iron_knife", "iron_crushing_shard", "copper_wire_small_insulated",
                "light_crude_oil_bucket", "heavy_crude_oil_large_cell", "rocket_fuel_bucket", "kerosene_cut_small_cell")) {
            assertTrue(class_7923.field_41178.method_10250(id(id)), id);
        }
        // Wires and pipes compiled from data must be the network's own block classes, not plain
        // blocks.
        assertInstanceOf(DynamicEnergyCableBlock.class, class_7923.field_41175.method_10223(id("copper_wire_small")));
        assertInstanceOf(DynamicLogisticsPipeBlock.class, class_7923.field_41175.method_10223(id("copper_pipe_gas_small_pipe")));
        CompiledMaterial crude = NltstMaterialRegistry.require(id("light_crude_oil"));
        assertTrue(crude.placeable() && crude.hasCategory("reservoir_fluid") && crude.hasTag("well_fluid"));
        assertEquals("petroleum_well", crude.deposit().extractionFamily());
        // The registry's fluid must be the very object the compiled material holds, not an equal
        // copy.
        assertSame(crude.registeredContent().stillFluid(), class_7923.field_41173.method_10223(id("light_crude_oil")));
        assertEquals(id("light_crude_oil"), NltstMaterialRegistry.getBucketMaterial(crude.registeredContent().bucketItem()));
        assertTrue(NltstMaterialRegistry.require(id("kerosene_cut")).hasCategory("fuel_feedstock"));
        assertTrue(NltstMaterialRegistry.require(id("iron")).worldgen().resourceProvince().targetsDimension(new class_2960("overworld")));
        assertEquals(60, class_7923.field_41178.method_10223(id("iron_knife")).method_7841());
    }

    /** A data reload compiles every package again, into the same materials and manifestations. */
    @Test
    void aReloadRecompilesTheSameSet() {
        // Taken before the reload so ids and manifestation types can be compared after it.
        Map<class_2960, List<ManifestationType>> before = snapshot();
        CompiledMaterial ironBefore = NltstMaterialRegistry.require(id("iron"));
        this.game.server.reloadResources();
        assertEquals(before, snapshot());
        // Equal contents but a new object: the reload rebuilt iron rather than keeping the old
        // one.
        assertNotSame(ironBefore, NltstMaterialRegistry.require(id("iron")));
        assertEquals(12, before.size());
    }

    /**
     * A module with a key its parser does not know, or a package without material.json, stops the
     * reload with the parser's message, and the materials loaded before stay published.
     */
    @Test
    void aMalformedModuleIsRefusedWithItsMessage() throws IOException {
        CompiledMaterial iron = NltstMaterialRegistry.require(id("iron"));
        // A valid ore module with one extra key, which must be named in the message along with the
        // material and file.
        write("nltst/materials/iron/ore.json", "{\"stone\": true, \"grade\": \"high\"}");
        IllegalStateException unknownKey = assertThrows(IllegalStateException.class,
                () -> NltstMaterialRegistry.INSTANCE.method_14491(overlay(this.game.server.method_34864(), this.dataRoot)));
        assertEquals("Unknown key 'grade' in material nltst:iron ore.json", unknownKey.getMessage());

        // The bad ore file is removed so the second reload fails only on the slag package, which
        // has a module but no material.json.
        Files.delete(this.dataRoot.resolve("nltst/materials/iron/ore.json"));
        write("nltst/materials/slag/fluid.json", "{}");
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> NltstMaterialRegistry.INSTANCE.method_14491(overlay(this.game.server.method_34864(), this.dataRoot)));
        assertEquals("Material package nltst:slag is missing required material.json", missing.getMessage());
        // Both failed reloads left the earlier materials published: the same iron object and still
        // 12 materials.
        assertSame(iron, NltstMaterialRegistry.require(id("iron")));
        assertEquals(12, NltstMaterialRegistry.all().size());
    }

    /**
     * A bucket is named after its material, a graded ore after host, grade and material; the client
     * tints the bucket's fluid layer with the material colour and lists the container's contents.
     */
    @Test
    void materialItemsAreNamedTintedAndDescribed() {
        class_1799 bucket = new class_1799(NltstMaterialRegistry.getBucketItem(id("light_crude_oil")));
        // The bucket's name is a translatable whose first argument is the material's own name.
        class_5250 name = (class_5250) bucket.method_7964();
        assertEquals("item.nltst.material_bucket", name.getKey());
        assertEquals("material.nltst.light_crude_oil", ((class_5250) name.getArgs()[0]).getKey());
        class_1799 ore = new class_1799(class_7923.field_41178.method_10223(id("deepslate_ultra_grade_iron_ore")));
        // A graded ore's name is built from host, grade, material and the word Ore.
        assertEquals("Deepslate Ultra Grade " + class_2561.method_43471("material.nltst.iron").getString() + " Ore", ore.method_7964().getString());
        assertEquals(class_2561.method_43471("material.nltst.iron").getString() + " " + class_2561.method_43471("material_form.nltst.knife").getString(),
                new class_1799(class_7923.field_41178.method_10223(id("iron_knife"))).method_7964().getString());

        // Layer 1 is tinted with the material colour, while layer 0 gets -1 and keeps its own
        // colours.
        assertEquals(0xFF6B4A1E, ColorProviderRegistry.ITEM.get(bucket.method_7909()).getColor(bucket, 1));
        assertEquals(-1, ColorProviderRegistry.ITEM.get(bucket.method_7909()).getColor(bucket, 0));

        List<class_2561> lines = new ArrayList<>();
        // The tooltip callbacks are called directly on an empty list, so only lines they add are
        // checked.
        ItemTooltipCallback.EVENT.invoker().getTooltip(bucket, class_1836.BASIC, lines);
        assertTrue(lines.stream().anyMatch(line -> line.getString().equals(
                class_2561.method_43469("tooltip.nltst.container.material", class_2561.method_43471("material.nltst.light_crude_oil")).getString())));
        assertTrue(lines.stream().anyMatch(line -> line instanceof class_5250 text && "tooltip.nltst.container.amount".equals(text.getKey())
                && List.of(text.getArgs()).equals(List.of("1", "1"))));
    }

    private static Map<class_2960, List<ManifestationType>> snapshot() {
        Map<class_2960, List<ManifestationType>> result = new LinkedHashMap<>();
        // List.copyOf fixes each material's manifestation types at the time of the snapshot, so a
        // later reload cannot change what was recorded.
        NltstMaterialRegistry.all().forEach(material -> result.put(material.id(), List.copyOf(material.manifestations().keySet())));
        return result;
    }

    private void write(String path, String json) throws IOException {
        Path file = this.dataRoot.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    static class_2960 id(String path) {
        return new class_2960("nltst", path);
    }

    /** The server's data with the files under root (root/namespace/path) laid over it. */
    public static class_3300 overlay(class_3300 base, Path root) {
        return new class_3300() {
            @Override
            public Optional<class_3298> method_14486(class_2960 id) {
                // An id maps to root/namespace/path; a file there wins over the server's own
                // resource of the same id.
                Path file = root.resolve(id.method_12836()).resolve(id.method_12832());
                return Files.isRegularFile(file) ? Optional.of(new class_3298(file)) : base.method_14486(id);
            }

            @Override
            public Map<class_2960, class_3298> method_14488(String startingPath, Predicate<class_2960> allowed) {
                // Starts from the server's matches in id order; a temp file with the same id
                // replaces that entry when put below.
                Map<class_2960, class_3298> found = new TreeMap<>(base.method_14488(startingPath, allowed));
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile).forEach(file -> {
                        String relative = root.relativize(file).toString().replace('\\', '/');
                        // The first path segment is the namespace:
                        // root/nltst/materials/iron/ore.json gives id
                        // nltst:materials/iron/ore.json.
                        class_2960 id = new class_2960(relative.substring(0, relative.indexOf('/')), relative.substring(relative.indexOf('/') + 1));
                        // The trailing slash means only files under the starting folder match: for
                        // "materials", materials/iron/ore.json does but a file named materials
                        // does not.
                        if (id.method_12832().startsWith(startingPath + "/") && allowed.test(id))
                            found.put(id, new class_3298(file));
                    });
                } catch (IOException exception) {
                    // Wrapped unchecked because the interface method declares no IOException.
                    throw new IllegalStateException(exception);
                }
                return found;
            }
        };
    }
}
