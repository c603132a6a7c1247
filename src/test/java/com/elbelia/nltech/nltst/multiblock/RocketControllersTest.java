/*
 * Builds the rocket fuel controller and launching station multiblocks block by block in a
 * TestGame, then drives them with clicks and ticks and checks the block entities' flags, the
 * screens that open and the structure hologram. Each builder places every block relative to AT and
 * returns the controller's block entity as read back from the world. Structure validity and
 * processing are only asserted after at least one tick, so the tests expect the controllers to
 * react during ticking rather than at placement. The hologram helper fires the after-entities
 * world render event once and returns what its consumers recorded.
 */
package com.elbelia.nltech.nltst.multiblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.RocketFuelControllerBlockEntity;
import com.elbelia.nltech.nltst.block.entity.RocketLaunchingStationControllerBlockEntity;
import com.elbelia.nltech.nltst.screen.RocketFuelControllerScreen;
import com.elbelia.nltech.nltst.screen.RocketLaunchingStationControllerScreen;

import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class RocketControllersTest {
    /** Where each controller stands, facing north (the default). */
    private static final class_2338 AT = new class_2338(0, 65, 3);
    /**
     * The two injector positions sit one block to either side of the controller along x;
     * buildStation fills them and the station tests click them directly.
     */
    private static final class_2338 FUEL_INJECTOR = AT.method_10069(-1, 0, 0);
    private static final class_2338 ITEM_INJECTOR = AT.method_10069(1, 0, 0);

    /**
     * Resolves a block registered under the nltst namespace from its path, so the structure
     * builders can name mod blocks without static fields.
     */
    private static class_2248 block(String path) {
        return class_7923.field_41175.method_10223(new class_2960("nltst", path));
    }

    /**
     * The same lookup against the item registry, wrapped in a new stack of that item.
     */
    private static class_1799 stack(String path) {
        return new class_1799(class_7923.field_41178.method_10223(new class_2960("nltst", path)));
    }

    /** Casings beside the controller, the valve behind it, shielding on top of all six. */
    private static RocketFuelControllerBlockEntity buildFuelController(TestGame game) {
        game.set(AT, Nltst.ROCKET_FUEL_CONTROLLER_BLOCK.method_9564());
        // dx runs -1 to 1 and dz 0 to 1, a 3 by 2 footprint: the controller row at dz 0 and the
        // valve row behind it at dz 1, so the shielding one level up covers six positions.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = 0; dz <= 1; dz++) {
                game.set(AT.method_10069(dx, 1, dz), block("hastelloy_c_276_refinery_shielding").method_9564());
                // dx 0 is skipped at controller level because the controller (dz 0) and the valve
                // (dz 1) take those two spots, leaving four casings.
                if (dx != 0) {
                    game.set(AT.method_10069(dx, 0, dz), block("hastelloy_c_276_refinery_casing").method_9564());
                }
            }
        }
        game.set(AT.method_10069(0, 0, 1), block("refinery_valve").method_9564());
        // The cast relies on the controller block having created a RocketFuelControllerBlockEntity
        // at AT; it is read after every structure block is set.
        return (RocketFuelControllerBlockEntity) game.world.method_8321(AT);
    }

    /** The controller between the fuel (west) and item (east) injectors; pad ring and centre behind, base below all nine. */
    private static RocketLaunchingStationControllerBlockEntity buildStation(TestGame game) {
        for (int dx = -1; dx <= 1; dx++) {
            // The base layer one level down spans dz 0 to 2, nine blocks; at controller level only
            // rows dz 1 and 2 are filled, the central block at dx 0, dz 1 and ring blocks on the
            // other five.
            for (int dz = 0; dz <= 2; dz++) {
                game.set(AT.method_10069(dx, -1, dz), block("tungstensteen_base").method_9564());
                if (dz > 0) {
                    game.set(AT.method_10069(dx, 0, dz), block(dx == 0 && dz == 1 ? "launchpad_central_block" : "rocket_launchpad_ring_block").method_9564());
                }
            }
        }
        // The controller and both injectors fill the dz 0 row last: fuel injector at dx -1,
        // controller at 0, item injector at +1.
        game.set(AT, Nltst.ROCKET_LAUNCHING_STATION_CONTROLLER.method_9564());
        game.set(FUEL_INJECTOR, block("basic_fuel_injector").method_9564());
        game.set(ITEM_INJECTOR, block("basic_item_injector").method_9564());
        return (RocketLaunchingStationControllerBlockEntity) game.world.method_8321(AT);
    }

    /** The block states the hologram draws in one world frame. */
    private static List<class_2680> hologram() {
        // A fresh consumer, matrix stack and camera on each call, so the returned list holds only
        // the states drawn by this one invocation.
        class_4597.class_4598 consumers = new class_4597.class_4598();
        class_4587 matrices = new class_4587();
        class_4184 camera = new class_4184();
        // Only matrixStack, camera and consumers are implemented; every other WorldRenderContext
        // method comes from the interface's defaults.
        WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(new WorldRenderContext() {
            public class_4587 matrixStack() {
                return matrices;
            }

            public class_4184 camera() {
                return camera;
            }

            public class_4597 consumers() {
                return consumers;
            }
        });
        return consumers.renderedStates;
    }

    private static boolean shows(TestGame game, String key, Object... args) {
        // Renders the current screen and looks for the translated text of key, with args filled
        // in, as a substring of everything drawn.
        return game.render().contains(class_2561.method_43469(key, args).getString());
    }

    @Test
    void fuelControllerQueuesFeedstockBucketsAndHandsOutRocketFuel() {
        TestGame game = new TestGame();
        RocketFuelControllerBlockEntity controller = buildFuelController(game);
        game.hold(stack("kerosene_cut_bucket"));
        // One feedstock bucket queues one unit, and field_8550 comes back somewhere in the main
        // inventory list, not necessarily in the held slot.
        game.useOn(AT);
        assertEquals(1, controller.getQueue());
        assertTrue(game.player.method_31548().field_7547.stream().anyMatch(s -> s.method_31574(class_1802.field_8550)));

        // One tick validates the structure and starts the batch; PROCESS_TICKS - 1 more ticks
        // finish it, so a batch completes within PROCESS_TICKS ticks counted from that first one.
        game.tick(1);
        assertTrue(controller.isStructureValid());
        assertTrue(controller.isProcessing());
        game.tick(RocketFuelControllerBlockEntity.PROCESS_TICKS - 1);
        assertEquals(1, controller.getProcessed());

        // Clicking with field_8550 takes the finished output as a rocket_fuel_bucket and leaves
        // nothing stored.
        game.hold(new class_1799(class_1802.field_8550));
        game.useOn(AT);
        assertTrue(game.held().method_31574(stack("rocket_fuel_bucket").method_7909()));
        assertEquals(0, controller.getStoredTotal());

        // With the empty stack in hand the click opens the screen instead, showing the title and
        // no invalid-structure line.
        game.hold(class_1799.field_8037);
        game.useOn(AT);
        assertInstanceOf(RocketFuelControllerScreen.class, game.client.field_1755);
        assertTrue(shows(game, "screen.nltst.rocket_fuel_controller.title"));
        assertFalse(shows(game, "screen.nltst.rocket_fuel_controller.invalid_structure"));
    }

    @Test
    void oneMissingStructureBlockStopsTheFuelControllerAndOtherBucketsOpenItsScreen() {
        TestGame game = new TestGame();
        RocketFuelControllerBlockEntity controller = buildFuelController(game);
        // Two buckets queued; ten ticks later the first is being processed.
        for (int i = 0; i < 2; i++) {
            game.hold(stack("kerosene_cut_bucket"));
            game.useOn(AT);
        }
        game.tick(10);
        assertTrue(controller.isProcessing());

        // Clearing the valve position breaks the structure; the 20 ticks give the controller time
        // to rescan.
        game.set(AT.method_10069(0, 0, 1), class_2246.field_10124.method_9564());
        game.tick(20);
        assertFalse(controller.isStructureValid());
        assertFalse(controller.isProcessing());
        // A whole PROCESS_TICKS while invalid changes nothing: both buckets stay queued and none
        // count as processed.
        game.tick(RocketFuelControllerBlockEntity.PROCESS_TICKS);
        assertEquals(2, controller.getQueue());
        assertEquals(0, controller.getProcessed());

        // A field_8705 stack is not feedstock: it stays in hand, the queue is unchanged, and the
        // click opens the screen, which reports the broken structure.
        game.hold(new class_1799(class_1802.field_8705));
        game.useOn(AT);
        assertEquals(2, controller.getQueue());
        assertTrue(game.held().method_31574(class_1802.field_8705));
        assertInstanceOf(RocketFuelControllerScreen.class, game.client.field_1755);
        assertTrue(shows(game, "screen.nltst.rocket_fuel_controller.invalid_structure"));

        // Turned to face east, the same blocks (valve back in place) still do not form the structure.
        game.set(AT.method_10069(0, 0, 1), block("refinery_valve").method_9564());
        // isValid takes the facing as an argument, so the same blocks pass for field_11043, the
        // default facing, and fail for field_11034.
        assertTrue(RocketFuelControllerStructure.isValid(game.world, AT, class_2350.field_11043));
        assertFalse(RocketFuelControllerStructure.isValid(game.world, AT, class_2350.field_11034));
    }

    @Test
    void sneakingAtTheFuelControllerShowsItsStructureHologramForAWhile() {
        TestGame game = new TestGame();
        // Only the controller is placed, turned to field_11034 through its field_12481 property;
        // no structure blocks exist.
        game.set(AT, Nltst.ROCKET_FUEL_CONTROLLER_BLOCK.method_9564().method_11657(class_2741.field_12481, class_2350.field_11034));
        // Sneaking makes the click show the hologram, so no screen opens.
        game.player.method_5660(true);
        game.useOn(AT);
        assertNull(game.client.field_1755);
        List<class_2680> shown = hologram();
        // Twelve states come from the layout alone: the controller plus four casings, one valve
        // and six shielding, though none of the last eleven are placed.
        assertEquals(12, shown.size());
        assertTrue(shown.contains(game.world.method_8320(AT)));
        assertEquals(6, shown.stream().filter(state -> state.method_27852(block("hastelloy_c_276_refinery_shielding"))).count());

        // After 120 ticks the hologram has lapsed and the render event draws nothing.
        game.tick(120);
        assertTrue(hologram().isEmpty());
    }

    @Test
    void launchingStationSeesItsFueledAndLoadedInjectorsAndOpensItsScreen() {
        TestGame game = new TestGame();
        RocketLaunchingStationControllerBlockEntity station = buildStation(game);
        game.hold(stack("rocket_fuel_bucket"));
        // The fuel bucket is used on the fuel injector, while the item injector is loaded straight
        // into slot 0 of its block entity.
        game.useOn(FUEL_INJECTOR);
        GenericMachineBlockEntity payload = (GenericMachineBlockEntity) game.world.method_8321(ITEM_INJECTOR);
        payload.method_5447(0, stack("iron_ingot"));

        // Ten ticks let the station scan its structure and both injectors; the injector's own
        // block entity is then marked connected as well.
        game.tick(10);
        assertTrue(station.isStructureValid());
        assertTrue(station.isFuelConnected() && station.hasFuel());
        assertTrue(station.isPayloadConnected() && station.hasPayload());
        assertTrue(station.isLaunchReady());
        assertTrue(payload.isConnected());

        game.hold(class_1799.field_8037);
        game.useOn(AT);
        assertInstanceOf(RocketLaunchingStationControllerScreen.class, game.client.field_1755);
        assertTrue(shows(game, "screen.nltst.rocket_launch_controller.ready"));
    }

    @Test
    void launchingStationWithoutFuelOrWithAMissingRingBlockIsNotReady() {
        TestGame game = new TestGame();
        RocketLaunchingStationControllerBlockEntity station = buildStation(game);
        game.tick(10);
        assertTrue(station.isStructureValid());
        // With no fuel the injector still counts as connected, but readiness also needs fuel.
        assertTrue(station.isFuelConnected());
        assertFalse(station.hasFuel());
        assertFalse(station.isLaunchReady());

        // Removes the ring block at dx +1, dz 2, a corner of the pad; after the rescan the
        // structure is invalid and the fuel injector loses its connected flag.
        game.set(AT.method_10069(1, 0, 2), class_2246.field_10124.method_9564());
        game.tick(20);
        assertFalse(station.isStructureValid());
        assertFalse(((GenericMachineBlockEntity) game.world.method_8321(FUEL_INJECTOR)).isConnected());
        game.useOn(AT);
        assertTrue(shows(game, "screen.nltst.rocket_launch_controller.structure.missing"));
    }

    @Test
    void sneakingAtTheLaunchingStationShowsItsStructureHologram() {
        TestGame game = new TestGame();
        game.set(AT, Nltst.ROCKET_LAUNCHING_STATION_CONTROLLER.method_9564());
        game.player.method_5660(true);
        game.useOn(AT);
        List<class_2680> shown = hologram();
        // Eighteen states: nine base blocks, six pad blocks (one centre, five ring), the
        // controller and the two injectors.
        assertEquals(18, shown.size());
        assertTrue(shown.stream().anyMatch(state -> state.method_27852(block("basic_fuel_injector"))));
        assertTrue(shown.stream().anyMatch(state -> state.method_27852(block("basic_item_injector"))));
    }
}
