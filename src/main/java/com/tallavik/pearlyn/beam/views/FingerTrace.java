/*
 * Mutable record of one drawn circle: its centre, its radius, the time it was created, and an
 * alpha that starts at 255 until FingerTracingView overwrites it based on the circle's age.
 */
package com.tallavik.pearlyn.beam.views;

import java.util.Date;

public class FingerTrace
{
    private float mX;
    private float mY;
    private float mRadius;
    private int mAlpha = 255;
    private Date mDate;

    public FingerTrace(float x, float y, float r, Date d)
    {
        mX = x;
        mY = y;
        mRadius = r;
        mDate = d;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getRadius() {
        return mRadius;
    }

    public Date getDate() {
        return mDate;
    }

    public int getAlpha() {
        return mAlpha;
    }

    /**
     * Replaces position, radius and time together but leaves alpha unchanged.
     */
    public void setCurrent(float x, float y, float r, Date d)
    {
        mX = x;
        mY = y;
        mRadius = r;
        mDate = d;
    }

    public void setX(float x) {
        mX = x;
    }

    public void setY(float y) {
        mY = y;
    }

    public void setRadius(float r) {
        mRadius = r;
    }

    public void setTime(Date d) {
        mDate = d;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }
}
