/*
 * Room access to ArEffect rows: an observable list sorted by name, single and bulk upserts that
 * replace rows on conflict, and deletes of one row or of all rows whose source is 'INITIAL'. It
 * also offers a lookup by name and an unsorted one-shot list.
 */
package app.alvevo.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.fenriro.sdk.alvevo.data.source.model.ArEffect

@Dao
interface EffectDao {

    @Query("SELECT * FROM ArEffect ORDER BY name")
    fun getAllEffects(): LiveData<List<ArEffect>>

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveEffect(effect: ArEffect)

    @Transaction
    @Delete(entity = ArEffect::class)
    suspend fun deleteEffect(arEffect: ArEffect)

    /**
     * Returns null when no row has this name; if several rows match, Room returns only the first.
     */
    @Query("SELECT * FROM ArEffect WHERE name = :name")
    suspend fun getEffectByName(name: String): ArEffect?

    @Transaction
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveEffects(effect: List<ArEffect>)

    @Query("DELETE FROM ArEffect WHERE source = 'INITIAL'")
    suspend fun deleteInitialEffects()

    @Query("SELECT * FROM ArEffect")
    suspend fun getEffectsList(): List<ArEffect>
}
