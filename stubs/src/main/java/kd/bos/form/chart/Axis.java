// Stand-in for the host platform's chart axis: its type, position and categories.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the categories of this axis can be read back.
 */
public class Axis extends ChartItem {
    private final AxisType type;
    private Position position;
    private List<String> categorys = new ArrayList<>();

    public Axis(String name, AxisType type) {
        super(name);
        this.type = type;
    }

    public void setPosition(Position position) {
        this.position = position;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }

    public List<String> getCategorys() {
        return categorys;
    }
}
