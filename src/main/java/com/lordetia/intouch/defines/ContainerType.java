package com.lordetia.intouch.defines;

/**
 * Where SlidingActivity opens a fragment: the whole screen, the master pane or the detail pane.
 */
public enum ContainerType {
    FULL, MASTER, DETAIL
}
