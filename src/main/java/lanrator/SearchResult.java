package lanrator;

/**
 * One int handed back from a call: a score, or a value a take-back needs.
 */
class SearchResult {
    /**
     * Shared holders are overwritten by the next call that uses them.
     */
    int value;
}
