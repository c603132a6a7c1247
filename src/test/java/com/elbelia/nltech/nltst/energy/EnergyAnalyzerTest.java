/*
 * Exercises the dynamic energy analyzer against a small grid built with EnergyGridTest's helpers.
 * The player uses the analyzer on a cable, the client renders a frame, and the tests match the
 * drawn status strings and their colours. EnergyGridTest.drop runs after every test.
 */
package com.elbelia.nltech.nltst.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_5250;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EnergyAnalyzerTest {
    /**
     * EnergyGridTest.line puts a copper_wire_small here, as the first test's screen text shows.
     */
    static final class_2338 CABLE = new class_2338(3, 64, 0);

    @AfterEach
    void dropCaches() {
        EnergyGridTest.drop();
    }

    static String status(String state) {
        return class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.status." + state).getString();
    }

    /** Analyses the cable as the player does and returns the colour the status line is drawn in. */
    static int statusColour(TestGame g, String state) {
        assertEquals(class_1269.field_5812, g.useOn(CABLE));
        // The use must succeed before the frame is drawn. The colour is taken from the first drawn
        // text equal to the status string, and orElseThrow fails the test when that status is not
        // shown.
        return g.client.renderFrame(0, 0).texts.stream().filter(text -> text.text().equals(status(state))).findFirst().orElseThrow().color();
    }

    @Test
    void useOnACableOpensTheScanningScreenThenShowsTheResult() {
        TestGame g = EnergyGridTest.game();
        EnergyGridTest.line(g);
        g.tick(3);
        // The first of the two packets the use sends: the scanning screen.
        ServerPlayNetworking.send(g.player, Nltst.OPEN_DYNAMIC_ENERGY_ANALYZER, PacketByteBufs.empty());
        assertTrue(g.render().contains(status("scanning")));

        g.hold(new class_1799(Nltst.DYNAMIC_ENERGY_ANALYZER, 1));
        // The real use then replaces the scanning screen with the result: the safe status, the
        // cable's id and position, and the counts 2 and 3.
        assertEquals(class_1269.field_5812, g.useOn(CABLE));
        String screen = g.render();
        assertTrue(screen.contains(status("active_safe")));
        assertTrue(screen.contains("nltst:copper_wire_small @ 3, 64, 0"));
        assertTrue(screen.contains(class_2561.method_43469("screen.nltst.dynamic_energy_analyzer.metric.nodes_cables", 2, 3).getString()));
    }

    @Test
    void aBlockWithNoDataSaysInvalidTarget() {
        TestGame g = EnergyGridTest.game();
        // With the client screen cleared first, a null field_1755 afterwards shows that the use
        // opened nothing.
        g.client.method_1507(null);
        g.set(CABLE, class_2246.field_10340.method_9564());
        g.hold(new class_1799(Nltst.DYNAMIC_ENERGY_ANALYZER, 1));
        g.useOn(CABLE);
        assertNull(g.client.field_1755);
        // Only the newest player message is checked. It must be a translatable text with the
        // invalid target key, sent as an overlay.
        assertEquals("item.nltst.dynamic_energy_analyzer.invalid_target", ((class_5250) g.player.messages.get(g.player.messages.size() - 1).text()).getKey());
        assertTrue(g.player.messages.get(g.player.messages.size() - 1).overlay());
    }

    @Test
    void aPartDisabledByItsEnvironmentIsNotDrawnInTheSafeColour() {
        TestGame g = EnergyGridTest.game();
        EnergyGridTest.line(g);
        g.tick(3);
        g.hold(new class_1799(Nltst.DYNAMIC_ENERGY_ANALYZER, 1));
        // The safe colour is recorded first, while the original generator is still in place.
        int safe = statusColour(g, "active_safe");

        // The generator gives way to a source that no temperature suits.
        g.set(EnergyGridTest.GEN, class_2246.field_10340.method_9564());
        OperatingEnvelope nowhere = new OperatingEnvelope(Double.POSITIVE_INFINITY, true, Double.NEGATIVE_INFINITY, -1000.0D, 0.0D, Double.POSITIVE_INFINITY, true);
        EnergyGridTest.Source.place(g, EnergyGridTest.GEN, DynamicEnergyGrade.F, nowhere);
        // Only a difference from the safe colour is asserted, never a particular value.
        assertNotEquals(safe, statusColour(g, "environment_disabled"));
    }
}
