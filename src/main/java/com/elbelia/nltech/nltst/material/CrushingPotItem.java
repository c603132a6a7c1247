/*
 * Models a crushing pot whose durability has two parts stored in its NBT. The first is base uses,
 * which read as 10 while the key is absent. The second is an optional socketed shard stack that
 * carries its own uses. getTotalRemainingUses and getMaxTotalUses combine both parts through
 * CrushingShardItem. The crafting recipe calls canCoverUses to check a batch, then applyUses to
 * spend shard uses first and base uses after. Using the item on the server opens a one-slot
 * machine screen that reads and writes the socketed shard of the held pot. The durability bar and
 * tooltip show the combined figures.
 */
package com.elbelia.nltech.nltst.material;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;

import java.util.List;

import net.fabricmc.fabric.api.screenhandler.v1.ExtendedScreenHandlerFactory;
import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3919;

import org.jetbrains.annotations.Nullable;

public class CrushingPotItem extends class_1792 {
    /**
     * Serves both as the starting and full base value and as the base part of getMaxTotalUses.
     */
    public static final int DEFAULT_BASE_USES = 10;

    private static final String BASE_REMAINING_KEY = "BaseRemaining";
    private static final String SOCKETED_SHARD_KEY = "SocketedShard";

    public CrushingPotItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /**
     * Non-pot stacks report 0 so they never contribute uses. A pot without the key is treated as
     * untouched and reports the full 10.
     */
    public static int getBaseRemaining(class_1799 stack) {
        if (!stack.method_31574(Nltst.CRUSHING_POT)) {
            return 0;
        }

        class_2487 nbt = stack.method_7969();
        if (nbt == null || !nbt.method_10545(BASE_REMAINING_KEY)) {
            return DEFAULT_BASE_USES;
        }

        return Math.max(0, nbt.method_10550(BASE_REMAINING_KEY));
    }

    /**
     * At or above the default, the key is removed, so setting 12 reads back as 10. Negative values
     * are stored as 0.
     */
    public static void setBaseRemaining(class_1799 stack, int remainingUses) {
        class_2487 nbt = stack.method_7948();
        if (remainingUses >= DEFAULT_BASE_USES) {
            nbt.method_10551(BASE_REMAINING_KEY);
        } else {
            nbt.method_10569(BASE_REMAINING_KEY, Math.max(0, remainingUses));
        }
        // Removing a key can leave an empty tag, which cleanupNbt then discards.
        cleanupNbt(stack, nbt);
    }

    public static class_1799 getSocketedShard(class_1799 stack) {
        if (!stack.method_31574(Nltst.CRUSHING_POT)) {
            return class_1799.field_8037;
        }

        class_2487 nbt = stack.method_7969();
        // The key must exist with the expected tag type. Otherwise the pot counts as having no
        // shard.
        if (nbt == null || !nbt.method_10573(SOCKETED_SHARD_KEY, 10)) {
            return class_1799.field_8037;
        }

        return class_1799.method_7915(nbt.method_10562(SOCKETED_SHARD_KEY));
    }

    public static void setSocketedShard(class_1799 stack, class_1799 shardStack) {
        class_2487 nbt = stack.method_7948();
        if (shardStack.method_7960()) {
            nbt.method_10551(SOCKETED_SHARD_KEY);
        } else {
            // Only a single-item copy is stored, so socketing from a larger stack records one
            // shard in the pot's data.
            class_1799 singleShard = shardStack.method_7972();
            singleShard.method_7939(1);
            nbt.method_10566(SOCKETED_SHARD_KEY, singleShard.method_7953(new class_2487()));
        }
        cleanupNbt(stack, nbt);
    }

    /**
     * For example, 4 base uses plus a shard with 6 remaining give 10.
     */
    public static int getTotalRemainingUses(class_1799 stack) {
        return getBaseRemaining(stack) + CrushingShardItem.getRemainingUses(getSocketedShard(stack));
    }

    public static int getMaxTotalUses(class_1799 stack) {
        return DEFAULT_BASE_USES + CrushingShardItem.getMaxUses(getSocketedShard(stack));
    }

    /**
     * Requests are clamped at 0, so a zero or negative request is always covered.
     */
    public static boolean canCoverUses(class_1799 stack, int uses) {
        return getTotalRemainingUses(stack) >= Math.max(0, uses);
    }

