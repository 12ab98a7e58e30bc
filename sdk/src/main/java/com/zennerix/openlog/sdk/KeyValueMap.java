/*
 * Holds log parameters as an insertion-ordered map from each key to a list of string values,
 * builds Openlog request URIs from them and converts them to objects. createOpenLogRequestUri
 * turns the "p" value into a path segment ending in s.gif. toRequestUri then writes every entry as
 * a query parameter, optionally URL-encoding values into a fresh copy first, and lets a second map
 * replace parameters with the same name. Once "p" or "mt" is present, put refuses to replace it
 * and putAll drops it with a warning. Both remove overloads reject these two keys whether or not
 * they are present.
 */
package com.zennerix.openlog.sdk;

import com.zennerix.warcar.utils.JsonHelper;
import com.zennerix.warcar.utils.TypeHelper;
import com.zennerix.warcar.utils.UrlHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 键值Map，支持一个key对应多个值的情况
 */
public final class KeyValueMap extends LinkedMultiValueMap<String, String> {

    private static final Logger log = LoggerFactory.getLogger(KeyValueMap.class);
    /**
     * Keys that can be set once but never replaced or removed; put, putAll and both remove
     * overloads check against this array with ArrayUtils.contains.
     */
    private static final String[] IMMUTABLE_NAMES = new String[]{"p", "mt"};

    public KeyValueMap() {
        super();
    }

