/*
 * Copies DAP tracker rows from one set of bills to a paired set when the check button is clicked.
 * Each entry row pairs a main bill number with a reloper bill number. checkData loads both bill
 * types by number and reads every t_ai_daptracker row whose source bill is one of the main bills.
 * It then inserts a copy of each such row, with the paired reloper bill as the source bill. The
 * number of inserted rows, or 0, is shown to the user.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.v2.fah.utils.StringUtils;

/**
 *手动同步正向凭据至dap追踪表
 *
 */
public class CheckRebillToDapTrackerData extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click handler below is reached only through this registration of the control keyed
        // "check".
        Button btn = getControl("check");
        btn.addClickListener(this);
    }

    @Override
    public void click(EventObject evt){

        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "check":{

                // checkData returns the number of tracker rows inserted, or 0 when nothing matched
                // or a bill type is missing.
                Object size = checkData();
                this.getView().showMessage("success!   size:"+size);

            }break;
        }

    }

    private Object checkData(){
        IDataModel model = this.getModel();
        // Both values are base-data selections whose primary keys serve as entity names in the
        // loads below, so both must be set before anything is read.
        DynamicObject m = (DynamicObject) model.getValue("main");
        DynamicObject r = (DynamicObject) model.getValue("reloper");
        if(null != m && null != r){
            List<String> mainnocol = new ArrayList<>(8);
            List<String> relopernocol = new ArrayList<>(8);
            Map<String,String> mainAndreloper = new HashMap<>(8);
            DynamicObjectCollection entries = model.getEntryEntity("entryentity");
            for(DynamicObject e :entries){
                String mn = e.getString("mainno");
                String rn = e.getString("reloperno");
                // Rows missing either number are dropped; if the same main number appears twice,
                // the map keeps the later reloper number while both lists keep every entry.
                if(!StringUtils.isEmpty(mn) && !StringUtils.isEmpty(rn)){
                    mainnocol.add(mn);
                    relopernocol.add(rn);
                    mainAndreloper.put(mn,rn);
                }
            }
            // mlcol maps a main bill id to its number and rlcol maps a reloper number to its id;
            // with mainAndreloper they form the chain source id -> main number -> reloper number
            // -> reloper id used for each tracker row.
            Map<Long,String> mlcol = new HashMap<>(8);
            Map<String,Long> rlcol = new HashMap<>(8);

            //查询主操作单据
            Collection<DynamicObject> mls = BusinessDataServiceHelper.loadFromCache(m.getPkValue().toString(), "id,billno",new QFilter("billno","in",mainnocol).toArray()).values();
            Collection<DynamicObject> rls = BusinessDataServiceHelper.loadFromCache(r.getPkValue().toString(), "id,billno",new QFilter("billno","in",relopernocol).toArray()).values();

            Set<Long> sids = new HashSet<>(16);
            for(DynamicObject ml : mls){
                mlcol.put(ml.getLong("id"),ml.getString("billno"));
                sids.add(ml.getLong("id"));
            }
            for(DynamicObject rl : rls){
                rlcol.put(rl.getString("billno"),rl.getLong("id"));
            }

            List<Object[]> params = new ArrayList<>(rlcol.size());

            // With no main bill found there is nothing to look up, so the tracker query is
            // skipped.
            if(sids.isEmpty()){
                return 0;
            }

            SqlBuilder sbd = new SqlBuilder();
            sbd.append("select fvoucherid,fsourcebillid,fcreatedate,fvchtemplateid,forgid,fbooktypeid,fperiodid,foper from t_ai_daptracker where ");
            sbd.appendIn("fsourcebillid",sids.toArray());

            try(DataSet queryDataSet = DB.queryDataSet("kd.fi.ai.formplugin.AiAddDaptrackerPlugin", DBRoute.of("fi"), sbd)){

                // Example: a tracker row with source id 5, whose main bill is MB-1 paired with
                // RB-1 loaded as id 9, yields a new row with source id 9 and the other columns
                // copied.
                for(Row next : queryDataSet){
                    Long sid = next.getLong("fsourcebillid");
                    String mlnum = mlcol.get(sid);
                    String rlnum = mainAndreloper.get(mlnum);
                    Long rid = rlcol.get(rlnum);
                    // A break anywhere in the chain, such as an unpaired number or a reloper bill
                    // that was not loaded, leaves no target, so that tracker row is not copied.
                    if(rid == null){
                        continue;
                    }
                    params.add(
                            new Object[]{
                                    null, // the id, reserved below
                                    next.get("fvoucherid"),
                                    rid,
                                    next.get("fcreatedate"),
                                    next.get("fvchtemplateid"),
                                    next.get("forgid"),
                                    next.get("fbooktypeid"),
                                    next.get("fperiodid"),
                                    next.get("foper"),
                                    r.getPkValue().toString()
                            }
                    );
                }
            }

            if(!params.isEmpty()){
                // Ids are reserved after the query runs, one for each row that is inserted.
                long[] tad = DB.genLongIds("t_ai_daptracker", params.size());
                for(int k = 0; k < params.size(); k++){
                    // Slot 0 was left null when each row was built and is filled here so every
                    // insert gets its own fid.
                    params.get(k)[0] = tad[k];
                }
                String insertsql="insert into t_ai_daptracker(fid,fvoucherid,fsourcebillid,fcreatedate,fvchtemplateid,forgid,fbooktypeid,fperiodid,foper,fbilltype) values (?,?,?,?,?,?,?,?,?,?)";
                // The ten placeholders follow the array order, with fbilltype taken from the
                // reloper selection's primary key.
                DB.executeBatch(DBRoute.of("fi"),insertsql,params);
                return params.size();
            }

        } else {
            // Reached when either base-data selection is empty; nothing is queried or written.
            this.getView().showErrorNotification("A!!!");
        }
        return 0;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }
}
