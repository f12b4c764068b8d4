package kd.fi.ai.enums;

/**
 * Field types of an event model's fields, as stored in its fieldtype combo.
 */
public enum AiFiledTypeEnum {
    /**
     * These values are the stored combo values, so changing one breaks reading existing models.
     */
    AI_TXT("txt"),
    AI_NUMBER("number"),
    AI_DATE("date"),
    AI_BOOLEAN("boolean"),
    AI_BASEDATA("basedata"),
    AI_ASSISTANT("assistant"),
    AI_ENTRY("entry");

    private final String value;

    AiFiledTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
