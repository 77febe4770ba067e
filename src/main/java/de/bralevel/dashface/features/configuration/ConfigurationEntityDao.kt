/*
 * These are Room accessors for the configuration table, used by ConfigurationEntity to look up,
 * delete and insert rows.
 */
package de.bralevel.dashface.features.configuration

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ConfigurationEntityDao
{
    // REPLACE overwrites any row with the same id, and the returned Long is the row id.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(config: ConfigurationEntity?): Long

    @Query("SELECT * FROM configuration WHERE id IS (:id)")
    fun findById(id: Long): ConfigurationEntity?

    @Query("SELECT * FROM configuration WHERE serviceUrl IS (:serviceUrl) AND client IS (:client) AND userName IS (:userName)")
    fun findByCredentials(serviceUrl: String, client: String, userName: String): ConfigurationEntity?

    @Delete
    fun delete(config: ConfigurationEntity)
}
