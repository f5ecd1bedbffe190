// Stand-in for the host platform: the file service on a temporary folder; URLs are paths relative to it.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileService {

    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    public InputStream getInputStream(String url) {
        try {
            return Files.newInputStream(root.resolve(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the bytes under a new folder and returns the URL, e.g. "17/name.xlsx". */
    public String upload(String fileName, byte[] content) {
        try {
            Path folder = Files.createTempDirectory(root, "f");
            Files.write(folder.resolve(fileName), content);
            return root.relativize(folder.resolve(fileName)).toString().replace('\\', '/');
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
