/*
 * Builds two bar charts on a form for one accounting organization, comparing last month with this
 * month: active events counted per event class, and business vouchers counted per source bill.
 * When new data is created, afterCreateNewData reads the organization id from the cache and fills
 * each chart. It first calls setHandlechartXaxisTick, which queries this month's top five
 * categories, labels the x-axis and records their keys in typeLists1 or typeLists2.
 * setHandleChartData then reads that list to line up last month's counts by key, and adds this
 * month's counts by position. The axis call must therefore run first. Event class numbers are
 * shown as data model names wherever one is found.
 */
package kd.fi.edah.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.BindingContext;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.ai.util.TimeUtils;
import kd.fi.v2.fah.constant.FormConstant;
import kd.fi.v2.fah.utils.StringUtils;

public class EdahApphomeEdit extends AbstractFormPlugin {

    /**
     * Control key of the events chart; it is also the selector the helper methods compare against
     * to choose the event query.
     */
    private static String EVENTNUM = "eventnum";

    /**
     * Control key of the voucher chart, and the selector for the voucher query in the helpers.
     */
    private static String EVENTHOUSENUM = "eventhousenum";

    /**
     * Stays 0 until afterCreateNewData parses the cached value; it is bound as the first parameter
     * of both queries.
     */
    private Long orgId = 0L;

    /**
     * Category keys in x-axis order, appended by setHandlechartXaxisTick. For events they are
     * resolved names (or raw numbers), and for vouchers they are raw source bill values.
     * getHandleChartData uses them to look up last month's counts in the same order.
     */
    private List<String> typeLists1 = new ArrayList<String>();
    private List<String> typeLists2 = new ArrayList<String>();

    /**
     * Computed once when the plugin instance is created and passed as strings to to_date. Each
     * query window is half-open, for example [first of last month, first of this month).
     */
    private String firstDayOfLastMonth = TimeUtils.getFirstDayOfLastMonth();
    private String firstDayOfMonth = TimeUtils.getFirstDayOfMonth();
    private String firstDayOfNextMonth = TimeUtils.getFirstDayOfNextMonth();


    /**
     * Counts events with fstatus '1' per event class number for the organization inside the
     * window, busiest class first, so the first rows are the top classes.
     */
    private static final String sql1 = "select b.fnumber fnumber ,count(1) fnum from t_ai_event a , t_ai_eventclass b  where a.feventclass = b.fid and a.fstatus='1'  and a.forg = ? and a.fcreatetime >=to_date(?) and a.fcreatetime <to_date(?) group by b.fnumber order by count(b.fnumber) desc";
    /**
     * Counts business vouchers per source bill for the organization inside the window, busiest
     * first.
     */
    private static final String sql2 = "select fsourcebill ,count(1) num from t_ai_bizvoucher  where forgid = ? and fcreatetime >=to_date(?) and fcreatetime <to_date(?) group by fsourcebill  order by count(fsourcebill) desc";

    public void initialize() {
        super.initialize();
    }

