/*
 * Writes and reads migration zips, leaving the item format to an IMigrationDataSerializer and the
 * import work to an IMigrationDataProcessor. Export writes one JSON entry per item and adds the
 * manifest last. Import decodes every entry into memory and checks the manifest's data type. It
 * then processes items in manifest order, stores the combined status on the shared
 * DataMigrationContext, and flushes the log handler. The handler is optional.
 */
package kd.fi.v2.fah.migration.zip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.zip.ZipFile;
import kd.fi.v2.fah.log.LogLevelEnum;
import kd.fi.v2.fah.migration.common.DataMigrationContext;
import kd.fi.v2.fah.migration.common.IDataMigrationLogHandler;
import kd.fi.v2.fah.migration.common.IMigrationDataProcessor;
import kd.fi.v2.fah.migration.common.IMigrationDataSerializer;
import kd.fi.v2.fah.task.status.TaskStatusEnum;

/**
 * zip格式的迁移文件：manifest.json 记录数据类型、创建人、时间和条目，每条数据一个JSON条目
 */
public class ZipFormatMigrationHelper<T> {
    /**
     * Data entry names must differ from this one, because the manifest is added under this name
     * after all items and ZipOutputStream rejects duplicate names.
     */
    private static final String MANIFEST = "manifest.json";
    private final DataMigrationContext taskContext;
    /**
     * May be null. log then drops messages, flush is skipped, and processors receive null.
     */
    private final IDataMigrationLogHandler logHandler;

    public ZipFormatMigrationHelper(DataMigrationContext taskContext) {
        this(taskContext, null);
    }

    public ZipFormatMigrationHelper(DataMigrationContext taskContext, IDataMigrationLogHandler logHandler) {
        this.taskContext = taskContext;
        this.logHandler = logHandler;
    }

    public DataMigrationContext getTaskContext() {
        return taskContext;
    }

    /**
     * 把这些数据写成迁移文件
     */
    public Object createMigrationFile(IMigrationDataSerializer<T> serializer, File target, String creatorInfo, Object[] ids) throws IOException {
        // The entries array is put into the manifest before the loop and filled while items are
        // written, so the manifest, written last, lists every entry name in write order.
        JSONObject manifest = new JSONObject();
        manifest.put("dataType", serializer.getDataType());
        manifest.put("creator", creatorInfo);
        // Creation time in epoch milliseconds.
        manifest.put("createTime", new Date().getTime());
        JSONArray entries = new JSONArray();
        manifest.put("entries", entries);
        // Entry names are encoded as UTF-8. Closing the stream in try-with-resources finishes the
        // zip before the file is wrapped below.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target), StandardCharsets.UTF_8)) {
            for (T data : serializer.loadData(ids)) {
                String name = serializer.getEntryName(data);
                entries.add(name);
                zip.putNextEntry(new ZipEntry(name));
                zip.write(serializer.toJson(data).getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
            zip.putNextEntry(new ZipEntry(MANIFEST));
            zip.write(manifest.toJSONString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        // Returned as Object; it wraps the finished target file.
        return new ZipFile(target);
    }

    /**
     * 上传的内容存为临时的迁移文件
     */
    public Object inputStreamToMigrationFile(InputStream is) throws IOException {
        // createTempFile already creates an empty file, so the copy needs REPLACE_EXISTING or
        // Files.copy throws FileAlreadyExistsException. The input stream is not closed here and
        // remains the caller's.
        File file = File.createTempFile("fah-migration", ".zip");
        Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return new ZipFile(file);
    }

    /**
     * 逐条迁入迁移文件的数据；任务状态取各条结果中最差的，不是此类数据的文件为失败。结束时保存日志。
     */
    public void parseMigrationFile(ZipFile zipFile, IMigrationDataSerializer<T> parser, IMigrationDataProcessor<T> processor) throws IOException {
        // All entries are decoded before the manifest is read, so entry order inside the zip does
        // not matter. A zip without the manifest gives a null manifest.
        Map<String, String> contents = readEntries(zipFile.getFile());
        String manifestText = contents.get(MANIFEST);
        JSONObject manifest = manifestText == null ? null : JSONObject.parseObject(manifestText);
        TaskStatusEnum status = TaskStatusEnum.COMPLETED;
        // A missing manifest, or a data type other than the parser's, fails the whole task without
        // processing any item.
        if (manifest == null || !parser.getDataType().equals(manifest.getString("dataType"))) {
            status = TaskStatusEnum.FAILURE;
            taskContext.setTaskStatus(status);
            log(LogLevelEnum.Error, ResManager.loadKDString("迁入文件不是此类数据的迁出文件。", "ZipFormatMigrationHelper_0", "fi-ai-formplugin"));
        } else {
            // An absent entries list counts as empty, which leaves the status COMPLETED.
            List<Object> entries = manifest.getJSONArray("entries") == null ? new ArrayList<>() : manifest.getJSONArray("entries");
            for (Object entry : entries) {
                // A name listed in the manifest with no matching zip entry fails only that item,
                // and the loop goes on.
                String json = contents.get(String.valueOf(entry));
                TaskStatusEnum result;
                if (json == null) {
                    result = TaskStatusEnum.FAILURE;
                    log(LogLevelEnum.Error, String.format(ResManager.loadKDString("迁入文件缺少%s。", "ZipFormatMigrationHelper_1", "fi-ai-formplugin"), entry));
                } else {
                    result = processor.process(taskContext, logHandler, parser.fromJson(json));
                }
                // The status with the highest ordinal seen is kept, starting from COMPLETED. For
                // example, results COMPLETED, WAIN and COMPLETED end as WAIN if WAIN's ordinal is
                // above COMPLETED's.
                if (result.ordinal() > status.ordinal()) {
                    status = result;
                }
            }
            taskContext.setTaskStatus(status);
        }
        // flush runs on both branches after the final status is set on the context, so a handler
        // that reads the status at flush sees the final value.
        if (logHandler != null) {
            logHandler.flush(taskContext);
        }
    }

    /**
     * Messages are dropped when no handler was given.
     */
    private void log(LogLevelEnum level, String message) {
        if (logHandler != null) {
            logHandler.log(taskContext, level, message);
        }
    }

    /**
     * Maps each entry name to its UTF-8 text. If a name occurs twice, the later entry replaces the
     * earlier one.
     */
    private static Map<String, String> readEntries(File file) throws IOException {
        Map<String, String> contents = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file), StandardCharsets.UTF_8)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // ZipInputStream.read returns -1 at the end of the current entry, which ends this
                // loop before getNextEntry moves on.
                while ((n = zip.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
                contents.put(entry.getName(), bytes.toString(StandardCharsets.UTF_8.name()));
            }
        }
        return contents;
    }
}
