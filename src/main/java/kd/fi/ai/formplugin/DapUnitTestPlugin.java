/*
 * Fills the t_ai_dapunittest header and entry tables with bulk test data when the batchadddata
 * item is clicked. The target org id comes from the page cache entry currorg, which the filter
 * init and search handlers keep in step with the org.id filter. One header gets 99,999 entry rows
 * and 10,000 more headers get 20 each. A run therefore writes 10,001 headers and 299,999 entries
 * in two batch inserts.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Dap影响面性能测试
 */
public class DapUnitTestPlugin extends AbstractListPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // itemClick below handles only the batchadddata key registered here.
        addClickListeners("batchadddata");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals("batchadddata")) {

            //准备表头数据
            List<Object> quo = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{new QFilter("enable", "=", "1")}, null, 3);
            List<Object> qub = QueryServiceHelper.queryPrimaryKeys("bd_customer", new QFilter[]{new QFilter("enable", "=", "1")}, null, 1);
            List<Object> qus = QueryServiceHelper.queryPrimaryKeys("bd_supplier", new QFilter[]{new QFilter("enable", "=", "1")}, null, 1);
            List<Object> quc = QueryServiceHelper.queryPrimaryKeys("bd_currency", new QFilter[]{new QFilter("enable", "=", "1")}, null, 1);

            List<Object> que = QueryServiceHelper.queryPrimaryKeys("er_expenseitemedit", new QFilter[]{new QFilter("enable", "=", "1")}, null, 1);

            List<Object> quu = QueryServiceHelper.queryPrimaryKeys("bos_user", new QFilter[]{new QFilter("enable", "=", "1")}, null, 1);


            List<Object[]> params_h = new ArrayList<>(10000);
            List<Object[]> params_e = new ArrayList<>(100000);


            //准备表体数据大单据
            String oi = (String) this.getPageCache().get("currorg");
            Long orgId;
            // The cached value is a string written by the filter handlers; without one the org id
            // falls back to 100000.
            if (oi != null) {
                orgId = Long.parseLong(oi);
            } else {
                orgId = 100000L;
            }
            long genLongId1 = get_id("t_ai_dapunittest");
            params_h.add(
                    new Object[]{
                            genLongId1,
                            genLongId1 + "_bigentries",
                            quu.get(0),
                            orgId,
                            quo.get(1),
                            qub.get(0),
                            qus.get(0),
                            quc.get(0),
                            quo.get(2)
                    }
            );
            // j runs from 1 to 99,999 and becomes the fseq of each entry under the one large bill.
            for (int j = 1; j < 100000; j++) {
                long genLong = get_id("t_ai_dapunittest");
                params_e.add(new Object[]{genLongId1, genLong, j, que.get(0)});
            }


            //准备表头表体数据  10000条单据，每笔20行分录
            for (int i = 0; i < 10000; i++) {
                long genLongId = get_id("t_ai_dapunittest");
                params_h.add(
                        new Object[]{
                                genLongId,
                                genLongId,
                                quu.get(0),
                                orgId,
                                quo.get(1),
                                qub.get(0),
                                qus.get(0),
                                quc.get(0),
                                quo.get(2)
                        }
                );

                // Each of these headers gets entry seqs 1 through 20, which gives 200,000 entries
                // in this loop.
                for (int j = 1; j < 21; j++) {
                    long genLong = get_id("t_ai_dapunittest");
                    params_e.add(new Object[]{genLongId, genLong, j, que.get(0)});
                }
            }

            //准备插入数据SQL
            String sql_h = "INSERT INTO t_ai_dapunittest (fid,fbillno,fbillstatus,fcreatorid,fmodifierid,fauditorid,fauditdate,fmodifytime,fcreatetime,forgid,fcombofield,fbasedatafield,fbasedatafield1,fbasedatafield2,fcurrencyfield,famountfield,fitemclasstypefield,fitemclassfield) " +
                    "VALUES (?,?,'B',?,0,0,NULL,NULL,NULL,?,'A',?,?,?,?,1000.0000000000,'bos_org',?)";

            // The header statement has nine placeholders matching each header array, with fixed
            // values for status, amount and item class type; the entry statement has four, for
            // header id, entry id, seq and expense item.
            String sql_e = "INSERT INTO t_ai_dapunittestentry (fid,fentryid,fseq,fmodifierfield,fmodifydatefield,fbasedatafield3,famountfield1,famountfield2,ftextfield) " +
                    "VALUES (?,?,?,0,NULL,?,111.0000000000,222.0000000000,\'123\');";


            //插入数据
            DB.executeBatch(DBRoute.of("fi"), sql_h, params_h);
            // Entries are written after all headers, and each one points at its header through
            // fid.
            DB.executeBatch(DBRoute.of("fi"), sql_e, params_e);

            // Refreshes the list so the new test bills appear.
            this.getView().updateView();
        }
    }

    private Long get_id(String table_name) {
        // Each call reserves one id, so a run makes 310,000 separate id requests.
        return DB.genLongId(table_name);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> map = args.getFilterValues();
        List<Map<String, List<Object>>> customlist = map.get("customfilter");
        // Only custom filter entries are read; FieldName and Value are parallel lists, so the
        // value at the matching index is the selected org id, and a later org.id match overwrites
        // an earlier one.
        if (customlist != null && customlist.size() > 0) {
            for (Map<String, List<Object>> cl : customlist) {
                List<Object> listValue = cl.get("Value");
                List<Object> listFieldName = cl.get("FieldName");
                for (int j = 0; j < listFieldName.size(); j++) {
                    if (listFieldName.get(j).equals("org.id")) {
                        String orgid = listValue.get(j).toString();
                        this.getPageCache().put("currorg", orgid);
                    }
                }
            }
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn fc : listFilterColumns) {
            String entryEntity = fc.getFieldName();
            if (entryEntity.equals("org.id")) {
                List<Object> defaultValues = fc.getDefaultValues();
                if (defaultValues.size() > 0) {
                    // The first default org id is cached as a string so itemClick can parse it
                    // even before any search has run.
                    this.getPageCache().put("currorg", (String) defaultValues.get(0));
                }
            }
        }

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }
}
