/*
 * Converts the form's three entry grids (accounting dimension items, dimension factors and flex
 * mappings) into a VchTplAsst and back. getVchTempAssts reads the grids row by row, checks that
 * each row picks a single value source, and builds the object; on the first invalid row it shows a
 * message and returns null. Flex field configs gathered from the dimension rows decide which flex
 * mapping rows are kept. setVchTempAssts does the reverse: it loads referenced base data by id,
 * appends new rows, and then calls searchFlexComboItem.
 */
package kd.fi.ai.formplugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.AbstractVchTplAsst;
import kd.fi.ai.AbstractVchTplItemMap;
import kd.fi.ai.VchSingleFlexMapping;
import kd.fi.ai.VchTplAcctItemMap;
import kd.fi.ai.VchTplAgrss;
import kd.fi.ai.VchTplAsst;
import kd.fi.ai.VchTplAsstDimFactorSource;
import kd.fi.ai.util.FlexMappingCommonUtil;
import kd.fi.v2.fah.models.flex.FlexFieldCfg;

/**
 * desc: 科目模板 核算维度赋值
 */
public class VchAsstEdit extends AbstractVchAsstEdit {

  private static final Log logger = LogFactory.getLog(VchAsstEdit.class);

  @Override
  public AbstractVchTplAsst transToIVchTplAsst(String json) {
    // Deserializes into the concrete VchTplAsst type, so the JSON must match that class's shape.
    return SerializationUtils.fromJsonString(json, VchTplAsst.class);
  }

