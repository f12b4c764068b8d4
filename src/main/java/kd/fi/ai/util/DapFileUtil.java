/*
 * Exports voucher templates to a zip and imports them back. exportTemplate loads the templates by
 * id, writes one UTF-8 JSON entry for each template, named after its number, and puts the zip in a
 * folder that genLocalPath creates and remembers for the current thread. deleteFile removes such a
 * folder afterwards. uploadRule reads a zip from the temp file cache and turns each entry into a
 * new template for one org. It saves all of them in one call, once the whole zip has been read.
 */
package kd.fi.ai.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Export and import of voucher templates: a zip file with one JSON entry for each template (its
 * number, name, source bill or event class, book types and fxml).
 */
public class DapFileUtil {
    /**
     * Holds the folder of this thread's export, so genFileByLocalPath finds it only in the thread
     * that called genLocalPath. Nothing here clears it, so a later genLocalPath in the same thread
     * replaces it.
     */
    private static final ThreadLocal<String> LOCAL_PATH = new ThreadLocal<>();

    /** A new local folder for an export. */
    public static String genLocalPath() {
        try {
            String path = Files.createTempDirectory("vchtemplate-export").toString();
            LOCAL_PATH.set(path);
            return path;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The folder of the last genLocalPath in this thread. */
    public static File genFileByLocalPath() {
        // Must follow genLocalPath in the same thread; otherwise the value is null and the File
        // constructor throws NullPointerException.
        return new File(LOCAL_PATH.get());
    }

    /**
     * Deletes depth first, children before their folder, because File.delete removes only empty
     * folders. listFiles gives null for a plain file, which ends the recursion. Failed deletions
     * are not reported.
     */
    public static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /** Writes the templates into a zip in the folder; "fileName" is the zip, "error" says why nothing was written. */
    public static Map<String, String> exportTemplate(String localPath, long[] ids) {
        Map<String, String> result = new HashMap<>(2);
        List<Object> pks = new ArrayList<>(ids.length);
        for (long id : ids) {
            pks.add(id);
        }
        DynamicObject[] templates = BusinessDataServiceHelper.load("ai_vchtemplate",
                "id,number,name,fxml,fsourcebill,eventclass,booktype", new QFilter("id", "in", pks).toArray());
        // Each outcome returns a map with one key only, either "error" or "fileName".
        if (templates.length == 0) {
            result.put("error", "no template");
            return result;
        }
        // The zip is named after the first requested id, whether or not that template was found:
        // ids {101, 102} give "101.zip".
        File zip = new File(localPath, ids[0] + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (DynamicObject template : templates) {
                JSONObject json = new JSONObject(true);
                json.put("number", template.getString("number"));
                json.put("name", template.getString("name"));
                json.put("fsourcebill", template.get("fsourcebill_id"));
                json.put("eventclass", template.get("eventclass_id"));
                JSONArray bookTypes = new JSONArray();
                for (DynamicObject bookType : template.getDynamicObjectCollection("booktype")) {
                    bookTypes.add(bookType.get("fbasedataid_id"));
                }
                json.put("booktype", bookTypes);
                json.put("fxml", template.getString("fxml"));
                // Two templates with the same number would give the same entry name, which makes
                // ZipOutputStream throw a ZipException; that ends in the "error" result.
                out.putNextEntry(new ZipEntry(template.getString("number") + ".json"));
                write(out, json.toJSONString());
                out.closeEntry();
            }
        } catch (IOException e) {
            result.put("error", e.getMessage());
            return result;
        }
        // Reached only after try-with-resources has closed the stream, so the zip is complete when
        // the caller reads this path.
        result.put("fileName", zip.getAbsolutePath());
        return result;
    }

    /**
     * UTF-8 here matches the charset that uploadRule decodes with.
     */
    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Imports the templates of an uploaded zip into the org: "SUCCESS" when they are stored, "ERROR" with the
     * reason when not. A template whose number exists is left as it is.
     */
    public static Map<String, String> uploadRule(String fileUrl, Long orgId) {
        Map<String, String> result = new HashMap<>(1);
        List<DynamicObject> imported = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(fileUrl);
                ZipInputStream zip = new ZipInputStream(in)) {
            // On a ZipInputStream, readAllBytes stops at the end of the current entry, so each
            // JSON text is read whole before the next entry opens.
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                JSONObject json = JSONObject.parseObject(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
                // The number is checked against all templates, not only those of orgId. A match
                // skips the entry without counting it.
                if (BusinessDataServiceHelper.load("ai_vchtemplate", "id",
                        new QFilter("number", "=", json.getString("number")).toArray()).length > 0) {
                    continue;
                }
                DynamicObject template = BusinessDataServiceHelper.newDynamicObject("ai_vchtemplate");
                template.set("number", json.getString("number"));
                template.set("name", new LocaleString(json.getString("name")));
                template.set("fsourcebill", json.get("fsourcebill"));
                template.set("eventclass", json.get("eventclass"));
                template.set("booktype", json.getJSONArray("booktype").toArray());
                template.set("fxml", json.getString("fxml"));
                template.set("createorg", orgId);
                template.set("org", orgId);
                template.set("useorg", orgId);
                template.set("enable", "1");
                template.set("status", "C");
                imported.add(template);
            }
        } catch (IOException | RuntimeException e) {
            result.put("ERROR", e.getMessage());
            return result;
        }
        // The save sits outside the try, so a save failure reaches the caller rather than becoming
        // an "ERROR" result. The count covers new templates only, giving "0" when every number
        // already existed.
        SaveServiceHelper.save(imported.toArray(new DynamicObject[0]));
        result.put("SUCCESS", String.valueOf(imported.size()));
        return result;
    }
}
