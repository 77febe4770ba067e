/*
 * Holds one downloadable file's name, checksum and URL, taken from a response map; a null map or a
 * missing key leaves that field null.
 */
package de.bralevel.dashface.features.offlineFiles;

import java.util.Map;

public class OfflineFileInfo
{
    public static final String OfflineFileFolder = "offlineFiles";

    private String mName;
    private String mCrc;
    private String mUrl;

    public OfflineFileInfo(Map<String, Object> mapping)
    {
        if (mapping == null)
            return;

        // Values are cast, so a non-String entry throws ClassCastException.
        Object temp = mapping.get("Name");
        if (temp != null)
            mName = (String) temp;

        temp = mapping.get("CRC");
        if (temp != null)
            mCrc = (String) temp;

        temp = mapping.get("URL");
        if (temp != null)
            mUrl = (String) temp;
    }

    public String getName()
    {
        return mName;
    }

    public String getUrl()
    {
        return mUrl;
    }

    public String getCrc()
    {
        return mCrc;
    }

}
