/*
 * Pairs a trace span event with a list of string arrays for result data. The list starts empty,
 * and the setter replaces the reference rather than copying it.
 */
package com.rendarel.apm.bootstrap.plugin.sql.collector;

import com.rendarel.apm.bootstrap.trace.SpanEvent;

import java.util.ArrayList;
import java.util.List;

public class ResultSetAttribute {
    private SpanEvent spanEvent;
    private List<String[]> resultData = new ArrayList<String[]>();

    public SpanEvent getSpanEvent() {
        return spanEvent;
    }

    public void setSpanEvent(SpanEvent spanEvent) {
        this.spanEvent = spanEvent;
    }

    public List<String[]> getResultData() {
        return resultData;
    }

    public void setResultData(List<String[]> resultData) {
        this.resultData = resultData;
    }
}
