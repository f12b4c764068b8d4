// Stand-in for the host platform's page cache: text values kept for one open page.
package kd.bos.form;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    java.util.Map<String, String> getAll();

    void put(java.util.Map<String, String> values);
}
