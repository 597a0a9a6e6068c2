package com.rendarel.apm.integration.access.inbound;

import com.rendarel.apm.integration.utils.JSON;

/**
 * The header of a message: what kind of data its body holds.
 */
public class ProfileMessageHeader {

    private String dataType;

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    /**
     * @return the header as JSON
     */
    public byte[] toBytes() {
        // Serializes this bean, whose only property is dataType.
        return JSON.toJSONBytes(this);
    }
}
