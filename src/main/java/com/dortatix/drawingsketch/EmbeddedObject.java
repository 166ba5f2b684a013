package com.dortatix.drawingsketch;

/**
 * An object placed on the drawing board beside the strokes. The board itself holds none; a view
 * that embeds objects extends this with what it keeps of each.
 */
public class EmbeddedObject {
}
