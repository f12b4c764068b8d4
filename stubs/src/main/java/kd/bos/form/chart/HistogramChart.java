// Stand-in for the host platform's histogram (bar chart) control: it keeps its axes, series and settings
// for the caller to read; bindData marks what was sent to the client.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;

public class HistogramChart extends Control {
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final List<BarSeries> series = new ArrayList<>();
    private final Map<String, Object> settings = new HashMap<>();
    private boolean bound;

    public void clearData() {
        // Settings such as the legend and margins survive a clear.
        xAxes.clear();
        yAxes.clear();
        series.clear();
        bound = false;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public BarSeries createBarSeries(String name) {
        BarSeries s = new BarSeries(name);
        series.add(s);
        return s;
    }

    public void setMargin(Position position, String margin) {
        settings.put("margin." + position, margin);
    }

    public void setLegendPropValue(String prop, Object value) {
        settings.put("legend." + prop, value);
    }

    public void setShowLegend(boolean show) {
        settings.put("showLegend", show);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        settings.put("legendAlign", x + "," + y);
    }

    public void setShowTooltip(boolean show) {
        settings.put("showTooltip", show);
    }

    public void bindData(BindingContext context) {
        // This stub only flags the chart as bound and ignores the context, so nothing reaches a
        // client, unlike the platform, which sends the chart's data.
        bound = true;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public List<BarSeries> getSeries() {
        return series;
    }

    public boolean isBound() {
        return bound;
    }
}
