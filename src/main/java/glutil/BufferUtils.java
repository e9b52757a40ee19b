package glutil;

/**
 * gl.BufferUtils under this package's name.
 */
public class BufferUtils extends gl.BufferUtils {
}
