// Stand-in for the host platform's file service: files in a temp folder, addressed by their path in it.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String path);

    String upload(FileItem item);
}
