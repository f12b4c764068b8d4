// Stand-in for the host platform's item class type field control: a combo of entity ids.
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
}
