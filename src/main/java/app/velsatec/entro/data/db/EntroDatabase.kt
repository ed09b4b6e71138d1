/*
 * Declares the Room database over the subjects, deadlines and occurrences tables at schema version
 * 1, with Converters for column types SQLite cannot store directly.
 */
package app.velsatec.entro.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
    entities = [Subject::class, Deadline::class, Occurrence::class],
    version = 1,
    exportSchema = true,
)
@TypeConverters(Converters::class)
abstract class EntroDatabase : RoomDatabase() {
    abstract fun dao(): EntroDao

    companion object {
        const val NAME = "entro.db"

        /**
         * No migrations are added, so raising the version without one makes opening fail.
         */
        fun create(context: Context): EntroDatabase =
            Room.databaseBuilder(context, EntroDatabase::class.java, NAME)
                .build()
    }
}
