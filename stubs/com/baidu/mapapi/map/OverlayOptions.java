// Stand-in for the Baidu map SDK (not served by any registry): only the members the app calls.
package com.baidu.mapapi.map;

/** Options of something drawn on the map; addOverlay turns them into an {@link Overlay}. */
public abstract class OverlayOptions {
    abstract Overlay create();
}
