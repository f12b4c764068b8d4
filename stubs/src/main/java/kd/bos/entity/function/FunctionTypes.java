// Stand-in for the host platform's function type list: the functions an expression editor offers,
// passed between forms as XML.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<String> functions = new ArrayList<>();

    /** The platform's functions. */
    public static FunctionTypes get() {
        FunctionTypes types = new FunctionTypes();
        types.functions.addAll(List.of("ABS", "ROUND", "IF", "ISNULL", "SUBSTRING", "CONCAT", "TODAY"));
        return types;
    }

    public List<String> getFunctions() {
        return functions;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder xml = new StringBuilder("<FunctionTypes>");
        for (String f : types.functions) {
            xml.append("<FunctionType Id=\"").append(f).append("\"/>");
        }
        return xml.append("</FunctionTypes>").toString();
    }
}
