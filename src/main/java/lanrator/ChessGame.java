/*
 * Keeps the engine's board in two 64-entry arrays, one of piece codes and one of colours, and
 * plays chess on it. generateRootMoves lists a side's legal moves into one shared moveList,
 * testing each candidate with makeMove, isInCheck and unmakeMove. search runs alpha-beta over
 * those lists, ordering moves by the previous line, a hash table keyed by positionKey, captures
 * and killer moves. Play outside the search goes through tryMove, which matches typed input
 * against the generated list, then afterMove, which counts the move, sets the side and stores the
 * position key that updateStatus counts for threefold repetition. An opening book read from a text
 * resource is matched against the recorded moves.
 */
package lanrator;

import java.io.IOException;
import java.io.InputStream;

/**
 * The rules and the computer player. Squares are rank * 8 + file, with file a = 0 and rank "1" =
 * row 0. Colour black (0) sets up on rows 0 and 1 and moves first; white (1) sets up on rows 6
 * and 7. A packed move is from << 8 | to.
 */
class ChessGame {
    public final int black = 0;
    public final int white = 1;
    /** The colour value of an empty square. */
    public final int neutral = 2;
    /**
     * Indexed by colour: opponent[black] is white and opponent[white] is black.
     */
    public int[] opponent = {1, 0};

    public final int pawn = 1;
    public final int rook = 2;
    public final int knight = 3;
    public final int bishop = 4;
    public final int queen = 5;
    public final int king = 6;
    public final int pawnCode = pawn;
    public final int promoteRook = rook;
    public final int promoteKnight = knight;
    public final int promoteBishop = bishop;
    public final int promoteQueen = queen;
    /** Each piece's letter as the move text writes it: T rook, C knight, F bishop, D queen. */
    public char[] pieceTable = {' ', 'P', 'T', 'C', 'F', 'D', 'R'};
    /**
     * Centipawn values by piece code, used by evaluate and by capture ordering; the king counts 0,
     * and knight and bishop are equal.
     */
    int[] pieceValue = {0, 100, 500, 300, 300, 900, 0};

    /** Move flag bits; a promotion's flags hold the new piece in their lowest three bits. */
    public final int promotionMask = 8;
    public final int captureFlag = 16;
    public final int enPassantFlag = 32;
    public final int forcedFlag = 64;
    public final int castleFlag = 128;
    public int promotionFlag = 0;
    public int promotionPiece = 0;

    public final int humanMode = 0;
    public final int computerMode = 1;
    public final int endMode = 2;
    public int moveMode;
    public int nextMode;

    /** The engine's board, and the board as shown. */
    public int[] pieceCodes = new int[64];
    public int[] squareColors = new int[64];
    public int[] pieces = new int[64];
    public int[] colors = new int[64];
    /**
     * Kept current by makeMove and unmakeMove so isInCheck needs no board scan; prepareState must
     * refill it after the board is edited directly.
     */
    int[] kingSquare = new int[2];
    /**
     * The square a pawn passed over in the last two-rank step, which an en-passant capture lands
     * on, or -1.
     */
    int enPassantSquare = -1;
    /** One bit for each rook corner that may still castle: a1 1, h1 2, a8 4, h8 8. */
    int castleRights = 15;

    public int side;
    public int otherSide;
    public int rootSide;
    public boolean whiteTurn;
    public int inputFrom;
    public int inputTo;
    public boolean illegalMove;
    public char currentPiece;
    public String lastMoveText = "";
    public int lastFrom;
    public int lastTo;
    public int prevFrom;
    public int prevTo;

    public Move[] moveRecords;
    public int moveCount;
    public int lastIrreversible;
    /**
     * Position keys for repetition counting, one per position since newGame or clearRepetitions,
     * with room for 1000.
     */
    int[] history = new int[1000];
    int historyCount;
    public boolean demoLimitReached;
    public boolean mateFound;
    public boolean drawn;
    public boolean resigned;
    public boolean noLegalMove;
    public boolean endReached;
    /** 0 playing, 1 no legal move, 3 checkmate, 4 stalemate, 5 threefold repetition. */
    public int endStatus;

