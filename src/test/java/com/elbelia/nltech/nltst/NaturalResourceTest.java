package com.elbelia.nltech.nltst;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class NaturalResourceTest {
    private final TestGame game = new TestGame();

    /**
     * A knife on the trunk of a natural spruce (one in four is "damaged") gives one resin per use
     * and one knife damage, until the tree's 2 to 4 resin are spent. The tree's state is saved
     * with the world: after a save and unload the spent tree still gives nothing.
     */
    @Test
    void aKnifeOnANaturalSpruceTrunkGivesResinSavedPerWorld() {
        class_2338 trunk = findResinTree();
        while (use(trunk).equals("message.nltst.resin.collected"))
            ;
        int resin = count(Nltst.RESIN);
        assertTrue(resin >= 2 && resin <= 4, "resin " + resin);
        assertEquals(resin, this.game.held().method_7919());
        assertEquals("message.nltst.resin.tree_not_damaged", lastKey());

        this.game.world.method_17983().method_125();
        this.game.world.method_17983().unloadAll();
        assertEquals("message.nltst.resin.tree_not_damaged", use(trunk));
        assertEquals(resin, count(Nltst.RESIN));
    }

    /**
     * A knife on other spruce wood gets the spruce-only hint; a tree a player has touched (one leaf
     * broken) gives no more resin; anything but a knife leaves the trunk alone.
     */
    @Test
    void aKnifeOffANaturalTrunkGivesNoResin() {
        class_2338 wood = new class_2338(-5, 64, -5);
        this.game.set(wood, class_2246.field_10155.method_9564());
        this.game.hold(new class_1799(item("nltst:iron_knife")));
        assertEquals(class_1269.field_5814, this.game.useOn(wood));
        assertEquals("message.nltst.resin.knife_spruce_only", lastKey());

        class_2338 trunk = findResinTree();
        this.game.breakBlock(trunk.method_10069(0, 5, 0));
        assertEquals("message.nltst.resin.tree_not_damaged", use(trunk));
        int messages = this.game.player.messages.size();
        this.game.hold(new class_1799(class_1802.field_8620));
        assertEquals(class_1269.field_5811, this.game.useOn(trunk.method_10069(0, 1, 0)));
        assertEquals(messages, this.game.player.messages.size());
        assertEquals(1, count(Nltst.RESIN));
    }

    /**
     * Breaking a natural ore block sends the one-time intro, and a high or ultra grade its own
     * one-time notice per material; breaking the same grade again sends nothing new.
     */
    @Test
    void breakingANaturalResourceBlockSendsTheIntroAndGradeNotices() {
        assertEquals(List.of("message.nltst.resource_contact.title", "message.nltst.resource_contact.body", "message.nltst.resource_contact.grade.high"),
                breakOre("high_grade_iron_ore", 1));
        assertEquals(List.of(), breakOre("deepslate_high_grade_iron_ore", 2));
        assertEquals(List.of("message.nltst.resource_contact.grade.ultra"), breakOre("ultra_grade_iron_ore", 3));
        assertEquals(List.of(), breakOre("low_grade_iron_ore", 4));
    }

    /** Holding a natural resource (a low grade ore) sends the intro once at the next inventory scan; an ingot sends nothing. */
    @Test
    void holdingANaturalResourceSendsTheIntroOnce() {
        this.game.hold(new class_1799(class_1802.field_8620));
        this.game.tick(20);
        assertEquals(List.of(), keys(0));
        this.game.player.method_31548().method_7394(new class_1799(item("nltst:low_grade_iron_ore")));
        this.game.tick(20);
        this.game.tick(20);
        assertEquals(List.of("message.nltst.resource_contact.title", "message.nltst.resource_contact.body"), keys(0));
    }

    private List<String> breakOre(String ore, int x) {
        class_2338 pos = new class_2338(x, 70, 8);
        int before = this.game.player.messages.size();
        this.game.set(pos, class_7923.field_41175.method_10223(new class_2960("nltst", ore)).method_9564());
        assertTrue(this.game.breakBlock(pos));
        return keys(before);
    }

    /**
     * Builds natural spruces (five logs on dirt, nine leaves over the top) ten blocks apart until
     * the knife takes resin from one, and returns that trunk's base. The knife stays in hand.
     */
    private class_2338 findResinTree() {
        this.game.hold(new class_1799(item("nltst:iron_knife")));
        for (int x = 16; x < 416; x += 10) {
            class_2338 root = new class_2338(x, 64, 16);
            this.game.set(root.method_10074(), class_2246.field_10566.method_9564());
            for (int y = 0; y < 5; y++)
                this.game.set(root.method_10069(0, y, 0), class_2246.field_10037.method_9564());
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    this.game.set(root.method_10069(dx, 5, dz), class_2246.field_9988.method_9564());
            if (use(root).equals("message.nltst.resin.collected"))
                return root;
        }
        throw new AssertionError("no damaged spruce");
    }

    private String use(class_2338 pos) {
        this.game.useOn(pos);
        return lastKey();
    }

    private String lastKey() {
        return keys(this.game.player.messages.size() - 1).get(0);
    }

    private List<String> keys(int from) {
        return this.game.player.messages.subList(from, this.game.player.messages.size()).stream().map(message -> ((class_5250) message.text()).getKey()).toList();
    }

    private int count(class_1792 item) {
        int count = 0;
        for (int slot = 0; slot < this.game.player.method_31548().method_5439(); slot++)
            if (this.game.player.method_31548().method_5438(slot).method_31574(item))
                count += this.game.player.method_31548().method_5438(slot).method_7947();
        return count;
    }

    private static class_1792 item(String id) {
        return class_7923.field_41178.method_10223(new class_2960(id));
    }
}
