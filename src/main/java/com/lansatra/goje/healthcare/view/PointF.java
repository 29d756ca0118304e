package com.lansatra.goje.healthcare.view;

/**
 * A point that can be set from another one and moved in place.
 */
public class PointF {

    public float x, y;

    public PointF() {
    }

    /**
     * Copies the coordinates, so later changes to p do not move this point.
     */
    public PointF(PointF p) {
        this(p.x, p.y);
    }

    public PointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setPointF(PointF p) {
        setPointF(p.x, p.y);
    }

    public void offset(float dx, float dy) {
        x += dx;
        y += dy;
    }
}
