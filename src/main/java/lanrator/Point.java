/*
 * Mutable column-and-row pair, both starting at zero.
 */
package lanrator;

class Point {
    int col = 0;
    int row = 0;
}
