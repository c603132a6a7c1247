/*
 * Confirms that each planet dimension's server world uses NltstPlanetChunkGenerator and stores the
 * blocks that generator produces. assertColumn is run once per planet with a sample column and the
 * blocks expected at its surface, just below it and at the floor. Beyond that column it checks the
 * whole 16 by 16 chunk containing it for heightmap consistency.
 */
package com.elbelia.nltech.nltst.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.world.moon.MoonBlocks;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_4966;
import net.minecraft.class_5321;
import net.minecraft.class_7138;
import org.junit.jupiter.api.Test;

class PlanetDimensionTest {
    /**
     * The server creates each planet world from its dimension file (generator decoded through
     * NltstPlanetChunkGenerator.CODEC); the first access to a chunk fills it through
     * populateNoise. One column is checked block by block against the generator's own one-column
     * rebuild, then its surface block, the block under it and the floor; the heightmaps written with the chunk must
     * match its blocks in every column.
     */
    @Test
    void eachPlanetWorldGeneratesItsTerrainThroughThePlanetGenerator() {
        TestGame game = new TestGame();
        assertColumn(game, NltstWorldgenBootstrap.MOON_WORLD_KEY, 3, 5, MoonBlocks.MOON_SAND, MoonBlocks.MOON_ROCK, MoonBlocks.MOON_ROCK);
        assertColumn(game, NltstWorldgenBootstrap.TEST_WORLD_KEY, 224, 25, class_2246.field_22091, class_2246.field_22091, class_2246.field_23869);
    }

    /**
     * The world for key must exist and use the planet generator; the definition found by
     * generator.planetId() must match the key's id, minY and world height.
     */
    private static void assertColumn(TestGame game, class_5321<class_1937> key, int x, int z, class_2248 surface, class_2248 below, class_2248 deep) {
        class_3218 world = game.server.method_3847(key);
        NltstPlanetChunkGenerator generator = assertInstanceOf(NltstPlanetChunkGenerator.class, world.getGenerator());
        NltstPlanetDefinition planet = NltstPlanetRegistry.get(generator.planetId());
        assertEquals(key.method_29177(), planet.id());
        assertEquals(planet.minY(), world.method_31607());
        assertEquals(planet.worldHeight(), world.method_31605());

        // method_26261 builds one column from the generator, given an object made from
        // world.method_8412(); assertSame needs the identical state instance at every y.
        class_4966 expected = generator.method_26261(x, z, world, new class_7138(world.method_8412()));
        for (int y = world.method_31607(); y < world.method_31600(); y++) {
            assertSame(expected.method_32892(y), world.method_8320(new class_2338(x, y, z)), "y=" + y);
        }
        // One less than the heightmap value is the topmost block, as the chunk-wide loop below
        // also checks.
        int surfaceY = world.method_8624(class_2902.class_2903.field_13200, x, z) - 1;
        assertSame(surface, world.method_8320(new class_2338(x, surfaceY, z)).method_26204());
        assertSame(below, world.method_8320(new class_2338(x, surfaceY - 1, z)).method_26204());
        assertSame(deep, world.method_8320(new class_2338(x, planet.minY(), z)).method_26204());

        // Clearing the low four bits gives the chunk's minimum x and z; x 224 stays 224 and z 25
        // becomes 16.
        int chunkX = x & ~15;
        int chunkZ = z & ~15;
        // The low four bits of column step x and the high four step z, so column 17 is offset (1,
        // 1) within the chunk.
        for (int column = 0; column < 256; column++) {
            int cx = chunkX + (column & 15);
            int cz = chunkZ + (column >> 4);
            // In every column method_26215 must be false at the heightmap's top block and true one
            // above it.
            int top = world.method_8624(class_2902.class_2903.field_13202, cx, cz) - 1;
            assertFalse(world.method_8320(new class_2338(cx, top, cz)).method_26215(), cx + "," + cz);
            assertTrue(world.method_8320(new class_2338(cx, top + 1, cz)).method_26215(), cx + "," + cz);
        }
    }
}
