/*
 * Single-method callback interface whose call() takes no arguments and returns nothing.
 */
package biz.garrivia.sonnet.callbacks;

public interface SOnNetCallback {
    void call();
}
