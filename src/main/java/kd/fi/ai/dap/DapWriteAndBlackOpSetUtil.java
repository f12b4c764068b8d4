package kd.fi.ai.dap;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.MetadataFiles;

/**
 * The operations of a bill that write back to or are blocked by its vouchers.
 */
public class DapWriteAndBlackOpSetUtil {

    /** The bill's operations that can make its vouchers, key to operation type. */
    public static Map<String, String> getBuildVoucherOptFromBill(String billType) {
        Map<String, String> ops = new LinkedHashMap<>();
        JSONObject meta = MetadataFiles.get(billType);
        // A bill with no metadata or no operations object gives an empty map.
        JSONObject declared = meta == null ? null : meta.getJSONObject("operations");
        if (declared != null) {
            // The result keeps the order in which keySet yields the keys.
            for (String key : declared.keySet()) {
                ops.put(key, declared.getString(key));
            }
        }
        return ops;
    }

    /**
     * Registrations live in this process's memory, so they are lost on restart and not shared with
     * other processes.
     */
    private static final java.util.Set<String> REGISTERED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Registers (or, when off, withdraws) the voucher write-back and blocking service of a bill. */
    public static void registerDapWriteAndBlackOpService(boolean isDap, String billType) {
        // Registering twice, or withdrawing a bill that is not registered, changes nothing.
        if (isDap) {
            REGISTERED.add(billType);
        } else {
            REGISTERED.remove(billType);
        }
    }

    public static boolean isRegistered(String billType) {
        return REGISTERED.contains(billType);
    }
}
