package lanrator;

/**
 * A move from square to square (rank * 8 + file), its ChessGame flag bits and its score.
 */
class Move {
    /**
     * from and to lie in 0-63; score holds ordering points, or the searched score at the root.
     */
    int from;
    int to;
    int flags;
    int score;
}
