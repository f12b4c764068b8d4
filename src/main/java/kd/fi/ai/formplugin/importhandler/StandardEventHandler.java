/*
 * Checks one imported standard-event record and fills in derived values before the import goes
 * ahead, cancelling the import with a localized message at the first rule that fails. The header
 * names either bills (billtype) or accounting events (eventtype) through a comma-separated number
 * list; bill numbers take precedence when both are present. For a new import, a database count
 * rejects numbers already used by another standard event. Entry rows are then checked against the
 * header list, for complete and unique dimension coverage, and for consistent field or expression
 * settings. Passing rows get a display name, an id and a bill-or-event marker, and the header gets
 * the joined dimension numbers.
 */
package kd.fi.ai.formplugin.importhandler;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.enums.BillTypeEnum;

/**
 * 标准事件引入处理类
 *
 */
public class StandardEventHandler {
    private static final String BILL = "bill";
    private static final String BILLNO = "billno";
    /**
     * These three keys are written into each entry row that has a dimension: the resolved display
     * name, the bill number or event class id, and whether the row refers to a bill or an event.
     */
    private static final String BILLTYPENAME = "billtypename";
    private static final String ENTITYBILLTYPE = "billorevent";
    private static final String BILLID = "billid";
    private static final String FIELD = "field";
    private static final String FULLFIELD = "fullfield";
    private static final String EXP = "exp";
    private static final String EXPDESC = "expdesc";
    private static final String ASSTACTTYPE = "asstacttype";
    private static final String NAME = "name";
    private static final String NUMBER = "number";

    /**
     * 标准事件引入数据校验
     */
    public void beforeImporChecktData(BeforeImportDataEventArgs e) {
        // Compared only with "new"; any other value skips both duplicate-use queries.
        String type = (String) e.getOption().get("importtype");
        Map<String, Object> sourceData = e.getSourceData();
        JSONObject billtypes = (JSONObject) sourceData.get("billtype");
        JSONObject eventtypes = (JSONObject) sourceData.get("eventtype");
        // Maps event class number to id; it is filled only in the event branch and read again in
        // the second entry pass.
        Map<String, Long> map = new HashMap<>(16);
        // Stays empty only when both header objects are blank, and that case returns straight
        // away.
        String numbers = "";
        if (StringUtils.isBlank(billtypes) && StringUtils.isBlank(eventtypes)) {
            e.setCancelMessage(ResManager.loadKDString("星瀚单据和会计事件不能同时为空。", "StandardEventHandler_0", "fi-ai-formplugin"));
            e.setCancel(true);
            return;
        }else if(StringUtils.isNotBlank(billtypes)){
            numbers = (String) billtypes.get(NUMBER);
        }else if(StringUtils.isNotBlank(eventtypes)){
            numbers = (String) eventtypes.get(NUMBER);
        }

        if (StringUtils.isNotBlank(billtypes)) {
            if ("new".equals(type)) {
                // Adds one placeholder per number and closes the list, so "A,B" yields "in (?,?)".
                StringBuilder sbSelectSql = new StringBuilder("select count(1) NUM from t_ai_morebilltype where fbasedataid in (");
                String[] split = numbers.split(",");
                if (split != null && split.length > 0) {
                    for (int i = 0; i < split.length; i++) {
                        if (i == split.length - 1) {
                            sbSelectSql.append("?)");
                        } else {
                            sbSelectSql.append("?,");
                        }
                    }
                }
                // The split numbers are bound in order to the placeholders built above.
                try (DataSet dsData = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit",
                        DBRoute.of("ai"), sbSelectSql.toString(), split)) {
                    Iterator<Row> iterRow = dsData.iterator();
                    // count(1) returns one row; any positive count means at least one number is
                    // already linked elsewhere.
                    if (iterRow.hasNext()) {
                        long num = iterRow.next().getLong("NUM");
                        if (num > 0) {
                            e.setCancelMessage(ResManager.loadKDString("新增数据时，引入的单据已经有对应的标准事件，不能重复引用。", "StandardEventHandler_1", "fi-ai-formplugin"));
                            e.setCancel(true);
                            return;
                        }
                    }
                }
            }
            // The header "bill" value is the bill object's name, set only after the duplicate
            // check passes.
            sourceData.put("bill", billtypes.get(NAME));
        } else if (StringUtils.isNotBlank(eventtypes)) {
            String[] split = numbers.split(",");
            if (split != null && split.length > 0) {
                ArrayList<QFilter> qfList = new ArrayList<>();
                QFilter qf = new QFilter(NUMBER, "in", split);
                qfList.add(qf);
                // Numbers with no matching event class get no map entry; entry rows that use them
                // fail later with the "event code does not exist" message.
                DynamicObject[] object = BusinessDataServiceHelper.load("ai_eventclass", "id,number", qfList.toArray(new QFilter[qfList.size()]));
                // Holds the matched ids joined by commas and closed with ")", so ids 10 and 20
                // give "10,20)", which completes the IN list below.
                StringBuilder aieventClassSql = new StringBuilder();
                if (object != null) {
                    for (int i = 0; i < object.length; i++) {
                        map.put((String) object[i].get(NUMBER),(Long) object[i].get("id"));
                        if (i == object.length - 1) {
                            aieventClassSql.append(object[i].get("id"));
                            aieventClassSql.append(")");
                        } else {
                            aieventClassSql.append(object[i].get("id"));
                            aieventClassSql.append(",");
                        }
                    }
                }

                // When no event class matched, the text is empty and the query is skipped rather
                // than run with an unclosed IN list.
                if ("new".equals(type) && aieventClassSql.length() > 0) {
                    StringBuilder sbSelectSql = new StringBuilder("select count(1) NUM from t_ai_moreeventtype where fbasedataid in (");
                    sbSelectSql.append(aieventClassSql);
                    try (DataSet dsData = DB.queryDataSet("kd.fi.ai.formplugin.AiStandardeventEdit",
                            DBRoute.of("ai"), sbSelectSql.toString())) {
                        Iterator<Row> iterRow = dsData.iterator();
                        if (iterRow.hasNext()) {
                            long num = iterRow.next().getLong("NUM");
                            if (num > 0) {
                                e.setCancelMessage(ResManager.loadKDString("新增数据时，引入的事件已经有对应的标准事件，不能重复引用。", "StandardEventHandler_2", "fi-ai-formplugin"));
                                e.setCancel(true);
                                return;
                            }
                        }
                    }
                }
                sourceData.put("bill", eventtypes.get(NAME));
            }
        }
        JSONArray entrys = (JSONArray) sourceData.get("entryentity");
        // Exact string match against the header numbers; the parts are not trimmed, so "A, B"
        // gives " B".
        ArrayList<String> listNums = strToArrayList(numbers);