    public final int maxPly = 16;
    /**
     * One pool shared by all plies: the moves of ply p sit from moveListBounds[p] up to
     * moveListBounds[p + 1], so generating at ply p + 1 writes just past ply p's moves.
     */
    public Move[] moveList;
    public int[] moveListBounds = new int[maxPly + 1];
    public Move bestMove;
    public Move[] pendingMoves = new Move[1];
    public int bestMovePacked;
    public int bestScore;
    public int bestCount;
    public int[] principalVariation = new int[maxPly];
    public int[] previousVariation = new int[maxPly];
    public int[] plyScores = new int[maxPly];
    /**
     * Per ply, the last quiet move that caused a beta cut-off.
     */
    public int[] plyKillers = new int[maxPly];
    public int[] plyCounters = new int[maxPly];
    public int[] scoreHistory = new int[maxPly];
    /**
     * Best packed move per slot, indexed by hashSlot; a slot holds whatever position last wrote to
     * it.
     */
    public int[] hashTable = new int[10000];
    public int expectedReply;
    public int currentDepth;
    public int maxDepth;
    public int nodeCount;
    public int nodeTotal;
    public int cutCount;
    public int checkCount;
    public int hashHits;
    public int averageScore;
    public int windowMargin;
    public int initialSetting;
    public int aspirationWindow;
    public int upperMargin;
    public int lowerMargin;
    public int searchMode;
    public int makeOptions;
    public SearchControl control = new SearchControl();
    public SearchContext context;
    public int[] contextData;
    public boolean thinking;
    public boolean interrupted;

    public long searchTime;
    long clockTime = System.currentTimeMillis();
    public int movesLeft = 40;
    public int movesPerControl = 40;
    public boolean incrementEnabled;

    public int bookIndex;
    public int bookSize;
    public int bookLineCount;
    public int[] bookMoves = new int[2000];
    public int[] bookLineStarts = new int[200];
    public int lastBookMove;
    public int bookMove;
    public boolean bookEnabled;
    public boolean bookUsed;
    String bookText = "";

    /** Steps of the rook (0-3), the bishop (4-7) and the knight (8-15), as file and rank. */
    int[] fileSteps = {1, -1, 0, 0, 1, 1, -1, -1, 1, 2, 2, 1, -1, -2, -2, -1};
    int[] rankSteps = {0, 0, 1, -1, 1, -1, 1, -1, 2, 1, -1, -2, -2, -1, 1, 2};
    /**
     * Shared holders for makeMove calls that are undone at once (addMove) or not undone (tryMove);
     * search allocates its own per node, because the recursive call would overwrite these.
     */
    SearchResult taken = new SearchResult();
    SearchResult passed = new SearchResult();
    SearchResult rights = new SearchResult();
    SearchResult moved = new SearchResult();
    SearchResult leafScore = new SearchResult();

    /**
     * Creates the Move objects of both pools; generation and recording write into these, so reset
     * must come before either.
     */
    public void reset() {
        searchMode = 0;
        upperMargin = initialSetting;
        lowerMargin = initialSetting;
        moveList = new Move[2000];
        for (int i = 0; i < moveList.length; i++) {
            moveList[i] = new Move();
        }
        moveRecords = new Move[1000];
        for (int i = 0; i < moveRecords.length; i++) {
            moveRecords[i] = new Move();
        }
    }

    public void newGame() {
        // Squares 0-7 and 56-63 get the back rank, 8-15 and 48-55 pawns, with both queens on file
        // d and both kings on file e.
        int[] backRank = {rook, knight, bishop, queen, king, bishop, knight, rook};
        for (int square = 0; square < 64; square++) {
            pieceCodes[square] = square < 16 ? (square < 8 ? backRank[square] : pawn)
                    : square >= 48 ? (square >= 56 ? backRank[square - 56] : pawn) : 0;
            squareColors[square] = square < 16 ? black : square >= 48 ? white : neutral;
        }
        enPassantSquare = -1;
        castleRights = 15;
        side = black;
        moveCount = 0;
        lastIrreversible = 0;
        demoLimitReached = false;
        mateFound = false;
        drawn = false;
        resigned = false;
        noLegalMove = false;
        endReached = false;
        endStatus = 0;
        control.finished = false;
        currentDepth = 0;
        expectedReply = 0;
        lastMoveText = "";
        prepareState();
        // The start position is the first entry of the repetition history.
        historyCount = 0;
        history[historyCount++] = positionKey(side);
    }

