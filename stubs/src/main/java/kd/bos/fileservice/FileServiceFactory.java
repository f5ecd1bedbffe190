// Stand-in for the host platform: gives the one file service of this process.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class FileServiceFactory {

    private static FileService service;

    private FileServiceFactory() {
    }

    public static synchronized FileService getAttachmentFileService() {
        if (service == null) {
            try {
                service = new FileService(Files.createTempDirectory("pcs-files"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return service;
    }
}
