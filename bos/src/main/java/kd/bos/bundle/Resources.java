package kd.bos.bundle;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts from a project's resource bundle (named by the project) for the current locale.
 */
public class Resources {

    private Resources() {
    }

    public static String get(String project, String key, String defaultText, Object... args) {
        String text = defaultText;
        try {
            text = ResourceBundle.getBundle(project, Locale.getDefault()).getString(key);
        } catch (MissingResourceException e) {
            // no bundle or no key: the default text stands
        }
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
