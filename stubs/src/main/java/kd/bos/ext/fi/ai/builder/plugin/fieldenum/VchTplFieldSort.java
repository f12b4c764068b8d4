// Stand-in for the finance extension's place of a template field: the voucher head or its entries.
package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

public enum VchTplFieldSort {
    Head,
    Entry
}
