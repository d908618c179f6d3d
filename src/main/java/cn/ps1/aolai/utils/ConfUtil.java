/*
 * Loads config.properties from the classpath root once, when the class is first used, and answers
 * lookups by key from that one shared Properties.
 */
package cn.ps1.aolai.utils;

import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of config.properties on the classpath.
 */
public class ConfUtil {

    private static final Properties CONF = new Properties();

    static {
        // A missing resource gives a null stream, which load rejects, so a missing or unreadable
        // file fails class initialization instead of leaving the settings empty.
        try (InputStream ins = ConfUtil.class.getResourceAsStream("/config.properties")) {
            CONF.load(ins);
        } catch (Exception e) {
            throw new IllegalStateException("config.properties cannot be read", e);
        }
    }

    public static String getConf(String key) {
        // Null when the key is absent.
        return CONF.getProperty(key);
    }
}
