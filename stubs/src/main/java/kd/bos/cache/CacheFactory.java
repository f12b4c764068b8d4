// Stand-in for the host platform's cache factory: the temporary file cache is a folder under java.io.tmpdir.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private static final Map<String, Path> FILES = new ConcurrentHashMap<>();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache() {
            @Override
            public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
                try {
                    String id = UUID.randomUUID().toString().replace("-", "");
                    Path dir = Files.createTempDirectory("kd-tempfile");
                    Path file = dir.resolve(name);
                    Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                    file.toFile().deleteOnExit();
                    dir.toFile().deleteOnExit();
                    String url = "tempfile/download.do?id=" + id;
                    FILES.put(url, file);
                    return url;
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            @Override
            public InputStream getInputStream(String url) {
                try {
                    return Files.newInputStream(FILES.get(url));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region, DistributeCacheHAPolicy policy) {
        return new DistributeSessionlessCache(region);
    }
}
