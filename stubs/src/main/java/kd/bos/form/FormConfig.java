// Stand-in for the host platform's form configuration: the entity a form edits.
package kd.bos.form;

public class FormConfig {
    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