    /**
     * Reads every class from last month, not just five, so any class on this month's axis can be
     * found. A class with no events last month has no entry, and its lookup yields null.
     */
    private HashMap<String,Integer> getEventnumLastMonth() {
        HashMap<String,Integer> map = new HashMap<String,Integer>(16);

        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql1, new Object[] { orgId, firstDayOfLastMonth, firstDayOfMonth })) {
            Iterator<Row> iterator = queryDataSet.iterator();
            ORM orm = ORM.create();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                int num = row.getInteger("FNUM");

                String type = row.getString("FNUMBER");
                // One data model query runs per row. If two class numbers resolve to the same
                // name, the later row overwrites the earlier count in the map.
                String name = getDataModelName(orm, type);
                if (!StringUtils.isEmpty(name)) {
                    type = name;
                }
                map.put(type, num);
            }
        }

        return map;
    }

    /**
     * Takes at most one row, ordered by status and then versionnum descending, so the highest
     * status and latest version wins. Returns an empty string when nothing matches, which callers
     * read as "keep the number".
     */
    private String getDataModelName(ORM orm, String number) {
        DynamicObjectCollection datamodel = orm.query(FormConstant.FAH_EXT_DATAMODEL, "id,name", new QFilter[] { new QFilter("number", "=", number) }, "status desc,versionnum desc", 1);
        if (!datamodel.isEmpty()) {
            return datamodel.get(0).getString("name");
        }
        return "";
    }

    /**
     * Returns parallel lists under "types" and "nums" that share an index in descending count
     * order. For example, rows A:12 and B:7 give types [A's name, B] and nums [12, 7].
     */
    private HashMap<String,List<Object>> getEventnumMonth() {
        HashMap<String,List<Object>> map = new HashMap<String,List<Object>>(2);
        List<Object> types = new ArrayList<>(5);
        List<Object> nums = new ArrayList<>(5);
        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql1, new Object[] { orgId, firstDayOfMonth, firstDayOfNextMonth })) {
            // only the first five event classes are kept
            Iterator<Row> iterator = queryDataSet.iterator();
            ORM orm = ORM.create();
            // Counts down from five, so at most five rows are read and at most five name lookups
            // are run.
            int i = 5;
            while (iterator.hasNext() && i > 0) {
                Row row = iterator.next();
                int num = row.getInteger("FNUM");
                String type = row.getString("FNUMBER");
                String name = getDataModelName(orm, type);
                if (!StringUtils.isEmpty(name)) {
                    type = name;
                }
                types.add(type);
                nums.add(num);
                i--;
            }
        }

        map.put("types", types);
        map.put("nums", nums);
        return map;
    }

    /**
     * Keys are the raw source bill values with no name resolution, so they match the raw keys
     * stored in typeLists2.
     */
    private HashMap<String,Integer> getEventhousenumLastMonth() {
        HashMap<String,Integer> map = new HashMap<String,Integer>(16);

        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql2, new Object[] { orgId, firstDayOfLastMonth, firstDayOfMonth })) {
            Iterator<Row> iterator = queryDataSet.iterator();

            while (iterator.hasNext()) {
                Row row = iterator.next();
                int num = row.getInteger("NUM");
                String type = row.getString("FSOURCEBILL");
                map.put(type, num);
            }
        }
        
        return map;
    }

    /**
     * Unlike the event version, this does not stop after five rows; callers trim the result to
     * five.
     */
    private HashMap<String,List<Object>> getEventhousenumMonth() {
        HashMap<String,List<Object>> map = new HashMap<String,List<Object>>(2);
        List<Object> types = new ArrayList<>(5);
        List<Object> nums = new ArrayList<>(5);

        try (DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.EdahApphomeEdit", DBRoute.of("fi"), sql2, new Object[] { orgId, firstDayOfMonth, firstDayOfNextMonth })) {
            Iterator<Row> iterator = queryDataSet.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                int num = row.getInteger("NUM");
                String type = row.getString("FSOURCEBILL");
                types.add(type);
                nums.add(num);
            }
        }
        map.put("types", types);
        map.put("nums", nums);
        return map;
    }

    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // A blank cached value skips all chart setup, so neither chart is cleared or refilled.
        String orgString = CacheHelper.getOrg("org");
        if (!kd.bos.dataentity.utils.StringUtils.isBlank(orgString)) {
            orgId = Long.parseLong(orgString);

            // An organization id of 0 only raises a tip. Both charts are still built, with org 0
            // bound into the queries.
            if (orgId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择核算组织。", "EdahApphomeEdit_0", "fi-ai-formplugin"));
            }

            HistogramChart customchart1 = (HistogramChart) getControl(EVENTNUM);
            HistogramChart customchart2 = (HistogramChart) getControl(EVENTHOUSENUM);

            if (customchart1 != null) {
                // The axis call fills typeLists1, and that list decides whether any series is
                // drawn. With no events this month the list is empty, so the chart gets only an
                // x-axis.
                customchart1.clearData();
                setHandlechartXaxisTick(customchart1, EVENTNUM);
                if (!typeLists1.isEmpty()) {
                    setHandleChartData(customchart1, EVENTNUM, typeLists1);
                    customchart1.setMargin(Position.left, "40px");
                    customchart1.setMargin(Position.top, "30px");
                    customchart1.setLegendPropValue("itemWidth", 10);
                    customchart1.setLegendPropValue("itemHeight", 10);
                }
            }
            if (customchart2 != null) {
                customchart2.clearData();
                setHandlechartXaxisTick(customchart2, EVENTHOUSENUM);
                if (!typeLists2.isEmpty()) {
                    setHandleChartData(customchart2, EVENTHOUSENUM, typeLists2);
                    customchart2.setMargin(Position.left, "40px");
                    customchart2.setMargin(Position.top, "30px");
                    customchart2.setLegendPropValue("itemWidth", 10);
                    customchart2.setLegendPropValue("itemHeight", 10);
                }
            }
        }
    }

    /**
     * Category labels come from this month's top five. For vouchers, the label is the entity's
     * display name from metadata, falling back to the raw key, while typeLists2 keeps the raw key
     * so that last month's lookup matches. Callers ignore the returned axis.
     */
    private Axis setHandlechartXaxisTick(HistogramChart customchart, String type) {
        Axis xaxis = customchart.createXAxis(ResManager.loadKDString("", "EdahApphomeEdit_4", "fi-ai-formplugin", new Object[0]), AxisType.category);

        ArrayList<String> xDimensions = new ArrayList<String>(5);
        if (EVENTNUM.equals(type)) {
            HashMap<String,List<Object>> mapTypes = this.getEventnumMonth();
            if (mapTypes != null) {
                List<Object> types = mapTypes.get("types");
                if (types != null) {
                    // The cap of five matches the five-slot arrays the series are filled from.
                    int size = types.size() <= 5 ? types.size() : 5;
                    for (int i = 0; i < size; i++) {
                        xDimensions.add(types.get(i).toString());
                        typeLists1.add(types.get(i).toString());
                    }
                }

            }

        } else if (EVENTHOUSENUM.equals(type)) {
            HashMap<String,List<Object>> mapTypes = this.getEventhousenumMonth();
            if (mapTypes != null) {
                List<Object> types = mapTypes.get("types");
                if (types != null) {
                    int size = types.size() <= 5 ? types.size() : 5;
                    for (int i = 0; i < size; i++) {
                        MainEntityType entityType = EntityMetadataCache.getDataEntityType(types.get(i).toString());
                        if (entityType.getDisplayName() != null) {
                            xDimensions.add(entityType.getDisplayName().toString());
                        } else {
                            xDimensions.add(types.get(i).toString());
                        }

                        typeLists2.add(types.get(i).toString());
                    }
                }
            }
        }

        xaxis.setCategorys(xDimensions);

        xaxis.setPosition(Position.bottom);
        xaxis.setPropValue("nameGap", "5");

        HashMap<String, Object> map = new HashMap<String, Object>();
        // ECharts padding is in top, right, bottom, left order; the negative values shift the axis
        // name down and to the left.
        int[] padding = { 0, 0, -25, -35 };
        map.put("padding", padding);
        xaxis.setPropValue("nameTextStyle", map);

        HashMap<String, Object> axisTick = new HashMap<String, Object>();
        axisTick.put("interval", 0);
        axisTick.put("show", Boolean.valueOf(false));
        xaxis.setPropValue("axisTick", axisTick);

        setLineColor(xaxis, "#999999");

        return xaxis;
    }

    private void setHandleChartData(HistogramChart customchart, String type, List<String> typeLists) {

        // Value axis for counts, placed inside the top-left of the plot.
        Axis taskNumberAxis = customchart.createYAxis(ResManager.loadKDString("(条数)", "EdahApphomeEdit_1", "fi-ai-formplugin", new Object[0]), AxisType.value);
        taskNumberAxis.setPosition(Position.insideTopLeft);
        taskNumberAxis.setPropValue("nameGap", "5");

        HashMap<String, Object> map = new HashMap<String, Object>();
        int[] padding = { 0, 0, 5, -45 };
        map.put("padding", padding);
        taskNumberAxis.setPropValue("nameTextStyle", map);

        BarSeries expireSeries = customchart.createBarSeries(ResManager.loadKDString("上月", "EdahApphomeEdit_3", "fi-ai-formplugin", new Object[0]));
        expireSeries.setBarWidth("20px");
        expireSeries.setAnimationDuration(2000);
        // The first series is last month, aligned to typeLists by key, so its bars sit under the
        // same categories as this month's.
        Integer[] handleTaskData = getHandleChartData(type, typeLists);
        expireSeries.setData(handleTaskData);

        map = new HashMap<String, Object>();
        HashMap<String, Object> normap = new HashMap<String, Object>();
        // The color is a JavaScript expression held as a string. Registering the
        // itemStyle.normal.color path with addFuncPath lets the client treat it as a function
        // rather than a literal color.
        map.put("color", "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": \'#1E90FF\'}, {\"offset\": 1, \"color\": \'#1E90FF\'}])");
        normap.put("normal", map);

        expireSeries.setPropValue("itemStyle", normap);

        ArrayList<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");

        expireSeries.addFuncPath(list);
        expireSeries.setLabel((Label) null);
        BarSeries expireSeries2 = customchart.createBarSeries(ResManager.loadKDString("本月", "EdahApphomeEdit_2", "fi-ai-formplugin", new Object[0]));
        expireSeries2.setBarWidth("20px");
        expireSeries2.setAnimationDuration(2000);
        // This month's query runs again here. Its values line up with the axis because the same
        // query and ordering produced the labels.
        Integer[] handleTaskData2 = getHandleChartData2(type);
        expireSeries2.setData(handleTaskData2);

        map = new HashMap<String, Object>();
        normap = new HashMap<String, Object>();
        map.put("color", "new echarts.graphic.LinearGradient(0, 0, 0, 1, [{\"offset\": 0,\"color\": \'#008000\'}, {\"offset\": 1, \"color\": \'#008000\'}])");
        normap.put("normal", map);
        expireSeries2.setPropValue("itemStyle", normap);

        list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        expireSeries2.addFuncPath(list);
        expireSeries2.setLabel((Label) null);

        HashMap<String,Object> axisTick = new HashMap<String,Object>();
        axisTick.put("show", Boolean.valueOf(false));
        taskNumberAxis.setPropValue("axisTick", axisTick);

        HashMap<String,Object> splitLine = new HashMap<String,Object>();
        HashMap<String, Object> lineStyle = new HashMap<String, Object>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        taskNumberAxis.setPropValue("splitLine", splitLine);

        setLineColor(taskNumberAxis, "#999999");

        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.right, YAlign.top);

        customchart.setShowTooltip(true);
        // Sends the assembled axes and series to the client; nothing is shown before this call.
        customchart.bindData((BindingContext) null);
    }

    /**
     * Slot i gets last month's count for typeLists[i]. For example, typeLists [A, B] with last
     * month {B: 3} gives [null, 3, null, null, null].
     */
    private Integer[] getHandleChartData(String type, List<String> typeLists) {

        Integer[] num = new Integer[5];
        if (typeLists != null) {
            if (EVENTNUM.equals(type)) {
                HashMap<String, Integer> map = this.getEventnumLastMonth();
                for (int i = 0; i < typeLists.size(); i++) {
                    num[i] = map.get(typeLists.get(i));
                }
            } else if (EVENTHOUSENUM.equals(type)) {
                HashMap<String, Integer> map = this.getEventhousenumLastMonth();
                for (int i = 0; i < typeLists.size(); i++) {
                    num[i] = map.get(typeLists.get(i));
                }
            }
        }
        return num;
    }

    /**
     * Copies up to five of this month's counts by position; unused slots stay null. A selector
     * that matches neither chart returns all nulls.
     */
    private Integer[] getHandleChartData2(String type) {
        Integer[] num = new Integer[5];
        if (EVENTNUM.equals(type)) {
            HashMap<String,List<Object>> mapTypes = this.getEventnumMonth();
            if (mapTypes != null) {
                List<Object> nums = mapTypes.get("nums");
                if (nums != null) {
                    int size = nums.size() <= 5 ? nums.size() : 5;
                    for (int i = 0; i < size; i++) {
                        num[i] = (Integer) nums.get(i);
                    }
                }

            }

        } else if (EVENTHOUSENUM.equals(type)) {
            HashMap<String,List<Object>> mapTypes = this.getEventhousenumMonth();
            if (mapTypes != null) {
                List<Object> nums = mapTypes.get("nums");
                if (nums != null) {
                    int size = nums.size() <= 5 ? nums.size() : 5;
                    for (int i = 0; i < size; i++) {
                        num[i] = (Integer) nums.get(i);
                    }
                }
            }
        }
        return num;
    }

    /**
     * Sets axisLine to {"lineStyle": {"color": color}}, which colors the axis line itself and not
     * the grid lines.
     */
    private void setLineColor(Axis axix, String color) {
        HashMap<String, Object> axisLineMap = new HashMap<String, Object>();
        HashMap<String, Object> lineStyleMap = new HashMap<String, Object>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axix.setPropValue("axisLine", axisLineMap);
    }
}
