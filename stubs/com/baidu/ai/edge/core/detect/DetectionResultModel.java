/*
 * Stands in for Baidu EasyEdge's com.baidu.ai.edge.core.detect.DetectionResultModel: one detected
 * object with its label, confidence and outline points.
 */
package com.baidu.ai.edge.core.detect;

import android.graphics.Point;

import java.util.List;

public class DetectionResultModel {
    private final String label;
    private final float confidence;
    private final List<Point> bounds;

    public DetectionResultModel(String label, float confidence, List<Point> bounds) {
        this.label = label;
        this.confidence = confidence;
        this.bounds = bounds;
    }

    public String getLabel() {
        return label;
    }

    public float getConfidence() {
        return confidence;
    }

    public List<Point> getBounds() {
        return bounds;
    }
}
