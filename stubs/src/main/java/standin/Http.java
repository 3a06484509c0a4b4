// Not the real host: the HTTP request and response that the stand-in host is serving on this thread.
package standin;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class Http {
    private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<>();
    private static final ThreadLocal<HttpServletResponse> response = new ThreadLocal<>();

    private Http() {
    }

    public static void set(HttpServletRequest req, HttpServletResponse resp) {
        request.set(req);
        response.set(resp);
    }

    public static HttpServletRequest request() {
        return request.get();
    }

    public static HttpServletResponse response() {
        return response.get();
    }
}
