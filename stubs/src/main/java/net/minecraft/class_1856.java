package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

// Stand-in for Minecraft's Ingredient: the items, or item tags, a recipe slot accepts.
public final class class_1856 implements Predicate<class_1799> {
    public static final class_1856 field_9017 = new class_1856(Stream.empty()); // EMPTY
    private final List<Object> entries;

    private class_1856(Stream<?> entries) {
        this.entries = new ArrayList<>(entries.toList());
    }

    // fromJson
    public static class_1856 method_52177(JsonElement json) {
        if (json == null || json.isJsonNull())
            throw new IllegalArgumentException("Item cannot be null");
        if (json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();
            if (array.isEmpty())
                throw new IllegalArgumentException("Item array cannot be empty, at least one item must be defined");
            List<Object> entries = new ArrayList<>();
            for (JsonElement element : array)
                entries.add(entry(class_3518.method_15295(element, "item")));
            return new class_1856(entries.stream());
        }
        return new class_1856(Stream.of(entry(class_3518.method_15295(json, "item"))));
    }

    private static Object entry(JsonObject json) {
        if (json.has("item") && json.has("tag"))
            throw new IllegalArgumentException("An ingredient entry is either a tag or an item, not both");
        if (json.has("item")) {
            class_2960 id = new class_2960(class_3518.method_15265(json, "item"));
            if (!class_7923.field_41178.method_10250(id))
                throw new IllegalArgumentException("Unknown item '" + id + "'");
            return class_7923.field_41178.method_10223(id);
        }
        if (json.has("tag"))
            return class_6862.method_40092(class_7924.field_41197, new class_2960(class_3518.method_15265(json, "tag")));
        throw new IllegalArgumentException("An ingredient entry needs either a tag or an item");
    }

    // getMatchingStacks
    @SuppressWarnings("unchecked")
    public class_1799[] method_8105() {
        List<class_1799> stacks = new ArrayList<>();
        for (Object entry : this.entries) {
            if (entry instanceof class_1792 item)
                stacks.add(new class_1799(item));
            else
                for (class_1792 item : class_7923.field_41178)
                    if (((class_6862<class_1792>) entry).contains(item))
                        stacks.add(new class_1799(item));
        }
        // Builds a fresh array on every call, where Minecraft's Ingredient caches it; tag entries
        // are resolved by scanning the whole item registry each time.
        return stacks.toArray(class_1799[]::new);
    }

    // test
    public boolean method_8093(class_1799 stack) {
        if (stack == null)
            return false;
        if (this.entries.isEmpty())
            return stack.method_7960();
        for (class_1799 match : method_8105())
            if (match.method_31574(stack.method_7909()))
                return true;
        return false;
    }

    @Override
    public boolean test(class_1799 stack) {
        return method_8093(stack);
    }

    // write
    public void method_8088(class_2540 buf) {
        class_1799[] stacks = method_8105();
        buf.method_10804(stacks.length);
        for (class_1799 stack : stacks)
            buf.method_10793(stack);
    }

    // fromPacket
    public static class_1856 method_8086(class_2540 buf) {
        int size = buf.method_10816();
        List<class_1792> items = new ArrayList<>();
        for (int i = 0; i < size; i++)
            items.add(buf.method_10819().method_7909());
        // Only each stack's item is kept, so counts and other stack data read from the packet are
        // lost, unlike Minecraft, which keeps the whole stacks.
        return size == 0 ? field_9017 : new class_1856(items.stream());
    }
}
