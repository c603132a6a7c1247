/*
 * Checks that starting the mod the way the loader does registers its blocks, items and the generic
 * machine screen handler under the nltst namespace, with the handler of the extended screen
 * handler type.
 */
package com.elbelia.nltech.nltst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerType;
import net.minecraft.class_2960;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void theLoaderPathRegistersBlocksItemsAndTheMachineScreenHandler() {
        // Only the constructor matters: TestGame's static block launches the mod, and the server
        // it builds goes unused.
        new TestGame();
        assertTrue(class_7923.field_41175.method_10250(new class_2960("nltst", "heat_proof_iron_box")));
        assertTrue(class_7923.field_41175.method_10250(new class_2960("nltst", "dynamic_coal_generator")));
        assertTrue(class_7923.field_41178.method_10250(new class_2960("nltst", "crushing_pot")));
        assertTrue(class_7923.field_41178.method_10250(new class_2960("nltst", "iron_ingot")));
        assertInstanceOf(ExtendedScreenHandlerType.class, class_7923.field_41187.method_10223(new class_2960("nltst", "generic_machine")));
        // The registry entry must equal the handler the mod keeps in Nltst.
        assertEquals(Nltst.GENERIC_MACHINE_SCREEN_HANDLER, class_7923.field_41187.method_10223(new class_2960("nltst", "generic_machine")));
    }
}
