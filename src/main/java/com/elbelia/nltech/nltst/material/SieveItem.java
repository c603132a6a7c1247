/*
 * Implements a handheld sieve that keeps one stack of crushed ore in its own NBT and processes it
 * through a timing minigame. A plain right-click opens a one-slot screen, and that slot reads and
 * writes the stored stack through getLoadedStack and setLoadedStack. A sneaking right-click with
 * crushed ore loaded instead records a server session and sends its id to the client. The client
 * answers through handleFinishPacket with the step it stopped on. The server then checks the
 * session, the elapsed time and the step window before consuming one ore and handing out the
 * material's sieve outputs.
 */
package com.elbelia.nltech.nltst.material;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.screen.GenericMachineScreenHandler;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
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

public class SieveItem extends class_1792 {
    /**
     * NBT key holding the stored stack as a compound; being private, it is read and written only
     * by getLoadedStack and setLoadedStack.
     */
    private static final String LOADED_STACK_KEY = "LoadedStack";
    /**
     * incrementAndGet gives every started minigame a new, larger id, so a finish packet carrying
     * an older id never matches a newer session.
     */
    private static final AtomicLong SESSION_IDS = new AtomicLong();
    /**
     * Pending minigame per player UUID; starting again replaces the earlier entry, and
     * handleFinishPacket removes it.
     */
    private static final Map<UUID, Session> ACTIVE_SESSIONS = new LinkedHashMap<>();

    public SieveItem(class_1792.class_1793 settings) {
        super(settings);
    }

    /**
     * Returns the empty stack when the item is not a sieve or has no compound-typed entry under
     * the key. Otherwise it returns a stack rebuilt from that compound, so changing the result
     * alters nothing on the sieve until it is written back with setLoadedStack.
     */
    public static class_1799 getLoadedStack(class_1799 sieveStack) {
        if (!sieveStack.method_31574(Nltst.SIEVE)) {
            return class_1799.field_8037;
        }

        class_2487 nbt = sieveStack.method_7969();
        if (nbt == null || !nbt.method_10573(LOADED_STACK_KEY, 10)) {
            return class_1799.field_8037;
        }

        return class_1799.method_7915(nbt.method_10562(LOADED_STACK_KEY));
    }

    /**
     * Stores a copy of loadedStack, or removes the key when loadedStack is empty. If that leaves
     * the NBT with no entries, the NBT is set to null, so an emptied sieve carries no tag rather
     * than an empty compound. The item type of sieveStack is not checked here.
     */
    public static void setLoadedStack(class_1799 sieveStack, class_1799 loadedStack) {
        class_2487 nbt = sieveStack.method_7948();
        if (loadedStack.method_7960()) {
            nbt.method_10551(LOADED_STACK_KEY);
        }
        else {
            nbt.method_10566(LOADED_STACK_KEY, loadedStack.method_7972().method_7953(new class_2487()));
        }

        if (nbt.method_33133()) {
            sieveStack.method_7980(null);
        }
    }

    /**
     * True only for a non-empty stack whose resolved manifestation maps to the CRUSHED_ORE
     * processing form; a stack with no manifestation is rejected.
     */
    public static boolean isCrushedOre(class_1799 stack) {
        if (stack.method_7960()) {
            return false;
        }

        NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(stack);
        return manifestation != null && NltstMaterialRegistry.ProcessingForm.fromManifestationType(manifestation.type())
                == NltstMaterialRegistry.ProcessingForm.CRUSHED_ORE;
    }

    public static boolean hasLoadedCrushedOre(class_1799 sieveStack) {
        return isCrushedOre(getLoadedStack(sieveStack));
    }

    /**
     * Acts only on the server for a server player. Sneaking with crushed ore loaded starts the
     * minigame; every other case, including sneaking with an empty sieve, opens the loading
     * screen. Both sides return a success result for the held stack.
     */
    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        if (!world.field_9236 && user instanceof class_3222 serverPlayer) {
            if (user.method_5715() && hasLoadedCrushedOre(stack)) {
                startMinigame(serverPlayer, hand);
            }
            else {
                openScreen(serverPlayer, hand, stack);
            }
        }