  @Override
  public AbstractVchTplAsst getVchTempAssts() {
    VchTplAsst asst = new VchTplAsst();
    DynamicObjectCollection subentrys = getModel().getEntryEntity("asstitemsubentry");
    // Collects flex field configs from every dimension row's mapping structure, keyed by field id;
    // the flex mapping loop below keeps only rows whose mappingtype is a key here.
    Map<Long, FlexFieldCfg> allFlexFieldCol = new HashMap<>(subentrys.size());
    for (DynamicObject subentry : subentrys) {
      VchTplAcctItemMap item = new VchTplAcctItemMap();
      DynamicObject assttype = subentry.getDynamicObject("assttype");
      // Rows with no accounting dimension type are skipped silently and never reach the result.
      if (null == assttype) {
        continue;
      }

      item.setItemClass(assttype.getPkValue().toString());
      item.setItemName(assttype.getString("name"));
      // Value type "1" takes the value source id as the item number and "2" takes the assistant
      // type number; any other value leaves number and type unset.
      if ("1".equals(assttype.getString("valuetype"))) {
        item.setItemNumber(assttype.getString("valuesource.id"));
        item.setItemType("1");
      } else if ("2".equals(assttype.getString("valuetype"))) {
        item.setItemNumber(assttype.getString("assistanttype.number"));
        item.setItemType("2");
      }
      item.setSourceFieldKey(subentry.getString("asstbillfield"));

      // The constant defaults to a Long id; when no id is stored, the display text is used and
      // typed as String, e.g. asstfixedid empty and asstfixed "ABC" gives constValue "ABC" with
      // constType java.lang.String.
      String fixedid = subentry.getString("asstfixedid");
      item.setConstType(Long.class.getName());
      if (StringUtils.isEmpty(fixedid)) {
        fixedid = subentry.getString("asstfixed");
        item.setConstType(String.class.getName());
      }
      item.setConstValue(fixedid);
      item.setConstName(subentry.getString("asstfixed"));
      item.setExp(subentry.getString("asstfieldexp"));
      item.setExpDesc(subentry.getString("asstfieldexpdesc"));
      item.setVchTplAgrssName(subentry.getString("asstexpdesc"));
      Object flexMapping = subentry.get("flexmapping");
      if (flexMapping != null) {
        item.setFlexMappingid(((DynamicObject) flexMapping).getLong("id"));
        // Later rows whose structures share a field id overwrite earlier configs for that id.
        allFlexFieldCol.putAll(
            FlexMappingCommonUtil.getInputFlexProp(((DynamicObject) flexMapping).getLong("struc.id")));
      }

      String asstExp = subentry.getString("asstexp");
      // An empty asstexp leaves the aggregate unset; otherwise its JSON is parsed into a
      // VchTplAgrss.
      if (!StringUtils.isEmpty(asstExp)) {
        VchTplAgrss vchTplAgrss = SerializationUtils.fromJsonString(asstExp, VchTplAgrss.class);
        item.setVchTplAgrss(vchTplAgrss);
      }
      
      // 核算维度转换map
      DynamicObject asstmap = subentry.getDynamicObject("asstmap");
      if (asstmap != null) {
    	  item.setAsstDimMapID(asstmap.getLong("id"));
      }

      // Counts how many of five sources are filled: bill field, constant, dimension map,
      // expression and flex mapping. For example, a bill field plus an expression gives i = 2 and
      // the row is rejected; a row with none gives 0 and is accepted.
      int i = 0;
      if (StringUtils.isNotEmpty(item.getSourceFieldKey())) {
        i++;
      }
      if (StringUtils.isNotEmpty(item.getConstName().trim())) {
        i++;
      }
      
      if (0L != item.getAsstDimMapID()) {
          i++;
      }

      if (StringUtils.isNotEmpty(item.getExp().trim())) {
        i++;
      }

      if (0L != item.getFlexMappingid()) {
        i++;
      }

      if (i > 1) {
        this.getView().showMessage(
            String.format(ResManager.loadKDString("核算维度 [%s] 取值来源只能选择一项！",
                "VchAsstEdit_0", "fi-ai-formplugin", new Object[0]), assttype.getString("name")));
        // Returning null abandons the whole conversion, including rows already added to asst.
        return null;

      }

      asst.getItemClassMaps().add(item);
    }

    DynamicObjectCollection asstFactorSubentrys = getModel().getEntryEntity("asstfactorentity");
    for (DynamicObject asstFactorSubentry : asstFactorSubentrys) {
      VchTplAsstDimFactorSource factor = new VchTplAsstDimFactorSource();

      String factorType = asstFactorSubentry.getString("ffactorkey_assttype");
      factor.setDataType(factorType);

      String factorKey = asstFactorSubentry.getString("ffactorkey_asst");
      factor.setFactorKey(factorKey);

      factor.setFactorName(asstFactorSubentry.getString("ffactorname_asst"));
      factor.setSourceFieldKey(asstFactorSubentry.getString("ffactorsource_asst"));
      factor.setEntityExp(asstFactorSubentry.getString("expdescentity"));
      factor.setEntityExpDesc(asstFactorSubentry.getString("expvalentity"));

      // Each factor row must use exactly one of a source field or an entity expression.
      int i = 0;
      if (StringUtils.isNotEmpty(factor.getSourceFieldKey())) {
        i++;
      }
      if (StringUtils.isNotEmpty(factor.getEntityExp().trim())) {
        i++;
      }


      // Rows with a null factor key are neither validated nor added.
      if (factorKey != null) {

        if (i != 1) {
          this.getView().showMessage(
              ResManager.loadKDString("核算维度影响因素来源取值为空，请选择一项取值方式。", "VchAsstEdit_4",
                  "fi-ai-formplugin", new Object[0]));
          return null;

        }
        asst.getAsstFactors().add(factor);
      }
    }

    DynamicObjectCollection flexMappingSubentrys = getModel().getEntryEntity("flexmappingentry");
    for (DynamicObject data : flexMappingSubentrys) {
      // Rows whose mapping type has no config from the chosen structures are ignored before any
      // validation.
      FlexFieldCfg flexFieldCfg = allFlexFieldCol.get(data.getLong("mappingtype"));
      if (flexFieldCfg == null) {
        continue;
      }
      
      // A row with a mapping type but with both source field and expression blank is rejected.
      if (StringUtils.isNotBlank(data.get("mappingtype"))
              && StringUtils.isBlank(data.get("sourcefield")) && StringUtils.isBlank(data.get("mappingexp"))) {
              getView().showMessage(
                  ResManager.loadKDString("业财映射数据来源取值为空，请选择一项取值方式。",
                      "VchAsstEdit_3", "fi-ai-formplugin", new Object[0]));
              return null;
            }
      
      VchSingleFlexMapping singleData = new VchSingleFlexMapping();
      singleData.setIsmustInput(data.getBoolean("ismustinput"));
      singleData.setMappingexp(data.getString("mappingexp"));
      singleData.setMappingexpstr(data.getString("mappingexpstr"));
      singleData.setMappingName(data.getString("mappingname"));
      singleData.setMappingType(data.getLong("mappingtype"));
      // The parent id comes from the flex field config, not from the grid row.
      singleData.setParentIds(flexFieldCfg.get__parent().getId());
      singleData.setSourceField(data.getString("sourcefield"));
      asst.getFlexMappingItem().addDataCol(singleData);
    }

    return asst;
  }

