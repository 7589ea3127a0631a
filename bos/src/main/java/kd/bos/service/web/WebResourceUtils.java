package kd.bos.service.web;

public class WebResourceUtils {

    private WebResourceUtils() {
    }

    /**
     * The class path resource of the program's web.xml.
     */
    public static String getWebReousrceXmlPath() {
        return "kd/bos/service/web/web.xml";
    }
}
