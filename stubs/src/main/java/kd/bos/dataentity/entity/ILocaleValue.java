// Stand-in for the host platform's multi-language value: one value per language.
package kd.bos.dataentity.entity;

import java.util.Map;
import java.util.Set;

public interface ILocaleValue<T> {
    Set<Map.Entry<String, T>> entrySet();
}
