// Stand-in for the voucher-building engine (not rebuilt here): the source bill a task builds from.
package kd.fi.ai.builder;

public class SourceBillInfo {
}
