/*
 * Declares an empty public interface with no methods or constants.
 */
package kr.co.sysavan.halib;

public interface BitmapCallback {
}
