/*
 * Loads one build report record by id. The standard report form comes from
 * BusinessDataServiceHelper by primary key. The new report header comes from the LogORM store
 * through an id filter.
 */
package kd.fi.ai.formplugin.dao;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BuildReportReader {
    private static String FormKey_buildreport = "ai_buildreport";
    private static String  FormKey_newbuildreport = "ai_newbuildreporthead";
    /**
     * Columns read from the new report header; only these are populated on the returned record.
     */
    private static final String fileds = "id,glvoucherno,sourcebillnumber,sourcebill,sourcebillno,vchtemplateno,vchtemplate,glvoucher,vchtemplateid,fsourcebillid";
    public static DynamicObject loadBuildReportById(Long billID){
        return BusinessDataServiceHelper.loadSingle(billID, FormKey_buildreport);
    }
    public static DynamicObject loadBuildNewReportById(Long billID){
        ArrayList<QFilter> qfList = new ArrayList<>();
        QFilter qf = new QFilter("id", "=", billID);
        qfList.add(qf);
        LogORM logORM = LogORM.create();
        DynamicObjectCollection collecion = logORM.query(FormKey_newbuildreport, fileds, qfList.toArray(new QFilter[0]), 1, 0);
        // Returns the first matching row, or null when no header has that id.
        if (!collecion.isEmpty()){
            return (DynamicObject)collecion.get(0);
        }
        return null;
    }


}
