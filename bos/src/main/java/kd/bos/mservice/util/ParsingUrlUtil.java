package kd.bos.mservice.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ParsingUrlUtil {

    private ParsingUrlUtil() {
    }

    /**
     * The actions a request names: the last segment of its path, without its suffix
     * ("/ierp/form/save.do" names "save").
     */
    public static List<String> parseBatchInvokeAction(String uri, Map<String, String[]> parameterMap) {
        String action = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = action.indexOf('.');
        return Collections.singletonList(dot > 0 ? action.substring(0, dot) : action);
    }
}
