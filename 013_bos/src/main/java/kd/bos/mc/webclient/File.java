/*
 * Holds one file entry for the web client as a mutable bean: its name, its server path, where it
 * goes locally, a needs-update flag and a server type. There is no logic, and every value stays as
 * set.
 */
package kd.bos.mc.webclient;

/**
 * A file the web client is to download from the file server, and where it goes.
 */
public class File {
    private String name;
    private String destPath;
    private String fileServerPath;
    /**
     * A primitive boolean, so it reads false until setNeedUpdate is called.
     */
    private boolean needUpdate;
    private String serverType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    public String getFileServerPath() {
        return fileServerPath;
    }

    public void setFileServerPath(String fileServerPath) {
        this.fileServerPath = fileServerPath;
    }

    public boolean isNeedUpdate() {
        return needUpdate;
    }

    public void setNeedUpdate(boolean needUpdate) {
        this.needUpdate = needUpdate;
    }

    public String getServerType() {
        return serverType;
    }

    public void setServerType(String serverType) {
        this.serverType = serverType;
    }
}
