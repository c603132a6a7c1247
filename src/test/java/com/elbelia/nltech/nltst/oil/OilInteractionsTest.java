/*
 * Exercises the primitive oil interactions in a TestGame: filling empty containers from the
 * surface seep above the reservoir under the player, and the cauldron retort that heats crude over
 * a campfire and then hands out its cuts one bucket at a time. Reservoir levels are re-read
 * through MaterialReservoirWorldState and compared with the amount the reservoir record held when
 * first fetched. Retort state is seen only through the last chat message and the item left in
 * hand.
 */
package com.elbelia.nltech.nltst.oil;

import static com.elbelia.nltech.nltst.oil.OilSurveyTest.t;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.material.MaterialReservoirWorldState;
import com.elbelia.nltech.nltst.material.MaterialReservoirWorldState.MaterialReservoir;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.ManifestationType;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_3922;
import org.junit.jupiter.api.Test;

class OilInteractionsTest {
    private static class_1792 bucket(String material) {
        // Bucket item registered for the nltst material of that name.
        return NltstMaterialRegistry.getBucketItem(new class_2960("nltst", material));
    }

    /** The surface seep the server placed above the reservoir under the player, after 16 ticks. */
    private static class_2338 seepOf(TestGame game, MaterialReservoir reservoir) {
        // Sixteen ticks let the server place the seep; the column at the reservoir centre's x and
        // z is then scanned from the bottom, so the lowest block of the material's fluid is
        // returned.
        game.tick(16);
        var fluid = NltstMaterialRegistry.findRegisteredContent(reservoir.materialId()).fluidBlock();
        for (int y = game.world.method_31607(); y < game.world.method_31600(); y++) {
            class_2338 pos = new class_2338(reservoir.center().method_10263(), y, reservoir.center().method_10260());
            if (game.world.method_8320(pos).method_27852(fluid))
                return pos;
        }
        throw new AssertionError("no seep above " + reservoir);
    }

    private static long remaining(TestGame game, MaterialReservoir reservoir) {
        // Re-reads the stored reservoir by id; the tests compare this live amount with remaining()
        // on the record they fetched before any extraction.
        return MaterialReservoirWorldState.get(game.world).findReservoirAt(game.world, reservoir.center(), r -> r.id().equals(reservoir.id())).remaining();
    }

    @Test
    void anEmptyBucketOrCellOnASeepFillsFromTheReservoir() {
        TestGame game = new TestGame();
        MaterialReservoir reservoir = OilSurveyTest.reservoirAt(game.world, game.player.method_24515());
        assertNotNull(reservoir);
        class_2338 seep = seepOf(game, reservoir);

        game.lookDownAt(seep);
        game.hold(new class_1799(class_1802.field_8550));
        // useItem acts on the seep aimed at by lookDownAt: the empty bucket becomes the material's
        // bucket and exactly 1000 units leave the reservoir.
        game.useItem();
        assertTrue(game.held().method_31574(NltstMaterialRegistry.getBucketItem(reservoir.materialId())));
        assertEquals(reservoir.remaining() - 1000, remaining(game, reservoir));

        game.hold(new class_1799(Nltst.EMPTY_SMALL_CELL));
        game.useItem();
        // A small cell fills with the same material and draws more, but only a strict decrease is
        // asserted, not its size.
        assertTrue(game.held().method_31574(NltstMaterialRegistry.createFilledContainer(reservoir.materialId(), ManifestationType.SMALL_CELL).method_7909()));
        assertTrue(remaining(game, reservoir) < reservoir.remaining() - 1000);
    }

    @Test
    void aSeepOverASpentReservoirSaysItRanDry() {
        TestGame game = new TestGame();
        MaterialReservoir reservoir = OilSurveyTest.reservoirAt(game.world, game.player.method_24515());
        class_2338 seep = seepOf(game, reservoir);
        // Extracting remaining - 999 leaves exactly 999, one short of a 1000-unit bucket; for
        // example 50000 remaining minus 49001 leaves 999.
        MaterialReservoirWorldState.get(game.world).extract(game.world, seep, reservoir.remaining() - 999, r -> r.id().equals(reservoir.id()));
        game.lookDownAt(seep);
        game.hold(new class_1799(class_1802.field_8550));
        game.useItem();
        // The fill is refused with the depleted message, the bucket stays empty and all 999 units
        // stay in place.
        assertEquals(t("message.nltst.primitive_oil.seep_depleted"), game.lastMessage());
        assertTrue(game.held().method_31574(class_1802.field_8550));
        assertEquals(999, remaining(game, reservoir));
    }

