package host;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Test helper: opens the store on a data file made from JSON text written with single quotes. */
public final class TestStore {

    private TestStore() {
    }

    public static File open(String json) {
        try {
            File file = File.createTempFile("psd-test", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
            Store.open(file);
            return file;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
