package de.bralevel.dashface.features.configuration

import androidx.room.Entity
import androidx.room.PrimaryKey
import de.bralevel.dashface.models.CoreModel

/**
 * This class can be used in java:
 *       long id = ConfigurationEntity.createConfigurationEntity("serviceUrl", "client", "userName");
 */
@Entity(tableName = "configuration")
data class ConfigurationEntity(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var serviceUrl: String,
    var client: String,
    var userName: String
)
{
    /**
     * All helpers take the context and current configuration id from CoreModel, so CoreModel must
     * be set up before they are called.
     */
    companion object
    {
        /** Add a configuration entity */
        @JvmStatic
        fun createConfigurationEntity(serviceUrl: String, client: String, userName: String): Long
        {
            //
            // delete the old configuration
            //
            val configurationEntityOld = ConfigurationDatabase
                .getDatabase(CoreModel.getInstance().currentContext)
                .configurationEntityDao()
                .findById(CoreModel.getInstance().currentConfigurationId)
                ?: findConfigurationEntity(serviceUrl, client, userName)
            // Only the row with the current configuration id, or else the one with the same
            // credentials, is removed. The delete and the insert below are separate calls, not one
            // transaction.
            if (configurationEntityOld != null)
            {
                ConfigurationDatabase
                    .getDatabase(CoreModel.getInstance().currentContext)
                    .configurationEntityDao()
                    .delete(configurationEntityOld)
            }

            //
            // add the new configuration
            //
            val configurationEntity = ConfigurationEntity(
                id = 0, // create new dataset
                serviceUrl = serviceUrl, client = client, userName = userName
            )
            // With autoGenerate true, id 0 counts as unset, so a new id is assigned on insert.
            return ConfigurationDatabase
                .getDatabase(CoreModel.getInstance().currentContext)
                .configurationEntityDao()
                .insert(configurationEntity)
        }

        /** Find the current configuration entity */
        @JvmStatic
        fun findCurrentConfigurationEntity(): ConfigurationEntity?
        {
            val coreModel = CoreModel.getInstance()

            // Only the names are checked. serviceUrl is forced non-null, so it must be set
            // whenever both names are non-blank, or this throws.
            return if (coreModel.credentials.clientName != null
                && coreModel.credentials.clientName!!.isNotBlank()
                && coreModel.credentials.userName != null
                && coreModel.credentials.userName!!.isNotBlank())
                ConfigurationEntity
                    .findConfigurationEntity(
                        coreModel.credentials.serviceUrl!!,
                        coreModel.credentials.clientName!!,
                        coreModel.credentials.userName!!
                    )
            else
                null
        }

        /** Find a dataset with the specified configuration */
        @JvmStatic
        fun findConfigurationEntity(serviceUrl: String, client: String, userName: String): ConfigurationEntity?
        {
            return ConfigurationDatabase
                .getDatabase(CoreModel.getInstance().currentContext)
                .configurationEntityDao()
                .findByCredentials(serviceUrl, client, userName)
        }
    }
}
