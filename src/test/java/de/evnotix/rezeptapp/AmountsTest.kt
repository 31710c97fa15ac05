/*
 * Unit tests for Amounts: reading amounts written as digits, fractions, glyphs or with a decimal
 * comma, writing them back with glyphs and a comma, scaling ingredients with a switch between g/kg
 * and ml/l, and splitting an ingredient line into amount, unit and name.
 */
package de.evnotix.rezeptapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AmountsTest {

    @Test
    fun parseReadsWholeNumbersFractionsAndGlyphs() {
        assertEquals(2.0, Amounts.parse("2")!!, 1e-9)
        // A whole number and a fraction separated by a space add up: 1 + 1/2 = 1.5.
        assertEquals(1.5, Amounts.parse("1 1/2")!!, 1e-9)
        assertEquals(1.5, Amounts.parse("1½")!!, 1e-9)
        // A decimal comma is read like a point.
        assertEquals(2.5, Amounts.parse("2,5")!!, 1e-9)
        assertNull(Amounts.parse(""))
        assertNull(Amounts.parse("abc"))
        // parseFraction returns 0.0 for unreadable text where parse returns null.
        assertEquals(0.0, Amounts.parseFraction("abc"), 1e-9)
        // clean drops the letter and the trailing space and keeps the digits.
        assertEquals("30", Amounts.clean("3a0 "))
    }

    @Test
    fun formatAndScale() {
        // Halves are written as the ½ glyph, with or without a whole part.
        assertEquals("½", Amounts.format(0.5))
        assertEquals("1½", Amounts.format(1.5))
        assertEquals("2", Amounts.format(2.0))
        // Non-fraction decimals are written with a comma.
        assertEquals("12,5", Amounts.format(12.5))
        assertEquals("0,3", Amounts.format(0.3))
        // 750 g × 2 = 1500 g, which is returned as 1.5 kg.
        assertEquals(1.5 to "kg", Amounts.scale(Ingredient(750.0, "g", "Mehl"), 2.0))
        // 1 kg × 0.5 = 0.5 kg, which is returned as 500 g.
        assertEquals(500.0 to "g", Amounts.scale(Ingredient(1.0, "kg", "Mehl"), 0.5))
        assertEquals(1.2 to "l", Amounts.scale(Ingredient(600.0, "ml", "Milch"), 2.0))
        assertEquals(250.0 to "ml", Amounts.scale(Ingredient(0.5, "l", "Milch"), 0.5))
    }

    @Test
    fun parseLineSplitsAmountUnitAndName() {
        assertEquals(Ingredient(200.0, "g", "Mehl"), Amounts.parseLine("200 g Mehl"))
        assertEquals(Ingredient(200.0, "g", "Mehl"), Amounts.parseLine("- 200g Mehl"))
        // A range keeps its lower bound, and "Esslöffel" comes back as "EL".
        assertEquals(Ingredient(2.0, "EL", "Zucker"), Amounts.parseLine("2-3 Esslöffel Zucker"))
        assertEquals(Ingredient(2.0, "", "Eier"), Amounts.parseLine("2 Eier"))
        // A line with no number gives amount 0.0 and an empty unit.
        assertEquals(Ingredient(0.0, "", "Salz"), Amounts.parseLine("Salz"))
    }
}