        return class_1271.method_29237(stack, world.method_8608());
    }

    /**
     * Builds the same OpeningData twice, once written for the client and once given to the server
     * handler, so both sides lay out the same single "input" slot. The held slot index is sent
     * only for the main hand; an off-hand sieve sends -1.
     */
    private static void openScreen(class_3222 player, class_1268 hand, class_1799 stack) {
        player.method_17355(new ExtendedScreenHandlerFactory() {
            @Override
            public void writeScreenOpeningData(class_3222 player, class_2540 buf) {
                new GenericMachineScreenHandler.OpeningData(
                        class_2338.field_10980,
                        "sieve",
                        1,
                        java.util.List.of("input"),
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
            public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 playerEntity) {
                // The slot's inventory is backed by the held sieve's stored NBT stack, accepts
                // only crushed ore and holds at most 64.
                return new GenericMachineScreenHandler(
                        syncId,
                        playerInventory,
                        GenericMachineScreenHandler.createHeldItemInventory(playerEntity, hand, new GenericMachineScreenHandler.HeldItemSlotAccess() {
                            @Override
                            public class_1792 expectedItem() {
                                return Nltst.SIEVE;
                            }

                            @Override
                            public class_1799 read(class_1799 toolStack) {
                                return getLoadedStack(toolStack);
                            }

                            @Override
                            public void write(class_1799 toolStack, class_1799 storedStack) {
                                setLoadedStack(toolStack, storedStack);
                            }

                            @Override
                            public boolean isValid(class_1799 stack) {
                                return isCrushedOre(stack);
                            }

                            @Override
                            public int maxCount() {
                                return 64;
                            }
                        }),
                        new class_3919(17),
                        new GenericMachineScreenHandler.OpeningData(
                                class_2338.field_10980,
                                "sieve",
                                1,
                                java.util.List.of("input"),
                                0,
                                0,
                                hand == class_1268.field_5808 ? player.method_31548().field_7545 : -1,
                                false
                        )
                );
            }
        });
    }

    /**
     * Only the session id goes to the client, which must echo it back for handleFinishPacket to
     * accept the result.
     */
    private static void startMinigame(class_3222 player, class_1268 hand) {
        long sessionId = SESSION_IDS.incrementAndGet();
        ACTIVE_SESSIONS.put(player.method_5667(), new Session(sessionId, hand, System.currentTimeMillis()));

        class_2540 buf = PacketByteBufs.create();
        buf.writeLong(sessionId);
        ServerPlayNetworking.send(player, Nltst.SIEVE_MINIGAME_STARTED, buf);
    }

    /**
     * The session is removed before its id is compared, so any finish packet ends the pending
     * session, matching or not. A missing session or mismatched id returns silently.
     */
    public static void handleFinishPacket(class_3222 player, long sessionId, int step) {
        Session session = ACTIVE_SESSIONS.remove(player.method_5667());
        if (session == null || session.sessionId() != sessionId) {
            return;
        }

        // A session started at 1000 ms and finished at 11001 ms times out, while 11000 ms still
        // passes; the ore stays loaded.
        if (System.currentTimeMillis() - session.startedAtMillis() > 10_000L) {
            player.method_7353(class_2561.method_43471("message.nltst.sieve.timeout"), true);
            return;
        }

        // The stack is re-read from the recorded hand because the held item may have changed since
        // the minigame began.
        class_1799 sieveStack = player.method_5998(session.hand());
        if (!sieveStack.method_31574(Nltst.SIEVE) || !hasLoadedCrushedOre(sieveStack)) {
            player.method_7353(class_2561.method_43471("message.nltst.sieve.invalid"), true);
            return;
        }

        // Green window always succeeds, yellow window succeeds half the time
        boolean success = isGreenWindow(step) || (isYellowWindow(step) && player.method_6051().method_43056());
        // A miss consumes nothing: step 45 always succeeds, step 35 or 55 succeeds on a coin flip,
        // and step 25 or 61 always fails.
        if (!success) {
            player.method_7353(class_2561.method_43471("message.nltst.sieve.retry"), true);
            return;
        }

        class_1799 loadedStack = getLoadedStack(sieveStack);
        NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(loadedStack);
        if (manifestation == null) {
            return;
        }

        NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(manifestation.materialId());
        if (material == null) {
            return;
        }

        java.util.List<NltstMaterialRegistry.ResolvedProcessingOutput> outputs =
                NltstMaterialRegistry.resolveLegalProcessingOutputs(material, "sieve", ProgressionGrade.F);
        // An empty output list is reported before anything is consumed.
        if (outputs.isEmpty()) {
            player.method_7353(class_2561.method_43471("message.nltst.sieve.no_output"), true);
            return;
        }

        // One ore is consumed per success by decrementing the rebuilt copy and writing it back,
        // for example 3 stored leave 2. At zero the key is cleared.
        loadedStack.method_7934(1);
        setLoadedStack(sieveStack, loadedStack.method_7960() ? class_1799.field_8037 : loadedStack);
        // Each output is created with count 1. Empty stacks are skipped, and whatever the
        // inventory cannot take is dropped at the player.
        for (NltstMaterialRegistry.ResolvedProcessingOutput output : outputs) {
            class_1799 outputStack = NltstMaterialRegistry.createProcessingOutputStack(output, 1, manifestation);
            if (outputStack.method_7960() || player.method_31548().method_7394(outputStack)) {
                continue;
            }

            player.method_7328(outputStack, false);
        }

        player.method_7353(class_2561.method_43471("message.nltst.sieve.success"), true);
    }

    /**
     * Shows the stored stack's name and count, or a "none" line when empty, followed by two usage
     * hints.
     */
    @Override
    public void method_7851(class_1799 stack, @Nullable class_1937 world, java.util.List<class_2561> tooltip, class_1836 context) {
        class_1799 loadedStack = getLoadedStack(stack);
        if (loadedStack.method_7960()) {
            tooltip.add(class_2561.method_43471("tooltip.nltst.sieve.loaded.none").method_27692(class_124.field_1063));
        }
        else {
            tooltip.add(class_2561.method_43469("tooltip.nltst.sieve.loaded", loadedStack.method_7964(), loadedStack.method_7947())
                    .method_27692(class_124.field_1080));
        }
        tooltip.add(class_2561.method_43471("tooltip.nltst.sieve.use").method_27692(class_124.field_1063));
        tooltip.add(class_2561.method_43471("tooltip.nltst.sieve.minigame").method_27692(class_124.field_1063));
    }

    /**
     * Steps 40 to 50 inclusive, 11 steps.
     */
    private static boolean isGreenWindow(int step) {
        return step >= 40 && step <= 50;
    }

    /**
     * The ten steps on each side of green; any step outside both windows fails.
     */
    private static boolean isYellowWindow(int step) {
        return (step >= 30 && step <= 39) || (step >= 51 && step <= 60);
    }

    /**
     * hand selects which stack to re-read on finish, and startedAtMillis drives the 10-second
     * timeout.
     */
    private record Session(long sessionId, class_1268 hand, long startedAtMillis) {
    }
}
