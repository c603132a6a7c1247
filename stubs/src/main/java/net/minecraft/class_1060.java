/*
 * One counter numbers all prefixes and an unknown id gives null here, unlike Minecraft.
 */
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

// Stand-in for Minecraft's TextureManager: keeps the dynamic textures registered.
public class class_1060 {
    private final Map<class_2960, class_1043> textures = new HashMap<>();
    private int nextId;

    // registerDynamicTexture
    public class_2960 method_4617(String prefix, class_1043 texture) {
        class_2960 id = new class_2960("dynamic/" + prefix + "_" + ++this.nextId);
        this.textures.put(id, texture);
        return id;
    }

    // destroyTexture
    public void method_4615(class_2960 id) {
        class_1043 texture = this.textures.remove(id);
        if (texture != null)
            texture.close();
    }

    // getTexture
    public class_1043 method_4619(class_2960 id) {
        return this.textures.get(id);
    }
}