  @Override
  public void setVchTempAssts(AbstractVchTplAsst vchAcctTempAsst) {
    AbstractVchTplAsst vchTempAsst = vchAcctTempAsst;

    EntryProp asstItemEntryProp =
        (EntryProp) getModel().getDataEntityType().getProperty("asstitemsubentry");
    for (AbstractVchTplItemMap item : vchTempAsst.getItemClassMaps()) {
      DynamicObject newRow =
          new DynamicObject(asstItemEntryProp.getDynamicCollectionItemPropertyType());

      // pk id
      String itemPK = item.getItemClass();
      try {
        // The dimension type is reloaded from bd_asstacttype by the stored primary key string, so
        // the row shows the current base data.
        DynamicObject assitem = BusinessDataServiceHelper.loadSingle(itemPK, "bd_asstacttype");
        newRow.set("assttype", assitem);
        newRow.set("asstbillfield", item.getSourceFieldKey());

        newRow.set("asstfixed", item.getConstName());
        newRow.set("asstfixedid", item.getConstValue());


        newRow.set("asstfieldexp", item.getExp());
        newRow.set("asstfieldexpdesc", item.getExpDesc());
        newRow.set("asstexpdesc", item.getVchTplAgrssName());
        // Writes the aggregate back as JSON, mirroring how getVchTempAssts parses asstexp.
        newRow.set("asstexp", SerializationUtils.toJsonString(item.getVchTplAgrss()));
        if (item.getFlexMappingid() != 0L) {
          DynamicObject valMapping =
              BusinessDataServiceHelper.loadSingle(item.getFlexMappingid(), "fah_valmap_typenew");
          newRow.set("flexmapping", valMapping);
          // Caches the mapping's structure id so the flex field combo can be built later from it.
          this.setFlexMappingPageCache(valMapping.getLong("struc.id"));
        }
        
        long asstDimMapID = item.getAsstDimMapID();
        // Zero means no dimension map was chosen, matching the 0 check in the validation count.
        if (asstDimMapID != 0L) {
        	DynamicObject ai_asstdimmaptype =
        			BusinessDataServiceHelper.loadSingle(asstDimMapID, "ai_asstdimmaptype");
        	newRow.set("asstmap", ai_asstdimmaptype);
        	
        }

        // The row is added only after every field is set, so a failure above adds nothing for this
        // item.
        getModel().createNewEntryRow("asstitemsubentry", newRow);
      } catch (Exception e) {
    	  // Any exception while loading or filling a row is logged and only that item is skipped;
    	  // the remaining items still load.
    	  logger.error(e);
      }
    }

    EntryProp asstFactorEntryProp =
        (EntryProp) getModel().getDataEntityType().getProperty("asstfactorentity");
    // Factor rows are copied as stored, with no validation or lookup.
    for (VchTplAsstDimFactorSource factorSrc : vchTempAsst.getAsstFactors()) {
      DynamicObject newRow =
          new DynamicObject(asstFactorEntryProp.getDynamicCollectionItemPropertyType());

      newRow.set("ffactorkey_assttype", factorSrc.getDataType());
      newRow.set("ffactorkey_asst", factorSrc.getFactorKey());
      newRow.set("ffactorname_asst", factorSrc.getFactorName());
      newRow.set("ffactorsource_asst", factorSrc.getSourceFieldKey());
      newRow.set("expdescentity", factorSrc.getEntityExp());
      newRow.set("expvalentity", factorSrc.getEntityExpDesc());

      getModel().createNewEntryRow("asstfactorentity", newRow);
    }

    EntryProp flexMappingEntryProp =
        (EntryProp) getModel().getDataEntityType().getProperty("flexmappingentry");
    // The stored parent ids are not written back to the grid.
    for (VchSingleFlexMapping singleData : vchAcctTempAsst.getFlexMappingItem().getDataCol()) {
      DynamicObject newRow =
          new DynamicObject(flexMappingEntryProp.getDynamicCollectionItemPropertyType());
      newRow.set("mappingtype", singleData.getMappingType());
      newRow.set("ismustinput", singleData.isIsmustInput());
      newRow.set("mappingexp", singleData.getMappingexp());
      newRow.set("mappingexpstr", singleData.getMappingexpstr());
      newRow.set("sourcefield", singleData.getSourceField());
      newRow.set("mappingname", singleData.getMappingName());
      getModel().createNewEntryRow("flexmappingentry", newRow);
    }
    // Runs last, after every flex mapping structure has passed through setFlexMappingPageCache and
    // the flex mapping rows exist.
    this.searchFlexComboItem();
  }

}
