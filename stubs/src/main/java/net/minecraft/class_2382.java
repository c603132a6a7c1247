package net.minecraft;

// Stand-in for Minecraft's Vec3i: three integer coordinates.
public class class_2382 implements Comparable<class_2382> {
    private int x;
    private int y;
    private int z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // getX
    public int method_10263() {
        return this.x;
    }

    // getY
    public int method_10264() {
        return this.y;
    }

    // getZ
    public int method_10260() {
        return this.z;
    }

    protected void setCoordinates(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    // toShortString
    public String method_23854() {
        return this.x + ", " + this.y + ", " + this.z;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2382 vec && vec.x == this.x && vec.y == this.y && vec.z == this.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public int compareTo(class_2382 other) {
        if (this.y != other.y)
            return Integer.compare(this.y, other.y);
        if (this.z != other.z)
            return Integer.compare(this.z, other.z);
        return Integer.compare(this.x, other.x);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{x=" + this.x + ", y=" + this.y + ", z=" + this.z + "}";
    }
}
