package de.bralevel.dashface.features.configuration

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PersistentFileDao {
    @Query("SELECT * FROM persistentfile")
    fun getAll(): List<PersistentFile>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg files: PersistentFile?)

    @Delete
    fun delete(file: PersistentFile?)

    /**
     * SQLite LIKE ignores ASCII case and treats % and _ in the name as wildcards. If several rows
     * match, the most recently inserted one is returned.
     */
    @Query("SELECT * FROM persistentfile WHERE fileName LIKE :fileName ORDER BY id DESC LIMIT 1")
    fun findByFileName(fileName:String): PersistentFile?

    @Query("SELECT * FROM persistentfile WHERE fileName LIKE :fileName")
    fun findAllByFileName(fileName:String): List<PersistentFile>
}
