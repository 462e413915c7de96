// Stand-in for the host platform's DistributeSessionlessCache: a shared key/value cache with expiry.
package kd.bos.cache;

public interface DistributeSessionlessCache {

    /** The value, or null when missing or expired. */
    Object get(String key);

    void put(String key, String value, int timeoutSeconds);
}
