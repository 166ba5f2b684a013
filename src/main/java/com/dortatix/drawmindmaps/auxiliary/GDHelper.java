/*
 * Empty package-private class with no members or behavior.
 */
package com.dortatix.drawmindmaps.auxiliary;

class GDHelper {
}
