/*
 * Builds an entry grid that loads mapping-value rows from the database one page at a time. Each
 * page fetch reads its inputs from the view's page cache: the current org, a paging-reset flag,
 * the flex-field map, the value-set and account maps, the entry-id map, the serial-number include
 * and exclude sets, the org cache and the search filters. It then queries through
 * FahMappingUtils.queryMapVal and writes the page into the view through FahValMapEdit. setPageRows
 * sets the reset flag first, so a change of page size always starts again from page 1.
 */
package kd.fi.v2.fah.formplugin.mapping;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.SqlBuilder;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.fi.v2.fah.converters.common.ObjectConverterFactory;
import kd.fi.v2.fah.sqlbuilder.filter.SimpleQFilterInfo1;
import kd.fi.v2.fah.utils.FahMappingUtils;
import kd.fi.v2.fah.utils.FilterUtils;
import kd.fi.v2.fah.utils.StringUtils;

public class MapValEntryGrid extends EntryGrid {


        /**
         * Loads one page into the entry and records its start row and size in the entity state. It
         * always returns true.
         */
        protected boolean onFetchPageData(int pageIndex,
                                          int pageRows) {
            String orgId = getView().getPageCache().get("EX_ORG_ID"); // 当前组织
            // When a specific org is selected rather than "root", updateTemplateData is called for
            // that org before the page is queried.
            if (StringUtils.isNotEmpty(orgId) && !"root".equals(orgId)) {
                // 维护当前组织的数据
                FahValMapEdit fahValMapEdit = new FahValMapEdit();
                fahValMapEdit.setView(getView());
                fahValMapEdit.updateTemplateData(ObjectConverterFactory.getLong(orgId));
            }
            String reset = getView().getPageCache().get("resetCurrentPageIndex");
            // The reset flag is used once: it forces page 1 and is removed so that later fetches
            // keep the requested page.
            if ("true".equals(reset)) { // 分页大小变化时，重置当前页码
                pageIndex = 1;
                getView().getPageCache().remove("resetCurrentPageIndex");
            }
            // The start row is zero-based, so page 3 with 20 rows per page starts at row 40.
            int startRowIndex = (pageIndex - 1) * pageRows;
            HashMap<String, String>[] flexFieldNum = SerializationUtils
                    .fromJsonString(getView().getPageCache().get("flexFieldNumMap"), HashMap[].class);
            HashMap<String, Long> fahValueSetMap = (HashMap<String, Long>) SerializationUtils
                    .deSerializeFromBase64(getView().getPageCache().get("fahValueSetMap"));
            HashMap<String, Long> accountSetMap = (HashMap<String, Long>) SerializationUtils
                    .deSerializeFromBase64(getView().getPageCache().get("accountMap"));
            TreeView treev = this.getView().getControl("treeviewap");

            FahValMapEdit fahValMapEdit = new FahValMapEdit();
            Map<Integer, Long[]> entryIdMap = (Map<Integer, Long[]>) SerializationUtils
                    .deSerializeFromBase64(getView().getPageCache().get("ENTRY_ID"));
            DynamicObject dataEntity = this.getModel().getDataEntity(true);

            // An empty cache value gives null, which is passed to queryMapVal unchanged; the same
            // applies to filterSerialNums below.
            Set<Integer> needExcludeSerialNums;
            if (!StringUtils.isEmpty(getView().getPageCache().get("neddExcludeSerialNums"))) {
                needExcludeSerialNums = (Set<Integer>) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get("neddExcludeSerialNums"));
            } else {
                needExcludeSerialNums = null;
            }

            Set<Integer> filterSerialNums;
            if (!StringUtils.isEmpty(this.getView().getPageCache().get("filterSerialNums"))) {
                filterSerialNums = (Set<Integer>) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get("filterSerialNums"));
            } else {
                filterSerialNums = null;
            }

            Collection<Long> groupIds;
            // A selected org limits the query to that one group; otherwise getAllPermOrgs supplies
            // every permitted org, using the ORG_CACHE entry.
            if (StringUtils.isNotEmpty(orgId) && !"root".equals(orgId)) {
                // 点击组织，查当前组织
                groupIds = Collections.singletonList(ObjectConverterFactory.getLong(orgId));
            } else {
                // 查所有权限组织
                groupIds = fahValMapEdit.getAllPermOrgs(getModel(), getView().getPageCache().get("ORG_CACHE"), true);
            }

            SqlBuilder sqlBuilder;
            String searchInfo = getView().getPageCache().get("searchCache");
            // With no saved search, an empty SqlBuilder is used, so no extra search condition is
            // applied.
            if(StringUtils.isEmpty(searchInfo)){
                // 无条件
                sqlBuilder = new SqlBuilder();
            } else {
                List<List<SimpleQFilterInfo1>> filterGroupCollection =
                        (List<List<SimpleQFilterInfo1>>) SerializationUtils.deSerializeFromBase64(searchInfo);
                // The saved search is a list of filter groups, which FilterUtils.toSqlBuilder3
                // turns into the SqlBuilder used by the query.
                sqlBuilder = FilterUtils.toSqlBuilder3(filterGroupCollection);
            }

            // The query uses the current bill id, the group ids, both serial-number sets, the
            // flex-field map, the page id and the SqlBuilder; setValueToPageBySplitPage then
            // writes rows from startRowIndex on.
            DataSet dateSet =
                    FahMappingUtils.queryMapVal(dataEntity.getLong("id"), groupIds, filterSerialNums, needExcludeSerialNums, flexFieldNum, fahValMapEdit.getUniquePageId(getView()), sqlBuilder);
            new FahValMapEdit().setValueToPageBySplitPage(getView(), startRowIndex, dateSet, entryIdMap, flexFieldNum, fahValueSetMap,
                    accountSetMap, false);

            // updateView runs while the page index is temporarily 1, and the original index is put
            // back afterwards.
            int hisPageIndex = getEntryState().getCurrentPageIndex();
            getEntryState().setCurrentPageIndex(1);
            this.getView().updateView("entryentity");
            getEntryState().setCurrentPageIndex(hisPageIndex);

            // Records which slice of rows the model now holds, as the start row and page size for
            // this grid's key.
            dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), Integer.valueOf(startRowIndex));
            dataEntity.getDataEntityState().setEntryPageSize(getKey(), Integer.valueOf(pageRows));
            // Loading a page is marked as no change, so it does not leave the model flagged as
            // modified.
            this.getModel().setDataChanged(false);
            return true;
        }


    /**
     * Sets the reset flag before fetching, so the resize reloads from page 1; super.setPageRows
     * runs only after the fetch returns true.
     */
    @Override
    public void setPageRows(int rows){
        AbstractGrid.GridState entryState = getEntryState();
        getView().getPageCache().put("resetCurrentPageIndex", "true");
        if (onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
            super.setPageRows(rows);
        }
    }

}
