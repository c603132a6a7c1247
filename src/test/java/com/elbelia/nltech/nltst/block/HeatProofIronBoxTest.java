/*
 * Runs the heat-proof iron box inside a fresh TestGame per test and checks it through the block
 * entity, its property delegate and its GenericMachineScreen. A lit campfire below heats the box,
 * and water buckets in slot 0 fill its water store. The cooling button holds the heat while
 * spending water, and input in slot 1 is refined into slot 2 inside a heat window. Too much heat
 * ruins that input instead.
 */
package com.elbelia.nltech.nltst.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.block.entity.HeatProofIronBoxBlockEntity;
import com.elbelia.nltech.nltst.screen.GenericMachineScreen;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;

import java.util.stream.StreamSupport;

import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3922;
import net.minecraft.class_4185;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class HeatProofIronBoxTest {
    /**
     * Next to where TestGame stands the player, so uses at this position reach the box.
     */
    private static final class_2338 BOX = new class_2338(2, 64, 0);

    private static class_1792 item(String path) {
        return class_7923.field_41178.method_10223(new class_2960("nltst", path));
    }

    private static HeatProofIronBoxBlockEntity box(TestGame game, class_2248 block, boolean campfire) {
        if (campfire) {
            // The campfire goes directly beneath the box and is placed first; its default state is
            // the one the tests treat as lit.
            game.set(BOX.method_10074(), class_2246.field_17350.method_9564());
        }
        game.set(BOX, block.method_9564());
        // The cast relies on placing the block having created a HeatProofIronBoxBlockEntity at
        // BOX.
        return (HeatProofIronBoxBlockEntity) game.world.method_8321(BOX);
    }

    /** Starts the box at a given heat, as if it had been warmed before. */
    private static void heat(HeatProofIronBoxBlockEntity box, int percent) {
        // Index 13 of the delegate holds the heat in whole percent; a delegate made per call still
        // writes to the box, since the following ticks see the new heat.
        box.createPropertyDelegate().method_17391(13, percent);
    }

    private static class_4185 coolingButton(GenericMachineScreen screen) {
        // Takes the first button among the screen's children; orElseThrow fails the test if the
        // layout has none.
        return (class_4185) screen.children().stream().filter(class_4185.class::isInstance).findFirst().orElseThrow();
    }

    @Test
    void litCampfireHeatsTheBoxWaterBucketsFillItAndItsScreenShowsBoth() {
        TestGame game = new TestGame();
        HeatProofIronBoxBlockEntity box = box(game, Nltst.HEAT_PROOF_IRON_BOX, true);
        game.useOn(BOX);
        // The server-side use ends with the client holding a GenericMachineScreen whose handler
        // names the box's layout.
        GenericMachineScreen screen = assertInstanceOf(GenericMachineScreen.class, game.client.field_1755);
        assertEquals("heat_proof_iron_box", screen.method_17577().getLayoutName());

        box.method_5447(0, new class_1799(class_1802.field_8705));
        game.tick(100);
        // 100 ticks over the campfire give 8 percent after rounding, about 0.08 percent a tick,
        // which matches 750 ticks reaching 60 in the next test.
        assertEquals(8, box.getHeatPercentRounded());
        // One bucket stores 1000 mB, and the emptied bucket is left in slot 0.
        assertEquals(1000, box.getStoredWaterMb());
        assertTrue(box.method_5438(0).method_31574(class_1802.field_8550));
        // The screen reads heat and water from its synced handler, under the box's title.
        GenericMachineScreenHandler shown = screen.method_17577();
        assertEquals(8, shown.getHeatPercent());
        assertEquals(1000, shown.getStoredWaterMb());
        assertTrue(game.render().contains(class_2561.method_43471("block.nltst.heat_proof_iron_box").getString()));

        // An unlit campfire, like none at all, lets the box cool.
        game.set(BOX.method_10074(), class_2246.field_17350.method_9564().method_11657(class_3922.field_17352, false));
        // 50 ticks without a lit campfire take the heat from 8 to 6, so cooling runs at about 0.04
        // percent a tick, half the heating rate.
        game.tick(50);
        assertEquals(6, box.getHeatPercentRounded());
    }

    @Test
    void coolingButtonHoldsTheHeatWhileWaterLastsAndTogglesOff() {
        TestGame game = new TestGame();
        HeatProofIronBoxBlockEntity box = box(game, Nltst.HEAT_PROOF_IRON_BOX, true);
        box.method_5447(0, new class_1799(class_1802.field_8705));
        game.tick(750);
        // 750 ticks at about 0.08 percent a tick give 60.
        assertEquals(60, box.getHeatPercentRounded());
        game.useOn(BOX);
        GenericMachineScreen screen = (GenericMachineScreen) game.client.field_1755;
        class_4185 button = coolingButton(screen);
        button.method_25306();
        assertTrue(box.isCoolingEnabled());
        // Turning cooling on takes the current heat, 60, as the target to hold.
        assertEquals(60, box.getCoolingTargetPercent());

        game.tick(20);
        assertEquals(60, box.getHeatPercentRounded());
        // 20 ticks of holding cost 80 mB of the 1000 stored, 4 mB a tick.
        assertEquals(920, box.getStoredWaterMb());
        assertTrue(screen.method_17577().isCoolingEnabled());
        assertTrue(game.render().contains("Cooling: on (60%)"));

        button.method_25306();
        assertFalse(box.isCoolingEnabled());
        game.tick(25);
        // With cooling off and the campfire still lit, 25 ticks at 0.08 a tick add 2 percent, and
        // no water is spent.
        assertEquals(62, box.getHeatPercentRounded());
        assertEquals(920, box.getStoredWaterMb());
    }

    @Test
    void impureDustIsHeatRefinedToDustAndTheUpgradedBoxIsFaster() {
        TestGame game = new TestGame();
        HeatProofIronBoxBlockEntity regular = box(game, Nltst.HEAT_PROOF_IRON_BOX, false);
        class_2338 upgradedPos = BOX.method_10069(0, 0, 2);
        game.set(upgradedPos, Nltst.UPGRADED_HEAT_PROOF_IRON_BOX.method_9564());
        HeatProofIronBoxBlockEntity upgraded = (HeatProofIronBoxBlockEntity) game.world.method_8321(upgradedPos);
        for (HeatProofIronBoxBlockEntity box : new HeatProofIronBoxBlockEntity[] {regular, upgraded}) {
            // Both boxes start at 64 percent with no campfire below, each with impure dust in slot
            // 1.
            heat(box, 64);
            box.method_5447(1, new class_1799(item("iron_impure_dust")));
        }

        game.tick(150);
        assertTrue(upgraded.method_5438(2).method_31574(item("iron_dust")));
        assertTrue(upgraded.method_5438(1).method_7960());
        // At 150 ticks only the upgraded box has finished; the regular one needs more than 150 and
        // at most 350 ticks.
        assertTrue(regular.method_5438(2).method_7960());
        game.tick(200);
        assertTrue(regular.method_5438(2).method_31574(item("iron_dust")));
        assertTrue(regular.method_5438(1).method_7960());

        // Broken, the box drops what it holds.
        game.breakBlock(BOX);
        // The regular box's iron dust shows up as a dropped item entity in the world after the
        // break.
        assertTrue(StreamSupport.stream(game.world.method_27909().spliterator(), false)
                .anyMatch(entity -> entity instanceof class_1542 drop && drop.method_6983().method_31574(item("iron_dust"))));
    }

    @Test
    void unstableNaphthaIsRefinedInsideItsHeatWindowWithWater() {
        TestGame game = new TestGame();
        HeatProofIronBoxBlockEntity box = box(game, Nltst.HEAT_PROOF_IRON_BOX, false);
        box.method_5447(0, new class_1799(class_1802.field_8705));
        box.method_5447(1, new class_1799(item("unstable_naphtha_bucket")));
        heat(box, 50);
        game.tick(30);
        // At 50 percent the delegate's property 0 is still 0 after 30 ticks, so 50 lies below the
        // naphtha window.
        assertEquals(0, box.createPropertyDelegate().method_17390(0));

        heat(box, 66);
        game.tick(180);
        assertTrue(box.method_5438(2).method_31574(item("refined_naphtha_bucket")));
        assertTrue(box.method_5438(1).method_7960());
        // At 66 percent the naphtha refines within 180 ticks and uses 125 mB of the 1000 stored.
        assertEquals(875, box.getStoredWaterMb());
    }

    @Test
    void tooMuchHeatDestroysDustAndSpoilsNaphtha() {
        TestGame game = new TestGame();
        HeatProofIronBoxBlockEntity box = box(game, Nltst.HEAT_PROOF_IRON_BOX, false);
        box.method_5447(1, new class_1799(item("iron_impure_dust")));
        heat(box, 85);
        game.tick(1);
        // At 85 percent one tick is enough to destroy the dust, leaving both input and output
        // empty.
        assertTrue(box.method_5438(1).method_7960());
        assertTrue(box.method_5438(2).method_7960());

        box.method_5447(1, new class_1799(item("unstable_naphtha_bucket")));
        heat(box, 75);
        game.tick(1);
        // At 75 percent the naphtha spoils in one tick, leaving an empty bucket in the input and
        // nothing in the output. Since 66 percent refined it, the top of the window lies between
        // 66 and 75.
        assertTrue(box.method_5438(1).method_31574(class_1802.field_8550));
        assertTrue(box.method_5438(2).method_7960());
    }
}
