/*
 * Checks how the mod's reservoir state rolls petroleum reservoirs per chunk and how the player
 * reads them: a seep over the reservoir, the deep soil analyzer's timed scan with its signal,
 * depth band and material lines, and the oil survey map's list of nearby fields. The static
 * helpers t, reservoirAt and dryPos are shared with the other oil tests in this package, so
 * changing their lookups changes what those tests see. Screen text is compared as translated
 * strings, and the depth band is found by where the highlighted fill is drawn.
 */
package com.elbelia.nltech.nltst.oil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.material.MaterialReservoirWorldState;
import com.elbelia.nltech.nltst.material.MaterialReservoirWorldState.MaterialReservoir;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.screen.DeepSoilAnalyzerScreen;
import com.elbelia.nltech.nltst.screen.OilSurveyMapScreen;
import java.util.List;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_332;
import org.junit.jupiter.api.Test;

class OilSurveyTest {
    static String t(String key) {
        // Resolves key to its translated text for comparison with rendered screen text.
        return class_2561.method_43471(key).getString();
    }

    /** The petroleum reservoir the mod's own state rolls under pos (generating its chunks as the game would). */
    static MaterialReservoir reservoirAt(class_3218 world, class_2338 pos) {
        // Keeps only reservoirs whose extractionFamily is petroleum_well; the result can be null,
        // which callers check.
        return MaterialReservoirWorldState.get(world).findReservoirAt(world, pos, r -> "petroleum_well".equals(r.extractionFamily()));
    }

    /** A position along +x whose chunks the mod's state rolls with no reservoir under it. */
    static class_2338 dryPos(class_3218 world) {
        // Starts at x 4096 and steps 512 blocks with no upper bound, stopping at the first
        // position where findReservoirAt with a null filter returns null.
        for (int x = 4096; ; x += 512) {
            class_2338 pos = new class_2338(x, 64, 0);
            if (MaterialReservoirWorldState.get(world).findReservoirAt(world, pos, null) == null)
                return pos;
        }
    }

    @Test
    void reservoirsAreRolledPerChunkAndASeepRisesAboveTheOneUnderThePlayer() {
        TestGame game = new TestGame();
        MaterialReservoir reservoir = reservoirAt(game.world, game.player.method_24515());
        assertNotNull(reservoir, "seed 12345 rolls a petroleum reservoir under 0,64,0");
        assertTrue(List.of("light_crude_oil", "medium_crude_oil", "heavy_crude_oil").contains(reservoir.materialId().method_12832()));
        // A freshly rolled reservoir is full: remaining equals capacity.
        assertEquals(reservoir.capacity(), reservoir.remaining());
        // The same seed rolls the same chunk the same way.
        TestGame again = new TestGame();
        // A second TestGame must produce an equal reservoir record at the same spot.
        assertEquals(reservoir, reservoirAt(again.world, again.player.method_24515()));

        game.tick(16);
        var fluid = NltstMaterialRegistry.findRegisteredContent(reservoir.materialId()).fluidBlock();
        boolean seep = false;
        // Scans the whole build height at the centre's x and z for any block of the crude's fluid.
        for (int y = game.world.method_31607(); y < game.world.method_31600(); y++)
            seep |= game.world.method_8320(new class_2338(reservoir.center().method_10263(), y, reservoir.center().method_10260())).method_27852(fluid);
        assertTrue(seep, "a surface seep of the reservoir's crude is placed above its centre");
    }

    @Test
    void reservoirsRollOnlyInTheDimensionsTheirMaterialNames() {
        TestGame game = new TestGame();
        // Every server world other than the main test world must roll no petroleum reservoirs in
        // the survey around chunk 0,0 with radius 1.
        for (class_3218 world : game.server.method_3738()) {
            if (!world.method_27983().method_29177().equals(game.world.method_27983().method_29177()))
                assertTrue(MaterialReservoirWorldState.get(world).surveyPetroleumReservoirs(world, new class_1923(0, 0), 1).isEmpty(), world.method_27983().method_29177().toString());
        }
    }

