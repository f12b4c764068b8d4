// Stand-in for the voucher-building engine (not rebuilt here): a variable a template expression reads.
package kd.fi.ai.mservice.builder.getvaluemode;

public interface IVariableMode {
    String getVar();
}
