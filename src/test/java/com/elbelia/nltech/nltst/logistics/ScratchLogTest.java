package com.elbelia.nltech.nltst.logistics;

import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.block.entity.GenericMachineBlockEntity;
import net.minecraft.*;
import org.junit.jupiter.api.Test;

class ScratchLogTest {
    static class_2248 block(String ns, String id) { return class_7923.field_41175.method_10223(new class_2960(ns, id)); }
    static class_1792 item(String ns, String id) { return class_7923.field_41178.method_10223(new class_2960(ns, id)); }
    @Test
    void scratch() {
        TestGame g = new TestGame();
        class_2338 a = new class_2338(2, 64, 3), n1 = a.method_10069(1, 0, 0), n2 = new class_2338(7, 64, 3), b = n2.method_10069(1, 0, 0);
        g.set(a, block("nltst", "primitive_blast_furnace").method_9564());
        g.set(b, block("nltst", "basic_item_injector").method_9564());
        g.set(n1, block("nltst", "item_network_node").method_9564());
        g.set(n2, block("nltst", "item_network_node").method_9564());
        for (int x = 4; x <= 6; x++) g.set(new class_2338(x, 64, 3), block("nltst", "iron_pipe_item_small_pipe").method_9564());
        g.set(n1.method_10074(), block("nltst", "copper_wire_small").method_9564());
        g.set(n1.method_10069(0, -2, 0), block("nltst", "dynamic_coal_generator").method_9564());
        GenericMachineBlockEntity gen = (GenericMachineBlockEntity) g.world.method_8321(n1.method_10069(0, -2, 0));
        gen.method_5447(0, new class_1799(item("minecraft", "coal"), 4));
        GenericMachineBlockEntity fa = (GenericMachineBlockEntity) g.world.method_8321(a);
        GenericMachineBlockEntity inj = (GenericMachineBlockEntity) g.world.method_8321(b);
        fa.method_5447(1, new class_1799(item("minecraft", "iron_ingot"), 10));
        DynamicLogisticsNodeBlockEntity e1 = (DynamicLogisticsNodeBlockEntity) g.world.method_8321(n1);
        DynamicLogisticsNodeBlockEntity e2 = (DynamicLogisticsNodeBlockEntity) g.world.method_8321(n2);
        e1.setFaceMode(class_2350.field_11039, DynamicLogisticsFaceMode.PULL);
        e1.setFaceMode(class_2350.field_11034, DynamicLogisticsFaceMode.PIPE);
        e1.setFaceMode(class_2350.field_11033, DynamicLogisticsFaceMode.DE_IN);
        e2.setFaceMode(class_2350.field_11039, DynamicLogisticsFaceMode.PIPE);
        e2.setFaceMode(class_2350.field_11034, DynamicLogisticsFaceMode.PUSH);
        e1.setSelectedItemKey("minecraft:iron_ingot");
        for (int i = 0; i < 14; i++) {
            g.tick(1);
            System.out.println("t" + g.world.method_8510() + " pow=" + e1.storedLogisticsPower() + " A=" + fa.method_5438(1) + " B=" + inj.method_5438(0) + " pk=" + e1.packets().size() + " st=" + e1.lastLogisticsStatus());
        }
        g.hold(new class_1799(item("nltst", "dynamic_logistics_analyzer"), 1));
        g.useOn(new class_2338(5, 64, 3));
        g.player.messages.forEach(m -> System.out.println("MSG " + m.text().getString()));
        g.hold(class_1799.field_8037);
        System.out.println(g.useOn(n1) + " " + g.client.field_1755);
        g.tick(1);
        System.out.println(g.render());
        for (var c : g.client.field_1755.children()) System.out.println("child " + c.getClass().getSimpleName() + " " + (c instanceof class_339 w ? w.method_25369().getString() : ""));
        ((class_4185) g.client.field_1755.children().get(0)).method_25306();
        System.out.println("north now " + e1.faceMode(class_2350.field_11043));
        g.player.method_31548().method_5447(0, new class_1799(item("minecraft", "raw_iron"), 5));
        System.out.println("qm " + g.player.field_7512.method_7601(g.player, 28) + " filter=" + e1.getFilterStack() + " hand=" + g.player.method_31548().method_5438(0) + " " + g.player.field_7512.field_7761.size());
        g.tick(1);
        System.out.println(g.render());
    }
}
