/*
 * Wraps one shared Jedis pool, built on the first getInstance call from the redis.host and
 * redis.port properties read through Dubbo's ConfigUtils. The static get, set and ttl methods
 * borrow a connection for each call and give it back when try-with-resources closes it.
 * getInstance must run before any static method, because pool stays null until then. Keys and
 * values go to Redis as bytes through StringByteConvert.
 */
package velvonix.service.session.util;

import com.alibaba.dubbo.common.utils.ConfigUtils;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * redis客户端，地址取dubbo.properties中的redis.host、redis.port
 *
 */
public class JRedisClient {
    private static JRedisClient instance;
    private static JedisPool pool;

    public static synchronized JRedisClient getInstance() {
        if (instance == null) {
            // If redis.port is missing or not a number, parseInt throws before instance is
            // assigned, so the next call tries again.
            pool = new JedisPool(new JedisPoolConfig(), ConfigUtils.getProperty("redis.host"), Integer.parseInt(ConfigUtils.getProperty("redis.port")));
            instance = new JRedisClient();
        }
        return instance;
    }

    public static String get(String key) {
        try (Jedis jedis = pool.getResource()) {
            byte[] value = jedis.get(StringByteConvert.getByte(key));
            // A missing or expired key gives null rather than an empty string.
            return value == null ? null : StringByteConvert.getStr(value);
        }
    }

    public static boolean set(String key, int seconds, String value) {
        try (Jedis jedis = pool.getResource()) {
            // setex stores the value with an expiry in seconds; the Redis reply "OK" is the only
            // one that counts as success.
            return "OK".equals(jedis.setex(StringByteConvert.getByte(key), seconds, StringByteConvert.getByte(value)));
        }
    }

    public static long ttl(String key) {
        try (Jedis jedis = pool.getResource()) {
            // Redis answers -2 for a missing key and -1 for a key with no expiry.
            return jedis.ttl(StringByteConvert.getByte(key));
        }
    }
}
