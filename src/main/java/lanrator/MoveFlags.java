/*
 * Four boolean flags grouped in one mutable record, all initially false.
 */
package lanrator;

class MoveFlags {
    boolean hasMoved;
    boolean isCaptured;
    boolean isSelected;
    boolean isVisible;
}