    /** Finds both kings, which makeMove then follows. */
    public void prepareState() {
        for (int square = 0; square < 64; square++) {
            if (pieceCodes[square] == king) {
                kingSquare[squareColors[square]] = square;
            }
        }
    }

    /**
     * Copies the engine board into the displayed arrays; makeMove writes only pieceCodes and
     * squareColors, so the display keeps the last synced position.
     */
    public void syncBoard() {
        copyArray(pieceCodes, pieces);
        copyArray(squareColors, colors);
    }

    public void copyArray(int[] from, int[] to) {
        System.arraycopy(from, 0, to, 0, from.length);
    }

    /**
     * Starts at toMove * 16 + castleRights, then for each square multiplies by 31 and adds piece *
     * 3 + colour, with int overflow wrapping. Equal boards, sides and castling rights give equal
     * keys; different positions can collide.
     */
    int positionKey(int toMove) {
        int key = toMove * 16 + castleRights;
        for (int square = 0; square < 64; square++) {
            key = key * 31 + pieceCodes[square] * 3 + squareColors[square];
        }
        return key;
    }

    /**
     * 'e', '2' gives 1 * 8 + 4 = 12; characters outside a-h or 1-8 give squares off the board.
     */
    int squareOf(char file, char rank) {
        return (rank - '1') * 8 + (file - 'a');
    }

    /**
     * Maps a rook corner to its castleRights bit: 0 to 1, 7 to 2, 56 to 4, 63 to 8, any other
     * square to 0.
     */
    int cornerBit(int square) {
        return square == 0 ? 1 : square == 7 ? 2 : square == 56 ? 4 : square == 63 ? 8 : 0;
    }

    /** "e2e4" or "e7e8=D", trailing spaces ignored: file, rank, file, rank, promotion letter or 0. */
    public char[] parseMove(String text) {
        text = text.trim();
        char[] move = new char[5];
        // The trimmed text must hold at least four characters or getChars throws; without '=' the
        // fifth char stays '\0'.
        text.getChars(0, 4, move, 0);
        if (text.length() > 5 && text.charAt(4) == '=') {
            move[4] = text.charAt(5);
        }
        return move;
    }

    /** Plays the move for side when it is legal and returns 1; else returns 0. */
    public int tryMove(char[] move, int ply, int options) {
        int from = squareOf(move[0], move[1]);
        int to = squareOf(move[2], move[3]);
        // The letter's index in pieceTable, 3 for 'C'; a character not in the table, '\0'
        // included, gives -1, which matches no promotion.
        int promoted = new String(pieceTable).indexOf(move[4]);
        // Generates at the given ply, so moveListBounds[ply] must already mark a free start in
        // moveList.
        generateRootMoves(side, ply);
        for (int i = moveListBounds[ply]; i < moveListBounds[ply + 1]; i++) {
            Move candidate = moveList[i];
            if (candidate.from == from && candidate.to == to
                    && ((candidate.flags & promotionMask) == 0 || (candidate.flags & 7) == promoted)) {
                makeMove(side, candidate, taken, passed, rights, moved, options);
                // The record goes at index moveCount, which only afterMove advances, so afterMove
                // must follow every successful tryMove.
                recordMove(from, to, candidate.flags);
                return 1;
            }
        }
        return 0;
    }

    public void recordMove(int from, int to, int flags) {
        moveRecords[moveCount].from = from;
        moveRecords[moveCount].to = to;
        moveRecords[moveCount].flags = flags;
    }

    /** Counts the move just played, remembers the position and passes the turn. */
    public void afterMove() {
        moveCount++;
        // side comes from the parity of moveCount: black after an even count, white after an odd
        // one.
        side = moveCount % 2 == 0 ? black : white;
        history[historyCount++] = positionKey(side);
        // Set once 20 moves have been counted.
        demoLimitReached = moveCount >= 20;
    }