        String asstacttypenos = "";
        Set<String> sets = new HashSet<>();
        Set<String> asstacttypeSet = new HashSet<>();
        Set<String> billSet = new HashSet<>();
        if (entrys != null) {
            for (int i = 0; i < entrys.size(); i++) {
                JSONObject entry = (JSONObject) entrys.get(i);
                String billno = (String) entry.get(BILLNO);
                // Every row, with or without a dimension, must use a number from the header list.
                if (!listNums.contains(billno)) {
                    e.setCancelMessage(ResManager.loadKDString("分录单据编码字段列取值应来源于单据头的单据.编码。", "StandardEventHandler_3", "fi-ai-formplugin"));
                    e.setCancel(true);
                    return;
                }
                // Only rows that have a dimension count toward the distinct bill and dimension
                // sets.
                JSONObject asstacttype = (JSONObject) entry.get("asstacttypeid");
                if (asstacttype != null) {
                    String asstacttypeno = asstacttype.getString(NUMBER);
                    asstacttypeSet.add(asstacttypeno);
                    billSet.add(billno);
                }
            }

            if (!billSet.isEmpty() && !asstacttypeSet.isEmpty()) {
                // Each bill needs a row for every dimension used. For example, 2 bills and 3
                // dimensions need at least 6 rows, so 5 rows cancel the import.
                int size = billSet.size() * asstacttypeSet.size();
                if (entrys.size() < size) {
                    e.setCancelMessage(ResManager.loadKDString("存在业务维度不全的单据类型/事件类型，无需取值的业务维度请保留行并将取值字段置空。", "StandardEventHandler_4", "fi-ai-formplugin"));
                    e.setCancel(true);
                    return;
                }
            }
            // Second pass; each row runs through the pairing rules below before it is enriched, so
            // the first bad row stops the import.
            for (int i = 0; i < entrys.size(); i++) {
                JSONObject entry = (JSONObject) entrys.get(i);
                String billno = (String) entry.get(BILLNO);
                String field = entry.getString(FIELD);
                String fullfield = entry.getString(FULLFIELD);
                String exp = entry.getString(EXP);
                String expdesc = entry.getString(EXPDESC);
                JSONObject asstacttype = (JSONObject) entry.get("asstacttypeid");
                if (asstacttype != null) {
                    String asstacttypeno = asstacttype.getString(NUMBER);
                    // field and fullfield must both be set or both be blank; exp and expdesc
                    // follow the same rule next.
                    if (StringUtils.isNotBlank(field) && StringUtils.isBlank(fullfield) || StringUtils.isBlank(field) && StringUtils.isNotBlank(fullfield)) {
                        e.setCancelMessage(ResManager.loadKDString("单据字段和取单据字段值字段必须同时存在或者同时为空。", "StandardEventHandler_5", "fi-ai-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    if (StringUtils.isNotBlank(exp) && StringUtils.isBlank(expdesc) || StringUtils.isBlank(exp) && StringUtils.isNotBlank(expdesc)) {
                        e.setCancelMessage(ResManager.loadKDString("取字段表达式字段和取字段表达式计算公式字段必须同时存在或者同时为空。", "StandardEventHandler_6", "fi-ai-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    // A row may use the field pair or the expression pair, not both; two blank
                    // pairs are allowed.
                    if (StringUtils.isNotBlank(exp) && StringUtils.isNotBlank(expdesc) && StringUtils.isNotBlank(field) && StringUtils.isNotBlank(fullfield)) {
                        e.setCancelMessage(ResManager.loadKDString("单据字段和取单据字段值字段与取字段表达式字段和取字段表达式计算公式字段不能同时出现。", "StandardEventHandler_7", "fi-ai-formplugin"));
                        e.setCancel(true);
                        return;
                    }
                    if(StringUtils.isNotBlank(billtypes)){
                        // The entry's bill number is used as the primary key of bos_entityobject;
                        // a missing object cancels the import.
                        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(billno, "bos_entityobject", "name");
                        if (object == null) {
                            e.setCancelMessage(ResManager.loadKDString("分录中的单据编码不存在。", "StandardEventHandler_10", "fi-ai-formplugin"));
                            e.setCancel(true);
                            return;
                        }
                        OrmLocaleValue value=(OrmLocaleValue) object.get(NAME);
                        // Stores the name text from the OrmLocaleValue, and keeps the number
                        // itself as the id.
                        entry.put(BILLTYPENAME,value.getLocaleValue());
                        entry.put(BILLID,billno);
                        entry.put(ENTITYBILLTYPE, BillTypeEnum.BILL.getValue());
                    } else if(StringUtils.isNotBlank(eventtypes)){
                        // Resolves through the map built in the event branch, so the stored id is
                        // the event class id rather than the number.
                        Long eventClassId = map.get(billno);
                        if (eventClassId == null) {
                            e.setCancelMessage(ResManager.loadKDString("分录中的事件编码不存在。", "StandardEventHandler_9", "fi-ai-formplugin"));
                            e.setCancel(true);
                            return;
                        }
                        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(eventClassId, "ai_eventclass", "name");
                        OrmLocaleValue value=(OrmLocaleValue) object.get(NAME);
                        entry.put(BILLTYPENAME,value.getLocaleValue());
                        entry.put(BILLID,eventClassId);
                        entry.put(ENTITYBILLTYPE, BillTypeEnum.EVENT.getValue());
                    }
                    // The separator is left out only when the row is at the last index, so "D1",
                    // "D2" become "D1,D2".
                    if (i != entrys.size() - 1) {
                        asstacttypenos = asstacttypenos + asstacttypeno + ",";
                    } else {
                        asstacttypenos = asstacttypenos + asstacttypeno;
                    }
                    // The key joins the dimension and bill numbers, so two rows with dimension D1
                    // and bill B1 share one key.
                    sets.add(asstacttypeno + billno);
                }
            }
            // Fewer distinct keys than rows means duplicates; for example, 3 rows with only 2 keys
            // cancel the import.
            if (!sets.isEmpty() && sets.size() < entrys.size()) {
                e.setCancelMessage(ResManager.loadKDString("同一个维度下不能有重复的单据配置，请检查分录的数据。", "StandardEventHandler_8", "fi-ai-formplugin"));
                e.setCancel(true);
                return;
            }
            // The joined dimension numbers go back into the source data under "asstacttype" as a
            // number-only reference.
            JSONObject asstacttype = new JSONObject();
            asstacttype.put(NUMBER, asstacttypenos);
            sourceData.put(ASSTACTTYPE, asstacttype);
        }
    }

    /**
     * Splits on commas into a modifiable list; an empty string gives a one-element list holding
     * "", and parts are not trimmed.
     */
    private ArrayList<String> strToArrayList(String s) {
        String[] temp = s.split(",");
        List<String> result = Arrays.asList(temp);
        ArrayList<String> arrayList = new ArrayList<String>(result);
        return arrayList;
    }
}
