/*
 * Fills a build report form from log storage using the "id" show parameter. It queries the
 * matching header row of ai_newbuildreporthead with the listed fields and copies every returned
 * property except id onto the model field of the same name. It then loads the
 * ai_newbuildreportentry rows whose buildreportheadid equals that id and writes each row's check
 * item, error level and message into a new row of "entryentity".
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

public class ShowBuildReportEdit extends AbstractFormPlugin{

	/**
	 * Each header field is set on the model by name, so each must also exist as a field on this
	 * form.
	 */
	private static final String fileds = "id,username,opdate,transid,glvoucherno,bizvoucherno,period,sourcesys,sourcebillnumber,sourcebill,sourcebillno,buildstate,accountbook,vchtemplateno,vchtemplate,isexceptionreport,buildtype,errorresult,buildvouchertype,org,exceptioninfo";
	private static final String subFileds = "checkitem,errlevel,message";
	@Override
    public void beforeBindData(EventObject e) {
       super.beforeBindData(e);
       Long id = (Long) this.getView().getFormShowParameter().getCustomParam("id");
       // A missing or zero id leaves the form as it was bound.
       if((id != null) && (id != 0)) {
    	   ArrayList<QFilter> qfList = new ArrayList<QFilter>();   
    	   QFilter qf = new QFilter("id", "=", id);
    	   qfList.add(qf);
    	   LogORM logORM = LogORM.create();
           DynamicObjectCollection collecion = logORM.query("ai_newbuildreporthead", fileds,qfList.toArray(new QFilter[0]),1,0);
           if (!collecion.isEmpty()){
        	   DynamicObject object = collecion.get(0);
        	   DataEntityPropertyCollection properties = object.getDataEntityType().getProperties();
           	   for (IDataEntityProperty pro : properties) {
	   				//获取属性名称
	   				String name = pro.getName();
	   				// id is skipped, so the query's id is not copied onto the model.
	   				if("id".equals(name))continue;
	   				this.getModel().setValue(name, object.get(name));
	   			}
           	   // The filter list is reused, so it is cleared before the entry filter replaces the
           	   // header filter.
           	   qfList.clear();
           	   QFilter subQf = new QFilter("buildreportheadid", "=", id);
           	   qfList.add(subQf);
           	   DynamicObjectCollection subCollecion = logORM.query("ai_newbuildreportentry", subFileds,qfList.toArray(new QFilter[0]),1000,0);
           	   if(!subCollecion.isEmpty()){
           		   // Rows are created in one batch and then filled by index, so entry i lands in
           		   // row i.
           		   this.getModel().batchCreateNewEntryRow("entryentity", subCollecion.size());
           		   for(int i = 0;i<subCollecion.size();i++) {
           			   this.getModel().setValue("checkitem", subCollecion.get(i).get("checkitem"), i);
           			   this.getModel().setValue("errlevel", subCollecion.get(i).get("errlevel"), i);
           			   this.getModel().setValue("message", subCollecion.get(i).get("message"), i);
           		   }
           		   
           	   }
           }
       }
    	
    }

}
