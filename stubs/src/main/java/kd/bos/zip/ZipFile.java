// Stand-in for the host platform's zip file: a zip archive on disk.
package kd.bos.zip;

import java.io.File;

public class ZipFile {
    private final File file;

    public ZipFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
