/*
 * ConfigurationUtil.setProperty calls this with the key and its new value, only when the value
 * differs from the old one.
 */
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
