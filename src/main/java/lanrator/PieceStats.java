/*
 * Mutable record of four ints: row, column, score and count.
 */
package lanrator;

class PieceStats {
    int row;
    int col;
    int score;
    int count;
}
