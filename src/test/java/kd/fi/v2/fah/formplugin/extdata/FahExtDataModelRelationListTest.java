/*
 * Saves a relation and an event block between two models, then opens the fah_ext_datamodel_rat
 * list filtered by the id of a draft copy of the first model. The test follows the list from
 * filter to hyperlink to delete. The hyperlink opens the previous model by its id, and deleting
 * the relation also removes the event block that shares its models and status.
 */
package kd.fi.v2.fah.formplugin.extdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.v2.fah.constant.enums.DataValueTypeEnum;
import kd.fi.v2.fah.dao.datamodel.DataModelDaoImpl;

class FahExtDataModelRelationListTest {

    @Test
    void listsRelationsOfAModelByNumberAndOpensOrDeletesThem() {
        long invoice = RelationTestModels.publish("rlinvoice", "code", "Code", DataValueTypeEnum.String);
        long receipt = RelationTestModels.publish("rlreceipt", "ref", "Ref", DataValueTypeEnum.String);
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("fah_ext_datamodel_rat");
        relation.set("datamodel", invoice);
        relation.set("predatamodel", receipt);
        relation.set("datafield", "code");
        relation.set("predatafield", "ref");
        relation.set("prestatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {relation});
        // The block carries the same two models and status C as the relation. It is the record the
        // delete step expects to disappear together with the relation.
        DynamicObject block = BusinessDataServiceHelper.newDynamicObject("fah_eventblock");
        block.set("eventclass", invoice);
        block.set("preeventclass", receipt);
        block.set("prestatus", "C");
        SaveServiceHelper.save(new DynamicObject[] {block});
        // a draft of the model has its own id; filtering by it still finds the relation by number
        Long draft = DataModelDaoImpl.copyModelDyn(DataModelDaoImpl.loadSingleDataModelById(invoice), true);

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fah_ext_datamodel_rat");
        parameter.getListFilterParameter().setFilter(new QFilter("datamodel.id", "=", draft));
        ListView list = (ListView) Host.open(parameter);
        // Exactly one row matches, and it is the saved relation itself.
        assertEquals(1, list.getRows().size());
        assertEquals(relation.getPkValue(), list.getRows().get(0).getPkValue());

        list.selectRows(relation.getPkValue());
        // The link on predatamodel_number in row 0 opens the model form and passes the receipt
        // model's id as the custom id parameter, not the relation's key.
        list.hyperLinkClick("predatamodel_number", 0);
        FormShowParameter shown = list.getShownForms().get(0);
        assertEquals("fah_ext_datamodel", shown.getFormId());
        assertEquals((Object) receipt, shown.getCustomParam("id"));

        list.selectRows(relation.getPkValue());
        // The row is selected again before the toolbar delete. After the delete, both records are
        // gone from the database and the refreshed list is empty.
        list.itemClick("toolbarap", "tbldel", "delete");
        assertFalse(QueryServiceHelper.exists("fah_ext_datamodel_rat", new QFilter[] {new QFilter("id", "=", relation.getPkValue())}));
        assertFalse(QueryServiceHelper.exists("fah_eventblock", new QFilter[] {new QFilter("id", "=", block.getPkValue())}));
        assertTrue(list.getRows().isEmpty());
    }
}
