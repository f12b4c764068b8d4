package kd.fi.ai.function;

import kd.bos.entity.function.FunctionTypes;

/**
 * The functions a voucher template expression may use: the platform's functions, for templates on
 * an event ("event") as for those on a bill type ("type").
 */
public class DapFunctionTypes {

    /**
     * Same FunctionTypes for event and bill-type templates.
     */
    public static FunctionTypes get(String type) {
        return FunctionTypes.get();
    }
}
