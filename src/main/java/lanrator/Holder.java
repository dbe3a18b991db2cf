/*
 * Keeps the single ChessGame reference passed in at construction.
 */
package lanrator;

class Holder {
    ChessGame owner;

    public Holder(ChessGame owner) {
        this.owner = owner;
    }
}
