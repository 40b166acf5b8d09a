package com.quaberel.ovulation.app.module.model;

import android.graphics.Point;
import android.graphics.Rect;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * One detection: its index, tag name, confidence and outline points (bounds). The rect is the
 * bounding box of the points, so a model built from points and one built from a Rect both give it.
 */
public class BasePolygonResultModel {
    private int index;
    private String name;
    private float confidence;
    private List<Point> bounds = new ArrayList<>();

    public BasePolygonResultModel() {
    }

    public BasePolygonResultModel(int index, String name, float confidence, Rect bounds) {
        this.index = index;
        this.name = name;
        this.confidence = confidence;
        this.bounds.add(new Point(bounds.left, bounds.top));
        this.bounds.add(new Point(bounds.right, bounds.top));
        this.bounds.add(new Point(bounds.right, bounds.bottom));
        this.bounds.add(new Point(bounds.left, bounds.bottom));
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getConfidence() {
        return confidence;
    }

    public void setConfidence(float confidence) {
        this.confidence = confidence;
    }

    public List<Point> getBounds() {
        return bounds;
    }

    public void setBounds(List<Point> bounds) {
        this.bounds = bounds;
    }

    /** Null when there are no points. */
    @Nullable
    public Rect getRect() {
        if (bounds == null || bounds.isEmpty()) {
            return null;
        }
        Rect rect = new Rect(bounds.get(0).x, bounds.get(0).y, bounds.get(0).x, bounds.get(0).y);
        for (Point point : bounds) {
            rect.union(point.x, point.y);
        }
        return rect;
    }
}
