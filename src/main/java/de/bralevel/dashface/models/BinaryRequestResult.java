/*
 * Turns a binary request response, given as a string-keyed map, into typed fields next to the
 * success flag and message kept by ServiceResult. The constructor reads each key once; a null map
 * or a missing key leaves that field at its default.
 */
package de.bralevel.dashface.models;

import java.util.Map;

public class BinaryRequestResult extends ServiceResult
{
    private String serviceId;
    private String fieldName;
    private String checkSum;
    private long fileSize;

    public BinaryRequestResult(Map<String, Object> aDic)
    {
        if (aDic == null)
            return;
        Object object = aDic.get("Succeed");
        if (object != null)
            this.mSucceed = (Boolean) object;

        object = aDic.get("Message");
        if (object != null)
            this.mMessage = (String) object;

        object = aDic.get("Checksum");
        if (object != null)
            this.checkSum = (String) object;

        object = aDic.get("Fieldname");
        if (object != null)
            this.fieldName = (String) object;

        object = aDic.get("Filesize");
        // The value must arrive as an Integer, which is widened to long; any other number type
        // fails the cast.
        if (object != null)
            this.fileSize = (Integer) object;
        this.serviceId = (String) aDic.get("ServiceId");
    }

    public String getCheckSum() {
        return checkSum;
    }

    public String getFieldName() {
        return fieldName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getServiceId() {
        return serviceId;
    }
}
