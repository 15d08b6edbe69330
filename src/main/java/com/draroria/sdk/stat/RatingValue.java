package com.draroria.sdk.stat;

/**
 * A health level (1 best .. 5 worst; 0 when unrated) and the value it was rated from.
 */
public class RatingValue {
    private final int level;
    private final float value;

    public RatingValue() {
        this(0, 0);
    }

    public RatingValue(int level, float value) {
        this.level = level;
        this.value = value;
    }

    public int getLevel() { return level; }
    public int getValue() { return (int) value; }

    @Override
    public String toString() {
        return "RatingValue{level=" + level + ", value=" + value + '}';
    }
}
