/*
 * Stand-in for the platform's shared cache, kept in this process. The platform's task list asks a
 * task to stop by putting its stop key here.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeCache {
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();

    public static String get(String key) {
        return VALUES.get(key);
    }

    public static void put(String key, String value) {
        VALUES.put(key, value);
    }

    public static void remove(String key) {
        VALUES.remove(key);
    }
}
