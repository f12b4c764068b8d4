// Stand-in for the host platform's search box entry.
package kd.bos.form.control.events;

public class SearchEnterEvent extends java.util.EventObject {
    private static final long serialVersionUID = 1L;
    private final String text;

    public SearchEnterEvent(Object source, String text) {
        super(source);
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** What the search looks for: the text in the number and name fields. */
    public java.util.List<java.util.Map<String, Object>> getSearchFields() {
        java.util.Map<String, Object> field = new java.util.HashMap<>();
        field.put("fieldName", java.util.Arrays.asList("number", "name"));
        field.put("value", java.util.Collections.singletonList(text));
        return java.util.Collections.singletonList(field);
    }
}
