/*
 * Checks the grade reference item and the grade text helper: using the item opens a screen with
 * one card per grade, its tooltip lists the eleven tiers between fixed header and note lines,
 * machine, cable and analyzer tooltips name grades taken from their registered definitions, and
 * grade tokens inside text are normalised and styled. GRADES fixes the expected order from F to
 * A+++++, and both the screen and the tooltip checks derive their expected strings from it. text
 * resolves a translation key so the assertions follow the language data rather than fixed wording.
 */
package com.elbelia.nltech.nltst.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.TestGame;
import com.elbelia.nltech.nltst.block.DynamicEnergyCableBlock;
import com.elbelia.nltech.nltst.block.entity.GenericMachineRegistry;
import com.elbelia.nltech.nltst.screen.DynamicEnergyGradeReferenceScreen;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_5250;
import net.minecraft.class_7923;
import org.junit.jupiter.api.Test;

class GradeReferenceTest {
    /**
     * Eleven grades, lowest first; the order matters because both the badge and the tier
     * comparisons are ordered lists.
     */
    private static final List<String> GRADES = List.of("F", "E", "D", "C", "B", "A", "A+", "A++", "A+++", "A++++", "A+++++");

    private static String text(String key) {
        return class_2561.method_43471(key).getString();
    }

    private static List<String> tooltip(TestGame game, String itemId) {
        class_1799 stack = new class_1799(class_7923.field_41178.method_10223(new class_2960("nltst", itemId)));
        // Tooltip lines reduced to plain strings so they can be matched against built text.
        return stack.method_7950(game.player, class_1836.BASIC).stream().map(class_2561::getString).toList();
    }

    /** The grade badges drawn, in order, each run of one grade counted once (badge, shimmer, sample token). */
    private static List<String> badgeRuns(String frame) {
        List<String> runs = new ArrayList<>();
        for (String line : frame.split("\n"))
            if (line.matches("\\[[FEDCBA]\\+*]") && (runs.isEmpty() || !runs.get(runs.size() - 1).equals(line)))
                runs.add(line);
        return runs;
    }

    @Test
    void usingTheReferenceOpensTheScreenWithOneCardPerGrade() {
        TestGame game = new TestGame();
        game.hold(new class_1799(Nltst.DE_GRADE_REFERENCE));
        game.useItem();
        // The client's open screen must now be the grade reference screen.
        assertInstanceOf(DynamicEnergyGradeReferenceScreen.class, game.client.field_1755);
        String frame = game.render();
        // Every fixed text of the screen must appear somewhere in the rendered frame; the key is
        // passed as the failure message.
        for (String key : List.of("title", "subtitle", "footer", "hint"))
            assertTrue(frame.contains(text("screen.nltst.de_grade_reference." + key)), key);
        // Each card shows its own grade only, F first and A+++++ last.
        assertEquals(GRADES.stream().map(grade -> "[" + grade + "]").toList(), badgeRuns(frame));

        // Used on a block, it opens the same screen.
        game.client.method_1507(null);
        class_2338 pos = new class_2338(2, 63, 0);
        game.set(pos, class_2246.field_10340.method_9564());
        game.useOn(pos);
        assertInstanceOf(DynamicEnergyGradeReferenceScreen.class, game.client.field_1755);
    }

    @Test
    void referenceTooltipListsTheElevenTiersBetweenItsHeaderAndNote() {
        TestGame game = new TestGame();
        List<class_2561> lines = new class_1799(Nltst.DE_GRADE_REFERENCE).method_7950(game.player, class_1836.BASIC);
        // The first four lines are matched by their translation keys, in order: item name, title,
        // subtitle, use hint.
        assertEquals(List.of("item.nltst.de_grade_reference", "tooltip.nltst.de_grade_reference.title",
                "tooltip.nltst.de_grade_reference.subtitle", "tooltip.nltst.de_grade_reference.use"),
                lines.subList(0, 4).stream().map(line -> ((class_5250) line).getKey()).toList());
        // The tier lines are picked out by their "Tier " prefix and must list all eleven grades in
        // order.
        assertEquals(GRADES.stream().map(grade -> "Tier [" + grade + "]").toList(),
                lines.stream().map(class_2561::getString).filter(line -> line.startsWith("Tier ")).toList());
        // The note key must be the very last tooltip line.
        assertEquals("tooltip.nltst.de_grade_reference.note", ((class_5250) lines.get(lines.size() - 1)).getKey());
    }

    @Test
    void machineCableAndAnalyzerTooltipsNameTheirGrades() {
        TestGame game = new TestGame();
        // The expected grade text is built from the registered definition, so the check follows
        // the data rather than a fixed grade.
        var sink = GenericMachineRegistry.getMachineDefinition("de_sink").gradeContract();
        assertTrue(tooltip(game, "de_sink").contains("Safe up to " + DynamicEnergyGradeText.styled(sink.maxInputGrade()).getString()));
        var generator = GenericMachineRegistry.getMachineDefinition("dynamic_coal_generator").gradeContract();
        assertTrue(tooltip(game, "dynamic_coal_generator").stream()
                .anyMatch(line -> line.startsWith("Output: " + DynamicEnergyGradeText.styled(generator.outputGrade()).getString())));
        // The cable's grade is read from the block the item places, reached through the item
        // registry.
        DynamicEnergyCableBlock cable = (DynamicEnergyCableBlock) ((class_1747) class_7923.field_41178.method_10223(new class_2960("nltst", "copper_wire_small"))).method_7711();
        assertTrue(tooltip(game, "copper_wire_small").contains("Grade: " + DynamicEnergyGradeText.styled(cable.getGrade()).getString()));
        // The analyzer's tooltip must be exactly these three lines, with no grade line.
        assertEquals(List.of(text("item.nltst.dynamic_energy_analyzer"), text("tooltip.nltst.dynamic_energy_analyzer.use"),
                text("tooltip.nltst.dynamic_energy_analyzer.behavior")), tooltip(game, "dynamic_energy_analyzer"));
    }

    @Test
    void gradeTextStylesGradeTokensAndLeavesTheRestAsWritten() {
        // B takes no pluses, so "[B+]" stays text; "a++" is A++ in either case; "AB" is a word.
        assertEquals("needs [B+] or [A++] not AB", DynamicEnergyGradeText.inline("needs [B+] or a++ not AB").getString());
        // A lower-case token in brackets comes back upper-case, and the assertions below check its
        // colour and a style flag.
        class_5250 grade = DynamicEnergyGradeText.styled("[f]");
        assertEquals("[F]", grade.getString());
        assertEquals(0xFF3B30, grade.method_10866().method_10973().method_27716());
        assertTrue(grade.method_10866().method_10984());
        // A letter outside the grade set is refused with an exception rather than left as text.
        assertThrows(IllegalStateException.class, () -> DynamicEnergyGradeText.styled("G"));
    }
}
