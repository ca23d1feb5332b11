/*
 * Exposes the cache through static methods that forward each call to one APMInsightCache
 * implementation held in a static field. init must run first, because until then the field is
 * null. Calls that reach it then throw a NullPointerException, except getFromCache, which logs the
 * failure and returns null. Most methods are plain pass-throughs. A few do work before delegating:
 * wrapping values in CacheHolder, routing ns:-prefixed keys to name-space removal, turning Long
 * map keys into strings, and building per-user or per-id keys.
 */
package com.calvodex.apminsight.server;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.cache.CacheHolder;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

public class APMInsightCacheAPI {

    /**
     * Shared by all static methods and assigned only in init, so it stays null until init runs.
     */
    private static APMInsightCache cache;

    /**
     * Calling this again replaces the implementation for every later call. There is no check that
     * the argument is non-null.
     */
    public static void init(APMInsightCache apminsightCache) {
        cache = apminsightCache;
    }

    /**
     * Builds the CacheHolder here, so callers pass the bare object. The key is used both as the
     * lookup key and inside the holder.
     */
    public static void addToCache(String cacheKey, Object object) {
        CacheHolder cacheHolder = new CacheHolder(cacheKey, object);
        cache.addToCache(cacheKey, cacheHolder);
    }

    @Deprecated
    public static void addToCache(String cacheKey, Object object, boolean forRedis) {
        CacheHolder cacheHolder = new CacheHolder(cacheKey, object);
        cache.addToCache(cacheKey, cacheHolder, forRedis);
    }

    public static void addToMap(String cacheKey, String mapKey, String mapValue) {
        cache.addToMap(cacheKey, mapKey, mapValue);
    }

    @Deprecated
    public static Object getFromCache(String cacheKey) {
        try {
            // A missing entry yields a null holder and so a null result; otherwise the value comes
            // from getCacheAndUpdateStats. Any exception, including one from an uninitialized
            // cache, is logged at SEVERE and also ends in null, so callers cannot tell a miss from
            // a failure.
            CacheHolder cacheHolder = cache.getFromCache(cacheKey);
            return cacheHolder != null ? cacheHolder.getCacheAndUpdateStats() : null;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occured while fetching data from memcache for the key:" + cacheKey, e);
        }
        return null;
    }

    public static void removeFromCache(String cacheKey) {
        cache.removeFromCache(cacheKey);
    }

    public static void removeFromCacheBulk(List<String> cacheKeys) {
        // Removes keys one at a time in list order, and an empty list does nothing. An exception
        // on one key leaves all later keys in place.
        for (String key : cacheKeys) {
            cache.removeFromCache(key);
        }
    }

    @Deprecated
    public static void removeFromCache(String cacheKey, boolean isKeyRemoved) {
        // A key such as ns:reports is stripped to reports and removed as a name space, and
        // isKeyRemoved is ignored on that path. Other keys go to the two-argument backend call
        // along with the flag.
        if (cacheKey.startsWith("ns:")) {
            removeFromCacheWithNS(cacheKey.substring("ns:".length()));
        } else {
            cache.removeFromCache(cacheKey, isKeyRemoved);
        }
    }

    @Deprecated
    public static void removeFromCacheWithNS(String cacheKey) {
        cache.removeFromCacheWithNS(cacheKey);
    }

    /**
     * Appends the actual user id through getCacheKeyWithId. The result therefore depends on which
     * user InsightUtilApi reports when this is called.
     */
    public static String getCacheKeyWithUserId(String baseCacheKey) {
        return getCacheKeyWithId(baseCacheKey, InsightUtilApi.getActualUserId());
    }
    
    public static String getCacheKeyWithId(String baseCacheKey,long id){
        // Joins the parts with an underscore, so ("alerts", 42) gives alerts_42. The primitive
        // long parameter means a null id cannot reach here.
        return baseCacheKey + "_" + id;
    }

    public static List<String> getCacheKeyWithIdBulk(String baseCacheKey, List<Long> ids) {
        List<String> cacheKeys = new ArrayList<>();
        // Builds the same form as getCacheKeyWithId for each id, keeping list order and
        // duplicates. A null element is concatenated as the text null, giving for example
        // alerts_null, and an empty list gives an empty result.
        for(Long id: ids){
            cacheKeys.add(baseCacheKey + "_" + id);
        }
        return cacheKeys;
    }

    public static String getCacheKeyWithApmUserName(String baseCacheKey){
        // Uses the mapped user name rather than the id. A null name would appear as the text null
        // in the key.
        return baseCacheKey + "_" + InsightUtilApi.getMappedApmInsightUserName();
    }

    public static void addToRedisCache(String key, Object value) {
        cache.addToRedisCache(key, value);
    }

    public static Map getMap(String key) {
        return cache.getMap(key);
    }

    public static Set getSet(String key) {
        return cache.getSet(key);
    }

    public static Object getSimpleValue(String key) {
        return cache.getValue(key);
    }

