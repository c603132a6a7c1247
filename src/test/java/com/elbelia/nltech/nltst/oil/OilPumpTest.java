/*
 * Places the primitive oil pump beside the player or over ground with no reservoir, ticks the
 * world, and checks the block's WORKING property, the lines its screen prints and what an empty
 * bucket draws from it. Reservoirs are found with OilSurveyTest's helpers, and a second
 * reservoirAt call after pumping gives the amount removed. The depleted case spends the reservoir
 * through MaterialReservoirWorldState before ticking.
 */
package com.elbelia.nltech.nltst.oil;

import static com.elbelia.nltech.nltst.oil.OilSurveyTest.t;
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
import com.elbelia.nltech.nltst.screen.PrimitiveOilPumpScreen;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;

class OilPumpTest {
    private static class_2338 placePump(TestGame game, class_2338 pos) {
        game.set(pos, Nltst.PRIMITIVE_OIL_PUMP.method_9564());
        // Returns the position so a call site can place the pump and keep where it stands in one
        // expression.
        return pos;
    }

    /** Right-click with an empty hand: the pump's screen opens; its text. */
    private static String openScreen(TestGame game, class_2338 pump) {
        game.hold(class_1799.field_8037);
        game.useOn(pump);
        assertInstanceOf(PrimitiveOilPumpScreen.class, game.client.field_1755);
        return game.render();
    }

    @Test
    void pumpDrawsFromTheReservoirAndAnEmptyBucketDrainsAThousandUnits() {
        TestGame game = new TestGame();
        // One block along +x from the player, over the reservoir the survey test finds under the
        // player's area.
        class_2338 pump = placePump(game, game.player.method_24515().method_10069(1, 0, 0));
        MaterialReservoir reservoir = OilSurveyTest.reservoirAt(game.world, pump);
        assertNotNull(reservoir, "the mod's state rolls a petroleum reservoir under the pump");
        // A hundred ticks are enough for the pump to start drawing and set WORKING.
        game.tick(100);
        assertTrue(game.world.method_8320(pump).method_11654(PrimitiveOilPumpBlock.WORKING));

        String text = openScreen(game, pump);
        assertTrue(text.contains(t("screen.nltst.primitive_oil_pump.status.extracting")));
        assertTrue(text.contains(t("screen.nltst.primitive_oil_pump.reservoir.rich")));
        assertTrue(text.contains(t("screen.nltst.primitive_oil_pump.storage.low")));
        assertTrue(text.contains(t(NltstMaterialRegistry.get(reservoir.materialId()).translationKey())));

        // The open screen asks the server for a new snapshot every tenth frame.
        game.tick(200);
        // The render in openScreen was frame 1; frames 2 to 9 still show low storage from the old
        // snapshot, and the tenth render is the first to show partial.
        for (int frame = 2; frame < 10; frame++)
            assertTrue(game.render().contains(t("screen.nltst.primitive_oil_pump.storage.low")), "frame " + frame);
        assertTrue(game.render().contains(t("screen.nltst.primitive_oil_pump.storage.partial")));

        game.hold(new class_1799(class_1802.field_8550));
        game.useOn(pump);
        boolean crude = false;
        for (class_1799 stack : game.player.method_31548().field_7547)
            crude |= stack.method_31574(NltstMaterialRegistry.getBucketItem(reservoir.materialId()));
        assertTrue(crude, "the drained bucket holds the reservoir's crude");
        // reservoirAt re-reads the state, so subtracting its value from the first record's gives
        // what the pump removed.
        long taken = reservoir.remaining() - OilSurveyTest.reservoirAt(game.world, pump).remaining();
        // At least one bucket of 1000; at most 4 * 300 = 1200 after the 300 ticks run (100 + 200).
        assertTrue(taken >= 1000 && taken <= 4 * 300, "pumped " + taken);
    }

    @Test
    void anEmptyBucketOnAPumpHoldingLessThanABucketSaysItIsEmpty() {
        TestGame game = new TestGame();
        class_2338 pump = placePump(game, game.player.method_24515().method_10069(1, 0, 0));
        // After ten ticks the pump holds less than a bucket, so the click is refused with the
        // empty message and the bucket stays empty.
        game.tick(10);
        game.hold(new class_1799(class_1802.field_8550));
        game.useOn(pump);
        assertEquals(t("block.nltst.primitive_oil_pump.empty"), game.lastMessage());
        assertTrue(game.held().method_31574(class_1802.field_8550));
    }

    @Test
    void pumpOnDryGroundShowsNoOil() {
        TestGame game = new TestGame();
        class_2338 pump = placePump(game, OilSurveyTest.dryPos(game.world));
        game.tick(5);
        assertFalse(game.world.method_8320(pump).method_11654(PrimitiveOilPumpBlock.WORKING));
        String text = openScreen(game, pump);
        assertTrue(text.contains(t("screen.nltst.primitive_oil_pump.status.no_oil")));
        assertTrue(text.contains(t("screen.nltst.primitive_oil_pump.reservoir.none")));
        assertTrue(text.contains(t("screen.nltst.primitive_oil_pump.flavor.no_oil")));
    }

    /** Issue 11 item 1: a pump over a spent reservoir reads DEPLETED, not "no oil". */
    @Test
    void pumpOverASpentReservoirShowsDepleted() {
        TestGame game = new TestGame();
        class_2338 pump = placePump(game, game.player.method_24515().method_10069(1, 0, 0));
        MaterialReservoir reservoir = OilSurveyTest.reservoirAt(game.world, pump);
        // Extracting the whole remaining amount spends the reservoir before the pump ticks.
        MaterialReservoirWorldState.get(game.world).extract(game.world, pump, reservoir.remaining(), r -> r.id().equals(reservoir.id()));
        game.tick(5);
        assertFalse(game.world.method_8320(pump).method_11654(PrimitiveOilPumpBlock.WORKING));
        String text = openScreen(game, pump);
        assertTrue(text.contains(t("screen.nltst.primitive_oil_pump.status.depleted")));
        assertTrue(text.contains(t("screen.nltst.primitive_oil_pump.flavor.depleted")));
        assertFalse(text.contains(t("screen.nltst.primitive_oil_pump.status.no_oil")));
    }
}
