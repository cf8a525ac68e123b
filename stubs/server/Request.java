// Part of the stub server that stands in for the app's HTTP server (see StubServer).
package server;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** One request as the server received it: path, act, op, form/query parameters or JSON body, uploaded files. */
public class Request {

    public final String path;
    public final String act;
    public final String op;
    /** Query and form parameters (the last value of a repeated name wins); a JSON body's top-level keys too. */
    public final Map<String, String> params;
    /** The JSON body of an application/json request, else null. */
    public final JSONObject body;
    /** Uploaded files: part name → bytes. */
    public final Map<String, byte[]> files;
    /** Uploaded files: part name → file name. */
    public final Map<String, String> fileNames;
    public final Map<String, String> headers;

    Request(String path, Map<String, String> params, JSONObject body, Map<String, byte[]> files,
            Map<String, String> fileNames, Map<String, String> headers) {
        this.path = path;
        this.params = Collections.unmodifiableMap(new LinkedHashMap<>(params));
        this.act = params.getOrDefault("act", "");
        this.op = params.getOrDefault("op", "");
        this.body = body;
        this.files = files;
        this.fileNames = fileNames;
        this.headers = headers;
    }

    /** The parameter's value, or def when it was not sent. */
    public String param(String name, String def) {
        String v = params.get(name);
        return v == null ? def : v;
    }

    /** The data version a sync request says the client has; 0 when it sends none or none that reads. */
    public long version() {
        try {
            return Long.parseLong(param("version", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String toString() {
        return path + " act=" + act + " op=" + op + " " + params;
    }
}
