// Stand-in for the host platform's chart YAlign.
package kd.bos.form.chart;

public enum YAlign {
    top, middle, bottom
}