    public KeyValueMap(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * 创建一个新的{@link KeyValueMap}对象，同时把传入参数otherMap的所有参数也添加至新的{@link KeyValueMap}对象中
     *
     * @param otherMap 初始参数
     */
    public KeyValueMap(Map<String, List<String>> otherMap) {
        super(otherMap);
    }


    /**
     * 使用rDomain的地址（最好是Openlog的注册地址），拼接成访问Openlog的路径
     * 该方法会对键值对的值进行一次Url Encode编码
     *
     * @param rDomain Openlog的注册地址，不为null
     * @return Openlog的访问路径，如: http://openlog.example/pangu/s.gif?mt=4...
     */
    public String createOpenLogRequestUri(String rDomain) {
        // Encodes each value exactly once; use the two-argument overload with false when the
        // values are already encoded, to avoid double encoding.
        return createOpenLogRequestUri(rDomain, true);
    }

    /**
     * 使用rDomain的地址（最好是Openlog的注册地址），拼接成访问Openlog的路径
     *
     * @param rDomain Openlog的注册地址，不可为空 {@link StringUtils#isBlank(String)} == false
     * @param encode  是否需要对value进行Url Encode
     * @return Openlog的访问路径，如: http://openlog.example/pangu/s.gif?mt=4...
     */
    public String createOpenLogRequestUri(String rDomain, boolean encode) {
        // No override map is passed, so only this map's own entries make up the query string.
        return createOpenLogRequestUri(rDomain, null, encode);
    }

    /**
     * 使用rDomain的地址（最好是Openlog的注册地址），拼接成访问Openlog的路径
     *
     * @param rDomain               Openlog的注册地址，不为null
     * @param customizeRequestParam 自定义请求参数，可为null，同名参数会覆盖已有的值
     * @param encode                是否需要对value进行Url Encode
     * @return Openlog的访问路径，如: http://openlog.example/pangu/s.gif?mt=4...
     * @throws NullPointerException 如果值{@link #getProduction()} 为空，则抛出
     */
    public String createOpenLogRequestUri(String rDomain, KeyValueMap customizeRequestParam, boolean encode) {
        // "p" must already be set, for example through setProduction, because it becomes a path
        // segment.
        String production = getProduction();
        // A missing or whitespace-only production fails fast instead of producing a URI with an
        // empty segment.
        if (StringUtils.isBlank(production)) {
            throw new NullPointerException("Value is blank of 'production', please set to value like this \"this.put(PublicParam.P, Production.PANGU.getName())\"");
        }
        String url = UriComponentsBuilder.fromUriString(rDomain)
                .pathSegment(production, "s.gif").build().toString();
        return toRequestUri(url, customizeRequestParam, encode);
    }


    /**
     * Builds the query from this map first and applies customizeRequestParam second, so the
     * override wins for any shared key, including "p" and "mt", while this map itself stays
     * unchanged.
     */
    private String toRequestUri(String url, KeyValueMap customizeRequestParam, boolean encode) {
        // 按需对值进行Url Encode
        KeyValueMap target = encode ? createNewInstanceOfEncoding(this) : this;
        // replaceQueryParams discards any query already in url and adds every value of each key,
        // so a key k with values [a, b] renders as k=a&k=b.
        UriComponentsBuilder builder = UriComponentsBuilder.fromUriString(url).replaceQueryParams(target);
        if (Objects.nonNull(customizeRequestParam)) {
            KeyValueMap map = encode ? createNewInstanceOfEncoding(customizeRequestParam) : customizeRequestParam;
            map.forEach((key, values) -> {
                // A null value list is skipped; otherwise replaceQueryParam drops every value the
                // key already had before adding the new ones.
                if (Objects.nonNull(values)) {
                    builder.replaceQueryParam(key, values.toArray(new String[]{}));
                }
            });
        }
        return builder.build().toString();
    }

    /**
     * Copies the map key by key and encodes each value with UrlHelper.urlEncode; add appends, so
     * keys with several values keep all of them in their original order.
     */
    private KeyValueMap createNewInstanceOfEncoding(KeyValueMap source) {
        KeyValueMap target = new KeyValueMap();
        for (Map.Entry<String, List<String>> entry : source.entrySet()) {
            String key = entry.getKey();

            for (String value : entry.getValue()) {
                target.add(key, UrlHelper.urlEncode(value));
            }
        }

        return target;
    }

    /**
     * 将该键值对列表转换成清晰结构的对象，Map转对象，详见JsonHelper
     *
     * @param clazz 指定的类型
     * @param <T>   简单对象|简单POJO对象
     * @return 简单类型或简单POJO的对象
     */
    public <T> T toSimpleObject(Class<T> clazz) {
        // Serializes the single-valued view to JSON bytes and reads it back as clazz, so only the
        // first value of each key reaches the object.
        return toSimpleObject(new Function<Map<String, String>, T>() {
            @Override
            public T apply(Map<String, String> map) {
                return JsonHelper.convert(JsonHelper.convert2bytes(map), clazz);
            }
        });
    }

    /**
     * 将该键值对列表转换成清晰结构的对象，每个key仅取第一条数据
     *
     * @param converter 自定义转换对象
     * @param <T>       限定参数化的具体的简单类型或简单POJO
     * @return 转换后的对象
     */
    private <T> T toSimpleObject(Function<Map<String, String>, T> converter) {
        // toSingleValueMap keeps only the first value of each key, so for "a" -> [x, y] the
        // converter sees a=x.
        return converter.apply(toSingleValueMap());
    }

    public KeyValueMap setIp(String ip) {
        // put replaces any earlier values for the key with this single value, and returning this
        // allows setters to be chained.
        put("ip", ip);
        return this;
    }

    public String getIp() {
        // getFirst returns null when the key was never set.
        return getFirst("ip");
    }

    public KeyValueMap setUa(String ua) {
        put("ua", ua);
        return this;
    }

    public String getUa() {
        return getFirst("ua");
    }

    public KeyValueMap setRef(String refer) {
        put("refer", refer);
        return this;
    }

    public String getRef() {
        return getFirst("refer");
    }

    public KeyValueMap setProduction(Production production) {
        // A null production fails here with NullPointerException.
        Preconditions.checkNotNull(production);
        // Because "p" is immutable, a second setProduction on the same map throws
        // UnsupportedOperationException.
        put("p", production.getName());
        return this;
    }

    public String getProduction() {
        return getFirst("p");
    }

    public KeyValueMap setMt(String mt) {
        // "mt" is immutable too: setMt("4") followed by setMt("5") throws on the second call.
        put("mt", mt);
        return this;
    }

    public String getMt() {
        return getFirst("mt");
    }

    public KeyValueMap setVersion(String ver) {
        put("ver", ver);
        return this;
    }

    public String getVersion() {
        return getFirst("ver");
    }

    public String defaultIfBlank(String key, String defaultValue) {
        // Falls back to the default for null, empty and whitespace-only first values.
        return StringUtils.defaultIfBlank(getFirst(key), defaultValue);
    }

    public String defaultIfEmpty(String key, String defaultValue) {
        // Falls back only for a null or empty first value, so "  " is returned as it is.
        return StringUtils.defaultIfEmpty(getFirst(key), defaultValue);
    }

    @Override
    public KeyValueMap deepCopy() {
        // An empty exclusion array means every key is copied.
        return deepCopy(new String[]{});
    }

    /**
     * deep copy，每个值列表都复制为新的{@link LinkedList}
     *
     * @param withoutKey 不需要copy的key，不要求非null
     * @return {@link KeyValueMap}
     */
    public KeyValueMap deepCopy(String... withoutKey) {
        // The copy is sized by the number of keys, not by the number of values.
        KeyValueMap map = new KeyValueMap(size());
        this.forEach((key, values) -> {
            // A null withoutKey array copies all keys.
            if (Objects.isNull(withoutKey) || !ArrayUtils.contains(withoutKey, key)) {
                // Each key gets a new LinkedList, so edits to the copy's lists don't reach this
                // map. The copy starts empty and each key arrives once, so the immutable-key check
                // never fires.
                map.put(key, new LinkedList<>(values));
            }
        });
        return map;
    }

    public void putIfNotBlank(String key, String value) {
        // Null, empty or whitespace-only values are ignored, and any value already stored stays in
        // place.
        if (StringUtils.isBlank(value)) {
            return;
        }
        put(key, value);
    }


    public List<String> put(String key, Object value) {
        // TypeHelper.castToString converts the object, then the String overload and the List
        // overload run in turn, so the immutable-key check still applies.
        return put(key, TypeHelper.castToString(value));
    }


    public List<String> put(String key, String value) {
        // Wraps the value in a one-element mutable ArrayList, which replaces the key's whole value
        // list.
        return put(key, Lists.newArrayList(value));
    }

    @Override
    public List<String> put(String key, List<String> value) {
        // A first put of "p" or "mt" succeeds; only replacing one that is already present throws.
        if (containsKey(key) && ArrayUtils.contains(IMMUTABLE_NAMES, key)) {
            throw new UnsupportedOperationException("Not allowed modify key: " + key);
        }
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends List<String>> map) {
        if (Objects.isNull(map)) {
            return;
        }
        // Filters a copy while iterating over the argument's keys, which avoids modifying the
        // collection being looped over.
        Map<String, List<String>> filtered = new LinkedHashMap<>(map);
        for (String key : map.keySet()) {
            // Only immutable keys that are already present are dropped; a new "p" or "mt" passes
            // through, and all other entries still merge.
            if (containsKey(key) && ArrayUtils.contains(IMMUTABLE_NAMES, key)) {
                filtered.remove(key);
                if (log.isWarnEnabled()) {
                    log.warn("illegal key '{}', cause not allowed!", key);
                }
            }
        }
        // For each remaining key, the incoming list replaces the existing one outright.
        super.putAll(filtered);
    }

    @Override
    public List<String> remove(Object key) {
        // Throws even when the key is absent.
        if (ArrayUtils.contains(IMMUTABLE_NAMES, key)) {
            throw new UnsupportedOperationException("Not allowed remove key: " + key);
        }
        return super.remove(key);
    }

    @Override
    public boolean remove(Object key, Object value) {
        if (ArrayUtils.contains(IMMUTABLE_NAMES, key)) {
            throw new UnsupportedOperationException("Not allowed remove key: " + key);
        }
        return super.remove(key, value);
    }
}
