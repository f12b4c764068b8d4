/*
 * Returns the current request user's id from the platform request context.
 */
package kd.fi.ai.util;

import kd.bos.context.RequestContext;

/**
 * 当前上下文信息
 */
public class ContextUtil {

    /**
     * 当前用户id
     */
    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
