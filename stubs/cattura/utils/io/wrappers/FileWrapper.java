// Working replacement for the maker's file wrapper.
package cattura.utils.io.wrappers;

import cattura.utils.data_structures.Result;

import java.io.File;
import java.nio.file.Files;

/**
 * Writes text files.
 */
public class FileWrapper {

    private final File _file;

    /**
     * @param file The file wrapped.
     */
    public FileWrapper(File file) {
        _file = file;
    }

    /**
     * Writes the text as UTF-8, creating the parent folders.
     *
     * @param content The text.
     * @return The file, or the failure.
     */
    public Result<File> write(String content) {
        return Result.of(() -> {
            Files.createDirectories(_file.getAbsoluteFile().getParentFile().toPath());
            Files.writeString(_file.toPath(), content);
            return _file;
        });
    }

    /**
     * @return The file's path.
     */
    public String getPath() {
        return _file.getPath();
    }

}
