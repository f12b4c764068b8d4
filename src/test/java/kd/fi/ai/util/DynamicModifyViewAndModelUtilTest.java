/*
 * Exercises rebuildEntityType and createDynamicFieldEdit on an open form. Source fields of data
 * type "0" are expected to become basedata properties and "1" assistant properties, while account
 * fields become account properties, all on the named entry type. The grid columns then follow the
 * order given. A second rebuild with a new list must remove the properties added before, while the
 * unsuffixed basefactorshow and accfieldshow properties remain.
 */
package kd.fi.ai.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.ext.fi.entity.property.AccountProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.fi.ai.formplugin.AcctTableField;
import kd.fi.ai.formplugin.DSField;

class DynamicModifyViewAndModelUtilTest {

    /**
     * The display name is the key upper-cased, which the display name assertion relies on.
     */
    private static DSField field(String key, String dataType, String entityId) {
        DSField field = new DSField();
        field.setFieldKey(key);
        field.setFieldName(new LocaleString(key.toUpperCase()));
        field.setDataType(dataType);
        field.setEntityId(entityId);
        return field;
    }

    private static AcctTableField account(String key) {
        AcctTableField field = new AcctTableField();
        field.setFieldKey(key);
        field.setAcctTableName("Main table");
        field.setEntityId("bd_accountview");
        return field;
    }

    @Test
    void addsAColumnForEachFieldAndDropsTheOldOnesOnRebuild() {
        FormView view = Host.open("ai_h6_dynform");
        MainEntityType type = view.getModel().getDataEntityType();
        // The entry type is found by name, and get() throws if the form has no entryentity.
        DynamicObjectType rows = type.getEntryTypes().stream().filter(e -> "entryentity".equals(e.getName())).findFirst().get();
        List<DSField> fields = Arrays.asList(field("basefactorshow1", "0", "bd_customer"), field("asstfactorshow1", "1", "g1"));
        List<AcctTableField> accounts = Collections.singletonList(account("accfieldshow1"));

        // The rebuild changes the entry type in place, so rows sees the new properties without
        // being fetched again.
        DynamicModifyViewAndModelUtil.rebuildEntityType(type, "entryentity", fields, accounts);
        BasedataProp customer = (BasedataProp) rows.getProperty("basefactorshow1");
        assertEquals("bd_customer", customer.getBaseEntityId());
        assertEquals("BASEFACTORSHOW1", customer.getDisplayName().getLocaleValue());
        // Each basedata property is paired with an "_id" reference property marked DbIgnore.
        assertEquals("basefactorshow1_id", customer.getRefIdPropName());
        assertTrue(rows.getProperty("basefactorshow1_id").isDbIgnore());
        assertEquals("g1", ((AssistantProp) rows.getProperty("asstfactorshow1")).getAsstTypeId());
        assertEquals("bd_accountview", ((AccountProp) rows.getProperty("accfieldshow1")).getBaseEntityId());

        DynamicModifyViewAndModelUtil.createDynamicFieldEdit(view, "entryentity", fields, accounts);
        EntryGrid grid = view.getControl("entryentity");
        // Columns are expected in order: source fields first, then account fields.
        assertEquals(Arrays.asList("basefactorshow1", "asstfactorshow1", "accfieldshow1"),
                grid.getItems().stream().map(c -> c.getKey()).collect(Collectors.toList()));

        DynamicModifyViewAndModelUtil.rebuildEntityType(type, "entryentity", Collections.singletonList(field("basefactorshow2", "0", "bd_customer")),
                Collections.emptyList());
        // The earlier account property is gone too, even though this rebuild was given no account
        // fields.
        assertNull(rows.getProperty("basefactorshow1"));
        assertNull(rows.getProperty("accfieldshow1"));
        assertEquals("bd_customer", ((BasedataProp) rows.getProperty("basefactorshow2")).getBaseEntityId());
        // Properties without a numeric suffix survive the rebuild.
        assertTrue(rows.getProperty("basefactorshow") != null && rows.getProperty("accfieldshow") != null);
    }
}
