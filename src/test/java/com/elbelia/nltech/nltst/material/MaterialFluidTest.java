/*
 * Tests how material fluids behave in a live test game, using one crude-oil material and one fuel
 * material. Bucket tests place a solid block at a fixed floor position, then use a held bucket on
 * it and check the block placed above. The fluid test puts the player inside the fluid and ticks
 * the world. It then overlays a hotter copy of the shipped material data in a temporary directory,
 * reloads the registry, and finally restores the shipped data. Each test method gets its own game
 * and floor, so no world state carries over between tests.
 */
package com.elbelia.nltech.nltst.material;

import static com.elbelia.nltech.nltst.material.MaterialDataTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.TestGame;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import net.minecraft.class_1269;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2404;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MaterialFluidTest {
    /**
     * A fresh game per test instance. JUnit creates one instance per test method by default, so
     * blocks placed in one test never reach another.
     */
    private final TestGame game = new TestGame();
    /**
     * The block whose space above, at (3, 64, 3), is where the bucket should pour.
     */
    private final class_2338 floor = new class_2338(3, 63, 3);

    /**
     * JUnit creates this directory per test. It is the root of the data overlay, so the hot
     * material file never touches shipped resources.
     */
    @TempDir
    Path dataRoot;

    /** A crude oil bucket used on the floor fills the space above it and leaves an empty bucket. */
    @Test
    void aMaterialBucketPlacesItsFluid() {
        // The bucket needs a solid target block to be used on.
        this.game.set(this.floor, class_2246.field_10340.method_9564());
        this.game.hold(new class_1799(NltstMaterialRegistry.getBucketItem(id("light_crude_oil"))));
        assertEquals(class_1269.field_21466, this.game.useOn(this.floor));
        class_2404 fluidBlock = NltstMaterialRegistry.getRegisteredContent(id("light_crude_oil")).fluidBlock();
        // The fluid must be the material's own registered fluid block, found in the block directly
        // above the floor.
        assertSame(fluidBlock, this.game.world.method_8320(this.floor.method_10084()).method_26204());
        assertTrue(this.game.held().method_31574(class_1802.field_8550));
    }

    /** Rocket fuel has no world fluid, and a full space above the floor leaves nowhere to pour. */
    @Test
    void aBucketWithoutAPlaceableFluidOrRoomPlacesNothing() {
        this.game.set(this.floor, class_2246.field_10340.method_9564());
        this.game.hold(new class_1799(NltstMaterialRegistry.getBucketItem(id("rocket_fuel"))));
        // A material with no world fluid gives a different use result from a successful pour, and
        // nothing is placed.
        assertEquals(class_1269.field_5811, this.game.useOn(this.floor));
        // Fills the space above the floor, so the next bucket has nowhere to pour.
        this.game.set(this.floor.method_10084(), class_2246.field_10340.method_9564());
        this.game.hold(new class_1799(NltstMaterialRegistry.getBucketItem(id("light_crude_oil"))));
        assertEquals(class_1269.field_5814, this.game.useOn(this.floor));
        assertSame(class_2246.field_10340, this.game.world.method_8320(this.floor.method_10084()).method_26204());
        // The block two above the floor is also checked, so a pour pushed one block higher would
        // fail the test.
        assertSame(class_2246.field_10124, this.game.world.method_8320(this.floor.method_10084().method_10084()).method_26204());
    }

    /**
     * A player standing in crude oil (medium viscosity, 295 K) is slowed by the medium drag on each
     * world tick and not burned. The same fluid made hot by a data reload (700 K) burns and hurts.
     */
    @Test
    void anEntityInAMaterialFluidIsSlowedAndBurnedWhenHot() throws IOException {
        class_2404 fluidBlock = NltstMaterialRegistry.getRegisteredContent(id("light_crude_oil")).fluidBlock();
        this.game.set(this.game.player.method_24515(), fluidBlock.method_9564());
        // Twenty ticks give the per-tick drag and any burning time to apply.
        this.game.tick(20);
        // Medium drag slows horizontal movement (0.84) more than vertical movement (0.90).
        assertEquals(new class_243(0.84, 0.90, 0.84), this.game.player.getMovementMultiplier());
        assertEquals(0, this.game.player.method_20802());
        assertEquals(20.0F, this.game.player.method_6032());

        Path material = this.dataRoot.resolve("nltst/materials/light_crude_oil/material.json");
        Files.createDirectories(material.getParent());
        try (var shipped = this.game.server.method_34864().method_14486(id("materials/light_crude_oil/material.json")).orElseThrow().method_43039()) {
            // Inserts a thermal entry right after the first brace, so a file starting {"a": 1
            // becomes {"thermal": {"temperature": 700},"a": 1. All other fields stay as shipped.
            Files.writeString(material, shipped.lines().collect(Collectors.joining("\n")).replaceFirst("\\{", "{\"thermal\": {\"temperature\": 700},"));
        }
        try {
            // Reloads the registry from server resources with the temp directory laid over them,
            // so the edited file replaces the shipped one.
            NltstMaterialRegistry.INSTANCE.method_14491(MaterialDataTest.overlay(this.game.server.method_34864(), this.dataRoot));
            this.game.tick(20);
            assertTrue(this.game.player.method_20802() > 0);
            assertTrue(this.game.player.method_6032() < 20.0F);
        } finally {
            // Runs even when an assertion fails, so the hot material never outlives this test.
            this.game.server.reloadResources();
        }
        // After the restoring reload, the material is back at its shipped 295 K.
        assertEquals(295, NltstMaterialRegistry.require(id("light_crude_oil")).thermal().temperature());
    }
}
