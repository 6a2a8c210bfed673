/*
 * Holds, as a mutable bean, what the management centre sends a web client: identifiers, keys and
 * the list of File entries to fetch. Values are stored as given, with no checks.
 */
package kd.bos.mc.webclient;

import java.util.List;

/**
 * The files the management centre gives a data centre's web client to update, with the client's keys.
 */
public class WebClientFiles {
    private String dcid;
    private String isv;
    private String keys;
    private String tenantId;
    /**
     * Null until setFiles is called. The getter returns the held list itself, so changes through
     * it reach this object.
     */
    private List<File> files;

    public String getDcid() {
        return dcid;
    }

    public void setDcid(String dcid) {
        this.dcid = dcid;
    }

    public String getIsv() {
        return isv;
    }

    public void setIsv(String isv) {
        this.isv = isv;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public List<File> getFiles() {
        return files;
    }

    public void setFiles(List<File> files) {
        this.files = files;
    }
}
