/*
 * Plain mutable holder whose four public floats callers set directly; toString prints all four.
 */
package vr.render;

/**
 * Half-angles of an eye's field of view, in degrees from the view axis.
 */
public class FovAngles {
    public float left, right, top, bottom;

    @Override
    public String toString() {
        return "FovAngles{left=" + left + ", right=" + right + ", top=" + top + ", bottom=" + bottom + "}";
    }
}
