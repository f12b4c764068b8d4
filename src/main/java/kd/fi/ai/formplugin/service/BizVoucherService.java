/*
 * Reads auxiliary-property definitions from ai_asstacttype and auxiliary values from
 * t_ai_bizvouchersubentry. It then turns stored values into display text. getBizVouSubEntry(List)
 * groups rows by entry id and also fills the instance fields flexSet and valueKeyMap. For that
 * reason, getFlexSet and getValueKeyMap only hold data after that call. The getters return the
 * live collections, and nothing in this class clears them, so repeated calls on one instance keep
 * adding to them. setFieldValue resolves each property's value by its data type and formats it
 * through setNameByDisplay.
 */
package kd.fi.ai.formplugin.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.BizAsstacttype;
import kd.fi.ai.BizVouSubEntry;

public class BizVoucherService {

    /**
     * Column names reused for both reading rows and building the IN condition.
     */
    private static final String FENTRYID = "fentryid";

    private static final String FFLEXFIELD = "fflexfield";
    
    /**
     * Entity that holds the auxiliary-property definitions.
     */
    private static final String AI_ASSTACTTYPE = "ai_asstacttype";
    /**
     * 将查询出来的结果集存入set，在后续查询取值的时候只需要遍历这个set即可
     */
    private Set<String> flexSet = new HashSet<>();
    /**
     * 在每个辅助属性查询取值结果时将设置为每个key的值
     */
    private Map<String,List<String>> valueKeyMap = new HashMap<>();

