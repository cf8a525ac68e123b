package app.net.result.http.request;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** Form fields and files of a multipart request, in the order put. */
public class MultipartParams {

    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, File> files = new LinkedHashMap<>();

    public void put(String name, String value) {
        fields.put(name, value == null ? "" : value);
    }

    public void put(String name, File file) {
        files.put(name, file);
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public Map<String, File> getFiles() {
        return files;
    }
}
