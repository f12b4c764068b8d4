// Stand-in for the host platform's URL helper.
package kd.bos.form.control;

public class UrlUtil {
    /** The value of a query parameter of the URL, or null. */
    public static String getParam(String url, String name) {
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return null;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
