// Stand-in for the host platform's temporary file cache: files kept in a temp folder, reached by a url.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {
    /** Keeps the stream's content as a file with the name; returns the url to download it. */
    String saveAsUrl(String name, InputStream in, int timeoutSeconds);

    InputStream getInputStream(String url);
}
