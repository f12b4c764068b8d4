// Stand-in for the host platform's metadata store: reads metadata/<id>.json files from the classpath.
package kd.bos.metadata;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class MetadataFiles {
    private static final String DIR = "metadata";
    private static final ConcurrentHashMap<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private MetadataFiles() {
    }

    /** The metadata of one form or entity, or null when there is no such file. */
    public static JSONObject get(String id) {
        if (id == null) {
            return null;
        }
        return CACHE.computeIfAbsent(id.toLowerCase(), MetadataFiles::read);
    }

    private static JSONObject read(String id) {
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(DIR + "/" + id + ".json")) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            json.putIfAbsent("id", id);
            return json;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata " + id, e);
        }
    }

    /** The ids of every metadata file on the classpath. */
    public static Set<String> allIds() {
        Set<String> ids = new TreeSet<>();
        try {
            Enumeration<URL> dirs = Thread.currentThread().getContextClassLoader().getResources(DIR);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (Enumeration<JarEntry> es = jar.entries(); es.hasMoreElements();) {
                            String n = es.nextElement().getName();
                            if (n.startsWith(DIR + "/") && n.endsWith(".json")) {
                                ids.add(n.substring(DIR.length() + 1, n.length() - 5));
                            }
                        }
                    }
                } else {
                    String[] names = new File(url.toURI()).list();
                    for (String n : names == null ? new String[0] : names) {
                        if (n.endsWith(".json")) {
                            ids.add(n.substring(0, n.length() - 5));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list metadata", e);
        }
        return ids;
    }

    /** Metadata saved at run time (e.g. a form generated from a model), kept beside the files. */
    public static void put(String id, JSONObject meta) {
        CACHE.put(id.toLowerCase(), meta);
    }

    public static void remove(String id) {
        CACHE.remove(id.toLowerCase());
    }
}
