/*
 * Stores named byte arrays in a Room table, and gives each row a SHA-512 checksum computed when it
 * is saved. The companion helpers get the database through the current context of CoreModel and
 * pass inserts and lookups on to PersistentFileDao. They return null instead of querying when no
 * name is given.
 */
package de.bralevel.dashface.features.configuration

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.common.hash.Hashing
import com.google.common.io.ByteSource
import de.bralevel.dashface.models.CoreModel
import java.io.IOException

@Entity
data class PersistentFile(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @ColumnInfo(name = "fileName") val fileName: String?,
    @ColumnInfo(name = "checksum") val checksum: String?,
    @ColumnInfo(name = "fileContent") val fileContent: ByteArray?) {

    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun saveFile (fileName:String?, fileContent:ByteArray?)
        {
            // Guava's HashCode.toString gives the digest as lowercase hex, so the stored checksum
            // is a 128-character string.
            val checksum :String = ByteSource.wrap(fileContent).hash(Hashing.sha512()).toString()
            // An id of 0 lets Room generate a new key, so saving the same name twice keeps both
            // rows rather than replacing one. getFile then returns the newer row.
            val file = PersistentFile(0,fileName, checksum, fileContent)

            ConfigurationDatabase.getDatabase(CoreModel.getInstance().currentContext).persistentFileDao().insertAll(file)

        }

        @JvmStatic
        fun getAllFiles(fileName:String?): List<PersistentFile>? {
            // A null name skips the database entirely.
            if (fileName!=null) {
                return ConfigurationDatabase.getDatabase(CoreModel.getInstance().currentContext).persistentFileDao()
                    .findAllByFileName(fileName)
            }
            return null
        }

        @JvmStatic
        fun getFile(fileName:String?): PersistentFile?
        {
            if (fileName!=null) {
                return ConfigurationDatabase.getDatabase(CoreModel.getInstance().currentContext).persistentFileDao()
                    .findByFileName(fileName)
            }
            return null
        }
    }
}
