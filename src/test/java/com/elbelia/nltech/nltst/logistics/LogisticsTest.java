/*
 * Exercises item, liquid and gas logistics end to end: a pull node beside a blast furnace sends
 * packets down a pipe run to a push node that feeds an item injector, powered by a coal generator
 * over a cable. line builds that layout and returns the push node's position, from which delivered
 * reads the injector's first slot. The current game lives in a field that place, node and machine
 * read, so game() must run before any of them; it also drops the logistics and energy caches,
 * which the after-each hook drops again. Other tests cover the node screen, the analyzer, a
 * foreign fluid tank and machine data replaced by test-only files.
 */
package com.elbelia.nltech.nltst.logistics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.energy.DynamicEnergyNetwork;
import com.elbelia.nltech.nltst.material.MaterialDataTest;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.screen.GenericMachineScreen;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3300;
import net.minecraft.class_4185;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LogisticsTest {
    static final class_2338 SOURCE = new class_2338(2, 64, 3);
    static final class_2338 PULL = new class_2338(3, 64, 3);
    static final class_2338 FIRST_PIPE = new class_2338(4, 64, 3);

    /**
     * Set by game(); every helper acts on this game, and a test that calls game() twice works on
     * the second from then on.
     */
    private TestGame g;

    /** A fresh game; the networks' static caches are dropped so no earlier game's block entities are reused. */
    TestGame game() {
        this.g = new TestGame();
        dropCaches();
        return this.g;
    }

    @AfterEach
    void dropCaches() {
        // Both networks are dropped because the layout mixes logistics nodes with an energy cable
        // and generator, and each keeps static caches.
        DynamicLogisticsNetwork.invalidateAt(this.g.world, class_2338.field_10980);
        DynamicEnergyNetwork.invalidateAt(this.g.world, class_2338.field_10980);
    }

    static class_1792 iron() {
        return class_7923.field_41178.method_10223(new class_2960("iron_ingot"));
    }

    void place(class_2338 pos, String id) {
        this.g.set(pos, class_7923.field_41175.method_10223(new class_2960("nltst", id)).method_9564());
    }

    DynamicLogisticsNodeBlockEntity node(class_2338 pos) {
        return (DynamicLogisticsNodeBlockEntity) this.g.world.method_8321(pos);
    }

    GenericMachineBlockEntity machine(class_2338 pos) {
        return (GenericMachineBlockEntity) this.g.world.method_8321(pos);
    }

    /**
     * primitive_blast_furnace with 8 iron ingots out | node PULL west, PIPE east, DE_IN down over a
     * copper cable and a coal generator (coal only when powered) | `pipes` pipes | node PIPE west,
     * PUSH east | basic_item_injector. Returns the push node's position.
     */
    class_2338 line(String nodeId, String pipeId, int pipes, boolean powered) {
        // The push node sits one past the last pipe: PULL at x=3 and pipes at x=4..6 for three
        // pipes, so push is at x=7 and the injector at x=8.
        class_2338 push = PULL.method_10069(pipes + 1, 0, 0);
        place(SOURCE, "primitive_blast_furnace");
        place(PULL, nodeId);
        for (int i = 0; i < pipes; i++) {
            place(FIRST_PIPE.method_10069(i, 0, 0), pipeId);
        }
        place(push, nodeId);
        place(push.method_10069(1, 0, 0), "basic_item_injector");
        // The cable directly below PULL joins its DE_IN face, set further down, to the generator
        // two blocks below.
        place(PULL.method_10074(), "copper_wire_small");
        place(PULL.method_10069(0, -2, 0), "dynamic_coal_generator");
        // Without coal the generator produces nothing, which the unpowered case relies on.
        if (powered) {
            machine(PULL.method_10069(0, -2, 0)).method_5447(0, new class_1799(class_7923.field_41178.method_10223(new class_2960("coal")), 4));
        }
        // Eight iron in the furnace's slot 1 are what the pull face takes.
        machine(SOURCE).method_5447(1, new class_1799(iron(), 8));
        node(PULL).setFaceMode(class_2350.field_11039, DynamicLogisticsFaceMode.PULL);
        node(PULL).setFaceMode(class_2350.field_11034, DynamicLogisticsFaceMode.PIPE);
        node(PULL).setFaceMode(class_2350.field_11033, DynamicLogisticsFaceMode.DE_IN);
        // The filter is set by key; a node only moves the selected item.
        node(PULL).setSelectedItemKey("minecraft:iron_ingot");
        node(push).setFaceMode(class_2350.field_11039, DynamicLogisticsFaceMode.PIPE);
        node(push).setFaceMode(class_2350.field_11034, DynamicLogisticsFaceMode.PUSH);
        return push;
    }

    int delivered(class_2338 push) {
        return machine(push.method_10069(1, 0, 0)).method_5438(0).method_7947();
    }

    @Test
    void rightClickOpensTheNodeScreenWhoseFaceButtonsCycleAndWhoseSlotTakesTheFilter() {
        game();
        place(PULL, "item_network_node");
        this.g.useOn(PULL);
        GenericMachineScreen screen = assertInstanceOf(GenericMachineScreen.class, this.g.client.field_1755);
        assertEquals("dynamic_logistics_node", ((GenericMachineScreenHandler) this.g.player.field_7512).getLayoutName());
        class_4185 north = (class_4185) screen.children().get(0);
        // Each click moves the north face one step on; five clicks walk the whole cycle and end on
        // OFF.
        for (DynamicLogisticsFaceMode mode : List.of(DynamicLogisticsFaceMode.PULL, DynamicLogisticsFaceMode.PUSH, DynamicLogisticsFaceMode.PIPE, DynamicLogisticsFaceMode.DE_IN, DynamicLogisticsFaceMode.OFF)) {
            north.method_25306();
            assertEquals(mode, node(PULL).faceMode(class_2350.field_11043));
        }

        // Shift-click from the hotbar (handler slot 1 + 27) puts one item in the filter slot.
        this.g.player.method_31548().method_5447(0, new class_1799(iron(), 5));
        this.g.player.field_7512.method_7601(this.g.player, 28);
        assertEquals("minecraft:iron_ingot", node(PULL).selectedItemKey());
        // One of the five moves into the filter, leaving four in the hotbar slot.
        assertEquals(4, this.g.player.method_31548().method_5438(0).method_7947());
    }

    @Test
    void itemsMoveFromPullToPushThroughPipesWithLatencyOnlyWhenPowered() {
        game();
        class_2338 push = line("item_network_node", "iron_pipe_item_small_pipe", 3, true);
        // Ticks only until the first packet exists, at most ten, so the arrival check does not
        // depend on how long the pull face takes to start.
        for (int i = 0; i < 10 && node(PULL).packets().isEmpty(); i++) {
            this.g.tick(1);
        }
        // Route latency 4 + 3 pipes x 1, plus the tier's 2-tick source penalty.
        assertEquals(this.g.world.method_8510() - 1 + 9, node(PULL).packets().get(0).arrivalTick());
        this.g.tick(8);
        // Eight more ticks have not yet handed the packet over, which shows the latency is
        // applied.
        assertEquals(0, delivered(push));
        this.g.tick(20);
        // Within twenty more ticks all eight arrive and the furnace slot is empty.
        assertEquals(8, delivered(push));
        assertTrue(machine(SOURCE).method_5438(1).method_7960());

        // A second game with an unlit generator: nothing moves in thirty ticks and all eight stay
        // in the furnace.
        game();
        push = line("item_network_node", "iron_pipe_item_small_pipe", 3, false);
        this.g.tick(30);
        assertEquals(0, delivered(push));
        assertEquals(8, machine(SOURCE).method_5438(1).method_7947());
    }

    @Test
    void liquidsMoveBetweenTanks() {
        game();
        class_2338 push = line("liquid_network_node", "copper_pipe_liquid_small_pipe", 3, true);
        // Both machines are replaced by stone so the only storages at those spots are the test
        // tanks served through the fallback lookup.
        this.g.set(SOURCE, class_2246.field_10340.method_9564());
        this.g.set(push.method_10069(1, 0, 0), class_2246.field_10340.method_9564());
        FluidVariant rocketFuel = FluidVariant.of(NltstMaterialRegistry.getManifestationContent(new class_2960("nltst", "rocket_fuel"), NltstMaterialRegistry.ManifestationType.LIQUID).stillFluid());
        // Fabric counts 81 droplets to the millibucket, so this is 20 millibuckets.
        Tank from = new Tank(rocketFuel, 20 * 81);
        Tank to = new Tank(FluidVariant.of(null), 0);
        Object world = this.g.world;
        class_2338 toPos = push.method_10069(1, 0, 0);
        // The fallback stays registered after this test, so it answers only for this game's world
        // and the two positions, and gives null everywhere else.
        FluidStorage.SIDED.registerFallback((w, pos, side) -> w != world ? null : pos.equals(SOURCE) ? from : pos.equals(toPos) ? to : null);
        this.g.tick(60);
        assertEquals(0, from.amount);
        assertEquals(rocketFuel, to.fluid);
        // The whole 20 millibuckets move, and the empty target takes on the source's fluid.
        assertEquals(20 * 81, to.amount);
    }

    /** Test-only data: a gas material, and the two line machines given a tank open on every side. */
    @Test
    void gasMovesBetweenMachineTanks(@TempDir Path data) throws IOException {
        game();
        // Kept so the finally block can reload both registries from the untouched data for the
        // tests that follow.
        class_3300 shipped = this.g.server.method_34864();
        Files.createDirectories(data.resolve("nltst/materials/test_gas"));
        Files.writeString(data.resolve("nltst/materials/test_gas/material.json"), "{\"state\": \"gas\"}");
        for (String machine : List.of("primitive_blast_furnace", "basic_item_injector")) {
            String path = "machines/" + machine + "/machine.json";
            JsonObject json;
            // The shipped machine definition is read and changed rather than written from scratch,
            // so only the tank fields differ.
            try (Reader reader = shipped.method_14486(new class_2960("nltst", path)).orElseThrow().method_43039()) {
                json = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // One tank given as an empty object, with input and output open on every side.
            json.add("material_tanks", JsonParser.parseString("[{}]"));
            json.addProperty("material_input_sides", "all");
            json.addProperty("material_output_sides", "all");
            Files.createDirectories(data.resolve("nltst/" + path).getParent());
            Files.writeString(data.resolve("nltst/" + path), json.toString());
        }
        class_2960 gas = new class_2960("nltst", "test_gas");
        try {
            // Both registries reload from the shipped data with the temp files laid over it.
            NltstMaterialRegistry.INSTANCE.method_14491(MaterialDataTest.overlay(shipped, data));
            GenericMachineRegistry.INSTANCE.method_14491(MaterialDataTest.overlay(shipped, data));
            class_2338 push = line("gas_network_node", "copper_pipe_gas_small_pipe", 3, true);
            // All 100 units of the test gas are accepted into the furnace's new tank.
            assertEquals(100, machine(SOURCE).insertMaterialFromDynamicLogistics(class_2350.field_11034, "gas", gas, 100, false));
            this.g.tick(60);
            assertEquals(0, machine(SOURCE).extractMaterialForDynamicLogistics(class_2350.field_11034, "gas", null, 1000, true).amount());
            // After sixty ticks the furnace holds no gas and the injector holds exactly the 100
            // units of test_gas.
            assertEquals(new GenericMachineBlockEntity.MaterialTransferSnapshot(gas, 100),
                    machine(push.method_10069(1, 0, 0)).extractMaterialForDynamicLogistics(class_2350.field_11039, "gas", null, 1000, true));
        } finally {
            // Runs even when an assertion fails, so later tests never see the test-only gas or
            // tanks.
            GenericMachineRegistry.INSTANCE.method_14491(shipped);
            NltstMaterialRegistry.INSTANCE.method_14491(shipped);
        }
    }

    @Test
    void aLonePipePlacedOrRemovedBetweenTwoNodesIsNoticed() {
        game();
        class_2338 push = line("item_network_node", "iron_pipe_item_small_pipe", 1, true);
        // With the only pipe gone there is no route; five ticks let the network settle on that.
        this.g.breakBlock(FIRST_PIPE);
        this.g.tick(5);
        // A stone block beside the gap lets the pipe be placed by using the item, as a player
        // would.
        this.g.set(FIRST_PIPE.method_10074(), class_2246.field_10340.method_9564());
        this.g.hold(new class_1799(class_7923.field_41178.method_10223(new class_2960("nltst", "iron_pipe_item_small_pipe")), 1));
        this.g.useOn(FIRST_PIPE.method_10074());
        this.g.tick(30);
        // The new pipe is noticed and all eight ingots arrive.
        assertEquals(8, delivered(push));

        // After the pipe is broken again, eight fresh ingots must stay put: the injector still
        // holds only the first eight.
        this.g.breakBlock(FIRST_PIPE);
        machine(SOURCE).method_5447(1, new class_1799(iron(), 8));
        this.g.tick(30);
        assertEquals(8, delivered(push));
    }

    @Test
    void aPartlyTakenPacketKeepsOnlyWhatIsLeft() {
        game();
        class_2338 push = line("item_network_node", "iron_pipe_item_small_pipe", 3, true);
        GenericMachineBlockEntity target = machine(push.method_10069(1, 0, 0));
        // 58 already in the slot leave room for only 6 of an 8-item packet, so the slot fills to
        // 64 and 2 stay in the packet.
        target.method_5447(0, new class_1799(iron(), 58));
        this.g.tick(30);
        assertEquals(64, delivered(push));
        // Room again: only the 2 of the 8 that did not fit are still on their way.
        target.method_5434(0, 64);
        this.g.tick(30);
        assertEquals(2, delivered(push));
    }

    @Test
    void itemsReachALaterPushFaceWhenAnEarlierOneHasNoContainer() {
        game();
        class_2338 push = line("item_network_node", "iron_pipe_item_small_pipe", 3, true);
        // The north face is also set to push but has no container, so the node must carry on to
        // the east face.
        node(push).setFaceMode(class_2350.field_11043, DynamicLogisticsFaceMode.PUSH);
        this.g.tick(30);
        assertEquals(8, delivered(push));
    }

    @Test
    void theLogisticsAnalyzerPrintsTheComponentSummaryInChat() {
        game();
        line("item_network_node", "iron_pipe_item_small_pipe", 3, true);
        this.g.hold(new class_1799(Nltst.DYNAMIC_LOGISTICS_ANALYZER, 1));
        this.g.useOn(FIRST_PIPE);
        String summary = this.g.lastMessage();
        assertTrue(summary.startsWith("DL "));
        // Only the fixed prefix and the tail are checked, so the text between them may vary.
        assertTrue(summary.endsWith(" item filter=minecraft:iron_ingot rate=16 latency=5 packets=0"));

        // A plain stone block is not part of any network, so the analyzer replies with a different
        // message ending in that block's position.
        this.g.set(FIRST_PIPE.method_10084(), class_2246.field_10340.method_9564());
        this.g.useOn(FIRST_PIPE.method_10084());
        assertFalse(this.g.lastMessage().startsWith("DL "));
        assertTrue(this.g.lastMessage().endsWith(FIRST_PIPE.method_10084().method_23854()));
    }

    /** A plain fluid tank, as another mod's tank block would offer it through Fabric's FluidStorage. */
    static final class Tank implements Storage<FluidVariant>, StorageView<FluidVariant> {
        /**
         * Package-private so the tests read the tank's state directly.
         */
        FluidVariant fluid;
        long amount;

        Tank(FluidVariant fluid, long amount) {
            this.fluid = fluid;
            this.amount = amount;
        }

        /**
         * Registers a callback on the transaction that puts back the fluid and amount seen before
         * the change.
         */
        private void keepForRollback(TransactionContext transaction) {
            FluidVariant oldFluid = this.fluid;
            long oldAmount = this.amount;
            transaction.addCloseCallback(() -> {
                this.fluid = oldFluid;
                this.amount = oldAmount;
            });
        }

        @Override
        public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            // Accepts only when empty or holding the same fluid; there is no capacity, so the full
            // amount offered is always taken.
            if (!this.fluid.isBlank() && !this.fluid.equals(resource)) {
                return 0L;
            }
            keepForRollback(transaction);
            this.fluid = resource;
            this.amount += maxAmount;
            return maxAmount;
        }

        @Override
        public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            // A different fluid moves nothing; otherwise no more than is held, so the amount never
            // goes below zero.
            long moved = this.fluid.equals(resource) ? Math.min(maxAmount, this.amount) : 0L;
            keepForRollback(transaction);
            this.amount -= moved;
            return moved;
        }

        @Override
        public Iterator<StorageView<FluidVariant>> iterator() {
            // The tank is its own single view.
            return List.<StorageView<FluidVariant>>of(this).iterator();
        }

        @Override
        public FluidVariant getResource() {
            return this.fluid;
        }

        @Override
        public long getAmount() {
            return this.amount;
        }
    }
}
