/*
 * Declares the contract a cache backend implements: storing and removing CacheHolder entries by
 * key or name space, and working with plain values, maps, sets, lists, counters, sorted sets and
 * expiry, plus a parallel group of system operations. The interface holds no state of its own.
 * APMInsightCacheAPI keeps one implementation and forwards its static calls to it.
 */
package com.calvodex.apminsight.server;

import com.calvodex.apminsight.framework.cache.CacheHolder;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface APMInsightCache 
{
	/**
	 * Evaluates to 3,600,000, the product 1000 * 60 * 60, which is one hour when read as
	 * milliseconds. The product fits in int arithmetic before being widened to long.
	 */
	public long CLEAN_MIN_LIMIT = (1000 * 60 * 60);
    /**
     * Evaluates to 24 times CLEAN_MIN_LIMIT, giving 86,400,000, one day in the same unit.
     * Interface fields are implicitly public static final, so both values are constants shared by
     * every implementation.
     */
    public long DROP_TIME = 24 * CLEAN_MIN_LIMIT;

    /**
     *
     * @param key
     * @param value
     */
    public void addToCache(final String key, final CacheHolder value);

    /**
     * Sits alongside the two-argument form. The facade's deprecated overload forwards its boolean
     * here unchanged.
     */
    @Deprecated
    public void addToCache(final String key, final CacheHolder value, final boolean forRedis);

    public void addToMap(String key, String mapKey, String mapValue);
    
    public void updateMap(String key, Map<String, String> map);

    /**
     *
     * @param key
     * @return the value for a given key
     */
    public CacheHolder getFromCache(final String key);

    /**
     *
     * @param key
     * @param duration
     * @param value
     */
    public void updateCache(final String key, final long duration, final CacheHolder value);
    
    /**
     * removes data corresponding to the given key
     *
     * @param key
     */
    public void removeFromCache(final String key);

    /**
     * The facade reaches this only for keys without the ns: prefix. It sends prefixed keys to
     * removeFromCacheWithNS instead.
     */
    @Deprecated
    public void removeFromCache(final String key, final boolean isKeyRemoved);

    /**
     * removes data corresponding to the given name space
     *
     * @param nameSpace
     */
    public void removeFromCacheWithNS(String nameSpace);

    public void addToRedisCache(String key, Object value);

    public void addToRedisCache(String cacheKey, String redisKey, Object value);

    /**
     * Returns raw Map and Set types, so callers cast or check element types themselves.
     */
    public Map getMap(String key);

    public Set getSet(String key);

    public Object getValue(String key);
    
    public Object getValue(String cacheKey, String keyInMap);

    /**
     * Takes an array of keys and returns a list of string values. The facade exposes this as the
     * array overload of getSimpleValue.
     */
    public List<String>  mGetValues(String[] keys);

    public void incrementValue(String key);

    public void incrementInMap(String key, String keyInMap);

    public String getMapValue(String key, String keyInMap);

    public void decrementValue(String key, Long decrValue);

    public Long incrAndGetValueInMap(String key, String keyInMap, Long incrValue);

    public void removeFromMap(String cacheKey, String... keysToBeDeleted);

    public Long addToList(String cacheKey, String mode, String... value);

    public List<String> getFromList(String cacheKey, int start, int end);

    public String popFromList(String cacheKey, String mode);

    public void setExpire(String cacheKey, int expires);

    public Double incrementInSortedSet(String cacheKey, String member);

    public Double incrementInSortedSet(String cacheKey, String member, Double score);

    Long countInSortedSet(String cacheKey);

    Long countByRangeInSortedSet(String cacheKey, Double min, Double max);

    List<String> getMembersByRangeInSortedSet(String cacheKey, Double min, Double max);

    Map<String,Double> getMembersWithScoreByRangeFromSortedSet(String cacheKey, Double min, Double max);


    /**
     * The system methods mirror the plain ones for values, sets, maps, expiry, deletion and
     * increments as a separate group. Unlike setExpire, setSystemExpire returns a Long.
     */
    public void setSystemValue(String cacheKey, String value);

    public String getSystemValue(String key);

    public void addSystemSet(String key, Set<String> collection);

    public Set getSystemSet(String key);

    public void addSystemMap(String key, Map<String, String> value);

    public Map getSystemMap(String key);

    public void addToSystemMap(String cacheKey, String keyInMap, String value);

    public String getSystemMapValue(String key, String keyInMap);

    public void removeFromSystemMap(String cacheKey, String... keysToBeDeleted);

    public Long setSystemExpire(String cacheKey, int expires);

    public void deleteSystemEntry(String cacheKey);

    public void incrementSystemValue(String cacheKey);

    /**
     * Declared to return a primitive long, so an implementation must yield a number even when the
     * key is absent, never null.
     */
    public long getMapLength(String key);
}
