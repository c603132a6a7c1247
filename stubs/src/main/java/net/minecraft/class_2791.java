package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

// Stand-in for Minecraft's Chunk: 16 columns wide, its sections from the bottom of the world up, and its heightmaps.
public abstract class class_2791 implements class_1922 {
    protected final class_1923 pos;
    protected final class_5539 heightLimitView;
    protected final class_2826[] sectionArray;
    private final Map<class_2902.class_2903, class_2902> heightmaps = new EnumMap<>(class_2902.class_2903.class);
    private boolean needsSaving;

    protected class_2791(class_1923 pos, class_5539 heightLimitView) {
        this.pos = pos;
        this.heightLimitView = heightLimitView;
        this.sectionArray = new class_2826[heightLimitView.method_31605() >> 4];
        for (int i = 0; i < this.sectionArray.length; i++)
            this.sectionArray[i] = new class_2826((class_2378<class_1959>) null);
    }

    // getPos
    public class_1923 method_12004() {
        return this.pos;
    }

    // getSectionArray
    public class_2826[] method_12006() {
        return this.sectionArray;
    }

    @Override
    public int method_31605() {
        return this.heightLimitView.method_31605();
    }

    @Override
    public int method_31607() {
        return this.heightLimitView.method_31607();
    }

    // setNeedsSaving
    public void method_12008(boolean needsSaving) {
        this.needsSaving = needsSaving;
    }

    // getHeightmap
    public class_2902 method_12032(class_2902.class_2903 type) {
        return this.heightmaps.computeIfAbsent(type, key -> {
            class_2902 heightmap = new class_2902(this, key);
            heightmap.populate();
            return heightmap;
        });
    }

    // refreshSurfaceY
    public void method_51522() {
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        int index = pos.method_10264() - method_31607() >> 4;
        if (index < 0 || index >= this.sectionArray.length)
            return class_2246.field_10124.method_9564();
        return this.sectionArray[index].method_12254(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15);
    }

    // setBlockState
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        int index = pos.method_10264() - method_31607() >> 4;
        if (index < 0 || index >= this.sectionArray.length)
            return null;
        // Only the section, heightmaps and saving flag change here, and moved is ignored; in
        // Minecraft this method is abstract on Chunk, and WorldChunk's version also runs the block
        // hooks and keeps block entities in step.
        class_2680 old = this.sectionArray[index].method_12256(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15, state);
        if (old == state)
            return null;
        for (class_2902 heightmap : this.heightmaps.values())
            heightmap.method_12597(pos.method_10263() & 15, pos.method_10264(), pos.method_10260() & 15, state);
        this.needsSaving = true;
        return old;
    }
}
