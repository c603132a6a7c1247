// Stand-in for EMI's Bounds.
package dev.emi.emi.api.widget;

public record Bounds(int x, int y, int width, int height) {
    public int right() {
        return this.x + this.width;
    }

    public int bottom() {
        return this.y + this.height;
    }

    public boolean contains(int px, int py) {
        return px >= this.x && px < this.x + this.width && py >= this.y && py < this.y + this.height;
    }
}
