/*
 * Scheduled task that purges voucher build reports. When the parameter TRUNCATE is the string
 * "TRUE", it truncates t_ai_buildreport and t_ai_buildreportentry. Otherwise it deletes
 * ai_buildreport records from the earliest createtime up to the latest createtime minus DaysAgo
 * days, so the cutoff is measured from the newest record rather than from the current time. Each
 * month of that range is counted first, and a month holding more than MAX_COUNT rows is deleted in
 * eight four-day batches. Any exception is caught and logged, so the task itself never fails.
 */
package kd.fi.ai.task;

import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.ai.util.DateUtil;

/**
 * 凭证生成报告清理任务
 * 支持定时清理与Truncate清理
 */
public class ClearVchReportTask extends AbstractTask {

    private static final DBRoute DBROUTE_FI = DBRoute.of("fi");

    private static final String KEY_AI_BUILDREPORT = "ai_buildreport";

    /**
     * Row count for one month above which that month is deleted in smaller batches.
     */
    private static final int MAX_COUNT = 10000000;

    private static final Log LOGGER = LogFactory.getLog(ClearVchReportTask.class.getName());

    /**
     * Counts raw table rows whose fcreatetime lies between the two bound parameters; SQL BETWEEN
     * includes both ends.
     */
    private static final String rangDateCountSql = "select count(*) from t_ai_buildreport where  fcreatetime between  ? and ?;";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        try {
            // Only the exact string "TRUE" selects truncation; any other value, or no value, takes
            // the age-based delete path.
            if ("TRUE".equals(map.get("TRUNCATE"))) {
                // 清空报告表及明细表
                truncateClear();
            } else {
                // 获取清除N天前的数据
                deleteClear(map);
            }
            LOGGER.info("clear success");
        } catch (Exception e) {
            LOGGER.error(e);
        }


    }

    /**
     * 首先要获取最早的日期  createtime asc
     * 其次要获取最新的日期  createtime desc
     * 计算相差天数  m = end - start;
     * 默认清理15天前数据
     * 相差天数m <  n ;  直接返回
     * 相差天数m >=  n ;  d = end - n;
     * date between  start and d
     *
     * @param map
     */
    private void deleteClear(Map<String, Object> map) {
        //可配置
        int dayAgo = getDayAgo(map);

        // 计算删除时间段
        doAction(dayAgo);
    }

    private void truncateClear() {
        // Both the report table and its entry table are emptied in one statement batch.
        DB.execute(DBROUTE_FI, "truncate table t_ai_buildreport;"
                + "truncate table t_ai_buildreportentry;");
    }

    /**
     * 计算首末两天
     *
     * @param daysAgo
     */
    private void doAction(int daysAgo) {
        // 最早创建时间
        Date minDate = getDate(" createtime asc");
        // 最新创建时间
        Date maxDate = getDate(" createtime desc");
        // 相差日期
        int daysDiff = Math.max((int) ((maxDate.getTime() - minDate.getTime()) / (24 * 60 * 60 * 1000)), 15);

        if (daysDiff < daysAgo) {
            LOGGER.info(" daysDiff <  daysAgo");
            return;
        }
        // 日期减daysago天
        Date endDay = DateUtil.addDay(maxDate, Math.negateExact(Math.abs(daysAgo)));
        LOGGER.info(" Clear up date between {} and {}", minDate, endDay);
        deleteRangVchReport(minDate, endDay);
    }

    private int getDayAgo(Map<String, Object> map) {
        int DaysAgo = 15;
        try {
            // A missing or non-numeric DaysAgo throws, and the default 15 is kept; values below 15
            // are raised to 15.
            DaysAgo = Math.max(Integer.parseInt(map.get("DaysAgo").toString()), 15);
            LOGGER.info(" Clean up data before {} days", DaysAgo);
        } catch (Exception e1) {
            LOGGER.info(" default  Clean up data before {} days", DaysAgo);
        }
        return DaysAgo;
    }

    /**
     * 按排序取首条记录的创建时间
     *
     * @return
     */
    private Date getDate(String orderByStr) {

        // Reads one row with no filter, sorted as requested; with an empty table the current time
        // is used, so both dates are equal.
        DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), KEY_AI_BUILDREPORT, "createtime",
                null, orderByStr, 1);
        if (ds.hasNext()) {
            return ds.next().getDate("createtime");
        }
        // 缺省取当前日期
        return new Date();
    }

    /**
     * 清除指定日期期间的凭证生成报告
     *
     * @param begin 开始日期
     * @param end   结束日期
     */
    private void deleteRangVchReport(Date begin, Date end) {
        // Ends the recursion once the range start has passed the cutoff.
        if (begin.compareTo(end) > 0) {
            return;
        }
        // 按月 查询
        Date rangMonthDate = DateUtil.addMonth(begin, 1);
        final Object[] params = {begin, rangMonthDate};
        Integer count = DB.query(DBROUTE_FI, rangDateCountSql, params, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getInt(1);
            }
            return 0;
        });
        // Batching needs more than MAX_COUNT rows in the month starting at begin and at least 32
        // days left before end. The eight batches cover 32 days from begin, and the recursion then
        // continues from begin plus one month.
        if (count > MAX_COUNT && DateUtil.addDay(begin, 32).compareTo(end) <= 0) {
            // 拆分为8个4天分批处理
            deleteMinRangeVchReport(begin);
            deleteRangVchReport(rangMonthDate, end);
        } else {
            // Otherwise the whole remaining range goes in a single delete.
            deleteVchReport(begin, end);
        }
    }

    private void deleteMinRangeVchReport(Date begin) {
        for (int i = 0; i < 8; i++) {
            // Each batch's end becomes the next batch's begin; both bounds are inclusive, so a
            // record exactly on a boundary matches two batches.
            Date end = DateUtil.addDay(begin, 4);
            deleteVchReport(begin, end);
            begin = end;
        }
    }

    private void deleteVchReport(Date begin, Date end) {
        QFilter filter = new QFilter("createtime", ">=", begin);
        filter.and(new QFilter("createtime", "<=", end));

        // Deletes through the entity service and logs how many records were removed.
        int count = DeleteServiceHelper.delete(KEY_AI_BUILDREPORT, filter.toArray());

        LOGGER.info("{} ~ {} 删除数据条数:{}", begin, end, count);
    }
}
