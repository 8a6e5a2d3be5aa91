package fr.brateria.frameworks.maplibrary.drawingOptions;

/**
 * Replacement for the maker's map library (not available): how points and lines are drawn.
 */
public class DrawingOptions {

    private boolean draggable;
    private int mainColor;
    private float width = 1;

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public int getMainColor() {
        return mainColor;
    }

    public void setMainColor(int mainColor) {
        this.mainColor = mainColor;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }
}
