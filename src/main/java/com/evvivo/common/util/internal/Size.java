package com.evvivo.common.util.internal;

/** Defines a width and a height.
 *
 */
public final class Size {
    /**
     * No check on the values; zero or negative sizes are stored as given.
     */
    private int width;
    private int height;

    /**
     * Constructor to specify width and height.
     *
     * @param width  width of defined size
     * @param height height of defined size
     */
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Getter for height
     *
     * @return height
     */
    public int getHeight() {
        return height;
    }

    /**
     * Getter for width
     *
     * @return width
     */
    public int getWidth() {
        return width;
    }
}