    @Test
    void cauldronRetortOverALitCampfireHeatsCrudeThenYieldsItsCuts() {
        TestGame game = new TestGame();
        // Expected cuts per crude in the order successive buckets receive them; LinkedHashMap
        // keeps insertion order so both loops meet the same cauldron for each crude.
        Map<String, List<String>> cuts = new LinkedHashMap<>();
        cuts.put("light_crude_oil", List.of("unstable_naphtha", "unstable_naphtha", "kerosene_cut", "light_gas_oil"));
        cuts.put("medium_crude_oil", List.of("unstable_naphtha", "kerosene_cut", "light_gas_oil", "heavy_fuel_oil"));
        cuts.put("heavy_crude_oil", List.of("kerosene_cut", "light_gas_oil", "heavy_fuel_oil", "oil_residue", "oil_residue"));
        int x = 4;
        for (String crude : cuts.keySet()) {
            // x is raised by 2 before use, so the three retorts stand at x 6, 8 and 10, each with
            // a campfire one block below.
            class_2338 cauldron = new class_2338(x += 2, 64, 4);
            game.set(cauldron.method_10074(), class_2246.field_17350.method_9564());
            game.set(cauldron, class_2246.field_10593.method_9564());
            game.hold(new class_1799(bucket(crude)));
            game.useOn(cauldron);
            assertEquals(t("message.nltst.primitive_oil.retort_started"), game.lastMessage());
            assertTrue(game.held().method_31574(class_1802.field_8550));
        }

        // After 599 ticks the first retort still refuses; one more tick, 600 in all, finishes all
        // three, which started in the same tick.
        game.tick(599);
        game.useOn(new class_2338(6, 64, 4));
        assertEquals(t("message.nltst.primitive_oil.retort_not_ready"), game.lastMessage());
        game.tick(1);
        x = 4;
        for (Map.Entry<String, List<String>> crude : cuts.entrySet()) {
            class_2338 cauldron = new class_2338(x += 2, 64, 4);
            for (String cut : crude.getValue()) {
                game.hold(new class_1799(class_1802.field_8550));
                game.useOn(cauldron);
                // Each empty bucket draws the next cut in list order, so light crude gives two
                // naphtha buckets before the kerosene cut.
                assertTrue(game.held().method_31574(bucket(cut)), crude.getKey() + " -> " + cut + ", got " + game.held());
            }
            // After its last cut the retort is empty and accepts a fresh batch of the same crude.
            game.hold(new class_1799(bucket(crude.getKey())));
            game.useOn(cauldron);
            assertEquals(t("message.nltst.primitive_oil.retort_started"), game.lastMessage(), "the emptied retort takes a new batch");
        }
    }

    @Test
    void retortRefusesWithoutHeatWhileBusyAndIntoAnotherKindOfContainer() {
        TestGame game = new TestGame();
        class_2338 cauldron = new class_2338(4, 64, 4);
        game.set(cauldron, class_2246.field_10593.method_9564());
        game.hold(new class_1799(bucket("light_crude_oil")));
        game.useOn(cauldron);
        // With nothing below the cauldron it is refused for lack of heat, and a campfire whose
        // field_17352 is false is refused the same way, the crude staying in hand.
        assertEquals(t("message.nltst.primitive_oil.retort_needs_heat"), game.lastMessage());
        game.set(cauldron.method_10074(), class_2246.field_17350.method_9564().method_11657(class_3922.field_17352, false));
        game.useOn(cauldron);
        assertEquals(t("message.nltst.primitive_oil.retort_needs_heat"), game.lastMessage(), "an unlit campfire gives no heat");
        assertTrue(game.held().method_31574(bucket("light_crude_oil")));

        game.set(cauldron.method_10074(), class_2246.field_17350.method_9564());
        // The default campfire state heats, so this click starts a batch; a second crude while it
        // runs is refused as occupied.
        game.useOn(cauldron);
        game.hold(new class_1799(bucket("heavy_crude_oil")));
        game.useOn(cauldron);
        assertEquals(t("message.nltst.primitive_oil.retort_occupied"), game.lastMessage());

        // After 600 ticks the batch is done, yet a small cell is refused as the wrong container.
        game.tick(600);
        game.hold(new class_1799(Nltst.EMPTY_SMALL_CELL));
        game.useOn(cauldron);
        assertEquals(t("message.nltst.primitive_oil.retort_wrong_container"), game.lastMessage());
    }
}
