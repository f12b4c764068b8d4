// Stand-in for the host platform's label of a chart series.
package kd.bos.form.chart;

import java.io.Serializable;

public class Label implements Serializable {
    private static final long serialVersionUID = 1L;
}
