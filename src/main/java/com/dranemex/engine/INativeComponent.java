package com.dranemex.engine;

/**
 * A component that the native side creates. load() runs before any other call, unload() last.
 */
public interface INativeComponent {
    void load();

    void unload();
}
