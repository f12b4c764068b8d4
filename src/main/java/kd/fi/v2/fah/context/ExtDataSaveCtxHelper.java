/*
 * Binds one save context to each thread: createExtDataSaveCtx replaces any earlier context on the
 * thread, and getExtDataSaveCtx returns null until one is created there.
 */
package kd.fi.v2.fah.context;

/**
 * 当前线程的外部数据保存上下文
 */
public class ExtDataSaveCtxHelper {

    private static final ThreadLocal<ExtDataSaveCtx> CTX = new ThreadLocal<>();

    /**
     * 新建上下文并作为当前线程的上下文
     */
    public static ExtDataSaveCtx createExtDataSaveCtx() {
        ExtDataSaveCtx ctx = new ExtDataSaveCtx();
        CTX.set(ctx);
        return ctx;
    }

    public static ExtDataSaveCtx getExtDataSaveCtx() {
        return CTX.get();
    }
}
