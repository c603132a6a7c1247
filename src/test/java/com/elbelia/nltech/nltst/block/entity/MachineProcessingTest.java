/*
 * Drives two machine block entities through a TestGame world at one fixed position. Each test
 * places a machine with place and fills it, either by shift-clicking from the player's inventory
 * through the opened screen handler or by writing its slots directly. It then advances the world
 * with tick and asserts slot contents, stored energy, the lit state and the client handler's
 * progress. JUnit builds a new instance for each test method, so each test gets a fresh game and
 * no world state carries between tests.
 */
package com.elbelia.nltech.nltst.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry.ManifestationType;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class MachineProcessingTest {
    private static final class_2338 POS = new class_2338(0, 64, 2);
    private final TestGame game = new TestGame();

    private GenericMachineBlockEntity place(String id) {
        // Places the default state of the block registered as nltst:id and casts the block entity
        // found there, so the block must carry a GenericMachineBlockEntity.
        this.game.set(POS, class_7923.field_41175.method_10223(new class_2960("nltst", id)).method_9564());
        return (GenericMachineBlockEntity) this.game.world.method_8321(POS);
    }

    /** Opens the machine and shift-clicks a stack from the first inventory row into it. */
    private void shiftClickIn(class_1792 item, int count) {
        this.game.useOn(POS);
        // The cast relies on useOn at POS having just opened the machine's handler as the player's
        // field_7512.
        GenericMachineScreenHandler handler = (GenericMachineScreenHandler) this.game.player.field_7512;
        this.game.player.method_31548().method_5447(9, new class_1799(item, count));
        // Inventory slot 9 is taken as the stack at handler index getMachineSlotCount, the first
        // index after the machine's own slots, so this shift-click moves it into the machine.
        handler.method_7601(this.game.player, handler.getMachineSlotCount());
    }

    private boolean lit() {
        // Reads the class_2741.field_12548 property from the block state at POS, so it follows the
        // world's state and not a field of the block entity.
        return this.game.world.method_8320(POS).method_11654(class_2741.field_12548);
    }

    @Test
    void theCoalGeneratorBurnsCoalIntoStoredDe() {
        GenericMachineBlockEntity generator = place("dynamic_coal_generator");
        shiftClickIn(class_1802.field_8713, 2);
        assertEquals(2, generator.method_5438(0).method_7947());

        // After 51 ticks one item is left and 500 is stored, and after 202 ticks in all 2000 is
        // stored. These figures fit one item per 100 ticks at 10 each, with the first tick spent
        // taking the item. Progress 50 is read from the client player's handler, so the value has
        // to reach the client side.
        this.game.tick(51);
        assertEquals(1, generator.method_5438(0).method_7947());
        assertEquals(500, generator.getMachineGuiEnergyStored());
        assertTrue(lit());
        assertEquals(50, ((GenericMachineScreenHandler) this.game.client.field_1724.field_7512).getProgress());

        this.game.tick(151);
        assertTrue(generator.method_5438(0).method_7960());
        assertEquals(2000, generator.getMachineGuiEnergyStored());
        assertFalse(lit());
    }

    @Test
    void theCoalGeneratorBurnsOnlyItsFuelAndOnlyWithRoomToStore() {
        GenericMachineBlockEntity generator = place("dynamic_coal_generator");
        // An item other than the fuel sits in slot 0 for 20 ticks and must neither be taken nor
        // add energy.
        generator.method_5447(0, new class_1799(class_1802.field_8477));
        this.game.tick(20);
        assertEquals(0, generator.getMachineGuiEnergyStored());
        assertEquals(1, generator.method_5438(0).method_7947());

        // Stored is rewritten to 10000 in the saved DynamicEnergy compound and read back with
        // method_11014. At that level the assertions require the fuel to stay in place and the
        // store not to grow.
        class_2487 saved = generator.method_38244();
        saved.method_10562("DynamicEnergy").method_10549("Stored", 10000.0);
        generator.method_11014(saved);
        generator.method_5447(0, new class_1799(class_1802.field_8713));
        this.game.tick(20);
        assertEquals(1, generator.method_5438(0).method_7947());
        assertEquals(10000, generator.getMachineGuiEnergyStored());
    }

    @Test
    void aGeneratorPlacedWhereAnotherStoodBurnsToo() {
        place("dynamic_coal_generator");
        // One tick lets the first generator run before it is broken. The second one placed at the
        // same POS then gets 100 from 11 ticks, the same rate as a first placement.
        this.game.tick(1);
        this.game.breakBlock(POS);
        GenericMachineBlockEntity generator = place("dynamic_coal_generator");
        generator.method_5447(0, new class_1799(class_1802.field_8713));
        this.game.tick(11);
        assertEquals(100, generator.getMachineGuiEnergyStored());
    }

    @Test
    void theBlastFurnaceTurnsRawIronIntoIngotsOverTime() {
        GenericMachineBlockEntity furnace = place("primitive_blast_furnace");
        shiftClickIn(class_1802.field_33400, 2);
        assertEquals(2, furnace.method_5438(0).method_7947());
        assertTrue(furnace.method_5438(1).method_7960());

        // As with the generator, one of two items is taken within the first 51 ticks and progress
        // reads 50. Nothing reaches slot 1 before its 100 ticks pass, and 202 ticks give two
        // outputs.
        this.game.tick(51);
        assertEquals(1, furnace.method_5438(0).method_7947());
        assertTrue(furnace.method_5438(1).method_7960());
        assertEquals(50, ((GenericMachineScreenHandler) this.game.client.field_1724.field_7512).getProgress());

        this.game.tick(151);
        assertTrue(furnace.method_5438(0).method_7960());
        assertTrue(furnace.method_5438(1).method_31574(class_1802.field_8620));
        assertEquals(2, furnace.method_5438(1).method_7947());

        // Ingots shift-clicked in never join the ingots in the output slot.
        shiftClickIn(class_1802.field_8620, 3);
        assertEquals(2, furnace.method_5438(1).method_7947());
    }

    @Test
    void theBlastFurnaceSmeltsIronOreIntoTheIngotItsMaterialResolves() {
        NltstMaterialRegistry.CompiledMaterial iron = NltstMaterialRegistry.require(new class_2960("nltst", "iron"));
        GenericMachineBlockEntity furnace = place("primitive_blast_furnace");
        shiftClickIn(iron.manifestation(iron.firstOreManifestationType()).content().item(), 1);
        assertEquals(1, furnace.method_5438(0).method_7947());

        // 101 ticks cover the tick that takes the ore plus one 100-tick process.
        this.game.tick(101);
        assertTrue(furnace.method_5438(0).method_7960());
        assertTrue(furnace.method_5438(1).method_31574(iron.manifestation(ManifestationType.INGOT).content().item()));
    }

    @Test
    void theBlastFurnaceWaitsForItsInputAndForRoomInItsOutput() {
        GenericMachineBlockEntity furnace = place("primitive_blast_furnace");
        // Slot 0 first holds an item the furnace does not process, and 120 ticks, more than one
        // full process, must leave the output empty.
        furnace.method_5447(0, new class_1799(class_1802.field_8713));
        this.game.tick(120);
        assertTrue(furnace.method_5438(1).method_7960());

        furnace.method_5447(0, new class_1799(class_1802.field_33400));
        // The input is now valid but slot 1 holds a different item, so no output can be placed and
        // the input count stays at 1.
        furnace.method_5447(1, new class_1799(class_1802.field_8477));
        this.game.tick(120);
        assertEquals(1, furnace.method_5438(0).method_7947());
        assertTrue(furnace.method_5438(1).method_31574(class_1802.field_8477));
    }
}
