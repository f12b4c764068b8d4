package kd.fi.v2.fah.constant;

import kd.bos.db.DBRoute;

/**
 * 公共常量
 */
public class FAHCommonConstant {
    /** 会计事件的数据库路由 */
    public static final DBRoute AI = DBRoute.of("ai");
}
