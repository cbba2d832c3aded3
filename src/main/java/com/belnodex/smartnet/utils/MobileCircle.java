package com.belnodex.smartnet.utils;

/**
 * A telecom circle, named as the plan service names it.
 */
public class MobileCircle {

    private final String circle;

    public MobileCircle(String circle) {
        this.circle = circle;
    }

    public String getCircle() {
        return circle;
    }

    @Override
    public String toString() {
        return circle;
    }
}