    /**
     * 通过查询ai_asstacttype取出页面上的辅助属性，并存入list集合中
     * @param fieldSet
     * @return
     */
    public List<BizAsstacttype> getBizAsstacttypeList(Set<String> fieldSet){
        // Rows come back ordered by flexfiled, so the list follows that order.
        List<BizAsstacttype> list = new ArrayList<>();
        BizAsstacttype bizAsstact ;
        // Try-with-resources closes the DataSet even if mapping a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(BizVoucherService.class.getName(),
                AI_ASSTACTTYPE,"datatype,valuesource,assistanttype,displayproperty"
                        + ",flexfiled,number,name", new QFilter(
                        "flexfiled","in",fieldSet).toArray(),"flexfiled")){
            Iterator<Row> iterator = ds.iterator();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                bizAsstact = new BizAsstacttype();
                bizAsstact.setAssistanttype(row.getLong("assistanttype"));
                bizAsstact.setDatatype(row.getString("datatype"));
                bizAsstact.setDisplayproperty(row.getString("displayproperty"));
                bizAsstact.setFlexfiled(row.getString("flexfiled"));
                bizAsstact.setHeadName(row.getString("name"));
                bizAsstact.setNumber(row.getString("number"));
                bizAsstact.setValuesource(row.getString("valuesource"));
                list.add(bizAsstact);
            }
        }
        return list;
    }
    /**
     * 通过入参条件查询辅助属性对应的值与flexfield存入map中
     * @param entryIds 分录id集合
     * @return
     */
    public Map<Long,List<BizVouSubEntry>> getBizVouSubEntry(List<Object> entryIds){
        // The statement ends in "where " because appendIn supplies the fentryid IN condition.
        String sql = "select fentryid,fdetailid,fseq,fflexfield,fvalue from t_ai_bizvouchersubentry where ";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append( sql, new Object[0]);
        //通过in查询条件拼出符合的值
        sqlBuilder.appendIn(FENTRYID,entryIds);
        Map<Long, List<BizVouSubEntry>> bizSubEntryMap = new HashMap<>();
        BizVouSubEntry bizVouSubEntry = null;
        //通过sqlbuilder查询数据，得到dataset对象
        try (DataSet dataSet = DB.queryDataSet(BizVoucherService.class.getName(),
                DBRoute.of("ai"),sqlBuilder)){
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()) {
                bizVouSubEntry = new BizVouSubEntry();
                Row row = it.next();
                //遍历结果集取值,并设置到辅助属性对象中
                setBizVoucherEntry(bizVouSubEntry,row);
                // Each row adds its field to the shared set and its fvalue to that field's list,
                // with duplicates kept. It also goes into the result under its entry id. Example:
                // rows (entry 1, f1, "a") and (entry 2, f1, "b") give valueKeyMap f1→[a, b] and a
                // result of 1→[row1], 2→[row2].
                String flex = row.getString(FFLEXFIELD);
                flexSet.add(flex);
                valueKeyMap.computeIfAbsent(flex,key->new ArrayList<>()).add(row.getString("fvalue"));
                bizSubEntryMap.computeIfAbsent(row.getLong(FENTRYID),key->new ArrayList<>()).add(bizVouSubEntry);
            }
        }
        return bizSubEntryMap;
    }

    public Set<String> getFlexSet() {
        return flexSet;
    }

    public Map<String,List<String>> getValueKeyMap(){
        return valueKeyMap;
    }

    /**
     * Single-entry variant that binds entryId as a parameter. Unlike the list version, it leaves
     * flexSet and valueKeyMap untouched.
     */
    public List<BizVouSubEntry> getBizVouSubEntry(Object entryId) {
        String sql = "select fentryid,fdetailid,fseq,fflexfield,fvalue from t_ai_bizvouchersubentry where fentryid = ?";
        List<BizVouSubEntry> bizSubEntrys = new ArrayList<>();
        BizVouSubEntry bizVouSubEntry = null;
        try (DataSet dataSet = DB.queryDataSet(BizVoucherService.class.getName(),
                DBRoute.of("ai"),sql,new Object[]{entryId})){
            Iterator<Row> it = dataSet.iterator();
            while (it.hasNext()) {
                bizVouSubEntry = new BizVouSubEntry();
                Row row = it.next();
                //遍历结果集取值,并设置到辅助属性对象中
                setBizVoucherEntry(bizVouSubEntry,row);
                bizSubEntrys.add(bizVouSubEntry);
            }
        }
        return bizSubEntrys;
    }

    /**
     * 先通过flex取出fvalue，然后通过查询的到的辅助属性对象取到name属性，手动设置到name属性集合中
     * @param fieldMap
     * @param asstacttypeList
     * @param nameMap
     * @param valueMap
     */
    public void setFieldValue(Map<String, String> fieldMap, List<BizAsstacttype> asstacttypeList, Map<String, String> nameMap, Map<String, String> valueMap) {
        // 设置值
        String datatype,property,value,flexfiled;
        // For every property, nameMap gets its header name and valueMap gets display text. A
        // switch on a null datatype throws NullPointerException, so each definition needs a
        // datatype.
        for (BizAsstacttype asstact : asstacttypeList) {
            flexfiled = asstact.getFlexfiled();
            nameMap.put(flexfiled,asstact.getHeadName());
            datatype = asstact.getDatatype();
            property = asstact.getDisplayproperty();
            value = fieldMap.get(flexfiled);
            DynamicObject dynamicObject;
            switch (datatype){
                // 基础资料
                case "1":
                    if (StringUtils.isNotBlank(value)){
                        dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(value),asstact.getValuesource());
                        if ( dynamicObject != null){
                            valueMap.put(flexfiled,setNameByDisplay(dynamicObject,property));
                        }
                    }
                    break;
                // 辅助资料
                case "2":

                    if (StringUtils.isNotBlank(value)){
                        dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(value),
                                "bos_assistantdata_detail");
                        if ( dynamicObject != null){
                            valueMap.put(flexfiled,setNameByDisplay(dynamicObject,property));
                        }
                    }
                    break;
                default:
                    // Any other data type copies the raw value, which may be null when fieldMap
                    // lacks the key.
                    valueMap.put(flexfiled,fieldMap.get(flexfiled));
                    break;
            }
        }
    }
    /**
     * 通过动态对象获取到basedataentitytype类，然后通过显示属性去设置name属性
     * @param dynamic
     * @param property
     */
   public String setNameByDisplay(DynamicObject dynamic,String property) {
       String display = "";
       BasedataEntityType basedataType = (BasedataEntityType) dynamic.getDynamicObjectType();
       String numberProperty = basedataType.getNumberProperty();
       String nameProperty = basedataType.getNameProperty();
        switch (property){
            // 编码
            case "1":
                String name2 = numberProperty;
                display = dynamic.getString(name2);
                break;
            // 编码:名称
            case "3":
                display = dynamic.getString(numberProperty) + ":" + dynamic.getString(nameProperty);
                break;
            default:
                display = dynamic.getString(nameProperty);
                break;
        }
        return display;

    }

    /**
     * 设置对象值用以返回
     * @param bizVouSubEntry
     * @param row
     */
    private void setBizVoucherEntry(BizVouSubEntry bizVouSubEntry,Row row) {
        // Copies the five selected columns onto the entry object. Both query methods share it, so
        // they must select the same columns.
        bizVouSubEntry.setDetailid(row.getLong("fdetailid"));
        bizVouSubEntry.setEntryId(row.getLong(FENTRYID));
        bizVouSubEntry.setSeq(row.getInteger("fseq"));
        bizVouSubEntry.setFlexField(row.getString(FFLEXFIELD));
        bizVouSubEntry.setValue(row.getString("fvalue"));
    }
}
