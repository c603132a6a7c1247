package com.elbelia.nltech.nltst.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.screen.planetselector.PlanetSelectorScreen;
import java.util.List;
import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_332;
import net.minecraft.class_437;
import org.junit.jupiter.api.Test;

class TestTerminalBlockTest {
    private static final int SUN = 0xFFFFE26A;
    private static final int EARTH = 0xFF6CC8FF;

    /**
     * Using the terminal sends OPEN_TEST_TERMINAL and the client opens the planet selector. On the
     * 427x240 window the sidebar is 106 wide and the map centre (the sun) is at 270, 120.
     */
    @Test
    void usingTheTerminalOpensThePlanetSelector() {
        TestGame game = new TestGame();
        class_2338 pos = new class_2338(2, 64, 0);
        game.set(pos, Nltst.TEST_TERMINAL_BLOCK.method_9564());
        assertEquals(class_1269.field_5812, game.useOn(pos));
        assertInstanceOf(PlanetSelectorScreen.class, game.client.field_1755);

        List<String> text = game.client.renderFrame(0, 0).drawnStrings();
        assertTrue(text.containsAll(List.of("Catalog", "MERCURY", "EARTH", "JUPITER", "Selected: None", "State: None", "Travel", "Close | Station")), text.toString());
        assertArrayEquals(new int[] {270, 120}, center(game, SUN));
    }

    /** Select (catalog row, map body), pan (drag, bounded), zoom (scroll, bounded), Tab and close. */
    @Test
    void theSelectorSelectsPansZoomsCollapsesAndCloses() {
        TestGame game = new TestGame();
        game.set(new class_2338(2, 64, 0), Nltst.TEST_TERMINAL_BLOCK.method_9564());
        game.useOn(new class_2338(2, 64, 0));
        class_437 screen = game.client.field_1755;

        // Catalog rows start at y 48, 15 apart: row 3 is Mars. Below the last row nothing changes.
        screen.method_25402(20, 48 + 15 * 3 + 5, 0);
        screen.method_25402(20, 48 + 15 * 6 + 5, 0);
        assertTrue(game.client.renderFrame(0, 0).drawnStrings().containsAll(List.of("Selected: Mars", "State: Selected")));
        int[] earth = center(game, EARTH);
        screen.method_25402(earth[0], earth[1], 0);
        assertTrue(game.client.renderFrame(0, 0).drawnStrings().contains("Selected: Earth"));

        // A drag on empty map moves the view, up to 120 by 80.
        screen.method_25402(420, 230, 0);
        screen.method_25403(420, 230, 0, 30, -20);
        screen.method_25406(420, 230, 0);
        game.tick(60);
        assertArrayEquals(new int[] {300, 100}, center(game, SUN));
        screen.method_25402(420, 230, 0);
        screen.method_25403(420, 230, 0, 500, -500);
        game.tick(60);
        assertArrayEquals(new int[] {390, 40}, center(game, SUN));

        // Scrolling zooms by 0.08 a step, from 0.65 to 2.2; Earth's orbit scales with it.
        screen.method_25401(300, 100, 5);
        game.tick(60);
        assertEquals(1.4, zoom(game), 0.03);
        screen.method_25401(300, 100, 50);
        game.tick(60);
        assertEquals(2.2, zoom(game), 0.03);
        screen.method_25401(300, 100, -100);
        game.tick(60);
        assertEquals(0.65, zoom(game), 0.03);

        // Tab collapses the sidebar to 28; the map stays where it was on screen.
        screen.method_25404(258, 0, 0);
        class_332 frame = game.client.renderFrame(0, 0);
        assertEquals(28 + 14, frame.texts.stream().filter(t -> t.text().equals("Travel")).findFirst().orElseThrow().x());
        assertArrayEquals(new int[] {390, 40}, center(game, SUN));

        // The close plate spans 321..419 by 2..20.
        screen.method_25402(370, 10, 0);
        assertNull(game.client.field_1755);
    }

    /** The centre of the square drawn in a body's own color, from one rendered frame. */
    private static int[] center(TestGame game, int color) {
        class_332.Fill fill = game.client.renderFrame(0, 0).fills.stream().filter(f -> f.color() == color).findFirst().orElseThrow();
        return new int[] {(fill.x1() + fill.x2() - 1) / 2, (fill.y1() + fill.y2() - 1) / 2};
    }

    /** Earth sits on an ellipse of 156 by 96.72 + 10 (perspective) times the zoom around the sun. */
    private static double zoom(TestGame game) {
        int[] sun = center(game, SUN);
        int[] earth = center(game, EARTH);
        double dx = (earth[0] - sun[0]) / 156.0;
        double dy = (earth[1] - sun[1]) / 106.72;
        return Math.sqrt(dx * dx + dy * dy);
    }

    private static void assertArrayEquals(int[] expected, int[] actual) {
        org.junit.jupiter.api.Assertions.assertArrayEquals(expected, actual, java.util.Arrays.toString(actual));
    }
}
