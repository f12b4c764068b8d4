package kd.fi.ai;

import java.io.Serializable;

/**
 * The measure-unit setting of a template entry: the source field and its description.
 */
public class VchTplMeasureUnit implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Both values are kept as plain text, and description is stored beside the field rather than
     * looked up from it.
     */
    private String sourcefield;
    private String description;

    public String getSourcefield() {
        return sourcefield;
    }

    public void setSourcefield(String sourcefield) {
        this.sourcefield = sourcefield;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
