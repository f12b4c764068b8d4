// Stand-in for the host platform's chart AxisType.
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
