package app.net.result.http.request.multipart;

/** A multipart/form-data request body (httpmime's). */
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}
