/*
 * Runs a headless game through whole energy scenarios: a coal generator feeding a sink over copper
 * cable, one cable added and then removed between two machines, and a source of a disallowed grade
 * that overloads the sink until it trips. Each test builds its layout with place and line,
 * advances ticks, then reads flow, stored energy and grade telemetry back from the machines' block
 * entities. The energy network keeps static caches, so each test gets its game from game(), and
 * the after-each hook drops those caches again for the last game made, so no cached block entity
 * carries into the next test.
 */
package com.elbelia.nltech.nltst.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EnergyGridTest {
    /**
     * GEN at x=2 and SINK at x=6 leave exactly x=3..5 for the three cable blocks that line lays.
     */
    static final class_2338 GEN = new class_2338(2, 64, 0);
    static final class_2338 SINK = new class_2338(6, 64, 0);

    /**
     * Static so that the static game() and drop() can share it; it always holds the most recent
     * game, whose world the after-each hook needs.
     */
    private static TestGame last;

    /** A fresh game; the grid's static caches are dropped so no earlier game's block entities are reused. */
    static TestGame game() {
        last = new TestGame();
        DynamicEnergyNetwork.invalidateAt(last.world, class_2338.field_10980);
        return last;
    }

    @AfterEach
    void dropCaches() {
        drop();
    }

    static void drop() {
        DynamicEnergyNetwork.invalidateAt(last.world, class_2338.field_10980);
    }

    static void place(TestGame g, class_2338 pos, String id) {
        g.set(pos, class_7923.field_41175.method_10223(new class_2960("nltst", id)).method_9564());
    }

    static GenericMachineBlockEntity machine(TestGame g, class_2338 pos) {
        return (GenericMachineBlockEntity) g.world.method_8321(pos);
    }

    /** dynamic_coal_generator with coal, copper cable x=3..5, de_sink. */
    static void line(TestGame g) {
        place(g, GEN, "dynamic_coal_generator");
        for (int x = 3; x <= 5; x++) {
            place(g, new class_2338(x, 64, 0), "copper_wire_small");
        }
        place(g, SINK, "de_sink");
        // Two coal in slot 0 let the first test see exactly one of them consumed.
        machine(g, GEN).method_5447(0, new class_1799(class_7923.field_41178.method_10223(new class_2960("coal")), 2));
    }

    @Test
    void aCoalGeneratorFeedsTheSinkOverACopperCableLine() {
        TestGame g = game();
        line(g);
        g.tick(5);
        // After five ticks exactly one of the two coal has been taken, and the equal outgoing and
        // incoming flows of 10 show nothing lost across the three cables.
        assertEquals(1, machine(g, GEN).method_5438(0).method_7947());
        assertEquals(10, machine(g, GEN).getLastOutgoingFlowRounded());
        assertEquals(10, machine(g, SINK).getLastIncomingFlowRounded());
    }

    @Test
    void aLoneCablePlacedOrRemovedBetweenTwoMachinesIsNoticed() {
        TestGame g = game();
        // The gap beside the generator, with the sink one further along x, so a single cable block
        // joins the two machines.
        class_2338 cable = GEN.method_10069(1, 0, 0);
        place(g, GEN, "dynamic_coal_generator");
        place(g, cable.method_10069(1, 0, 0), "de_sink");
        machine(g, GEN).method_5447(0, new class_1799(class_7923.field_41178.method_10223(new class_2960("coal")), 2));
        g.tick(2);
        // With no cable in the gap the sink has no path to the generator, so its incoming flow
        // stays 0.
        assertEquals(0, machine(g, cable.method_10069(1, 0, 0)).getLastIncomingFlowRounded());

        // A stone block beside the gap gives the held cable item something to be used on, so useOn
        // places the cable the way a player would rather than through set.
        g.set(cable.method_10074(), class_2246.field_10340.method_9564());
        g.hold(new class_1799(class_7923.field_41178.method_10223(new class_2960("nltst", "copper_wire_small")), 1));
        g.useOn(cable.method_10074());
        g.tick(2);
        // Placing the cable must reach the cached network within two ticks: the sink now receives
        // the full 10.
        assertEquals(10, machine(g, cable.method_10069(1, 0, 0)).getLastIncomingFlowRounded());

        // Breaking the cable must be noticed as well, dropping the sink back to 0.
        assertTrue(g.breakBlock(cable));
        g.tick(2);
        assertEquals(0, machine(g, cable.method_10069(1, 0, 0)).getLastIncomingFlowRounded());
        // The sink's network no longer lists the removed cable: it stands alone. (Sneaking, or the
        // click opens the machine's own screen.)
        g.hold(new class_1799(Nltst.DYNAMIC_ENERGY_ANALYZER, 1));
        g.player.method_5660(true);
        g.useOn(cable.method_10069(1, 0, 0));
        assertTrue(g.render().contains(class_2561.method_43471("screen.nltst.dynamic_energy_analyzer.status.local_only").getString()));
    }

    @Test
    void anIllegalGradeStressesThenTripsTheReceiverAndDeliversNothing() {
        TestGame g = game();
        line(g);
        // Replace the coal generator with stone first, then add the test Source there, so GEN
        // holds a block entity of the illegal grade D.
        g.set(GEN, class_2246.field_10340.method_9564());
        Source.place(g, GEN, DynamicEnergyGrade.parse("D", "test"), OperatingEnvelope.DEFAULT);
        g.tick(1);
        GenericMachineBlockEntity.GradeTelemetrySnapshot grade = machine(g, SINK).getGradeTelemetrySnapshot();
        assertEquals(DynamicEnergyGrade.TransferState.INCOMPATIBLE_ACTIVE.id(), grade.lastState());
        // One tick of an incompatible grade already puts the sink's stress at its full value of
        // 1.0.
        assertEquals(1.0D, grade.stress(), 1.0E-6D);
        g.tick(2);
        grade = machine(g, SINK).getGradeTelemetrySnapshot();
        // Two ticks later the sink has tripped: it counts fault ticks, refuses insertion on the
        // side tested, and has stored nothing.
        assertEquals("tripped", grade.lastState());
        assertTrue(grade.faultTicks() > 0);
        assertFalse(machine(g, SINK).canInsertDynamicEnergy(class_2350.field_11039));
        assertEquals(0, machine(g, SINK).getMachineGuiEnergyStored());
    }

    /**
     * A DE source the shipped data has none of: a full store that sends 20 DE/t on every side at
     * the given grade, working only inside the given envelope.
     */
    static final class Source extends class_2586 implements DynamicEnergyNode {
        /**
         * Capacity 1000 with 20 as the per-tick output figure; the constructor then fills it, so
         * the source never runs dry within a test.
         */
        private final SimpleDynamicEnergyStorage storage = new SimpleDynamicEnergyStorage(1000.0D, 0.0D, 20.0D);
        private final DynamicEnergyGrade grade;
        private final OperatingEnvelope envelope;

        private Source(class_2338 pos, DynamicEnergyGrade grade, OperatingEnvelope envelope) {
            super(null, pos, class_2246.field_10340.method_9564());
            this.grade = grade;
            this.envelope = envelope;
            this.storage.setStored(1000.0D);
        }

        static Source place(TestGame g, class_2338 pos, DynamicEnergyGrade grade, OperatingEnvelope envelope) {
            Source source = new Source(pos, grade, envelope);
            // Added directly to the world rather than by placing a block, so its position holds
            // stone while this entity serves as the energy node.
            g.world.method_8438(source);
            return source;
        }

        @Override
        public DynamicEnergyStorage getDynamicEnergyStorage(class_2350 side) {
            return this.storage;
        }

        @Override
        public boolean canInsertDynamicEnergy(class_2350 side) {
            // Only sends, so the network never routes energy back into it.
            return false;
        }

        @Override
        public void prepareDynamicEnergyNode(class_3218 world, class_2338 pos, long tick) {
            // The network calls this with each tick before moving energy; passing it on to the
            // storage's beginTick keeps the storage's per-tick accounting in step with the grid.
            this.storage.beginTick();
        }

        @Override
        public DynamicEnergyGrade.OutputProfile getDynamicEnergyOutputGradeProfile(class_2350 side) {
            return new DynamicEnergyGrade.OutputProfile(this.grade, DynamicEnergyGrade.OutputMode.RAW);
        }

        @Override
        public OperatingEnvelope getDynamicEnergyOperatingEnvelope(class_2350 side) {
            return this.envelope;
        }
    }
}