    @Test
    void deepSoilAnalyzerScansThenShowsSignalDepthBandAndMaterialOfTheReservoirUnderfoot() {
        TestGame game = new TestGame();
        MaterialReservoir reservoir = reservoirAt(game.world, game.player.method_24515());
        game.hold(new class_1799(Nltst.DEEP_SOIL_ANALYZER));
        game.useItem();
        assertInstanceOf(DeepSoilAnalyzerScreen.class, game.client.field_1755);
        assertTrue(game.render().contains(t("screen.nltst.deep_soil_analyzer.status.scanning")));

        // At 59 ticks the scan is still running; the 60th tick completes it.
        game.tick(59);
        assertTrue(game.render().contains(t("screen.nltst.deep_soil_analyzer.status.scanning")), "the reading needs the full use time");
        game.tick(1);
        // renderFrame keeps the draw calls, so fills and texts can be matched by position.
        class_332 frame = game.client.renderFrame(0, 0);
        List<String> text = frame.drawnStrings();
        assertTrue(text.contains(t("screen.nltst.deep_soil_analyzer.status.complete")));
        assertTrue(text.contains(t("screen.nltst.deep_soil_analyzer.signal.strong")), "a full reservoir reads strong");
        assertTrue(text.contains(t(NltstMaterialRegistry.get(reservoir.materialId()).translationKey())));
        // Depth under 24 is shallow, 24 to 47 moderate, 48 and above deep; for example depth 30
        // expects the moderate label highlighted.
        String band = reservoir.depth() < 24 ? "shallow" : reservoir.depth() < 48 ? "moderate" : "deep";
        assertEquals(t("screen.nltst.deep_soil_analyzer.depth." + band), highlightedDepthBand(frame));
        // Confidence picks the flavor line: a low reading blames interference.
        assertTrue(text.contains(t("screen.nltst.deep_soil_analyzer.flavor.borehole")) || text.contains(t("screen.nltst.deep_soil_analyzer.flavor.interference")));
    }

    /** The label inside the depth box drawn with the highlighted fill. */
    private static String highlightedDepthBand(class_332 frame) {
        // Takes the first fill with the highlight colour constant, then the first text whose x and
        // y lie inside it, inclusive at x1, y1 and exclusive at x2, y2; orElseThrow fails the test
        // if either is absent.
        class_332.Fill box = frame.fills.stream().filter(f -> f.color() == 1142755847).findFirst().orElseThrow();
        return frame.texts.stream().filter(s -> s.x() >= box.x1() && s.x() < box.x2() && s.y() >= box.y1() && s.y() < box.y2())
                .findFirst().orElseThrow().text();
    }

    @Test
    void deepSoilAnalyzerOverDryGroundSaysNoData() {
        TestGame game = new TestGame();
        class_2338 dry = dryPos(game.world);
        // Moves the player to the centre of the dry block so the scan reads the ground underfoot
        // there.
        game.player.method_5814(dry.method_10263() + 0.5, dry.method_10264(), dry.method_10260() + 0.5);
        game.hold(new class_1799(Nltst.DEEP_SOIL_ANALYZER));
        game.useItem();
        game.tick(60);
        String text = game.render();
        assertTrue(text.contains(t("screen.nltst.deep_soil_analyzer.status.no_data")));
        assertTrue(text.contains(t("screen.nltst.deep_soil_analyzer.flavor.empty")));
    }

    @Test
    void oilSurveyMapListsThePetroleumReservoirsAroundThePlayer() {
        TestGame game = new TestGame();
        game.hold(new class_1799(Nltst.OIL_SURVEY_MAP));
        game.useItem();
        assertInstanceOf(OilSurveyMapScreen.class, game.client.field_1755);
        // What the mod's state holds within the map's 32 chunks (the use already rolled them).
        class_2338 at = game.player.method_24515();
        // Calling surveyPetroleumReservoirs directly yields the list the rendered map is checked
        // against.
        List<MaterialReservoir> known = MaterialReservoirWorldState.get(game.world).surveyPetroleumReservoirs(game.world, new class_1923(at), OilSurveyMapSnapshot.DISPLAY_RADIUS_CHUNKS);
        assertFalse(known.isEmpty());
        String text = game.render();
        assertFalse(text.contains("No oil fields in range"));
        for (MaterialReservoir r : known) {
            long dx = r.center().method_10263() - at.method_10263(), dz = r.center().method_10260() - at.method_10260();
            // Each entry's horizontal distance is rounded to whole blocks; dx 30 and dz 40 give 50
            // blocks, and an untouched reservoir reads 100% left.
            assertTrue(text.contains(Math.round(Math.sqrt(dx * dx + dz * dz)) + " blocks, 100% left"), r.toString());
        }

        // A spent reservoir drops off the map.
        MaterialReservoir spent = known.get(0);
        MaterialReservoirWorldState.get(game.world).extract(game.world, spent.center(), spent.remaining(), r -> r.id().equals(spent.id()));
        game.useItem();
        // Splitting on " left" with limit -1 keeps trailing empty strings, so pieces minus one
        // counts every entry even when the text ends in " left"; after reopening, one entry fewer
        // shows.
        assertEquals(known.size() - 1, game.render().split(" left", -1).length - 1);
    }
}
