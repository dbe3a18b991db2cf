/*
 * Builds positions from board strings on a fresh game and checks the rules and search on them:
 * perft counts the leaves of the legal-move tree, tryMove must refuse illegal input and promote as
 * typed, search must score a mate, a stalemate and a free capture, and updateStatus must end the
 * game on stalemate and a third repetition. Upper case is black, which moves first in every test.
 */
package lanrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules and the search that play rests on, on positions a test sets up.
 */
class ChessGameTest {

    /** A new game moved to the position of a FEN board: upper case is colour 0, lower case 1. */
    static ChessGame position(String board, int castleRights) {
        ChessGame game = new ChessGame();
        game.reset();
        // evaluate reads contextData, which the game does not set on its own.
        game.contextData = new SearchContext().data;
        // The history keeps newGame's key for the standard start, not for the board set below.
        game.newGame();
        // The string starts at a8 (56); each rank advances square by 8, so '/' steps back 16 to
        // file a of the rank below.
        int square = 56;
        for (char c : board.toCharArray()) {
            if (c == '/') {
                square -= 16;
            } else if (c >= '1' && c <= '8') {
                // One empty square per step from '0' up to the digit: '3' clears three squares.
                for (int i = '0'; i < c; i++, square++) {
                    game.pieceCodes[square] = 0;
                    game.squareColors[square] = game.neutral;
                }
            } else {
                // The index in " prnbqk" is the piece code: p 1, r 2, n 3, b 4, q 5, k 6.
                game.pieceCodes[square] = " prnbqk".indexOf(Character.toLowerCase(c));
                game.squareColors[square++] = Character.isUpperCase(c) ? game.black : game.white;
            }
        }
        game.castleRights = castleRights;
        // The direct board edits bypass makeMove, so kingSquare must be refreshed; enPassantSquare
        // stays -1.
        game.prepareState();
        return game;
    }

    static void play(ChessGame game, String... moves) {
        for (String move : moves) {
            // Each move must be accepted, with its text as the failure message.
            assertEquals(1, game.tryMove(game.parseMove(move), 0, 0), move);
            game.afterMove();
        }
    }

    /**
     * Counts leaf positions depth plies deep; at depth 1 it counts the generated moves without
     * playing them, and each level generates at its own ply above its parent's list.
     */
    static long perft(ChessGame game, int side, int ply, int depth) {
        game.generateRootMoves(side, ply);
        if (depth == 1) {
            return game.moveListBounds[ply + 1] - game.moveListBounds[ply];
        }
        long count = 0;
        SearchResult captured = new SearchResult();
        SearchResult passing = new SearchResult();
        SearchResult castling = new SearchResult();
        SearchResult mover = new SearchResult();
        for (int i = game.moveListBounds[ply]; i < game.moveListBounds[ply + 1]; i++) {
            game.makeMove(side, game.moveList[i], captured, passing, castling, mover, 0);
            count += perft(game, game.opponent[side], ply + 1, depth - 1);
            game.unmakeMove(side, game.moveList[i], captured, passing, castling, mover);
        }
        return count;
    }

    /** Searches the root moves for side as computeBestMove does. */
    static int search(ChessGame game, int side, int depth, SearchResult info) {
        // The root list starts at 0 and is generated at ply 1, as search expects; the window is
        // wider than any score.
        game.moveListBounds[1] = 0;
        game.generateRootMoves(side, 1);
        return game.search(side, 1, depth, -20000, 20000, game.principalVariation, info);
    }

    @Test
    void moveGenerationCountsEveryLegalMove() {
        // Castling both ways, en passant, pins and checks; en passant along a pinned rank;
        // promotions, and castling lost with a rook taken on its corner.
        ChessGame game = position("r3k2r/p1ppqpb1/bn2pnp1/3PN3/1p2P3/2N2Q1p/PPPBBPPP/R3K2R", 15);
        // One wrong, missing or extra move at any node changes these counts.
        assertEquals(97862, perft(game, game.black, 0, 3));
        game = position("8/2p5/3p4/KP5r/1R3p1k/8/4P1P1/8", 0);
        assertEquals(43238, perft(game, game.black, 0, 4));
        game = position("rnbq1k1r/pp1Pbppp/2p5/8/2B5/8/PPP1NnPP/RNBQK2R", 3);
        assertEquals(62379, perft(game, game.black, 0, 3));
    }

    @Test
    void tryMoveRefusesIllegalMovesAndPromotesToTheLetter() {
        ChessGame game = position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", 15);
        // g1g3 is no knight move and e2e5 is too far; refused input leaves the knight on g1 (6).
        assertEquals(0, game.tryMove(game.parseMove("g1g3"), 0, 0));
        assertEquals(0, game.tryMove(game.parseMove("e2e5"), 0, 0));
        assertEquals(game.knight, game.pieceCodes[6]);

        game = position("4k3/P7/8/8/8/8/8/4K3", 0);
        // Trailing spaces are trimmed and 'C' is the knight.
        assertEquals(1, game.tryMove(game.parseMove("a7a8=C  "), 0, 0));
        assertEquals(game.knight, game.pieceCodes[56]);
        assertEquals(game.black, game.squareColors[56]);
    }

    @Test
    void searchScoresMatesAndStalematesAndTakesAHangingPiece() {
        ChessGame game = position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", 15);
        play(game, "f2f3", "e7e5", "g2g4", "d8h4");
        SearchResult info = new SearchResult();
        // Black is mated with no root move: -10000 + 1, and info.value becomes 3.
        assertEquals(-9999, search(game, game.black, 2, info));
        assertTrue(info.value > 2);

        game = position("7k/8/8/8/8/1q6/8/K7", 0);
        info.value = 0;
        // Black's king on a1 is not attacked but cannot move: stalemate scores 0.
        assertEquals(0, search(game, game.black, 2, info));
        assertTrue(info.value > 2);

        game = position("6k1/5ppp/8/8/8/8/5PPP/R5K1", 0);
        // Rook a1 to a8 (56) mates; the mated reply at ply 2 scores -9998, negated to 9998.
        assertEquals(9998, search(game, game.black, 3, new SearchResult()));
        assertEquals(56, game.bestMove.to);

        game = position("4k3/8/2n5/3b4/4P3/8/8/4K3", 0);
        search(game, game.black, 3, new SearchResult());
        // The pawn on e4 takes the bishop on d5 (35).
        assertEquals(35, game.bestMove.to);
    }

    @Test
    void stalemateAndThreefoldRepetitionEndTheGame() {
        ChessGame game = position("7k/8/8/8/8/1q6/8/K7", 0);
        assertFalse(game.hasLegalMoves());
        game.endStatus = 1;
        game.updateStatus();
        assertTrue(game.drawn && game.endReached);
        assertFalse(game.mateFound);

        game = position("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", 15);
        // After seven knight moves the position after the third move is on its second occurrence,
        // so play goes on; the eighth brings the start position back a third time.
        play(game, "g1f3", "g8f6", "f3g1", "f6g8", "g1f3", "g8f6", "f3g1");
        game.updateStatus();
        assertFalse(game.endReached);
        play(game, "f6g8");
        game.updateStatus();
        assertTrue(game.drawn && game.endReached);
    }
}
