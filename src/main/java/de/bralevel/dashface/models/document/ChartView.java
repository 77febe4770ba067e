/*
 * Holds the settings of one chart and builds itself from JSON with Jackson. The settings are a
 * chart type, a legend flag, two axis titles and several string lists per axis. The fields are
 * private and carry no annotations, so Jackson binds JSON keys through the public setters. Those
 * setter names give keys such as "chartViewType", "showLegend" and "axisXTitle".
 */
package de.bralevel.dashface.models.document;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

public class ChartView {

    /**
     * Jackson reads this enum by constant name, so "PIE" in JSON gives PIE, and any other string
     * makes create fail and return null.
     */
    public enum ChartType {
        BAR, PIE, LINE, AREA
    }

    private ChartType mChartViewType;
    private boolean mShowLegend;

    private String mAxisXTitle;
    private List<String> mAxisXLabels;
    private String mAxisYTitle;
    private List<String> mAxisYLabels;

    private List<String> mAxisXFields;
    private List<String> mAxisYFields;
    private List<String> mAxisXFieldLabels;
    private List<String> mAxisYFieldLabels;

    public ChartType getChartViewType() {
        return mChartViewType;
    }

    public void setChartViewType(ChartType mChartViewType) {
        this.mChartViewType = mChartViewType;
    }

    public boolean isShowLegend() {
        return mShowLegend;
    }

    public void setShowLegend(boolean mShowLegend) {
        this.mShowLegend = mShowLegend;
    }

    public String getAxisXTitle() {
        return mAxisXTitle;
    }

    public void setAxisXTitle(String mAxisXTitle) {
        this.mAxisXTitle = mAxisXTitle;
    }

    public List<String> getAxisXLabels() {
        return mAxisXLabels;
    }

    public void setAxisXLabels(List<String> mAxisXLabels) {
        this.mAxisXLabels = mAxisXLabels;
    }

    public String getAxisYTitle() {
        return mAxisYTitle;
    }

    public void setAxisYTitle(String mAxisYTitle) {
        this.mAxisYTitle = mAxisYTitle;
    }

    public List<String> getAxisYLabels() {
        return mAxisYLabels;
    }

    public void setAxisYLabels(List<String> mAxisYLabels) {
        this.mAxisYLabels = mAxisYLabels;
    }

    public List<String> getAxisXFields() {
        return mAxisXFields;
    }

    public void setAxisXFields(List<String> axisXFields) {
        this.mAxisXFields = axisXFields;
    }

    public List<String> getAxisYFields() {
        return mAxisYFields;
    }

    public void setAxisYFields(List<String> axisYFields) {
        this.mAxisYFields = axisYFields;
    }

    public List<String> getAxisXFieldLabels() {
        return mAxisXFieldLabels;
    }

    public void setAxisXFieldLabels(List<String> mAxisXFieldLabels) {
        this.mAxisXFieldLabels = mAxisXFieldLabels;
    }

    public List<String> getAxisYFieldLabels() {
        return mAxisYFieldLabels;
    }

    public void setAxisYFieldLabels(List<String> mAxisYFieldLabels) {
        this.mAxisYFieldLabels = mAxisYFieldLabels;
    }

    /**
     * Parses a JSON string into a new ChartView, using a fresh ObjectMapper on each call.
     * JsonParseException and JsonMappingException both extend IOException, so they must be caught
     * before it. Every failure prints its stack trace and yields null, so callers must check the
     * result. Under the default mapper settings, a key with no matching setter is also a mapping
     * failure.
     */
    public static ChartView create(String data) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.readValue(data, ChartView.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
