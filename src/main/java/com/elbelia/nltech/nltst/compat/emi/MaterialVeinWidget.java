/*
 * Draws the vein card as a scrollable EMI widget: a centered title, up to two ore icons and
 * wrapped text on a grey background. Content height is computed once, at construction. Each render
 * clamps the scroll offset, clips drawing to the bounds, shifts the contents up by the offset and
 * then draws a scrollbar. The offset only grows through handleExternalMouseScrolled.
 */
package com.elbelia.nltech.nltst.compat.emi;

import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.Widget;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_5684;

@Environment(EnvType.CLIENT)
public class MaterialVeinWidget extends Widget {
	private static final int TITLE_COLOR = 0xFF000000;
	private static final int TEXT_COLOR = 0xFF555555;
	private static final int BACKGROUND = 0xFFC6C6C6;
	/**
	 * Pixel offsets from the widget top: title row, icon row and first text line, with 10 pixels
	 * per text line.
	 */
	private static final int TITLE_Y = 6;
	private static final int ORE_Y = 28;
	private static final int TEXT_Y = 54;
	private static final int LINE_HEIGHT = 10;

	private final Bounds bounds;
	private final String title;
	private final List<EmiStack> oreIcons;
	private final List<String> lines;
	private final int contentHeight;
	private int scrollOffset;

	public MaterialVeinWidget(int x, int y, int width, int height, String title, List<EmiStack> oreIcons, List<String> lines) {
		this.bounds = new Bounds(x, y, width, height);
		this.title = title;
		this.oreIcons = List.copyOf(oreIcons);
		this.lines = List.copyOf(lines);
		// Uses this widget's own width, so the wrapping matches what renderContents draws.
		this.contentHeight = heightFor(lines, width);
		this.scrollOffset = 0;
	}

	public static int heightFor(List<String> lines, int width) {
		class_327 textRenderer = class_310.method_1551().field_1772;
		// The text area leaves a 10-pixel margin on each side and is never narrower than 1 pixel.
		int textWidth = Math.max(1, width - 20);
		// The height is at least 112. For example, 5 wrapped lines give 54 + 50 + 8 = 112, and 7
		// lines give 132.
		return Math.max(112, TEXT_Y + MaterialInspectorFormatter.wrapLines(textRenderer, lines, textWidth).size() * LINE_HEIGHT + 8);
	}

	@Override
	public Bounds getBounds() {
		return bounds;
	}

	@Override
	public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
		int maxScroll = maxScroll();
		// Keeps the offset within the current scroll range before anything is drawn.
		scrollOffset = Math.min(scrollOffset, maxScroll);
		MaterialInspectorFormatter.checkScrollCoverage(
			"material-vein:" + title, bounds.height(), 0, contentHeight, maxScroll);

		MaterialInspectorFormatter.withScissor(context, bounds, () -> {
			// The matrix push and pop must stay paired. Without the pop, the scroll translation
			// would also shift the scrollbar and anything drawn later.
			context.method_51448().method_22903();
			context.method_51448().method_46416(0.0f, -scrollOffset, 0.0f);
			renderContents(context, delta);
			context.method_51448().method_22909();
		});

		MaterialInspectorFormatter.drawScrollbar(context, bounds, contentHeight, scrollOffset);
	}

	private void renderContents(class_332 context, float delta) {
		class_327 textRenderer = class_310.method_1551().field_1772;
		// The background covers the full content height, not just the bounds, and the outer
		// scissor clips whatever is off-screen.
		context.method_25294(bounds.x(), bounds.y(), bounds.right(), bounds.y() + contentHeight, BACKGROUND);

		int titleWidth = Math.max(1, bounds.width() - 12);
		String visibleTitle = title == null ? "" : title;
		// The title is centered but never starts closer than 6 pixels to the left edge, and its
		// own scissor cuts off text wider than the widget minus 12.
		int titleX = bounds.x() + Math.max(6, (bounds.width() - Math.min(titleWidth, textRenderer.method_1727(visibleTitle))) / 2);
		MaterialInspectorFormatter.withScissor(
			context,
			new Bounds(bounds.x() + 6, bounds.y() + TITLE_Y, titleWidth, LINE_HEIGHT),
			() -> context.method_51433(textRenderer, visibleTitle, titleX, bounds.y() + TITLE_Y, TITLE_COLOR, false));

		// At most two icons are drawn, 22 pixels apart and centered. At a width of 220 with two
		// icons, the first starts at x + 88.
		int iconCount = Math.min(2, oreIcons.size());
		int iconLeft = bounds.x() + (bounds.width() - (iconCount * 22)) / 2;
		for (int i = 0; i < iconCount; i++) {
			EmiStack icon = oreIcons.get(i);
			icon.render(context, iconLeft + i * 22, bounds.y() + ORE_Y, delta, 1);
		}

		int textX = bounds.x() + 10;
		int textWidth = bounds.width() - 20;
		MaterialInspectorFormatter.drawWrappedText(
			context,
			textRenderer,
			lines,
			textX,
			bounds.y() + TEXT_Y,
			textWidth,
			bounds.y() + contentHeight - 4,
			LINE_HEIGHT,
			TEXT_COLOR);
	}

	@Override
	public List<class_5684> getTooltip(int mouseX, int mouseY) {
		return List.of();
	}

	public boolean handleExternalMouseScrolled(double mouseX, double mouseY, int unusedButton, double amount, double unusedY) {
		// Ignores scrolls outside the bounds, a zero amount, or content that already fits.
		if (!bounds.contains((int) mouseX, (int) mouseY) || amount == 0.0 || maxScroll() <= 0) {
			return false;
		}
		// Each scroll step moves by two text lines, which is 20 pixels.
		scrollOffset = MaterialInspectorFormatter.applyScroll(scrollOffset, maxScroll(), amount, LINE_HEIGHT * 2);
		return true;
	}

	private int maxScroll() {
		return MaterialInspectorFormatter.maxScroll(contentHeight, bounds.height());
	}
}
