package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;

// Stand-in for Minecraft's DrawContext: records what is drawn (text with its position and color, fills, items, textures, tooltips) so a screen's content can be read after render.
public class class_332 {
    /** A piece of text drawn at a screen position. */
    public record DrawnText(String text, int x, int y, int color) {
    }

    /** A rectangle filled with a color. */
    public record Fill(int x1, int y1, int x2, int y2, int color) {
    }

    /** An item stack drawn at a screen position. */
    public record DrawnItem(class_1799 stack, int x, int y) {
    }

    public final List<DrawnText> texts = new ArrayList<>();
    public final List<Fill> fills = new ArrayList<>();
    public final List<DrawnItem> items = new ArrayList<>();
    public final List<class_2960> textures = new ArrayList<>();
    public final List<List<String>> tooltips = new ArrayList<>();
    private final class_310 client;
    private final class_4587 matrices;
    private final class_4597.class_4598 vertexConsumers;

    public class_332(class_310 client, class_4597.class_4598 vertexConsumers) {
        this(client, new class_4587(), vertexConsumers);
    }

    public class_332(class_310 client, class_4587 matrices, class_4597.class_4598 vertexConsumers) {
        this.client = client;
        this.matrices = matrices;
        this.vertexConsumers = vertexConsumers;
    }

    /** Every string drawn, in order. */
    public List<String> drawnStrings() {
        return this.texts.stream().map(DrawnText::text).toList();
    }

    /**
     * Only the matrix translation moves recorded positions, rounded to whole pixels, and scale or
     * rotation on the stack is ignored, whereas the game transforms drawing by the whole matrix.
     */
    private int tx(int x) {
        Vector3f translation = this.matrices.method_23760().method_23761().getTranslation(new Vector3f());
        return x + Math.round(translation.x());
    }

    private int ty(int y) {
        Vector3f translation = this.matrices.method_23760().method_23761().getTranslation(new Vector3f());
        return y + Math.round(translation.y());
    }

    // getMatrices
    public class_4587 method_51448() {
        return this.matrices;
    }

    // getVertexConsumers
    public class_4597.class_4598 method_51450() {
        return this.vertexConsumers;
    }

    // fill
    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        this.fills.add(new Fill(tx(x1), ty(y1), tx(x2), ty(y2), color));
    }

    // fillGradient
    public void method_25296(int startX, int startY, int endX, int endY, int colorStart, int colorEnd) {
        // Only colorStart is recorded, as a plain fill, where the game draws a vertical gradient
        // from colorStart to colorEnd.
        method_25294(startX, startY, endX, endY, colorStart);
    }

    // drawBorder
    public void method_49601(int x, int y, int width, int height, int color) {
        method_25294(x, y, x + width, y + 1, color);
        method_25294(x, y + height - 1, x + width, y + height, color);
        method_25294(x, y + 1, x + 1, y + height - 1, color);
        method_25294(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // drawTexture
    public void method_25290(class_2960 texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        // Only the texture id is recorded, with position and UV arguments ignored, here and in the
        // other overload; nothing is drawn.
        this.textures.add(texture);
    }

    // drawTexture, a region of the texture stretched over width x height
    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v, int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        this.textures.add(texture);
    }

    // enableScissor
    public void method_44379(int x1, int y1, int x2, int y2) {
    }

    // disableScissor
    public void method_44380() {
    }

    // drawText
    public int method_51433(class_327 textRenderer, String text, int x, int y, int color, boolean shadow) {
        if (text == null)
            return 0;
        this.texts.add(new DrawnText(text, tx(x), ty(y), color));
        return x + textRenderer.method_1727(text);
    }

    // drawText
    public int method_51439(class_327 textRenderer, class_2561 text, int x, int y, int color, boolean shadow) {
        return method_51433(textRenderer, text.getString(), x, y, color, shadow);
    }

    // drawTextWithShadow
    public int method_25303(class_327 textRenderer, String text, int x, int y, int color) {
        return method_51433(textRenderer, text, x, y, color, true);
    }

    // drawTextWithShadow
    public int method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        return method_51439(textRenderer, text, x, y, color, true);
    }

    // drawCenteredTextWithShadow
    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        method_51439(textRenderer, text, centerX - textRenderer.method_27525(text) / 2, y, color, true);
    }

    // drawItem
    public void method_51427(class_1799 stack, int x, int y) {
        if (!stack.method_7960())
            this.items.add(new DrawnItem(stack, tx(x), ty(y)));
    }

    // drawTooltip
    public void method_51434(class_327 textRenderer, List<class_2561> text, int x, int y) {
        // Only the lines' strings are recorded, with the renderer and position ignored, where the
        // game draws a tooltip box at that spot.
        this.tooltips.add(text.stream().map(class_2561::getString).toList());
    }

    // drawTooltip
    public void method_51438(class_327 textRenderer, class_2561 text, int x, int y) {
        method_51434(textRenderer, List.of(text), x, y);
    }
}
