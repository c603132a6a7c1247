package com.elbelia.nltech.nltst.world.overworld;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.OreGrade;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.OreHost;
import com.elbelia.nltech.nltst.screen.ResourceProvinceDebugScannerScreen;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

class ResourceProvinceTest {
    private static final class_2960 OVERWORLD = class_1937.field_25179.method_29177();
    private static final class_2960 IRON = new class_2960("nltst", "iron");

    /**
     * With the test seed, sector 0,0 (blocks 0..499) holds an iron province and sector 1,0 none.
     * A chunk of stone over deepslate gets the resource_province_ores feature through the
     * overworld's biome modifications: at most one ore per column, in the host it replaced, graded
     * high near the sector's core and low at its edge; the empty sector gets nothing.
     */
    @Test
    void theOreFeaturePlacesGradedOresBySector() {
        TestGame game = new TestGame();
        ResourceProvinceEngine engine = ResourceProvinceEngine.get();
        assertDoesNotThrow(engine::validateStartupContracts);
        long seed = game.world.method_8412();
        assertEquals(IRON, engine.provinceAt(seed, OVERWORLD, 250, 250).primaryOre());
        assertTrue(engine.provinceAt(seed, OVERWORLD, 750, 250).empty());

        Map<OreGrade, Integer> core = generate(game, 15, 15);
        Map<OreGrade, Integer> edge = generate(game, 0, 15);
        assertFalse(core.isEmpty());
        assertFalse(edge.isEmpty());
        assertTrue(Set.of(OreGrade.HIGH, OreGrade.ULTRA).containsAll(core.keySet()), core.toString());
        assertTrue(Set.of(OreGrade.VERY_LOW, OreGrade.LOW).containsAll(edge.keySet()), edge.toString());
        assertTrue(generate(game, 48, 15).isEmpty());
    }

    /** Fills the chunk with deepslate up to y 0 and stone to y 63, runs its features, and counts the ores by grade. */
    private static Map<OreGrade, Integer> generate(TestGame game, int chunkX, int chunkZ) {
        class_2818 chunk = game.world.method_8497(chunkX, chunkZ);
        forEachBlock(chunkX, chunkZ, pos -> chunk.method_12010(pos, (pos.method_10264() <= 0 ? class_2246.field_28888 : class_2246.field_10340).method_9564(), false));
        game.world.generateFeatures(new class_1923(chunkX, chunkZ));

        Map<OreGrade, Integer> grades = new EnumMap<>(OreGrade.class);
        Map<Long, Integer> perColumn = new java.util.HashMap<>();
        forEachBlock(chunkX, chunkZ, pos -> {
            class_2248 block = game.world.method_8320(pos).method_26204();
            if (block == class_2246.field_28888 || block == class_2246.field_10340) {
                return;
            }
            NltstMaterialRegistry.ManifestationReference ore = NltstMaterialRegistry.getBlockManifestation(block);
            assertNotNull(ore, block + " at " + pos);
            assertEquals(IRON, ore.materialId());
            assertSame(pos.method_10264() <= 0 ? OreHost.DEEPSLATE : OreHost.STONE, ore.oreHost());
            grades.merge(ore.oreGrade(), 1, Integer::sum);
            assertEquals(1, perColumn.merge(new class_2338(pos.method_10263(), 0, pos.method_10260()).method_10063(), 1, Integer::sum));
        });
        return grades;
    }

    private static void forEachBlock(int chunkX, int chunkZ, java.util.function.Consumer<class_2338> action) {
        for (int x = 0; x < 16; x++)
            for (int z = 0; z < 16; z++)
                for (int y = -64; y < 64; y++)
                    action.accept(new class_2338((chunkX << 4) + x, y, (chunkZ << 4) + z));
    }

    /**
     * A chunk that loads with ores in it is scanned once; ores of the alpha materials (iron is
     * the only ore the data ships) stay where they are.
     */
    @Test
    void chunkLoadKeepsTheOresOfAlphaMaterials() {
        TestGame game = new TestGame();
        class_2338 pos = new class_2338(-100, 10, -100);
        class_2818 loading = new class_2818(game.world, new class_1923(pos));
        class_2248 ore = NltstMaterialRegistry.getManifestationContent(IRON, NltstMaterialRegistry.ManifestationType.ORE_STONE_LOW).block();
        loading.method_12010(pos, ore.method_9564(), false);
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(game.world, loading);
        assertSame(ore, loading.method_8320(pos).method_26204());
        assertSame(class_2246.field_10124, game.world.method_8320(pos).method_26204());
    }

    /**
     * The scanner sends seed, dimension and position; the screen maps the player's sector from the
     * engine: its info panel, the map texture cell under the player and a map tooltip. Moving into
     * an empty sector rebuilds it.
     */
    @Test
    void theScannerOpensTheSectorMapOfTheEngine() {
        TestGame game = new TestGame();
        long seed = game.world.method_8412();
        game.player.method_5814(256.5, 10, 256.5);
        game.hold(new class_1799(Nltst.RESOURCE_PROVINCE_DEBUG_SCANNER));
        game.useItem();
        assertInstanceOf(ResourceProvinceDebugScannerScreen.class, game.client.field_1755);

        // The 427x240 window gives a 120 px map at 18, 48; its cells sample every second block,
        // so the player's block is cell 128, 128 and the mouse at map pixel 61, 58 is cell 127, 120.
        class_332 frame = game.client.renderFrame(18 + 61, 48 + 58);
        List<String> text = frame.drawnStrings();
        ResourceProvinceEngine.ProvincePrediction here = ResourceProvinceEngine.get().predictDebug(seed, OVERWORLD, 256, 10, 256);
        String iron = class_2561.method_43471(NltstMaterialRegistry.require(IRON).translationKey()).getString();
        assertTrue(text.containsAll(List.of("Ore Survey Map", "Area: 0, 0", "X: 0..499", "Inside: 256, 256", "Depth: 10",
                "Ore field: yes", "Deposit kind: iron_oxide", "Main ore: " + iron,
                "Here: " + iron + " / " + here.grade().serializedName())), text.toString());
        assertSame(OreGrade.ULTRA, here.grade());
        // The texture holds ABGR: the ultra swatch 0xFFDD5BB7 with red and blue swapped.
        assertEquals(0xFFB75BDD, game.client.method_1531().method_4619(frame.textures.get(0)).method_4525().method_4315(128, 128));

        ResourceProvinceEngine.ProvincePrediction cell = ResourceProvinceEngine.get().predictDebug(seed, OVERWORLD, 254, 10, 240);
        assertTrue(cell.wouldPlaceOre());
        assertEquals(List.of("Local: 254, 240", "World: 254, 240", "Area: 0, 0", "Ore: " + iron, "Grade: " + cell.grade().serializedName()),
                frame.tooltips.get(0).subList(0, 5));
        assertEquals("Ore appears here: yes", frame.tooltips.get(0).get(7));

        game.player.method_5814(760.5, 10, 255.5);
        List<String> moved = game.client.renderFrame(0, 0).drawnStrings();
        assertTrue(moved.containsAll(List.of("Area: 1, 0", "Ore field: no", "No ore field here", "Here: none")), moved.toString());
    }
}
