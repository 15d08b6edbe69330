package com.draroria.sdk.stat;

/**
 * One band of a loss table: values from min to max (fraction lost, 0..255) have this level.
 */
public class FractionLost {
    private final int level;
    private final float min;
    private final float max;

    public FractionLost(int level, float min, float max) {
        this.level = level;
        this.min = min;
        this.max = max;
    }

    public int getLevel() { return level; }
    public float getMin() { return min; }
    public float getMax() { return max; }

    @Override
    public String toString() {
        return "FractionLost{" + level + ": " + min + ".." + max + '}';
    }
}
