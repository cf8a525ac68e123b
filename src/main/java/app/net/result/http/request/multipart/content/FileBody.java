package app.net.result.http.request.multipart.content;

import java.io.File;

/** A file part of a multipart body (httpmime's). */
public class FileBody extends org.apache.http.entity.mime.content.FileBody {

    public FileBody(File file) {
        super(file);
    }
}
