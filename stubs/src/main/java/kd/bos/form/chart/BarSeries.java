// Stand-in for the host platform's bar series of a chart: its name and values.
package kd.bos.form.chart;

public class BarSeries extends ChartItem {
    private Number[] data;
    private String barWidth;
    private int animationDuration;
    private Label label;

    public BarSeries(String name) {
        super(name);
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    public Number[] getData() {
        return data;
    }

    public void setBarWidth(String barWidth) {
        this.barWidth = barWidth;
    }

    public void setAnimationDuration(int animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setLabel(Label label) {
        this.label = label;
    }
}
