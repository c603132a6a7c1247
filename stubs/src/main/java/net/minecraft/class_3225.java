/*
 * Item use, block use and block breaking, doing less than Minecraft where noted below.
 */
package net.minecraft;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;

// Stand-in for Minecraft's ServerPlayerInteractionManager: what the server does when its player uses an item, uses a block or breaks one.
public class class_3225 {
    private final class_3222 player;

    public class_3225(class_3222 player) {
        this.player = player;
    }

    // interactItem
    public class_1269 method_14256(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand) {
        int count = stack.method_7947();
        class_1271<class_1799> result = UseItemCallback.EVENT.invoker().interact(player, world, hand);
        if (result.method_5467() == class_1269.field_5811)
            result = stack.method_7909().method_7836(world, player, hand);
        class_1799 resultStack = result.method_5466();
        if (result.method_5467() == class_1269.field_5814 || resultStack == stack && resultStack.method_7947() == count)
            return result.method_5467();
        player.method_6122(hand, resultStack.method_7960() ? class_1799.field_8037 : resultStack);
        return result.method_5467();
    }

    // interactBlock
    public class_1269 method_14262(class_3222 player, class_1937 world, class_1799 stack, class_1268 hand, class_3965 hitResult) {
        class_1269 callback = UseBlockCallback.EVENT.invoker().interact(player, world, hand, hitResult);
        if (callback != class_1269.field_5811)
            return callback;
        class_2338 pos = hitResult.method_17777();
        class_2680 state = world.method_8320(pos);
        boolean holdsSomething = !player.method_5998(class_1268.field_5808).method_7960() || !player.method_5998(class_1268.field_5810).method_7960();
        if (!(player.method_5715() && holdsSomething)) {
            class_1269 result = state.method_26174(world, player, hand, hitResult);
            if (result.method_23665())
                return result;
        }
        if (stack.method_7960())
            return class_1269.field_5811;
        // Calls the item directly, so creative mode does not restore the stack count as Minecraft
        // does.
        return stack.method_7909().method_7884(new class_1838(player, hand, hitResult));
    }

    // tryBreakBlock
    public boolean method_14266(class_2338 pos) {
        class_1937 world = this.player.method_37908();
        class_2680 state = world.method_8320(pos);
        if (state.method_26215())
            return false;
        class_2586 blockEntity = world.method_8321(pos);
        // Always leaves air, even for waterlogged blocks, with no before-break event, mining
        // checks or tool wear.
        if (!world.method_8652(pos, class_2246.field_10124.method_9564(), 3))
            return false;
        if (!this.player.method_7337())
            class_2248.method_9497(state, world, pos);
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(world, this.player, pos, state, blockEntity);
        return true;
    }
}
