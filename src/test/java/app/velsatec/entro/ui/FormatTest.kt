/*
 * Checks the ui Format helpers against the app's own resources: relative-day phrases, short, month
 * and time patterns, amount parsing and formatting. It also checks that every id in the R classes
 * maps back to the resource of that name.
 */
package app.velsatec.entro.ui

import androidx.test.core.app.ApplicationProvider
import app.velsatec.entro.EntroApp
import app.velsatec.entro.R
import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FormatTest {
    private val res = ApplicationProvider.getApplicationContext<EntroApp>().resources

    @Test fun textsPluralsAndPatternsComeFromTheAppsResourcesAtTheirPinnedIds() {
        val today = LocalDate.of(2027, 3, 5)
        assertEquals(
            listOf("2 days ago", "yesterday", "today", "tomorrow", "in 3 days"),
            listOf(-2L, -1, 0, 1, 3).map { Format.relativeDays(today.plusDays(it), today, res) },
        )
        assertEquals("5 Mar 2027", Format.shortDate(today, res))
        assertEquals("March 2027 · Mar · 07:05", "${Format.monthYear(YearMonth.from(today), res)} · " +
            "${Format.monthShort(YearMonth.from(today), res)} · ${Format.time(LocalTime.of(7, 5), res)}")
        // Every id of the checked-in R classes names the resource of that name.
        for (type in R::class.java.classes.filter { it.simpleName != "styleable" }) for (f in type.fields) {
            // Entry names may hold dots where field names have underscores, so dots become
            // underscores before comparing; styleable is skipped because its fields include int
            // arrays.
            assertEquals(f.name, res.getResourceEntryName(f.getInt(null)).replace('.', '_'))
        }
    }

    @Test fun amountsParseBothDecimalMarksAndRoundTripThroughTheInput() {
        // Both decimal marks are accepted and amounts come out in hundredths: 1.234,56 gives
        // 123456 and 12,5 gives 1250.
        assertEquals(123456L, Format.parseAmount("€ 1.234,56"))
        assertEquals(1250L, Format.parseAmount("12,5"))
        // A minus sign or words parse to null.
        assertNull(Format.parseAmount("-3"))
        assertNull(Format.parseAmount("twelve"))
        assertEquals("€1,234.56", Format.amount(123456, res))
        // The input text for 123456 must parse back to 123456.
        assertEquals(123456L, Format.parseAmount(Format.amountInput(123456, res)))
    }
}