    /**
     * Works on a copy and returns it; non-pot stacks and non-positive requests come back
     * unchanged. For example, base 10 with a 3-use shard and a cost of 5 removes the shard and
     * leaves base 8. Base 2 with no shard and a cost of 2 returns the empty stack.
     */
    public static class_1799 applyUses(class_1799 stack, int uses) {
        if (!stack.method_31574(Nltst.CRUSHING_POT) || uses <= 0) {
            return stack.method_7972();
        }

        class_1799 result = stack.method_7972();
        int remainingCost = uses;

        // The socketed shard is spent first, the pot's own uses cover the rest.
        class_1799 shard = getSocketedShard(result);
        if (!shard.method_7960()) {
            int shardRemaining = CrushingShardItem.getRemainingUses(shard);
            int shardSpend = Math.min(shardRemaining, remainingCost);
            if (shardSpend > 0) {
                CrushingShardItem.setRemainingUses(shard, shardRemaining - shardSpend);
                remainingCost -= shardSpend;
            }

            // A spent shard is removed from the socket rather than kept at zero uses.
            if (CrushingShardItem.getRemainingUses(shard) <= 0) {
                setSocketedShard(result, class_1799.field_8037);
            } else {
                // The reduced shard must be written back, because its uses are only kept in the
                // pot's data.
                setSocketedShard(result, shard);
            }
        }

        if (remainingCost > 0) {
            setBaseRemaining(result, Math.max(0, getBaseRemaining(result) - remainingCost));
        }

        // With no base uses and no shard, the pot breaks. The recipe's remainder then leaves the
        // pot slot empty.
        if (getBaseRemaining(result) <= 0 && getSocketedShard(result).method_7960()) {
            return class_1799.field_8037;
        }

        return result;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (!world.field_9236 && user instanceof class_3222 serverPlayer) {
            serverPlayer.method_17355(new ExtendedScreenHandlerFactory() {
                @Override
                public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
                    // The client receives these values from this buffer. createMenu builds the
                    // same OpeningData for the server side, so the two must stay identical. The
                    // last index is the selected hotbar slot for the main hand and -1 for the off
                    // hand.
                    new GenericMachineScreenHandler.OpeningData(
                            class_2338.field_10980,
                            "crushing_pot",
                            1,
                            List.of("input"),
                            0,
                            0,
                            hand == class_1268.field_5808 ? player.method_31548().field_7545 : -1,
                            false
                    ).write(buf);
                }

                @Override
                public class_2561 method_5476() {
                    return stack.method_7964();
                }

                @Nullable
                @Override
                public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
                    // The single slot is backed by the held pot itself. Putting a stack in or
                    // taking it out writes straight to the socketed shard.
                    return new GenericMachineScreenHandler(
                            syncId,
                            playerInventory,
                            GenericMachineScreenHandler.createHeldItemInventory(player, hand, new GenericMachineScreenHandler.HeldItemSlotAccess() {
                                @Override
                                public class_1792 expectedItem() {
                                    return Nltst.CRUSHING_POT;
                                }

                                @Override
                                public class_1799 read(class_1799 toolStack) {
                                    return getSocketedShard(toolStack);
                                }

                                @Override
                                public void write(class_1799 toolStack, class_1799 storedStack) {
                                    setSocketedShard(toolStack, storedStack);
                                }

                                @Override
                                public boolean isValid(class_1799 shardStack) {
                                    // Accepts the dedicated shard item or any material stack whose
                                    // manifestation type is a crushing shard.
                                    return shardStack.method_31574(Nltst.CRUSHING_SHARD)
                                            || (NltstMaterialRegistry.resolveStackManifestation(shardStack) != null
                                            && NltstMaterialRegistry.resolveStackManifestation(shardStack).type() == NltstMaterialRegistry.ManifestationType.CRUSHING_SHARD);
                                }

                                @Override
                                public int maxCount() {
                                    // One shard per pot, matching the single-item copy stored by
                                    // setSocketedShard.
                                    return 1;
                                }
                            }),
                            new class_3919(17),
                            new GenericMachineScreenHandler.OpeningData(
                                    class_2338.field_10980,
                                    "crushing_pot",
                                    1,
                                    List.of("input"),
                                    0,
                                    0,
                                    hand == class_1268.field_5808 ? player.method_31548().field_7545 : -1,
                                    false
                            )
                    );
                }
            });
        }
        return class_1271.method_29237(stack, world.method_8608());
    }

    @Override
    public boolean method_31567(class_1799 stack) {
        // The bar shows as soon as any base or shard use has been spent.
        return getTotalRemainingUses(stack) < getMaxTotalUses(stack);
    }

    @Override
    public int method_31569(class_1799 stack) {
        // The maximum is clamped to at least 1 to avoid dividing by zero. For example, 5 of 10
        // remaining gives 13 × 0.5 = 6.5, which rounds to 7.
        int maxUses = Math.max(1, getMaxTotalUses(stack));
        return Math.round(13.0F * getTotalRemainingUses(stack) / maxUses);
    }

    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        // The tooltip shows base uses out of 10, then either a no-shard line or the shard's name
        // and uses, then the combined total.
        tooltip.add(class_2561.method_43469(
                "tooltip.nltst.crushing_pot.base_uses",
                getBaseRemaining(stack),
                DEFAULT_BASE_USES
        ).method_27692(class_124.field_1080));

        class_1799 shard = getSocketedShard(stack);
        if (shard.method_7960()) {
            tooltip.add(class_2561.method_43471("tooltip.nltst.crushing_pot.shard.none").method_27692(class_124.field_1063));
        } else {
            tooltip.add(class_2561.method_43469("tooltip.nltst.crushing_pot.shard.loaded", shard.method_7964())
                .method_27692(class_124.field_1080));
            tooltip.add(class_2561.method_43469(
                    "tooltip.nltst.crushing_pot.shard_uses",
                    CrushingShardItem.getRemainingUses(shard),
                    CrushingShardItem.getMaxUses(shard)
            ).method_27692(class_124.field_1063));
        }

        tooltip.add(class_2561.method_43469("tooltip.nltst.crushing_pot.total_uses", getTotalRemainingUses(stack))
                .method_27692(class_124.field_1063));
    }

    /**
     * The tag is cleared only when both keys are gone and nothing else remains in it, so other
     * data on the stack survives.
     */
    private static void cleanupNbt(class_1799 stack, class_2487 nbt) {
        boolean removedBase = !nbt.method_10545(BASE_REMAINING_KEY);
        boolean removedShard = !nbt.method_10545(SOCKETED_SHARD_KEY);
        if (removedBase && removedShard && nbt.method_33133()) {
            stack.method_7980(null);
        }
    }
}
