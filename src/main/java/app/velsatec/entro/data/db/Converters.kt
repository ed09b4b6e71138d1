package app.velsatec.entro.data.db

import androidx.room.TypeConverter
import java.time.LocalDate
import java.time.LocalTime

/**
 * Room type converters: a [LocalDate] is stored as its epoch day and a [LocalTime] as its second
 * of the day, both in INTEGER columns. Enums are stored by name without a converter.
 */
object Converters {
    @TypeConverter
    fun fromDate(d: LocalDate?): Long? = d?.toEpochDay()

    @TypeConverter
    fun toDate(v: Long?): LocalDate? = v?.let(LocalDate::ofEpochDay)

    @TypeConverter
    fun fromTime(t: LocalTime?): Long? = t?.toSecondOfDay()?.toLong()

    @TypeConverter
    fun toTime(v: Long?): LocalTime? = v?.let { LocalTime.ofSecondOfDay(it) }
}
