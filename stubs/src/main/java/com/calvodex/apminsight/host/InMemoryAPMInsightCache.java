/*
 * Stand-in for the host's cache store (a Redis cluster) behind APMInsightCache, kept in this JVM
 * with Redis's semantics: plain values are kept as strings, a Map value as a hash of strings, a
 * Set as a set of strings; lists, counters, sorted sets and expiry as Redis has them. The system
 * entries (not per user) live in the same store.
 */
package com.calvodex.apminsight.host;

import com.calvodex.apminsight.framework.cache.CacheHolder;
import com.calvodex.apminsight.server.APMInsightCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class InMemoryAPMInsightCache implements APMInsightCache {
    private final Map<String, Object> store = new ConcurrentHashMap<>();
    private final Map<String, Long> expiry = new ConcurrentHashMap<>();

    private Object get(String key) {
        Long until = expiry.get(key);
        if (until != null && System.currentTimeMillis() > until) {
            store.remove(key);
            expiry.remove(key);
        }
        return store.get(key);
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> hash(String key) {
        Object value = get(key);
        // A key that holds a value of another type is replaced here by an empty hash, where Redis
        // HSET and HINCRBY answer with a WRONGTYPE error and leave the value alone.
        if (!(value instanceof Map)) {
            value = new ConcurrentHashMap<String, String>();
            store.put(key, value);
        }
        return (Map<String, String>) value;
    }

    @SuppressWarnings("unchecked")
    private LinkedList<String> list(String key) {
        Object value = get(key);
        // Reads also come through here, so getFromList and popFromList on a missing key store an
        // empty list, where Redis LRANGE and LPOP create no key.
        if (!(value instanceof LinkedList)) {
            value = new LinkedList<String>();
            store.put(key, value);
        }
        return (LinkedList<String>) value;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Double> zset(String key) {
        Object value = get(key);
        if (!(value instanceof LinkedHashMap)) {
            value = new LinkedHashMap<String, Double>();
            store.put(key, value);
        }
        return (Map<String, Double>) value;
    }

    private static Object asStored(Object value) {
        if (value instanceof Map) {
            Map<String, String> hash = new ConcurrentHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> {
                if (k != null && v != null) {
                    hash.put(String.valueOf(k), String.valueOf(v));
                }
            });
            return hash;
        }
        if (value instanceof Set) {
            Set<String> set = ConcurrentHashMap.newKeySet();
            ((Set<?>) value).forEach(v -> set.add(String.valueOf(v)));
            return set;
        }
        return value == null ? null : String.valueOf(value);
    }

    public void addToCache(String key, CacheHolder value) {
        Object stored = asStored(value.getCacheAndUpdateStats());
        if (stored == null) {
            store.remove(key);
        } else {
            store.put(key, stored);
        }
        expiry.remove(key);
    }

    @Deprecated
    public void addToCache(String key, CacheHolder value, boolean forRedis) {
        addToCache(key, value);
    }

    public void addToMap(String key, String mapKey, String mapValue) {
        hash(key).put(mapKey, mapValue);
    }

    public void updateMap(String key, Map<String, String> map) {
        hash(key).putAll(map);
    }

    public CacheHolder getFromCache(String key) {
        Object value = get(key);
        return value == null ? null : new CacheHolder(key, value);
    }

    public void updateCache(String key, long duration, CacheHolder value) {
        addToCache(key, value);
        expiry.put(key, System.currentTimeMillis() + duration);
    }

    public void removeFromCache(String key) {
        store.remove(key);
        expiry.remove(key);
    }

    @Deprecated
    public void removeFromCache(String key, boolean isKeyRemoved) {
        removeFromCache(key);
    }

    /** Every key that starts with the name space. */
    public void removeFromCacheWithNS(String nameSpace) {
        store.keySet().removeIf(k -> k.startsWith(nameSpace));
    }

    public void addToRedisCache(String key, Object value) {
        addToCache(key, new CacheHolder(key, value));
    }

    public void addToRedisCache(String cacheKey, String redisKey, Object value) {
        addToMap(cacheKey, redisKey, String.valueOf(value));
    }

    /** The stored hash itself (sorted sets excluded), null when the key holds none. */
    @SuppressWarnings("unchecked")
    private Map<String, String> storedHash(String key) {
        Object value = get(key);
        return value instanceof Map && !(value instanceof LinkedHashMap) ? (Map<String, String>) value : null;
    }

    public Map getMap(String key) {
        Map<String, String> hash = storedHash(key);
        return hash == null ? null : new ConcurrentHashMap<>(hash);
    }

    public Set getSet(String key) {
        Object value = get(key);
        return value instanceof Set ? new HashSet<>((Set) value) : null;
    }

    public Object getValue(String key) {
        Object value = get(key);
        // A key holding a hash, set, list or sorted set gives null here, where Redis GET answers
        // with a WRONGTYPE error.
        return value instanceof String ? value : null;
    }

    public Object getValue(String cacheKey, String keyInMap) {
        return getMapValue(cacheKey, keyInMap);
    }

    public List<String> mGetValues(String[] keys) {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            values.add((String) getValue(key));
        }
        return values;
    }

    public synchronized void incrementValue(String key) {
        // A key holding a hash, set or list reads as "0" here, so it is overwritten with "1",
        // where Redis INCR answers with a WRONGTYPE error.
        store.put(key, String.valueOf(Long.parseLong(String.valueOf(getValueOrZero(key))) + 1));
    }

    private Object getValueOrZero(String key) {
        Object value = getValue(key);
        return value == null ? "0" : value;
    }

    public void incrementInMap(String key, String keyInMap) {
        incrAndGetValueInMap(key, keyInMap, 1L);
    }

    public String getMapValue(String key, String keyInMap) {
        Map<String, String> hash = storedHash(key);
        return hash == null ? null : hash.get(keyInMap);
    }

    public synchronized void decrementValue(String key, Long decrValue) {
        store.put(key, String.valueOf(Long.parseLong(String.valueOf(getValueOrZero(key))) - decrValue));
    }

    public synchronized Long incrAndGetValueInMap(String key, String keyInMap, Long incrValue) {
        Map<String, String> hash = hash(key);
        long value = Long.parseLong(hash.getOrDefault(keyInMap, "0")) + incrValue;
        hash.put(keyInMap, String.valueOf(value));
        return value;
    }

    public synchronized void removeFromMap(String cacheKey, String... keysToBeDeleted) {
        Object value = get(cacheKey);
        if (value instanceof Map) {
            for (String key : keysToBeDeleted) {
                ((Map) value).remove(key);
            }
        }
    }

    /** mode "L" pushes at the head, anything else at the tail; returns the new length. */
    public synchronized Long addToList(String cacheKey, String mode, String... values) {
        LinkedList<String> list = list(cacheKey);
        for (String value : values) {
            if ("L".equalsIgnoreCase(mode)) {
                list.addFirst(value);
            } else {
                list.addLast(value);
            }
        }
        return (long) list.size();
    }

    /** Redis LRANGE: end -1 is the last element. */
    public synchronized List<String> getFromList(String cacheKey, int start, int end) {
        LinkedList<String> list = list(cacheKey);
        // A negative start makes subList throw here, where Redis LRANGE counts it from the end, so
        // -2 is the second last element.
        int to = end < 0 ? list.size() + end : Math.min(end, list.size() - 1);
        return start > to ? new ArrayList<>() : new ArrayList<>(list.subList(start, to + 1));
    }

    public synchronized String popFromList(String cacheKey, String mode) {
        LinkedList<String> list = list(cacheKey);
        // The list that becomes empty stays stored under the key here, where Redis deletes the key
        // once its list is empty.
        return list.isEmpty() ? null : ("R".equalsIgnoreCase(mode) ? list.removeLast() : list.removeFirst());
    }

    /** Seconds, as Redis EXPIRE. */
    public void setExpire(String cacheKey, int expires) {
        // The time is recorded even for a key that does not exist, where Redis EXPIRE then does
        // nothing, so a hash or list made afterwards by addToMap or addToList expires at that
        // time.
        expiry.put(cacheKey, System.currentTimeMillis() + expires * 1000L);
    }

    public Double incrementInSortedSet(String cacheKey, String member) {
        return incrementInSortedSet(cacheKey, member, 1.0);
    }

    public synchronized Double incrementInSortedSet(String cacheKey, String member, Double score) {
        return zset(cacheKey).merge(member, score, Double::sum);
    }

    public Long countInSortedSet(String cacheKey) {
        return (long) zset(cacheKey).size();
    }

    public Long countByRangeInSortedSet(String cacheKey, Double min, Double max) {
        return (long) getMembersByRangeInSortedSet(cacheKey, min, max).size();
    }

    public synchronized List<String> getMembersByRangeInSortedSet(String cacheKey, Double min, Double max) {
        return new ArrayList<>(getMembersWithScoreByRangeFromSortedSet(cacheKey, min, max).keySet());
    }

    public synchronized Map<String, Double> getMembersWithScoreByRangeFromSortedSet(String cacheKey, Double min, Double max) {
        // Members with equal scores keep their insertion order here, where Redis orders them
        // lexicographically.
        return zset(cacheKey).entrySet().stream().filter(e -> e.getValue() >= min && e.getValue() <= max)
                .sorted(Map.Entry.comparingByValue())
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
    }

    public void setSystemValue(String cacheKey, String value) {
        store.put(cacheKey, value);
    }

    public String getSystemValue(String key) {
        return (String) getValue(key);
    }

    public void addSystemSet(String key, Set<String> collection) {
        store.put(key, asStored(collection));
    }

    public Set getSystemSet(String key) {
        return getSet(key);
    }

    public void addSystemMap(String key, Map<String, String> value) {
        store.put(key, asStored(value));
    }

    public Map getSystemMap(String key) {
        return getMap(key);
    }

    public void addToSystemMap(String cacheKey, String keyInMap, String value) {
        addToMap(cacheKey, keyInMap, value);
    }

    public String getSystemMapValue(String key, String keyInMap) {
        return getMapValue(key, keyInMap);
    }

    public void removeFromSystemMap(String cacheKey, String... keysToBeDeleted) {
        removeFromMap(cacheKey, keysToBeDeleted);
    }

    public Long setSystemExpire(String cacheKey, int expires) {
        setExpire(cacheKey, expires);
        // Always 1 here, where Redis EXPIRE gives 0 for a key that does not exist.
        return 1L;
    }

    public void deleteSystemEntry(String cacheKey) {
        removeFromCache(cacheKey);
    }

    public void incrementSystemValue(String cacheKey) {
        incrementValue(cacheKey);
    }

    public long getMapLength(String key) {
        Map<String, String> hash = storedHash(key);
        return hash == null ? 0 : hash.size();
    }
}
