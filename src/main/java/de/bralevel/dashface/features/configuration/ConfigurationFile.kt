/*
 * Stores configuration files as Room rows tied to the configuration that CoreModel marks as
 * current, with static helpers to save and look them up by name. Each helper reads the current
 * configuration id and context when called. Reads come in pairs: the blocking form wraps the
 * suspending one in runBlocking.
 */
package de.bralevel.dashface.features.configuration

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.common.hash.Hashing
import com.google.common.io.ByteSource
import de.bralevel.dashface.models.CoreModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Entity
data class ConfigurationFile(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @ColumnInfo(name = "configurationEntityId") var configurationEntityId: Long,
    @ColumnInfo(name="fileName") val fileName: String?,
    @ColumnInfo(name="checksum") val checksum: String?,
    @ColumnInfo(name="fileContent") val fileContent: ByteArray?,
) {
    companion object {
        @JvmStatic
        fun saveFile(fileName: String?, fileContent: ByteArray?) {
            // saveFile returns at once and the row is written later on the IO pool, so a lookup
            // right after the call may not see it yet.
            CoroutineScope(Dispatchers.IO).launch {
                // The checksum is the SHA-512 hash of the content, written as a hex string.
                val file = ConfigurationFile(configurationEntityId = CoreModel.getInstance().currentConfigurationId, fileName = fileName, checksum = ByteSource.wrap(fileContent).hash(Hashing.sha512()).toString(), fileContent = fileContent)
                // Reuse the id of an existing entry so the stored file is replaced
                val existingFile = ConfigurationFile.getFile(fileName)
                // Copying the id of the newest row with this name makes the REPLACE insert
                // overwrite that row; with no match the id stays 0 and Room assigns a new one.
                if (existingFile != null) {
                    file.id = existingFile.id
                }
                ConfigurationDatabase.getDatabase(CoreModel.getInstance().currentContext).configurationFileDao().insertAll(file)
            }
        }

        @JvmStatic
        fun getAllFiles(fileName: String?): List<ConfigurationFile>? {
            // A null name gives null; otherwise the query runs on the calling thread and lists
            // rows oldest first.
            var files = fileName?.let { ConfigurationDatabase.getDatabase(CoreModel.getInstance().currentContext).configurationFileDao().findAllByFileName(CoreModel.getInstance().currentConfigurationId, it) }
            return files
        }

        @JvmStatic
        fun getFile(fileName: String?): ConfigurationFile? {
            // Blocks the caller until the lookup on the Default dispatcher finishes.
            var file = runBlocking {
                getFileAsync(fileName)
            }
            return file
        }

        @JvmStatic
        suspend fun getFileAsync(fileName: String?): ConfigurationFile? {
            var file = withContext(Dispatchers.Default) {
                var id = fileName?.let { ConfigurationDatabase.getDatabase(CoreModel.getInstance().currentContext).configurationFileDao().findByFileName(CoreModel.getInstance().currentConfigurationId, it) }
                id
            }
            return file
        }

        @JvmStatic
        fun getFileExists(fileName: String?): Boolean {
            var exists = runBlocking {
                getFileExistsAsync(fileName)
            }
            return exists
        }

        @JvmStatic
        suspend fun getFileExistsAsync(fileName: String?): Boolean {
            var exists = withContext(Dispatchers.IO) {
                var id = fileName?.let { ConfigurationDatabase.getDatabase(CoreModel.getInstance().currentContext).configurationFileDao().findFileExistsByName(CoreModel.getInstance().currentConfigurationId, it) }
                // A null name leaves id null, which counts as not existing.
                id == true
            }
            return exists
        }
    }
}
