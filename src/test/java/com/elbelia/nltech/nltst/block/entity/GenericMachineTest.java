/*
 * Drives data-driven generic machines through a TestGame and covers these cases: placing and
 * facing a machine, and opening a layout whose slots and text come from the machine definition. It
 * sends setting values and button actions from the screen back to the server, and clears a latched
 * grade fault with a sneak-use. It moves fluids between a held container and a tank, and checks
 * energy use and held payloads. Finally it gates a process on an adjacent block by loading an
 * edited machine definition through a wrapping resource manager. Most tests place their machine at
 * POS.
 */
package com.elbelia.nltech.nltst.block.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;
import com.elbelia.nltech.nltst.screen.GenericMachineScreen;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2741;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_364;
import net.minecraft.class_3919;
import net.minecraft.class_4185;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class GenericMachineTest {
    /**
     * Two blocks along z from the player's start at 0, 64, 0.
     */
    private static final class_2338 POS = new class_2338(0, 64, 2);
    /**
     * JUnit creates a new instance for each test method, so every test gets its own server, world
     * and player.
     */
    private final TestGame game = new TestGame();

    private static class_2248 block(String id) {
        return class_7923.field_41175.method_10223(new class_2960("nltst", id));
    }

    private GenericMachineBlockEntity place(String id) {
        this.game.set(POS, block(id).method_9564());
        // The cast fails if the entity at POS is not a GenericMachineBlockEntity.
        return (GenericMachineBlockEntity) this.game.world.method_8321(POS);
    }

    private static class_1799 bucketOf(String material) {
        // Builds a new bucket stack of the named material on each call.
        return NltstMaterialRegistry.createFilledContainer(new class_2960("nltst", material), NltstMaterialRegistry.ManifestationType.BUCKET);
    }

    private <T extends class_339> T widget(Class<T> type) {
        for (class_364 child : this.game.client.field_1755.children())
            if (type.isInstance(child))
                return type.cast(child);
        // Fails the test when the open screen has no child of the requested widget type.
        throw new AssertionError("no " + type.getSimpleName() + " on the screen");
    }

    private void click(class_339 widget) {
        // Adds one to both of the widget's coordinate values so the click lands inside it.
        this.game.client.field_1755.method_25402(widget.method_46426() + 1, widget.method_46427() + 1, 0);
    }

    @Test
    void theShellIsPlacedFacingThePlayerAndOpensItsLayout() {
        class_2338 ground = POS.method_10074();
        this.game.set(ground, class_2246.field_10340.method_9564());
        // Using the held block on the top of the ground places it at POS; with a yaw of 90 the
        // placed shell must face field_11034.
        this.game.player.method_36456(90.0F);
        this.game.hold(new class_1799(block("dynamic_coal_generator")));
        this.game.useOn(ground);
        assertEquals(class_2350.field_11034, this.game.world.method_8320(POS).method_11654(class_2741.field_12481));
        // Placing uses up the single item held.
        assertTrue(this.game.held().method_7960());

        this.game.useOn(POS);
        GenericMachineScreenHandler handler = assertInstanceOf(GenericMachineScreenHandler.class, this.game.player.field_7512);
        assertEquals("dynamic_coal_generator", handler.getLayoutName());
        assertEquals(83, handler.field_7761.get(0).field_7873);
        // Slot 0's two position values, 83 and 60, come from the generator's layout.
        assertEquals(60, handler.field_7761.get(0).field_7872);
        assertInstanceOf(GenericMachineScreen.class, this.game.client.field_1755);
        // The client's handler gets the same layout name through the opening data.
        assertEquals("dynamic_coal_generator", ((GenericMachineScreenHandler) this.game.client.field_1724.field_7512).getLayoutName());
        assertTrue(this.game.render().contains("10000"));
    }

    @Test
    void theSettingFieldSendsTheDemandToTheMachine() {
        GenericMachineBlockEntity sink = place("de_sink");
        this.game.useOn(POS);
        class_342 field = widget(class_342.class);
        // The sink's demand field starts at 10, the same demand the energy test below relies on.
        assertEquals("10", field.method_1882());

        click(field);
        this.game.client.field_1755.method_25400('5', 0);
        assertEquals("100", field.method_1882());
        // Typing 5 into the focused field turns 10 into 100, and the value reaches the block
        // entity with no tick in between.
        assertEquals(100, sink.getPrimarySettingValue());
        field.method_1852("42");
        // Setting the text directly sends the new value as well.
        assertEquals(42, sink.getPrimarySettingValue());
        this.game.tick(1);
        // One tick is enough for the synced client handler to show 42.
        assertEquals(42, ((GenericMachineScreenHandler) this.game.client.field_1724.field_7512).getPrimarySettingValue());

        // From further than 8 blocks the packet is ignored, and an unknown setting id is refused.
        this.game.player.method_5814(0.5, 64, 30.5);
        class_2540 buf = PacketByteBufs.create();
        buf.method_10807(POS);
        buf.method_10814("demand");
        buf.method_10804(7);
        ClientPlayNetworking.send(Nltst.UPDATE_GENERIC_MACHINE_SETTING, buf);
        // At z 30.5 the player is 28 blocks from POS, beyond the 8-block limit, so the demand of 7
        // is dropped and 42 stays.
        assertEquals(42, sink.getPrimarySettingValue());
        // Called directly, an unknown setting id returns false and changes nothing.
        assertFalse(sink.updateIntegerSetting("speed", 7));
    }

    @Test
    void aLayoutButtonSendsItsActionToTheOpenHandler() {
        List<String> actions = new ArrayList<>();
        // Reuses the box layout, so its single button is the cooling one.
        GenericMachineScreenHandler.OpeningData opening = new GenericMachineScreenHandler.OpeningData(POS, "heat_proof_iron_box", 3, List.of("input", "input", "output"), 0, 0, -1, false);
        this.game.player.method_17355(new ExtendedScreenHandlerFactory() {
            @Override
            public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
                opening.write(buf);
            }

            @Override
            public class_2561 method_5476() {
                return class_2561.method_43470("box");
            }

            @Override
            public class_1703 createMenu(int syncId, class_1661 inventory, class_1657 player) {
                // The handler is built straight from the opening data, with a 3-slot inventory, a
                // 17-value delegate and a callback that records each action, so no machine block
                // is needed.
                return new GenericMachineScreenHandler(syncId, inventory, new class_1277(3), new class_3919(17), opening, (p, action) -> actions.add(action));
            }
        });
        click(widget(class_4185.class));
        // One click sends toggle_cooling exactly once.
        assertEquals(List.of("toggle_cooling"), actions);
    }

    @Test
    void sneakUseClearsALatchedGradeFault() {
        GenericMachineBlockEntity generator = place("dynamic_coal_generator");
        class_2487 saved = generator.method_38244();
        saved.method_10556("GradeJammed", true);
        // The fault is latched by writing GradeJammed into the saved data and loading it back, as
        // a saved world would.
        generator.method_11014(saved);
        generator.method_5447(0, new class_1799(class_1802.field_8713));
        this.game.tick(5);
        // With the fault latched, the generator makes no energy in 5 ticks even with an item in
        // slot 0.
        assertEquals(0, generator.getMachineGuiEnergyStored());

        this.game.player.method_5660(true);
        this.game.useOn(POS);
        assertFalse(generator.hasLatchedGradeFault());
        assertTrue(this.game.player.messages.get(this.game.player.messages.size() - 1).overlay());
        // A sneak-use on a latched fault clears it, reports on the overlay line and opens no menu.
        assertNull(this.game.player.field_7512);
        this.game.tick(5);
        // Once the fault is cleared, the same input yields energy within 5 ticks.
        assertTrue(generator.getMachineGuiEnergyStored() > 0);

        // With nothing latched, a sneak-use opens the machine.
        this.game.useOn(POS);
        // The player is still sneaking here, which shows that a sneak-use with nothing latched
        // opens the menu.
        assertInstanceOf(GenericMachineScreenHandler.class, this.game.player.field_7512);
    }

    @Test
    void aContainerInHandEmptiesIntoOrFillsFromATank() {
        GenericMachineBlockEntity injector = place("basic_fuel_injector");
        this.game.hold(bucketOf("rocket_fuel"));
        this.game.useOn(POS);
        assertTrue(this.game.held().method_31574(class_1802.field_8550));
        assertEquals(1000L, injector.getMaterialTankSnapshots().get(0).amount());
        // Emptying the bucket moves 1000 into tank 0, leaves the emptied bucket in hand and opens
        // no menu.
        assertNull(this.game.player.field_7512);

        this.game.useOn(POS);
        assertTrue(class_1799.method_31577(bucketOf("rocket_fuel"), this.game.held()));
        // A second use with the emptied bucket fills it back from the tank, taking the tank to 0.
        assertEquals(0L, injector.getMaterialTankSnapshots().get(0).amount());

        // The tank takes only rocket fuel: another bucket stays in hand and the menu opens.
        this.game.hold(bucketOf("kerosene_cut"));
        this.game.useOn(POS);
        assertEquals(0L, injector.getMaterialTankSnapshots().get(0).amount());
        assertTrue(class_1799.method_31577(bucketOf("kerosene_cut"), this.game.held()));
        assertInstanceOf(GenericMachineScreenHandler.class, this.game.player.field_7512);
        // The refused bucket stays in hand, the use falls through to opening the menu, and the
        // screen reports the empty tank.
        assertTrue(this.game.render().contains("Material: Empty"));
    }

    @Test
    void theSinkConsumesItsDemandAndTheInjectorsHoldWhatTheyAreGiven() {
        GenericMachineBlockEntity sink = place("de_sink");
        class_2487 saved = sink.method_38244();
        saved.method_10562("DynamicEnergy").method_10549("Stored", 100.0);
        sink.method_11014(saved);
        this.game.tick(3);
        // Stored energy is set to 100 through saved data; 3 ticks at a demand of 10 leave 70.
        assertEquals(70, sink.getMachineGuiEnergyStored());
        assertEquals(10, sink.getActivityPerTick());

        GenericMachineBlockEntity payload = place("basic_item_injector");
        assertFalse(payload.hasPayload());
        this.game.useOn(POS);
        this.game.player.method_31548().method_5447(9, new class_1799(class_1802.field_8477));
        this.game.player.field_7512.method_7601(this.game.player, 1);
        this.game.tick(20);
        assertTrue(payload.method_5438(0).method_31574(class_1802.field_8477));
        // After the handler call and 20 ticks, the item sits in the injector's slot 0 and counts
        // as its payload.
        assertTrue(payload.hasPayload());

        GenericMachineBlockEntity fuel = place("basic_fuel_injector");
        assertFalse(fuel.hasFuel());
        this.game.player.method_7346();
        this.game.hold(bucketOf("rocket_fuel"));
        this.game.useOn(POS);
        this.game.tick(20);
        assertTrue(fuel.isMaterialRequirementSatisfied("launch_propellant"));
        // Once the rocket fuel is in the tank, both the launch_propellant requirement and hasFuel
        // report true.
        assertTrue(fuel.hasFuel());
    }

    @Test
    void anAdjacentBlockRequirementLooksInFrontOfTheMachine() throws IOException {
        // A data pack gives the blast furnace a process gated on magma beside its front.
        class_3300 builtin = class_3300.of(class_3264.field_14190);
        class_2960 packageId = new class_2960("nltst", "machines/primitive_blast_furnace/machine.json");
        JsonObject json;
        try (Reader reader = builtin.method_14486(packageId).orElseThrow().method_43039()) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        json.add("material_requirements", JsonParser.parseString("[{\"requirement_id\":\"heat\",\"type\":\"adjacent_block\",\"block\":\"minecraft:magma_block\"}]"));
        // The built-in blast furnace definition gains a heat requirement of type adjacent_block on
        // magma, and its first process is gated on that requirement.
        json.getAsJsonArray("material_processes").get(0).getAsJsonObject().add("requirement_gates", JsonParser.parseString("[\"heat\"]"));
        Path file = Files.createTempFile("machine", ".json");
        Files.writeString(file, json.toString());
        // Serves the edited copy for that one id and defers every other lookup to the built-in
        // manager, both for single resources and for listings.
        class_3300 pack = new class_3300() {
            @Override
            public Optional<class_3298> method_14486(class_2960 id) {
                return id.equals(packageId) ? Optional.of(new class_3298(file)) : builtin.method_14486(id);
            }

            @Override
            public Map<class_2960, class_3298> method_14488(String path, Predicate<class_2960> filter) {
                Map<class_2960, class_3298> found = builtin.method_14488(path, filter);
                found.replace(packageId, new class_3298(file));
                return found;
            }
        };
        try {
            // Reloading the shared registry from the wrapper makes the next placed furnace use the
            // edited definition.
            GenericMachineRegistry.INSTANCE.method_14491(pack);
            GenericMachineBlockEntity furnace = place("primitive_blast_furnace");
            class_2350 front = this.game.world.method_8320(POS).method_11654(class_2741.field_12481);
            furnace.method_5447(0, new class_1799(class_1802.field_33400));
            this.game.set(POS.method_10093(front.method_10153()), class_2246.field_10092.method_9564());
            this.game.tick(120);
            // Magma behind the machine, opposite its facing, does not count: after 120 ticks, slot
            // 1 is still empty.
            assertTrue(furnace.method_5438(1).method_7960());

            this.game.set(POS.method_10093(front), class_2246.field_10092.method_9564());
            this.game.tick(120);
            // Magma in front lets the process run, and its output appears in slot 1 within 120
            // ticks.
            assertTrue(furnace.method_5438(1).method_31574(class_1802.field_8620));
        } finally {
            // The registry is a shared instance, so the built-in definitions are reloaded here
            // even when an assertion fails, keeping the edit out of later tests.
            GenericMachineRegistry.INSTANCE.method_14491(builtin);
            Files.delete(file);
        }
    }
}
