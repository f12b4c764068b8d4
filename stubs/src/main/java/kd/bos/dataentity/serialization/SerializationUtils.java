// Stand-in for the host platform's serialization: JSON through fastjson, Base64 through Java serialization.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    /**
     * A JSON text as an object of the type. Read as a plain map, list or object, the maps are
     * LinkedHashMaps and the lists ArrayLists all the way down, in the text's order.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == Object.class || type.isAssignableFrom(java.util.LinkedHashMap.class) || type.isAssignableFrom(java.util.ArrayList.class)) {
            return (T) plain(JSON.parse(json, com.alibaba.fastjson.parser.Feature.OrderedField));
        }
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object value) {
        if (value instanceof java.util.Map) {
            java.util.Map<Object, Object> map = new java.util.LinkedHashMap<>();
            ((java.util.Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof java.util.List) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            ((java.util.List<?>) value).forEach(v -> list.add(plain(v)));
            return list;
        }
        return value;
    }

    public static <T> java.util.List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    @SuppressWarnings("unchecked")
    public static <T> T deSerializeFromBase64(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return (T) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
