/*
 * Feeds small inline JSON to the app's parsing and formatting functions and checks their results,
 * with no activity or server.
 */
package it.zenlador.meteogesualdo

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the jobs rest on, through the app's own functions. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Missing parts count as zero, parts compare as numbers so 10 beats 9, and the -beta suffix is
     * ignored.
     */
    @Test
    fun compareVersionsReadsNumericParts() {
        assertEquals(0, compareVersions("1.1", "1.1.0"))
        assertEquals(1, compareVersions("1.10", "1.9"))
        assertEquals(-1, compareVersions("1.1.0", "1.2.0"))
        assertEquals(0, compareVersions("1.1.0-beta", "1.1.0"))
    }

    /**
     * Builds one hourly entry; a null winner leaves the winner key out.
     */
    private fun hour(time: String, winner: String? = """{"primary":"sereno","secondary":"nessuno"}""") =
        """{"time_local":"$time","is_day":true,"confidence_pct":70,"values":{"temp_c":9.5}""" +
            (winner?.let { ""","winner":$it""" } ?: "") + "}"

    @Test
    fun hourlyItemsSkipBadEntriesAndGroupIntoFiveLabelledDays() {
        val iconMap = JSONObject("""{"primary":{"sereno":{"day":"sole"}}}""")
        // Six days from today.
        val dates = (0..5).map(::dateFromToday)
        // Of the nine entries, the number 3 and the entry with a malformed time are dropped, which
        // leaves the winner-less hour and six noon hours: 7 items.
        val forecast = JSONObject(
            """{"forecast":[3,${hour("2026-12-1")},${hour("${dates[0]}T11:00", null)},""" +
                dates.joinToString(",") { hour("${it}T12:00") } + "]}"
        )
        val items = parseHourlyItems(forecast, iconMap)
        assertEquals(7, items.size)
        assertEquals("11:00", items[0].hour)
        // Without a winner the primary is empty and the icon falls back to acquazzone. The next
        // hour maps sereno by day to sole, and nessuno as its secondary becomes null.
        assertEquals("", items[0].primary)
        assertEquals("weather/acquazzone.json", items[0].iconFile)
        assertEquals("weather/sole.json", items[1].iconFile)
        assertNull(items[1].secondary)

        val days = groupHourlyDays(items)
        val shortDates = dates.map { it.substring(8, 10) + "/" + it.substring(5, 7) }
        // Six dates give five days: the first three are named, the rest show day/month, and the
        // sixth is dropped. Today holds the 11:00 and 12:00 hours.
        assertEquals(listOf("Oggi", "Domani", "Dopodomani", shortDates[3], shortDates[4]), days.map { it.label })
        assertEquals(2, days[0].hours.size)
    }

    @Test
    fun trendDaysAndPartsResolveIconsWithFallbacksInFixedSlotOrder() {
        val iconMap = JSONObject(
            """{"map":{"primary":{"sereno":{"day":"sole","night":"luna"},"coperto":{"default":"grigio"},
            "nubi_sparse":{"day":"nubi"}},"trend_parts":{"12-15":{"icon":"pomeriggio","label":"Pomeriggio"},
            "0-3":{"icon":"","label":""}}}}"""
        )
        fun part(condition: String, isDay: Boolean) =
            """{"primary_condition":"$condition","light":{"is_day":$isDay},"precip_total_mm":1.5,"confidence_pct_avg":66.8}"""
        // The string and the day holding only a date are left out of the result.
        val trend = JSONObject(
            """{"days":["x",{"date":"2026-12-16"},
            {"date":"2026-12-17","label":"Oggi","daily":{"primary_condition":"poco nuvoloso","confidence_pct_avg":78.6},
             "parts":{"21-24":${part("sereno", false)},"12-15":${part("coperto", true)},
                      "0-3":${part("poco nuvoloso", false)},"24-27":${part("sereno", true)}}},
            {"date":"2026-12-18","daily":{"primary_icon":"grandine","light":{"is_day":false}}}]}"""
        )
        val days = parseTrendDays(trend, iconMap)
        assertEquals(listOf("2026-12-17", "2026-12-18"), days.map { it.date })
        // poco nuvoloso takes the nubi_sparse icon, and the confidence 78.6 truncates to 78. The
        // grandine icon, absent from the map, falls back to acquazzone.
        assertEquals("weather/nubi.json", days[0].conditionIconFile)
        assertEquals(78, days[0].confidencePct)
        assertEquals("weather/acquazzone.json", days[1].conditionIconFile)
        assertTrue(days[1].parts.isEmpty())

        val parts = days[0].parts
        // Parts come in fixed slot order whatever the JSON order, and 24-27 is dropped. A blank or
        // missing label or icon falls back to the key. poco nuvoloso at night has no night or
        // default icon, so it falls back to acquazzone.
        assertEquals(listOf("0-3", "12-15", "21-24"), parts.map { it.key })
        assertEquals(listOf("0-3", "Pomeriggio", "21-24"), parts.map { it.label })
        assertEquals(listOf("weather/0-3.json", "weather/pomeriggio.json", "weather/21-24.json"), parts.map { it.partIconFile })
        assertEquals(
            listOf("weather/acquazzone.json", "weather/grigio.json", "weather/luna.json"),
            parts.map { it.conditionIconFile }
        )
        assertEquals(1.5, parts[1].rainTotalMm, 0.0)

        val secondary = JSONObject("""{"secondary":{"vento":{"icon":"vento"},"nebbia":{"icon":""}}}""")
        // The secondary icon is the entry's icon key; a blank icon or a missing entry gives null.
        assertEquals("vento", resolveSecondaryIconKey(secondary, "vento"))
        assertNull(resolveSecondaryIconKey(secondary, "nebbia"))
        assertNull(resolveSecondaryIconKey(secondary, "grandine"))
        assertEquals("hero/night/nubi_sparse.webp", getHeroFile("poco nuvoloso", false))
    }

    @Test
    fun updateTimesPreferTheSavedTimeAndShowPlaceholders() {
        val meta = JSONObject("""{"meta":{"updated_at_local":"2026-12-17T10:40:00"}}""")
        // A nonzero saved time is formatted with seconds. At 0 the meta time shows as HH:mm, and
        // an unparsable one shows as --:--.
        assertTrue(formatForecastUpdatedAt(meta, 1_797_500_000_000).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        assertEquals("10:40", formatForecastUpdatedAt(meta, 0))
        assertEquals("--:--", formatForecastUpdatedAt(JSONObject("""{"meta":{"updated_at_local":"10:40"}}"""), 0))
        assertEquals("--:--", formatCacheTime(0))
    }

    @Test
    fun textValuesAreNormalisedForDisplay() {
        // formatDateShort turns yyyy-MM-dd into day/month and passes other text through, and the
        // list helper skips blank strings. After trimming, nessuno and null become null.
        // formatWeatherLabel turns underscores into spaces and capitalises the first letter.
        assertEquals("20/12", formatDateShort("2026-12-20"))
        assertEquals("domani", formatDateShort("domani"))
        assertEquals(emptyList<String>(), jsonArrayToStringList(null))
        assertEquals(listOf("a", "b"), jsonArrayToStringList(JSONArray("""["a",""," ","b"]""")))
        assertNull(normalizeNullableWeatherValue(" nessuno "))
        assertNull(normalizeNullableWeatherValue("null"))
        assertEquals("vento", normalizeNullableWeatherValue(" vento "))
        assertEquals("Pioggia debole", formatWeatherLabel("pioggia_debole"))
    }
}
