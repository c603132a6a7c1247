/*
 * When used on a block server-side, this item checks that the target is a
 * DynamicLogisticsPipeBlock or holds a DynamicLogisticsNodeBlockEntity. If so, it sends the player
 * the network's telemetry summary, then one chat line per blocked entry and one per disabled
 * environmental part. Otherwise it reports that no network was found at that position. method_7886
 * returns true for every stack.
 */
package com.elbelia.nltech.nltst.logistics;

import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1838;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class DynamicLogisticsAnalyzerItem extends class_1792 {
    public DynamicLogisticsAnalyzerItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        // On any other world or player type, the method returns without messages or analysis.
        if (!(context.method_8045() instanceof class_3218 serverWorld)
                || !(context.method_8036() instanceof class_3222 player)) {
            return class_1269.field_5812;
        }

        class_2338 pos = context.method_8037();
        class_2680 state = serverWorld.method_8320(pos);
        // Either match is enough: a pipe is recognised by its block, and a node by its block
        // entity.
        if (!(state.method_26204() instanceof DynamicLogisticsPipeBlock)
                && !(serverWorld.method_8321(pos) instanceof DynamicLogisticsNodeBlockEntity)) {
            player.method_7353(class_2561.method_43470("No NLTST Dynamic Logistics network at " + pos.method_23854()), false);
            return class_1269.field_5812;
        }

        // Telemetry comes from the component at the clicked position.
        DynamicLogisticsNetwork.Telemetry telemetry = DynamicLogisticsNetwork.analyzeComponent(serverWorld, pos);
        player.method_7353(class_2561.method_43470(telemetry.summary()), false);
        for (String blocked : telemetry.blockage()) {
            player.method_7353(class_2561.method_43470("Blocked: " + blocked), false);
        }
        for (String disabled : telemetry.disabledEnvironmentalParts()) {
            player.method_7353(class_2561.method_43470("Disabled: " + disabled), false);
        }
        // Every path, including the early exits, returns field_5812.
        return class_1269.field_5812;
    }

    @Override
    public boolean method_7886(class_1799 stack) {
        return true;
    }
}
