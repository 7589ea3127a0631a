/*
 * Checks that a listener registered with observeChange hears a key's new value only when it really
 * changes, and never for other keys.
 */
package kd.bos.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigurationUtilTest {

    @Test
    void listenersHearChangedValuesOnly() {
        List<Object> heard = new ArrayList<>();
        ConfigurationUtil.observeChange("cfg.test.key", (key, value) -> heard.add(key + "=" + value));
        assertFalse(ConfigurationUtil.getBoolean("cfg.test.key", false, "t"));
        ConfigurationUtil.setProperty("cfg.test.key", "true");
        // Setting the same value again must not notify a second time.
        ConfigurationUtil.setProperty("cfg.test.key", "true");
        ConfigurationUtil.setProperty("cfg.test.other", "x");
        assertTrue(ConfigurationUtil.getBoolean("cfg.test.key", false, "t"));
        // A single entry proves that both the repeat and the other key were ignored.
        assertEquals(List.of("cfg.test.key=true"), heard);
    }
}
