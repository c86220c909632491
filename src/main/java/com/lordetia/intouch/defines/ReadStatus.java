package com.lordetia.intouch.defines;

/**
 * Read state of a message, discussion or comment; the names are the server's and the stored text.
 */
public enum ReadStatus {
    READ, UNREAD
}
