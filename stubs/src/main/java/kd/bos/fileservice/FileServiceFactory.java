// Stand-in for the host platform's file services: one service on a temp folder (setting kd.file.dir).
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {
    private static final Path ROOT = Paths.get(System.getProperty("kd.file.dir", System.getProperty("java.io.tmpdir") + "/kd-files"));

    private static final FileService SERVICE = new FileService() {
        @Override
        public InputStream getInputStream(String path) {
            try {
                return Files.newInputStream(resolve(path));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String upload(FileItem item) {
            try {
                Path file = resolve(item.getPath());
                Files.createDirectories(file.getParent());
                Files.copy(item.getInputStream(), file, StandardCopyOption.REPLACE_EXISTING);
                return item.getPath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    };

    private static Path resolve(String path) {
        return ROOT.resolve(path.startsWith("/") ? path.substring(1) : path);
    }

    public static FileService getAttachmentFileService() {
        return SERVICE;
    }

    public static FileService getImageFileService() {
        return SERVICE;
    }
}
