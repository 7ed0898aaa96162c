/*
 * Room database named "Effects" that exposes the effect DAO and is built through create rather
 * than instantiated directly.
 */
package com.fenriro.sdk.alvevo.data.source.local

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import app.alvevo.dao.EffectDao
import app.alvevo.dao.getMigration1To2

abstract class EffectsDatabase : RoomDatabase() {

    abstract fun effectDao(): EffectDao

    companion object {
        fun create(context: Context): EffectsDatabase {
            // Uses the application context so the database never holds an Activity, and registers
            // the version 1 to 2 migration.
            return Room.databaseBuilder(
                context.applicationContext,
                EffectsDatabase::class.java, "Effects"
            ).addMigrations(getMigration1To2()).build()
        }
    }
}
