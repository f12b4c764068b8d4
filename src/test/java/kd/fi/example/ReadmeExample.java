/*
 * Saves a data model and two field groups of grouptype "2" linked to it. It then opens
 * fah_ext_datatable for that model and prints each grid row's number, name and table name,
 * followed by whether the grid is enabled.
 */
package kd.fi.example;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The README's example: stores a data model with two entry groups, opens its table list and prints it. */
public class ReadmeExample {
    public static void main(String[] args) {
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("fah_ext_datamodel");
        model.set("number", "SALES");
        model.set("name", "Sales orders");
        SaveServiceHelper.save(new DynamicObject[] {model});
        // Each group number starts with the six characters "entry|", so substring(6) gives items
        // or taxes for the name and for the table name, for example t_sales_items.
        for (String lines : new String[] {"entry|items", "entry|taxes"}) {
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject("fah_ext_model_fldgrp");
            // The model is already saved, so the group can link to it by key.
            group.set("model", model);
            group.set("grouptype", "2");
            group.set("groupnumber", lines);
            group.set("groupname", lines.substring(6));
            group.set("tablename", "t_sales_" + lines.substring(6));
            SaveServiceHelper.save(new DynamicObject[] {group});
        }

        FormView view = Host.open("fah_ext_datatable", Map.of("id", model.getPkValue()));
        for (int row = 0; row < view.getModel().getEntryRowCount("entryentity"); row++) {
            System.out.println(view.getModel().getValue("number", row) + "\t" + view.getModel().getValue("name", row)
                    + "\t" + view.getModel().getValue("tablename", row));
        }
        // Prints the grid's enabled state after the rows are loaded.
        System.out.println("grid editable: " + view.isEnabled("entryentity"));
    }
}
