package kd.bos.fileservice;

/**
 * What a batch download puts in its zip: files at the top level and directories, each with its
 * files and subdirectories.
 */
public class BatchDownloadRequest {

    private File[] files;
    private Dir[] dirs;

    public BatchDownloadRequest(File[] files, Dir[] dirs) {
        this.files = files;
        this.dirs = dirs;
    }

    public File[] getFiles() {
        return files;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    /**
     * A stored file: its name in the zip and its path on the file server.
     */
    public static class File {
        private String name;
        private String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * A directory of the zip.
     */
    public static class Dir {
        private String name;
        private File[] files;
        private Dir[] dirs;

        public Dir(String name, File[] files, Dir[] dirs) {
            this.name = name;
            this.files = files;
            this.dirs = dirs;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public Dir[] getDirs() {
            return dirs;
        }
    }
}
