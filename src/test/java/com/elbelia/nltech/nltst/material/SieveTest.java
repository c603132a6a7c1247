/*
 * Tests the sieve item end to end through the test game, covering both server and client
 * behaviour. A normal use opens a one-slot screen where crushed ore is shift-moved into the held
 * sieve. A sneak-use with ore loaded starts a timed client minigame. A Space press sends the
 * result, and the outcome is read from inventory counts, the loaded stack and the player's last
 * message key. Timing is controlled by backdating the client's static start time. Key presses are
 * simulated by adding Space to the global pressed-key set for exactly one tick.
 */
package com.elbelia.nltech.nltst.material;

import static com.elbelia.nltech.nltst.material.MaterialDataTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.client.NltstClient;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;
import java.lang.reflect.Field;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2561;
import net.minecraft.class_3675;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SieveTest {
    /**
     * The resolved text of the HUD prompt. Rendered output containing it means the minigame bar is
     * on screen.
     */
    private static final String HUD_PROMPT = class_2561.method_43471("screen.nltst.sieve.minigame.actionbar").getString();
    private final TestGame game = new TestGame();

    /** Right-click with the sieve opens its one-slot screen, which takes crushed ore and nothing else. */
    @Test
    void theSieveOpensItsScreenAndLoadsCrushedOre() {
        this.game.hold(new class_1799(Nltst.SIEVE));
        this.game.player.method_31548().method_7394(crushed(NltstMaterialRegistry.OreGrade.LOW, 3));
        this.game.useItem();
        GenericMachineScreenHandler handler = assertInstanceOf(GenericMachineScreenHandler.class, this.game.player.field_7512);
        // Slot 0 is the sieve's input, and it must refuse an item that is not crushed ore.
        assertFalse(handler.method_7611(0).method_7680(new class_1799(class_1802.field_8620)));
        // The crushed ore's slot index depends on the screen's layout, so the slots are scanned
        // upward from 1 until the ore is found.
        int crushedSlot = 1;
        while (!SieveItem.isCrushedOre(handler.method_7611(crushedSlot).method_7677()))
            crushedSlot++;
        handler.method_7601(this.game.player, crushedSlot);
        // All three crushed ore moved into the sieve, none stayed in the inventory.
        assertEquals(3, SieveItem.getLoadedStack(this.game.held()).method_7947());
        assertTrue(SieveItem.hasLoadedCrushedOre(this.game.held()));
    }

    /**
     * Sneak-use with ultra crushed ore loaded starts the minigame: the client draws the HUD bar, and
     * Space pressed 4.5 s in (step 45, the green zone) sends the finish packet; the server sieves
     * one crushed ore into impure dust by its grade ratio (3.0).
     */
    @Test
    void aSpacePressInTheGreenZoneSievesTheOre() throws ReflectiveOperationException {
        class_1799 sieve = new class_1799(Nltst.SIEVE);
        SieveItem.setLoadedStack(sieve, crushed(NltstMaterialRegistry.OreGrade.ULTRA, 2));
        this.game.hold(sieve);
        // Sneaking is what turns the use into a minigame start instead of opening the screen.
        this.game.player.method_5660(true);
        this.game.useItem();
        assertTrue(this.game.render().contains(HUD_PROMPT));

        Field start = NltstClient.class.getDeclaredField("sieveStartTimeMs");
        start.setAccessible(true);
        // Sets the static start time 4500 ms into the past, so the next tick sees 4.5 s elapsed.
        // That is step 45, inside the green zone.
        start.setLong(null, System.currentTimeMillis() - 4500L);
        pressSpace();
        // One ultra crushed ore at ratio 3.0 gives 1 x 3.0 = 3 impure dust.
        assertEquals(3, count(this.game.player, class_7923.field_41178.method_10223(id("iron_impure_dust"))));
        // Only one of the two loaded crushed ore is used per successful sieve.
        assertEquals(1, SieveItem.getLoadedStack(this.game.held()).method_7947());
        assertEquals("message.nltst.sieve.success", lastKey(this.game.player));
        // The HUD bar is gone once the finish is handled.
        assertFalse(this.game.render().contains(HUD_PROMPT));
    }

    /** Space pressed at once (step 0) misses the zones: nothing is sieved. Sneak-use with an empty sieve just opens its screen. */
    @Test
    void aMissOrAnEmptySieveSievesNothing() {
        class_1799 sieve = new class_1799(Nltst.SIEVE);
        SieveItem.setLoadedStack(sieve, crushed(NltstMaterialRegistry.OreGrade.HIGH, 2));
        this.game.hold(sieve);
        this.game.player.method_5660(true);
        this.game.useItem();
        // With no backdating, the press lands at step 0, outside every zone.
        pressSpace();
        assertEquals("message.nltst.sieve.retry", lastKey(this.game.player));
        assertEquals(2, SieveItem.getLoadedStack(this.game.held()).method_7947());

        // The player is still sneaking from the step above, so the next use is a sneak-use with an
        // empty sieve.
        this.game.hold(new class_1799(Nltst.SIEVE));
        this.game.useItem();
        assertInstanceOf(GenericMachineScreenHandler.class, this.game.player.field_7512);
        assertFalse(this.game.render().contains(HUD_PROMPT));
    }

    /**
     * Holds Space for exactly one client tick. The finally block removes it even if the tick
     * throws, so later ticks never see Space held.
     */
    private void pressSpace() {
        class_3675.PRESSED_KEYS.add(GLFW.GLFW_KEY_SPACE);
        try {
            this.game.tick(1);
        } finally {
            class_3675.PRESSED_KEYS.remove(GLFW.GLFW_KEY_SPACE);
        }
    }

    /**
     * Tags an iron crushed stack as stone-hosted at the given grade, using that grade's default
     * output ratio.
     */
    private static class_1799 crushed(NltstMaterialRegistry.OreGrade grade, int count) {
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(id("iron_crushed")), count);
        NltstMaterialRegistry.applyOreProcessingMetadata(stack, new NltstMaterialRegistry.ManifestationReference(id("iron"),
                NltstMaterialRegistry.ManifestationType.CRUSHED, NltstMaterialRegistry.OreHost.STONE, grade, grade.defaultOutputRatio()));
        return stack;
    }

    /**
     * Sums the item over every inventory slot, because the output may be spread over several
     * stacks.
     */
    private static int count(class_1657 player, class_1792 item) {
        int count = 0;
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++)
            if (player.method_31548().method_5438(slot).method_31574(item))
                count += player.method_31548().method_5438(slot).method_7947();
        return count;
    }

    private static String lastKey(class_1657 player) {
        // Reads the translation key of the newest message. It throws if no message has been sent
        // yet.
        return ((class_5250) player.messages.get(player.messages.size() - 1).text()).getKey();
    }
}
