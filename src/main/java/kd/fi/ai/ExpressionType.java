package kd.fi.ai;

/**
 * Kind of a template expression: a formula that takes a value, a condition that filters rows, or
 * a text with field placeholders in braces.
 */
public enum ExpressionType {
    /**
     * The order fixes each constant's ordinal, so adding one in the middle shifts the ordinals of
     * the ones after it.
     */
    Formula,
    Condition,
    DynamicText
}
