package com.ai.ipu.cache;

import net.spy.memcached.AddrUtil;
import net.spy.memcached.MemcachedClient;

import java.io.IOException;

/**
 * Stand-in for the outside cache library's factory, over spymemcached and a real memcached. Its
 * address is the system property "memcached.servers" (default 127.0.0.1:11211); no cache is
 * configured as an ipu cache here, and every named cache shares that memcached.
 */
public class CacheFactory {

    public enum CacheType {
        wadeMem
    }

    private static MemcachedClient client;

    public static boolean isIpuCache(String cacheName) {
        return false;
    }

    public static ICache getCache(CacheType type, String cacheName) throws IOException {
        return getCache(cacheName);
    }

    public static synchronized ICache getCache(String cacheName) throws IOException {
        if (client == null) {
            client = new MemcachedClient(AddrUtil.getAddresses(System.getProperty("memcached.servers", "127.0.0.1:11211")));
        }
        final MemcachedClient memcached = client;
        return new ICache() {
            public void put(String key, Object value) throws Exception {
                memcached.set(key, 0, value).get();
            }

            public Object get(String key) {
                return memcached.get(key);
            }

            public void remove(String key) throws Exception {
                memcached.delete(key).get();
            }
        };
    }
}
