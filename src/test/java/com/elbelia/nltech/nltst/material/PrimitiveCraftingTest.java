package com.elbelia.nltech.nltst.material;

import static com.elbelia.nltech.nltst.material.MaterialDataTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.mixin.CraftingResultSlotMixin;
import com.elbelia.nltech.nltst.screen.GenericMachineScreen;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import net.minecraft.class_1657;
import net.minecraft.class_1715;
import net.minecraft.class_1734;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_3955;
import net.minecraft.class_3956;
import net.minecraft.class_7923;
import net.minecraft.class_8566;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class PrimitiveCraftingTest {
    private final TestGame game = new TestGame();

    /** Three of a kind in one column of the 3x3 grid craft a shard with that kind's uses. */
    @Test
    void threeInAColumnCraftACrushingShard() {
        Map<class_1792, Integer> uses = Map.of(class_1802.field_20412, 5, class_1802.field_20391, 10, class_1802.field_27022, 20,
                class_1802.field_8620, 30, class_1802.field_8695, 30, class_1802.field_8477, 60);
        uses.forEach((ingredient, expected) -> {
            class_1715 grid = grid(1, new class_1799(ingredient), 4, new class_1799(ingredient), 7, new class_1799(ingredient));
            class_1799 shard = craft(grid);
            assertTrue(shard.method_31574(Nltst.CRUSHING_SHARD));
            assertEquals(expected, CrushingShardItem.getRemainingUses(shard));
            assertEquals(expected, CrushingShardItem.getMaxUses(shard));
        });
        class_1799 cobblestone = new class_1799(class_1802.field_20412);
        assertTrue(match(grid(0, cobblestone, 3, cobblestone, 7, cobblestone)).isEmpty());
        assertTrue(match(grid(0, cobblestone, 3, cobblestone, 6, new class_1799(class_1802.field_20391))).isEmpty());
    }

    /** Right-click with the pot opens its one-slot screen; a shard shift-clicked in is socketed in the held pot. */
    @Test
    void thePotOpensItsScreenAndSocketsAShard() {
        this.game.hold(new class_1799(Nltst.CRUSHING_POT));
        this.game.player.method_31548().method_7394(CrushingShardItem.createStack(CrushingShardItem.Kind.IRON));
        this.game.useItem();
        GenericMachineScreenHandler handler = assertInstanceOf(GenericMachineScreenHandler.class, this.game.player.field_7512);
        assertInstanceOf(GenericMachineScreen.class, this.game.client.field_1755);
        assertFalse(handler.method_7611(0).method_7680(new class_1799(class_1802.field_8620)));
        int shardSlot = 1;
        while (!handler.method_7611(shardSlot).method_7677().method_31574(Nltst.CRUSHING_SHARD))
            shardSlot++;
        handler.method_7601(this.game.player, shardSlot);
        assertEquals(CrushingShardItem.Kind.IRON, CrushingShardItem.getKind(CrushingPotItem.getSocketedShard(this.game.held())));
        assertEquals(40, CrushingPotItem.getTotalRemainingUses(this.game.held()));
    }

    /**
     * Ore beside the pot gives crushed ore scaled by the ore's grade ratio (4 very low x 0.25 = 1,
     * 2 ultra x 3.0 = 6), carrying grade and ratio; the pot loses one use per ore. Mixed ores or
     * more ore than the pot has uses give nothing.
     */
    @Test
    void crushingOreInThePotGivesCrushedOreByGradeRatio() {
        class_1799 crushed = craft(grid(0, new class_1799(Nltst.CRUSHING_POT), 1, ore("very_low_grade_iron_ore", 4)));
        assertSame(item("iron_crushed"), crushed.method_7909());
        assertEquals(1, crushed.method_7947());
        assertEquals(0.25, NltstMaterialRegistry.resolveStackManifestation(crushed).outputRatio());
        class_1715 ultra = grid(4, new class_1799(Nltst.CRUSHING_POT), 8, ore("deepslate_ultra_grade_iron_ore", 2));
        crushed = craft(ultra);
        assertEquals(6, crushed.method_7947());
        assertEquals(NltstMaterialRegistry.OreGrade.ULTRA, NltstMaterialRegistry.resolveStackManifestation(crushed).oreGrade());
        assertEquals(8, CrushingPotItem.getBaseRemaining(match(ultra).get().method_8111(ultra).get(4)));

        assertTrue(match(grid(0, new class_1799(Nltst.CRUSHING_POT), 1, ore("low_grade_iron_ore", 1), 2, ore("high_grade_iron_ore", 1))).isEmpty());
        assertTrue(match(grid(0, new class_1799(Nltst.CRUSHING_POT), 1, ore("low_grade_iron_ore", 11))).isEmpty());
    }

    /**
     * Taking the result runs CraftingResultSlotMixin first: a pot batch is consumed whole (every
     * ore gone, the pot worn by all of them) and the slot's own handling is cancelled. Other recipes
     * pass through to the slot, which takes one of each stack.
     */
    @Test
    void takingAPotResultConsumesTheWholeBatch() throws ReflectiveOperationException {
        class_1715 pot = grid(0, new class_1799(Nltst.CRUSHING_POT), 1, ore("high_grade_iron_ore", 5));
        assertTrue(take(pot));
        assertTrue(pot.method_5438(1).method_7960());
        assertEquals(5, CrushingPotItem.getBaseRemaining(pot.method_5438(0)));

        class_1799 cobblestone = new class_1799(class_1802.field_20412, 2);
        class_1715 shard = grid(0, cobblestone.method_7972(), 3, cobblestone.method_7972(), 6, cobblestone.method_7972());
        assertFalse(take(shard));
        assertEquals(1, shard.method_5438(0).method_7947());
        assertEquals(1, shard.method_5438(6).method_7947());
    }

    /** A log cut with the iron knife gives a wooden board; the knife comes back one damage worse, or breaks on its last use. */
    @Test
    void aToolRecipeReturnsTheToolDamagedOrBreaksIt() throws ReflectiveOperationException {
        class_1799 log = new class_1799(class_7923.field_41178.method_10223(new class_2960("spruce_log")));
        class_1799 knife = new class_1799(item("iron_knife"));
        class_1715 grid = grid(0, log.method_7972(), 1, knife);
        assertInstanceOf(MaterialToolCraftingRecipe.class, match(grid).get());
        assertSame(Nltst.WOODEN_BOARD, craft(grid).method_7909());
        assertFalse(take(grid));
        assertTrue(grid.method_5438(0).method_7960());
        assertEquals(1, grid.method_5438(1).method_7919());

        knife.method_7974(59);
        class_1715 lastUse = grid(3, log.method_7972(), 5, knife);
        assertFalse(take(lastUse));
        assertTrue(lastUse.method_5438(5).method_7960());
    }

    private static class_1792 item(String path) {
        return class_7923.field_41178.method_10223(id(path));
    }

    private static class_1799 ore(String path, int count) {
        return new class_1799(item(path), count);
    }

    private static class_1715 grid(Object... slotsAndStacks) {
        class_1715 grid = new class_1715(null, 3, 3);
        for (int i = 0; i < slotsAndStacks.length; i += 2)
            grid.method_5447((Integer) slotsAndStacks[i], ((class_1799) slotsAndStacks[i + 1]).method_7972());
        return grid;
    }

    private Optional<class_3955> match(class_8566 grid) {
        return this.game.world.method_8433().method_8132(class_3956.field_17545, grid, this.game.world);
    }

    private class_1799 craft(class_8566 grid) {
        return match(grid).orElseThrow().method_8116(grid, this.game.world.method_30349());
    }

    /**
     * Takes the result from a crafting result slot over the grid: the mixin's handler runs as its
     * injection at HEAD of class_1734.method_7667 would, then the slot's own method unless
     * cancelled. Returns whether the handler cancelled.
     */
    private boolean take(class_1715 grid) throws ReflectiveOperationException {
        class_1734 slot = new class_1734(this.game.player, grid, null, 0, 0, 0);
        class_1799 result = craft(grid);
        InjectedSlot injected = new InjectedSlot(slot);
        for (String name : new String[] {"field_7868", "field_7870"}) {
            Field target = CraftingResultSlotMixin.class.getDeclaredField(name);
            Field source = class_1734.class.getDeclaredField(name);
            target.setAccessible(true);
            source.setAccessible(true);
            target.set(injected, source.get(slot));
        }
        Method handler = CraftingResultSlotMixin.class.getDeclaredMethod("nltst$consumeCrushingPotBatch", class_1657.class, class_1799.class, CallbackInfo.class);
        handler.setAccessible(true);
        CallbackInfo callback = new CallbackInfo("method_7667", true);
        handler.invoke(injected, this.game.player, result, callback);
        if (!callback.isCancelled())
            slot.method_7667(this.game.player, result);
        return callback.isCancelled();
    }

    /** The mixin's class standing for the slot it is applied to: its shadow method calls the slot's own. */
    private static final class InjectedSlot extends CraftingResultSlotMixin {
        private final class_1734 slot;

        InjectedSlot(class_1734 slot) {
            this.slot = slot;
        }

        @Override
        protected void method_7669(class_1799 stack) {
            try {
                Method onCrafted = class_1734.class.getSuperclass().getDeclaredMethod("method_7669", class_1799.class);
                onCrafted.setAccessible(true);
                onCrafted.invoke(this.slot, stack);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }
}
