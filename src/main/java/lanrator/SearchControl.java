package lanrator;

/**
 * Stops the iterative deepening of one move, or the computer's play for the whole game.
 */
class SearchControl {
    /**
     * newGame clears finished.
     */
    boolean stopSearch;
    boolean finished;
}