    /**
     * Fetches several keys in one backend call and returns their values as strings.
     */
    public static List<String> getSimpleValue(String[] keys){return cache.mGetValues(keys);}

    public static Object getSimpleValue(String cacheKey, String keyInMap) {
        return cache.getValue(cacheKey, keyInMap);
    }

    public static void incrementValue(String key) {
        cache.incrementValue(key);
    }

    public static void incrementInMap(String key, String keyInMap) {
        cache.incrementInMap(key, keyInMap);
    }

    public static String getMapValue(String cacheKey, Long keyInMap) {
        // Converts the Long key to text with String.valueOf, so 7 becomes "7" and a null Long
        // becomes "null" instead of failing.
        return cache.getMapValue(cacheKey, String.valueOf(keyInMap));
    }

    public static String getMapValue(String cacheKey, String keyInMap) {
        return cache.getMapValue(cacheKey, keyInMap);
    }

    public static void decrementValue(String key, Long decrValue) {
        cache.decrementValue(key, decrValue);
    }

    public static Long incrAndGetValueInMap(String key, String keyInMap, Long incrValue) {
        return cache.incrAndGetValueInMap(key, keyInMap, incrValue);
    }

    public static void removeFromMap(String cacheKey, Long keysToBeDeleted) {
        // Applies the same Long-to-text conversion as getMapValue, then deletes that single field
        // from the map at cacheKey.
        cache.removeFromMap(cacheKey,String.valueOf(keysToBeDeleted));

    }

    public static void removeFromMap(String cacheKey, String... keysToBeDeleted) {
        // Passes the varargs array through as received, so an empty call sends an empty array to
        // the backend.
        cache.removeFromMap(cacheKey,keysToBeDeleted);

    }


    public static Long addToList(String cacheKey, String mode, String... values){
        return cache.addToList(cacheKey, mode, values);
    }

    public static List<String> getFromList(String cacheKey, int start, int end){
        return cache.getFromList(cacheKey, start, end);
    }

    public static String popFromList(String cacheKey, String mode){
        return cache.popFromList(cacheKey, mode);
    }

    public static void setExpire(String cacheKey, int expires) {
        cache.setExpire(cacheKey, expires);
    }

    public static void updateMap(String cacheKey, Map<String, String> map) {
        cache.updateMap(cacheKey, map);
    }

    public static Double incrementInSortedSet(String cacheKey, String member) {
        return cache.incrementInSortedSet(cacheKey, member);
    }

    public static Double incrementInSortedSet(String cacheKey, String member, Double score) {
        return cache.incrementInSortedSet(cacheKey, member, score);
    }

    public static Long countInSortedSet(String cacheKey) {
        return cache.countInSortedSet(cacheKey);
    }

    public static Long countByRangeInSortedSet(String cacheKey, Double min, Double max) {
        return cache.countByRangeInSortedSet(cacheKey, min, max);
    }

    public static List<String> getMembersByRangeInSortedSet(String cacheKey, Double min, Double max) {
        return cache.getMembersByRangeInSortedSet(cacheKey, min, max);
    }

    public static Map<String,Double> getMembersWithScoreByRangeFromSortedSet(String cacheKey, Double min, Double max) {
        return cache.getMembersWithScoreByRangeFromSortedSet(cacheKey, min, max);
    }

    public static void setSystemValue(String cacheKey, String value) {
        cache.setSystemValue(cacheKey, value);
    }

    public static String getSystemValue(String key) {
        return cache.getSystemValue(key);
    }

    public static void addSystemSet(String cacheKey, Set<String> value) {
        cache.addSystemSet(cacheKey, value);
    }

    public static Set getSystemSet(String key) {
        return cache.getSystemSet(key);
    }

    public static void addSystemMap(String key, Map<String, String> value) {
        cache.addSystemMap(key, value);
    }

    public static Map getSystemMap(String key) {
        return cache.getSystemMap(key);
    }

    public static void addToSystemMap(String cacheKey, String keyInMap, String value) {
        cache.addToSystemMap(cacheKey, keyInMap, value);
    }

    public static String getSystemMapValue(String key, String keyInMap) {
        return cache.getSystemMapValue(key, keyInMap);
    }

    public static void removeFromSystemMap(String cacheKey, String... keysToBeDeleted) {
        cache.removeFromSystemMap(cacheKey, keysToBeDeleted);
    }

    public static Long setSystemExpire(String cacheKey, int expires) {
        // Unlike setExpire, this returns the backend's Long result to the caller.
        return cache.setSystemExpire(cacheKey, expires);
    }

    public static void deleteSystemEntry(String cacheKey) {
        cache.deleteSystemEntry(cacheKey);
    }

    public static void incrementSystemValue(String cacheKey) {
        cache.incrementSystemValue(cacheKey);
    }

    public static long getMapLength(String cacheKey) {
        // Unboxing is not involved here, since the backend already returns a primitive long.
        return cache.getMapLength(cacheKey);
    }
}
