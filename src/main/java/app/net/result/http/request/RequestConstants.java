package app.net.result.http.request;

public class RequestConstants {

    /** HTTP methods of {@link app.net.result.http.HttpTransferClient#send}. */
    public enum Method2 {
        GET, POST
    }
}
