package lanrator;

/**
 * The positional table of the evaluation: a bonus per square for a piece standing there, highest
 * in the centre, the same for both sides.
 */
class SearchContext {
    /**
     * Indexed by square. The rows read the same from either end, so both colours get the same
     * bonus.
     */
    int[] data = {
         0,  4,  8, 10, 10,  8,  4,  0,
         4,  8, 12, 14, 14, 12,  8,  4,
         8, 12, 18, 22, 22, 18, 12,  8,
        10, 14, 22, 30, 30, 22, 14, 10,
        10, 14, 22, 30, 30, 22, 14, 10,
         8, 12, 18, 22, 22, 18, 12,  8,
         4,  8, 12, 14, 14, 12,  8,  4,
         0,  4,  8, 10, 10,  8,  4,  0
    };
}
