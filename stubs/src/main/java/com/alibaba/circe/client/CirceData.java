/*
 * Stand-in for the Circe key service client, which no registry serves: the request and reply
 * bean of CirceService.
 */
package com.alibaba.circe.client;

public class CirceData {

    private String keyName;
    private String text;
    /** null when no version is asked */
    private Integer version;
    private byte[] bytes;
    private boolean dataWithVersion;

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean isDataWithVersion() {
        return dataWithVersion;
    }

    public void setDataWithVersion(boolean dataWithVersion) {
        this.dataWithVersion = dataWithVersion;
    }
}
