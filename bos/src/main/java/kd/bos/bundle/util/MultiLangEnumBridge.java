package kd.bos.bundle.util;

import kd.bos.bundle.Resources;

/**
 * Holds the key of an enum constant's text in a project's resource bundle.
 */
public class MultiLangEnumBridge {

    private final String defaultText;
    private final String key;
    private final String project;

    public MultiLangEnumBridge(String defaultText, String key, String project) {
        this.defaultText = defaultText;
        this.key = key;
        this.project = project;
    }

    public String loadKDString() {
        return Resources.get(project, key, defaultText);
    }
}