    public boolean hasLegalMoves() {
        // Uses ply 0, replacing whatever list ply 0 held, and leaves the moves there.
        generateRootMoves(side, 0);
        return moveListBounds[1] > moveListBounds[0];
    }

    public void updateStatus() {
        // endStatus 1 comes from the caller when no legal move exists; here it becomes checkmate
        // (3) if side's king is attacked and stalemate (4) otherwise.
        if (endStatus == 1) {
            if (isInCheck(side)) {
                endStatus = 3;
                mateFound = true;
            } else {
                endStatus = 4;
                drawn = true;
            }
        }
        int key = positionKey(side);
        int seen = 0;
        // After afterMove the current position is already in history, so seen counts it too; three
        // equal keys end the game as a draw.
        for (int i = 0; i < historyCount; i++) {
            if (history[i] == key) {
                seen++;
            }
        }
        if (seen >= 3) {
            endStatus = 5;
            drawn = true;
        }
        // True for statuses 3, 4 and 5; status 1 never reaches here, since the branch above
        // replaces it.
        endReached = endStatus >= 3;
    }

    public void clearRepetitions() {
        historyCount = 0;
    }

    /** Whether a piece of colour by attacks square. */
    boolean isAttacked(int square, int by) {
        // Walks outward from square along each direction in turn; the first occupied square ends
        // the ray, and it counts only if it holds a piece of colour by whose move fits that
        // direction and distance.
        for (int step = 0; step < 16; step++) {
            int file = square % 8;
            int rank = square / 8;
            for (int distance = 1; distance < 8; distance++) {
                file += fileSteps[step];
                rank += rankSteps[step];
                if (file < 0 || file > 7 || rank < 0 || rank > 7) {
                    break;
                }
                int piece = pieceCodes[rank * 8 + file];
                if (piece != 0) {
                    // Steps 8-15 match a knight; rays 0-3 a rook or queen, rays 4-7 a bishop or
                    // queen; at distance 1 also a king, or a pawn on a diagonal whose rank step
                    // points against its direction of travel. Example: a black pawn on e2 (12)
                    // attacks d3 (19), found from 19 by file +1, rank -1.
                    if (squareColors[rank * 8 + file] == by && (step >= 8 ? piece == knight
                            : piece == queen || piece == (step < 4 ? rook : bishop)
                            || distance == 1 && (piece == king
                            || piece == pawn && step >= 4 && rankSteps[step] == (by == black ? -1 : 1)))) {
                        return true;
                    }
                    break;
                }
                // A knight jump reaches only its first square, empty or not.
                if (step >= 8) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Reads the king from kingSquare rather than scanning the board.
     */
    public boolean isInCheck(int side) {
        return isAttacked(kingSquare[side], opponent[side]);
    }

    /**
     * Plays move for side on the engine board. The holders keep what unmakeMove needs: the piece
     * taken, the en-passant square and castling rights before, and the piece that moved.
     */
    public void makeMove(int side, Move move, SearchResult captured, SearchResult passing,
                         SearchResult castling, SearchResult mover, int options) {
        int from = move.from;
        int to = move.to;
        // Reads mover and captured before the board changes; for en passant the target is empty,
        // so captured is set to pawn below.
        mover.value = pieceCodes[from];
        captured.value = pieceCodes[to];
        passing.value = enPassantSquare;
        castling.value = castleRights;
        if ((move.flags & enPassantFlag) != 0) {
            captured.value = pawn;
            // The taken pawn stands on from's rank and to's file: e5 (36) taking to d6 (43) clears
            // 32 | 3 = d5 (35).
            pieceCodes[(from & ~7) | (to & 7)] = 0;
            squareColors[(from & ~7) | (to & 7)] = neutral;
        }
        // A promotion places the piece from the flags' low bits; mover still holds the pawn, so
        // unmakeMove restores a pawn.
        pieceCodes[to] = (move.flags & promotionMask) != 0 ? move.flags & 7 : mover.value;
        squareColors[to] = side;
        pieceCodes[from] = 0;
        squareColors[from] = neutral;
        if ((move.flags & castleFlag) != 0) {
            // The king moves two squares: e1 (4) to g1 (6) takes the rook from h1 (7) to f1 (5),
            // the square between; e1 to c1 (2) takes it from a1 (0) to d1 (3).
            int rookFrom = to > from ? from + 3 : from - 4;
            pieceCodes[(from + to) / 2] = rook;
            squareColors[(from + to) / 2] = side;
            pieceCodes[rookFrom] = 0;
            squareColors[rookFrom] = neutral;
        }
        // A two-rank pawn step records the passed square, 12 to 28 gives 20; any other move clears
        // it, so en passant stays open for one reply only.
        enPassantSquare = mover.value == pawn && (to - from == 16 || from - to == 16) ? (from + to) / 2 : -1;
        // Leaving or landing on a rook corner drops that corner's right, which covers a rook
        // moving and a rook being taken.
        castleRights &= ~(cornerBit(from) | cornerBit(to));
        if (mover.value == king) {
            // A king move drops both of its side's rights: bits 1 and 2 for black, 4 and 8 for
            // white.
            castleRights &= side == black ? ~3 : ~12;
            kingSquare[side] = to;
        }
    }

    /**
     * Takes back makeMove using the same move and the holders that call filled; nothing is
     * recomputed, so moves must be undone in reverse order of making.
     */
    public void unmakeMove(int side, Move move, SearchResult captured, SearchResult passing,
                           SearchResult castling, SearchResult mover) {
        int from = move.from;
        int to = move.to;
        pieceCodes[from] = mover.value;
        squareColors[from] = side;
        pieceCodes[to] = captured.value;
        // A captured piece can only have been the opponent's, so its colour needs no holder.
        squareColors[to] = captured.value == 0 ? neutral : opponent[side];
        if ((move.flags & enPassantFlag) != 0) {
            // The line above put the pawn held in captured on to; this moves it back to the square
            // beside from.
            pieceCodes[to] = 0;
            squareColors[to] = neutral;
            pieceCodes[(from & ~7) | (to & 7)] = pawn;
            squareColors[(from & ~7) | (to & 7)] = opponent[side];
        }
        if ((move.flags & castleFlag) != 0) {
            int rookFrom = to > from ? from + 3 : from - 4;
            pieceCodes[rookFrom] = rook;
            squareColors[rookFrom] = side;
            pieceCodes[(from + to) / 2] = 0;
            squareColors[(from + to) / 2] = neutral;
        }
        enPassantSquare = passing.value;
        castleRights = castling.value;
        if (mover.value == king) {
            kingSquare[side] = from;
        }
    }

    /** Adds the move when it leaves side's king safe; a pawn reaching the last rank adds four. */
    int addMove(int count, int side, int from, int to, int flags) {
        // A pawn step onto the first or last rank without a promotion flag recurses once for each
        // piece from rook through queen (2 to 5) and adds those moves instead.
        if (pieceCodes[from] == pawn && (to < 8 || to > 55) && (flags & promotionMask) == 0) {
            for (int piece = rook; piece <= queen; piece++) {
                count = addMove(count, side, from, to, flags | promotionMask | piece);
            }
            return count;
        }
        // The candidate is written into the next free slot; when illegal, count stays and the next
        // candidate overwrites it.
        Move move = moveList[count];
        move.from = from;
        move.to = to;
        move.flags = flags;
        // Legality by trial: the move stands only if side's king is not attacked afterwards, which
        // covers pins, checks and king steps into attack at once.
        makeMove(side, move, taken, passed, rights, moved, makeOptions);
        boolean legal = !isInCheck(side);
        unmakeMove(side, move, taken, passed, rights, moved);
        return legal ? count + 1 : count;
    }

    /**
     * Puts side's legal moves into moveList from moveListBounds[ply], sets moveListBounds[ply + 1],
     * and scores them for ordering: the previous line's move, the hash move, captures, the killer.
     */
    public void generateRootMoves(int side, int ply) {
        int count = moveListBounds[ply];
        for (int square = 0; square < 64; square++) {
            if (squareColors[square] != side) {
                continue;
            }
            int piece = pieceCodes[square];
            if (piece == pawn) {
                // Black pawns move up the board (+8), white pawns down (-8).
                int ahead = square + (side == black ? 8 : -8);
                if (squareColors[ahead] == neutral) {
                    count = addMove(count, side, square, ahead, 0);
                    // From the start rank, 2 * ahead - square is two squares ahead: 12 gives ahead
                    // 20 and target 28; both must be empty.
                    if (square / 8 == (side == black ? 1 : 6) && squareColors[2 * ahead - square] == neutral) {
                        count = addMove(count, side, square, 2 * ahead - square, 0);
                    }
                }
                // The file check keeps a pawn on file a or h from wrapping onto the other edge.
                for (int fileStep = -1; fileStep <= 1; fileStep += 2) {
                    int file = square % 8 + fileStep;
                    if (file < 0 || file > 7) {
                        continue;
                    }
                    if (squareColors[ahead + fileStep] == opponent[side]) {
                        count = addMove(count, side, square, ahead + fileStep, captureFlag);
                    } else if (ahead + fileStep == enPassantSquare) {
                        count = addMove(count, side, square, ahead + fileStep, captureFlag | enPassantFlag);
                    }
                }
                continue;
            }
            boolean slides = piece != knight && piece != king;
            // Step ranges: rook 0-3, bishop 4-7, knight 8-15, queen and king 0-7; the do-while
            // runs once for knight and king and repeats for sliders until the edge, an own piece
            // or a capture.
            int lastStep = piece == rook ? 4 : piece == knight ? 16 : 8;
            for (int step = piece == bishop ? 4 : piece == knight ? 8 : 0; step < lastStep; step++) {
                int file = square % 8;
                int rank = square / 8;
                do {
                    file += fileSteps[step];
                    rank += rankSteps[step];
                    if (file < 0 || file > 7 || rank < 0 || rank > 7 || squareColors[rank * 8 + file] == side) {
                        break;
                    }
                    int target = rank * 8 + file;
                    count = addMove(count, side, square, target, squareColors[target] == neutral ? 0 : captureFlag);
                    if (squareColors[target] != neutral) {
                        break;
                    }
                } while (slides);
            }
            // Castling needs the king on e1 (4) or e8 (60) and not in check, the corner's right,
            // empty squares between and the crossed square unattacked; addMove's legality test
            // checks the landing square.
            if (piece == king && square == (side == black ? 4 : 60) && !isInCheck(side)) {
                if ((castleRights & cornerBit(square + 3)) != 0 && squareColors[square + 1] == neutral
                        && squareColors[square + 2] == neutral && !isAttacked(square + 1, opponent[side])) {
                    count = addMove(count, side, square, square + 2, castleFlag);
                }
                if ((castleRights & cornerBit(square - 4)) != 0 && squareColors[square - 1] == neutral
                        && squareColors[square - 2] == neutral && squareColors[square - 3] == neutral
                        && !isAttacked(square - 1, opponent[side])) {
                    count = addMove(count, side, square, square - 2, castleFlag);
                }
            }
        }
        moveListBounds[ply + 1] = count;
        int hashMove = hashTable[hashSlot(side)];
        for (int i = moveListBounds[ply]; i < count; i++) {
            Move move = moveList[i];
            int packed = move.from << 8 | move.to;
            move.score = 0;
            if (packed == previousVariation[ply]) {
                move.score = 5000;
            } else if (packed == hashMove) {
                move.score = 4000;
                hashHits++;
            } else if ((move.flags & captureFlag) != 0) {
                move.score = 1000 + pieceValue[pieceCodes[move.to]] - pieceValue[pieceCodes[move.from]] / 10;
            } else if (packed == plyKillers[ply]) {
                move.score = 900;
            }
        }
        // A root with exactly one legal move marks it forced.
        if (ply == 1 && count - moveListBounds[1] == 1) {
            moveList[moveListBounds[1]].flags |= forcedFlag;
        }
    }

    int hashSlot(int side) {
        // Clearing the sign bit keeps the remainder from being negative.
        return (positionKey(side) & 0x7fffffff) % hashTable.length;
    }

    /** Brings the best-scored of moveList[first..last] to first. */
    public void sortMoves(int first, int last) {
        // One selection step; search calls it before each move, so moves come out best-first
        // without sorting the whole range.
        int best = first;
        for (int i = first + 1; i <= last; i++) {
            if (moveList[i].score > moveList[best].score) {
                best = i;
            }
        }
        Move move = moveList[first];
        moveList[first] = moveList[best];
        moveList[best] = move;
    }

    /** The static score for side: material and the positional table, less the opponent's. */
    public void evaluate(int side, SearchResult result) {
        // contextData must be set before this runs. The start position gives 0, since material and
        // the table, the same in both halves of the board, cancel.
        result.value = 0;
        for (int square = 0; square < 64; square++) {
            int piece = pieceCodes[square];
            if (piece != 0) {
                int value = pieceValue[piece] + (piece == king ? 0 : contextData[square]);
                result.value += squareColors[square] == side ? value : -value;
            }
        }
    }

    /**
     * Alpha-beta for side to move at ply with depth plies left; the score is side's. With no legal
     * move it is -10000 + ply when in check, else 0. At ply 1 it walks the root moves that
     * computeBestMove generated, keeps the best at the front as bestMove, and sets info.value to 3
     * when there is none.
     */
    public int search(int side, int ply, int depth, int alpha, int beta, int[] pv, SearchResult info) {
        nodeCount++;
        nodeTotal++;
        plyCounters[ply]++;
        // Clears this ply's entry so a leaf or a position with no moves leaves no stale move in
        // the line.
        pv[ply] = 0;
        // A leaf returns evaluate's static score directly.
        if (depth <= 0) {
            evaluate(side, leafScore);
            return leafScore.value;
        }
        boolean inCheck = isInCheck(side);
        if (inCheck) {
            checkCount++;
        }
        // The root list is not regenerated: the caller must have generated it at ply 1, and its
        // order from earlier searches is kept.
        if (ply > 1) {
            generateRootMoves(side, ply);
        }
        int first = moveListBounds[ply];
        int last = moveListBounds[ply + 1];
        if (first == last) {
            if (ply == 1) {
                info.value = 3;
            }
            // Being mated at ply p scores -10000 + p, so a nearer mate scores lower for the loser
            // and, after negation, higher for the winner: a mate in one from the root returns
            // 9998.
            return inCheck ? -10000 + ply : 0;
        }
        // Each node owns its holders and child line, because the recursive call would overwrite
        // shared ones.
        SearchResult captured = new SearchResult();
        SearchResult passing = new SearchResult();
        SearchResult castling = new SearchResult();
        SearchResult mover = new SearchResult();
        int[] line = new int[maxPly];
        int slot = hashSlot(side);
        int best = -20000;
        for (int i = first; i < last; i++) {
            if (ply > 1) {
                sortMoves(i, last - 1);
            }
            Move move = moveList[i];
            makeMove(side, move, captured, passing, castling, mover, makeOptions);
            // The child's score is from the opponent's view, so it is negated and the window
            // swapped and negated.
            int score = -search(opponent[side], ply + 1, depth - 1, -beta, -alpha, line, info);
            unmakeMove(side, move, captured, passing, castling, mover);
            if (ply == 1) {
                // Root moves keep their own search scores.
                move.score = score;
            }
            if (score > best) {
                best = score;
                pv[ply] = move.from << 8 | move.to;
                // The best line is this move followed by the child's line from ply + 1 on.
                System.arraycopy(line, ply + 1, pv, ply + 1, maxPly - ply - 1);
                // The best move so far is stored under this position's slot, which generation then
                // ranks behind only the previous line's move.
                hashTable[slot] = pv[ply];
                if (ply == 1) {
                    // The new best is swapped to the front, so moveList[first] and bestMove hold
                    // the best root move so far.
                    moveList[i] = moveList[first];
                    moveList[first] = move;
                    bestMove = move;
                    // bestScore is not reset here, so bestMovePacked changes only for a score
                    // above every one since the caller last set it.
                    if (score > bestScore) {
                        bestScore = score;
                        bestMovePacked = pv[ply];
                    }
                }
                if (best > alpha) {
                    alpha = best;
                }
                // The score at or above beta is returned as it is; a quiet move that causes the
                // cut-off becomes this ply's killer.
                if (best >= beta) {
                    cutCount++;
                    if ((move.flags & captureFlag) == 0) {
                        plyKillers[ply] = pv[ply];
                    }
                    break;
                }
            }
        }
        plyScores[ply] = best;
        return best;
    }

    /** searchTime becomes the milliseconds since the previous call. */
    public void syncClock() {
        long now = System.currentTimeMillis();
        searchTime = now - clockTime;
        clockTime = now;
    }

    /** A search that took long makes the next one a ply shallower. */
    public void adjustTime() {
        // maxDepth never drops below 1.
        if (maxDepth > 1) {
            maxDepth--;
        }
    }

    public void completeMove() {
        pendingMoves[0] = bestMove;
    }

    public void commitMove(Move move) {
        // Squares as file and rank joined by a dot: 12 to 28 gives "e2.e4".
        lastMoveText = "" + (char) ('a' + move.from % 8) + (char) ('1' + move.from / 8) + "."
                + (char) ('a' + move.to % 8) + (char) ('1' + move.to / 8);
    }

    /**
     * Finds a book line that begins with the game's moves and goes on: bestMove becomes the root
     * move that the line plays next and bookMove the move after it. With none, the book is off.
     */
    public void lookupBook(int expected) {
        // Line n runs from bookLineStarts[n] up to the next line's start, or bookSize for the last
        // line.
        for (int line = 0; line < bookLineCount; line++) {
            int start = bookLineStarts[line];
            int end = line + 1 < bookLineCount ? bookLineStarts[line + 1] : bookSize;
            int played = 0;
            // played counts the game's recorded moves the line repeats in order; the line is used
            // only if it repeats all of them and still has a move after.
            while (played < moveCount && start + played < end
                    && bookMoves[start + played] == (moveRecords[played].from << 8 | moveRecords[played].to)) {
                played++;
            }
            if (played < moveCount || start + played >= end) {
                continue;
            }
            // The book move must be among the root moves generated at ply 1; a line whose move is
            // not found there is passed over.
            for (int i = moveListBounds[1]; i < moveListBounds[2]; i++) {
                if ((moveList[i].from << 8 | moveList[i].to) == bookMoves[start + played]) {
                    bestMove = moveList[i];
                    bookMove = start + played + 1 < end ? bookMoves[start + played + 1] : 0;
                    bookUsed = true;
                    return;
                }
            }
        }
        // Reached only when no line matched.
        bookEnabled = false;
    }

    /**
     * Reads the book's next entry: 1 with lastBookMove the packed move, 0 at the end of a line,
     * 2 at the end of the book. bookIndex 0 reads from the start.
     */
    public int readBookMove(int move, int turn) {
        // Reading from index 0 loads the whole resource, one byte per char.
        if (bookIndex == 0) {
            StringBuffer text = new StringBuffer();
            try {
                InputStream in = getClass().getResourceAsStream("/openings.txt");
                for (int c = in.read(); c != -1; c = in.read()) {
                    text.append((char) c);
                }
                in.close();
            } catch (IOException e) {
                System.out.println("Book Failed");
            }
            bookText = text.toString();
        }
        // Spaces separate entries and a newline ends a line.
        while (bookIndex < bookText.length() && bookText.charAt(bookIndex) == ' ') {
            bookIndex++;
        }
        if (bookIndex >= bookText.length()) {
            return 2;
        }
        if (bookText.charAt(bookIndex) == '\n') {
            bookIndex++;
            return 0;
        }
        // Each entry is exactly four characters, file, rank, file, rank: "e2e4" packs to 12 << 8 |
        // 28 = 3100.
        char[] entry = parseMove(bookText.substring(bookIndex, bookIndex + 4));
        bookIndex += 4;
        lastBookMove = squareOf(entry[0], entry[1]) << 8 | squareOf(entry[2], entry[3]);
        return 1;
    }
}
