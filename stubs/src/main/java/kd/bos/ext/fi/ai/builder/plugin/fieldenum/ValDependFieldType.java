// Stand-in for the finance extension's kinds of value source of a template field.
package kd.bos.ext.fi.ai.builder.plugin.fieldenum;

public enum ValDependFieldType {
    Formula
}
