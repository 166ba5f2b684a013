package com.dortatix.drawmindmaps.abstr;

/**
 * Has no fields or methods; the shown code gives it no behavior.
 */
public class CommonTopic {
}
