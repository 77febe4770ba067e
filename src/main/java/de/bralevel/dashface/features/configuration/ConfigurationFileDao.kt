/*
 * Room queries for ConfigurationFile rows, each filtered by configuration id and file name except
 * getAll.
 */
package de.bralevel.dashface.features.configuration

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ConfigurationFileDao {
    @Query("SELECT * FROM ConfigurationFile")
    fun getAll(): List<ConfigurationFile>

    /**
     * When several rows share a name, the one with the highest id, the latest insert, is returned,
     * or null if there is none.
     */
    @Query("SELECT * FROM ConfigurationFile WHERE configurationEntityId = :configurationEntityId AND fileName = :fileName ORDER BY id DESC LIMIT 1")
    fun findByFileName(configurationEntityId: Long, fileName: String): ConfigurationFile?

    @Query("SELECT EXISTS (SELECT * FROM ConfigurationFile WHERE configurationEntityId = :configurationEntityId AND fileName = :fileName ORDER BY id DESC LIMIT 1)")
    fun findFileExistsByName(configurationEntityId: Long, fileName: String): Boolean

    /**
     * Lists every matching row, oldest first.
     */
    @Query("SELECT * FROM ConfigurationFile WHERE configurationEntityId = :configurationEntityId AND fileName = :fileName ORDER BY id ASC")
    fun findAllByFileName(configurationEntityId: Long, fileName: String): List<ConfigurationFile>

    /**
     * REPLACE overwrites a row whose id already exists; saveFile relies on this to update a file
     * in place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg files: ConfigurationFile)

    @Delete
    fun delete(file: ConfigurationFile)
}
