/*
 * Runs one solitaire game table. It builds piles and hint rules from a per-variant definition
 * file, deals or restores the cards, and on each tick animates cards, plays queued moves, searches
 * for hints, checks for a win or loss and handles taps and keys. Moves pass through two Frame
 * queues: the hint search fills the pending queue, and replayPending copies it into the move
 * queue, which update plays one entry at a time through applyFrame whenever no card or cursor is
 * moving. Player moves are recorded on a 128-entry undo stack, and undoLastMove turns each entry
 * back into queued moves or direct card transfers. renderTable caches the static background in an
 * off-screen image that paint draws under the piles, held cards and tutorial overlays. deal or
 * loadSavedGame must run before update, because they set the cursor that refreshLayout, update and
 * paint use to index columns.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per game in play; the constructor builds piles but deals nothing, so deal or
 * loadSavedGame has to follow before the first update or paint.
 */
final class SolitaireTable {
    // game state and piles
    Pile[] columns;                     // all card piles in current game
    /**
     * Owns every Card object; piles and the selection hold references into it, and saved games and
     * tutorial records refer to cards by their index here.
     */
    CardPile deck;                      // master card pile holding all cards
    /**
     * Also indexes variantName, the reversed variantNames array and the per-variant GameEngine
     * arrays such as introShown, winCounts and bestTimes.
     */
    int gameType;                          // current game variant ( 0-11 )

    // hint / auto-move system
    private MoveFinder[] autoMoves;        // hint search rules (20 slots)
    /**
     * Rules are tried in file order during the hint search in update, and only the first rule that
     * finds a move queues anything.
     */
    private int autoMoveCount;             // number of loaded hint rules
    private AnimationPlayer[] messages;          // tutorial overlay messages (20 slots)
    private int messageCount;              // number of loaded messages
    /**
     * update plays messages in order, and paint draws the current one; once messageIndex reaches
     * messageCount the tutorial part is over.
     */
    private int messageIndex;              // current visible message index

    // queued moves
    private int drawPhase;                 // 0 until the first update has run, then 1
    /**
     * addMove writes at the tail and update consumes from the head, one entry at a time; both
     * indexes go back to 0 once the head reaches the tail, so entries do not wrap around.
     */
    private Frame[] moveQueue;             // moves being played out (150 slots)
    private int moveQueueHead;                  // read pointer
    private int moveQueueTail;                  // write pointer
    /**
     * Rebuilt from index 0 on each hint search; entries only become real moves when replayPending
     * copies them into moveQueue, and a count of zero after a search ends the game as lost.
     */
    private Frame[] pendingQueue;              // moves found by the hint search (150 slots)
    private int pendingCount;                  // number of entries in pending queue

    // undo history
    private Frame[] undoStack;             // last 128 actions for undo
    /**
     * Also the index of the next free slot; pushUndo drops the oldest entry when this reaches 128,
     * and lastUndo reads the slot just below it.
     */
    int undoCount;                         // number of undo entries

    // cursor / selection
    int cursorColumn;                      // which pile the cursor is on
    /**
     * cursorColumn, cursorRow and cursorDepth are an index into columns, a stack index and an
     * order within a pyramid row (-1 off the pyramid); update recomputes the cursor sprite's
     * target from them every tick.
     */
    int cursorRow;                         // which stack within the pile
    int cursorDepth;                       // position within a pyramid row
    /**
     * Its curX/curY and targetX/targetY carry 8 fraction bits, as the >> 8 conversions in paint
     * show; its mode field selects the branch taken in advanceAnimation.
     */
    private AnimatedSprite animator;                        // cursor sprite
    /**
     * Held cards keep their fromPile and fromSlot, which taps, undo and replayPending use to put
     * them back; the hint search also pushes single cards here briefly to test drops.
     */
    CardPile selection;                    // cards currently picked up (being dragged)
    /**
     * clearPickedCards returns these cards to state 1 and empties the pile; loadSavedGame rebuilds
     * it from cards whose state is 2.
     */
    CardPile pickedCards;                     // cards picked for a pyramid pair (state 2)

    // timing
    int elapsedTime;                       // accumulated play time

    // playfield geometry
    private int boardOffset;               // height of the play area above the bottom bar

    // game state flags
    boolean gameEnded;                       // set once the game has ended
    /**
     * refreshLayout turns this into stockLimit; value 2 also sets the stock's maxRedeals to 0,
     * shifts four piles down by 10 and makes paint and renderTable show a score panel.
     */
    int drawMode;                          // Klondike option (1 = draw three, 2 = scored game)
    int variant;                           // Canfield option (1 = draw three)
    int suitMode;                          // Spider suits (0 = one suit, 1 = two suits, else four)
    /**
     * Set by refreshLayout only for Klondike and Canfield; it also sets the width refreshLayout
     * gives the waste pile.
     */
    int stockLimit;                           // cards drawn from the stock at a time
    /**
     * update returns right after the hint search when this is set, so intro, win and loss checks
     * and all input are skipped, and applyFrame finishes type 10 waits at once.
     */
    boolean fastForward;                      // when set, input handling and timed waits are skipped
    /**
     * update offers the finish through engine state 10 only while this is 0, and with 1 it calls
     * replayPending on every still tick, so the table plays its own hint moves.
     */
    int autoFinishState;                      // 0 = offer auto-finish when possible, 1 = accepted (play hint moves), 2 = declined

    // last tap tracking (for double taps)
    private int lastTapTime;                   // time of last tap (-1 = none)
    /**
     * Compared against elapsedTime: a second tap on the same pile and stack within 1200 units of
     * elapsedTime may count as a double tap.
     */
    private int lastTapColumn;                 // pile index of last tap
    private int lastTapRow;                  // stack index of last tap

    // rendering state
    private boolean needsRedraw;                 // true = hints must be searched again
    /**
     * Filled by renderTable and copied to the screen at 0,0 by paint every frame before any card
     * or pile layer.
     */
    private Image tableImage;               // cached off-screen table background

    // true while the cursor sprite is still moving
    private boolean animating;

    // font colour for each theme
    public static int[] fontColorByTheme = {
            2, 2, 2, 2, 2, 0 };

    // variant names in reverse game order
    private CompactString[] variantNames = {
            new CompactString( "BAKER'S DOZEN"), new CompactString( "EASTHAVEN"),
            new CompactString( "ELIMINATOR"), new CompactString( "SPIDERETTE"),
            new CompactString( "CANFIELD"), new CompactString( "PEAKS"),
            new CompactString( "WASP"), new CompactString( "FREECELL"),
            new CompactString( "GOLF"), new CompactString( "YUKON"),
            new CompactString( "PYRAMID"), new CompactString( "KLONDIKE" ) };

    // stack index found by canMoveTo
    private int lastFoundIndex;

    /**
     * update sets this from key 256 only while some key is down and cheatEnabled holds; the next
     * win check consumes it and counts the game as won.
     */
    private static boolean autoSolveRequested = false; // debug key forces a win
    public static boolean cheatEnabled = false;    // enables the debug key



    /**
     * Allocates every queue and undo Frame up front, so queueing later only overwrites fields,
     * then loads the variant's piles and hint rules, sizes the off-screen image to the screen and
     * leaves the cursor at -1 until a deal or load sets it.
     */
    SolitaireTable( int gameType ) {
        // Eight slots; every loop over piles in this class uses the bound 8.
        columns = new Pile[8];
        deck = new CardPile();

        // initialize hint rules (20 slots)
        autoMoves = new MoveFinder[ 20 ];
        for ( int i = 0; i < 20; i++ )
            autoMoves[ i ] = new MoveFinder();

        // initialize message array (20 slots)
        messages = new AnimationPlayer[ 20 ];

        // initialize move queue (150 slots)
        moveQueue = new Frame[ 150 ];
        for ( int i = 0; i < 150; i++ )
            moveQueue[ i ] = new Frame();

        // initialize pending queue (150 slots)
        pendingQueue = new Frame[ 150 ];
        for ( int i = 0; i < 150; i++ )
            pendingQueue[ i ] = new Frame();

        // initialize undo stack (128 slots)
        undoStack = new Frame[ 128 ];
        for ( int i = 0; i < 128; i++ )
            undoStack[ i ] = new Frame();

        selection = new CardPile();
        pickedCards = new CardPile();
        // Leaves a 32-pixel bar at the bottom of the screen; update hands this height to
        // setStackLimit for every pile each tick.
        boardOffset = GameEngine.SCRH - 32;


        // null out all columns
        for ( int i = 0; i < 8; i++ ) {
            columns[ i ] = null;
        }

        autoMoveCount = 0;
        moveQueueHead = 0;
        moveQueueTail = 0;
        undoCount = 0;

        // Set before loadLayout builds the piles; the default gap is 5, and types 4 and 7
        // (freecell and canfield in variantName) use 1.
        GameEngine.columnGap = 5;
        if ( gameType == 4 ) {
            GameEngine.columnGap = 1;
        } else if ( gameType == 7 ) {
            GameEngine.columnGap = 1;
        }


        // Stored before loadLayout, which hands this table to every hint rule and pile it reads.
        this.gameType = gameType;
        loadLayout( gameType );
        // create off-screen table image ( screen width x screen height )
        try {
            // Screen-sized, so renderTable can draw the whole background once and paint can copy
            // it in one drawImage call.
            tableImage = Image.createImage( GameEngine.SCRW, GameEngine.SCRH );
        } catch ( Exception e ) {}
        // create cursor sprite
        animator = new AnimatedSprite( 1);

        // -1 marks no position yet; deal or loadSavedGame must set a real pile before
        // refreshLayout runs, because jumpCursorTo indexes columns with cursorColumn.
        cursorColumn = -1;
        cursorRow = -1;
        cursorDepth = -1;
        messageCount = 0;
        messageIndex = 0;
        gameEnded = false;
        fastForward = false;
        // -1 means no earlier tap, so the first tap after construction cannot count as a double
        // tap.
        lastTapTime = -1;
    }



    /**
     * Maps gameType to the base name of the variant's .def and .tutorial resources; any value
     * outside 0-11 returns null.
     */
    private static CompactString variantName( int gameType ) {
        switch ( gameType ) {
            case 0:  return new CompactString( "klondike" );
            case 1:  return new CompactString( "pyramid" );
            case 2:  return new CompactString( "yukon" );
            case 3:  return new CompactString( "golf" );
            case 4:  return new CompactString( "freecell" );
            case 5:  return new CompactString( "wasp" );
            case 6:  return new CompactString( "peaks" );
            case 7:  return new CompactString( "canfield" );
            case 8:  return new CompactString( "spider" );
            case 9:  return new CompactString( "eliminator" );
            case 10: return new CompactString( "easthaven" );
            case 11: return new CompactString( "baker" );
            default: return null;
        }
    }


    // ================================================================================================
    // loadLayout -- Parse a game-definition file and construct piles.
    // The file ( e.g. "klondike.def" ) is a sequence of blocks:
    //   MOVES { ...hint rules... }
    //   GROUP type ...pile definition...
    // ================================================================================================
    private void loadLayout( int gameType ) {
        Pile pile = null;
        ScriptReader parser;

        parser = new ScriptReader();
        // The resource name is the lower-case variant name plus .def, e.g. gameType 3 opens
        // golf.def.
        parser.open( new CompactString( variantName( gameType ).toString() + ".def" ) );

        // iterate over all ScriptReader lines
        while ( !parser.atEnd() ) {
            // Blank space is skipped before each keyword test, so blocks may be separated by any
            // amount of it.
            parser.skipSpace();

            // --- Hint rule block ( contained inside MOVES { } ) ---
            if ( parser.accept( new CompactString( "MOVES" ) ) ) {
                parser.accept( new CompactString( "{" ) );
                // The rule count restarts for each MOVES block, so a later MOVES block overwrites
                // earlier rules instead of adding to them; the array has room for 20.
                autoMoveCount = 0;
                while ( !parser.accept( new CompactString( "}" ) ) ) {
                    // Each MoveFinder consumes one rule's text from the parser and is handed this
                    // table; the loop ends when the next token is the closing brace.
                    autoMoves[ autoMoveCount++ ].load( this, parser );
                }
            }

            // --- Pile group block ---
            if ( parser.accept( new CompactString( "GROUP" ) ) ) {
                CompactString groupTypeStr = parser.readWord();
                // Map group type to the appropriate Pile subclass
                switch ( GameEngine.findConstant( groupTypeStr, 0 ) ) {
                    case 0: pile = new FoundationsRule();  break;
                    case 1: pile = new WastePile();       break;
                    case 2: pile = new DeckRule();        break;
                    case 3: pile = new ReserveLayout();   break;
                    case 4: pile = new TableauPile();     break;
                    case 5: pile = new PyramidPile();     break;
                    case 6: pile = new CellsRule();       break;
                    case 7: pile = new TableauRule();   break;
                    default: break;
                }
                // The slot is taken from pile.type after readFrom has run, so the pile's position
                // in columns comes from the definition text rather than from the group word's
                // index.
                pile.game = this;
                pile.readFrom( parser );
                columns[ pile.type ] = pile;
            }
        }
    }



    // ================================================================================================
    // deal -- Shuffle, deal, and prepare the table for a new game.
    //   1. Build the full 52-card deck ( with Spider suit options )
    //   2. Shuffle
    //   3. In tutorial mode, arrange cards and load messages from the tutorial file
    //   4. Deal initial cards via each pile's deal method
    //   5. Position cursor and finalize layout
    // ================================================================================================
    final void deal( boolean replayMode ) {
        int gameType = this.gameType;
        // cards aliases the master deck, so each Card pushed below lands in the pile that every
        // other pile and the save format refer to.
        CardPile cards = deck;
        cards.next = 0;

        // -------------------- Initialize the 52-card deck ----------------------------------
        if ( gameType == 8 ) {
            // Spider: suits depend on GameEngine.table.suitMode
            for ( int i = 0; i < 52; i++ ) {
                // rank = i / 4 and suit = i % 4 produce every rank/suit pair once, e.g. i = 37
                // gives rank 9, suit 1; the Spider branch then collapses suits, while the third
                // Card argument stays the deck index.
                int rankValue = i / 4;
                int suitValue = i % 4;
                // suitMode is read from GameEngine.table; 0 gives every card suit 1, 1 maps suits
                // 0 and 1 to 0 and suits 2 and 3 to 1 (e.g. i = 6 has i % 4 = 2 and becomes suit
                // 1), and any other value keeps four suits.
                if ( GameEngine.table.suitMode == 0 ) {
                    suitValue = 1;   // one suit
                } else if ( GameEngine.table.suitMode == 1 ) {
                    suitValue = ( i % 4 ) / 2;  // two suits
                }
                cards.push( new Card( rankValue, suitValue, i ) );
            }
        } else {
            // Normal order: rank = i/4, suit = i%4
            for ( int i = 0; i < 52; i++ ) {
                int rankValue = i / 4;
                int suitValue = i % 4;
                cards.push( new Card( rankValue, suitValue, i ) );
            }
        }

        // -------------------- Fisher-Yates shuffle ---------------------------------------
        for ( int i = 0; i < cards.cardCount; i++ ) {
            // Position i swaps with one chosen from i to the end, so a position is final once
            // passed; the random range shrinks by one each step and is 0 to 0 at the last card.
            int randIdx = i + GameCanvas.randomInt( 0, cards.cardCount - 1 - i );
            cards.swap( i, randIdx );
        }

        // -------------------- Baker's Dozen -- put each king at every fourth position ------
        if ( gameType == 11 ) {
            // Rank 12 is the highest rank from i / 4; the king of suit i swaps into position i <<
            // 2, so suit 0's king goes to 0 and suit 3's to 12, and the card found there takes the
            // king's old place.
            for ( int i = 0; i < 4; i++ ) {
                int kingIdx = cards.indexOfCard( 12, i, false );
                cards.swap( kingIdx, i << 2 );
            }
        }

        // -------------------- Tutorial ( load card positions from ScriptReader text ) --------------------
        if ( replayMode ) {
            SolitaireTable table = this;

            // An exception anywhere in the tutorial reading stops placements, messages or pile
            // shifts where it happened; dealing then continues with whatever had been applied.
            try {
                // The tutorial file, e.g. klondike.tutorial, starts with a CARDS block of
                // placements followed by MSG blocks.
                ScriptReader parser = new ScriptReader();
                parser.open( new CompactString( variantName( table.gameType ).toString() + ".tutorial" ) );
                parser.accept( new CompactString( "CARDS" ) );
                parser.accept( new CompactString( "{" ) );

                // Clear the tutorial placement flags before re-dealing
                for ( int i = 0; i < table.deck.cardCount; i++ ) {
                    // Flags are cleared for the whole deck so that only cards named in this
                    // tutorial end up marked.
                    table.deck.cards[ i ].tutorialPlaced = false;
                }

                // Parse card placement records
                while ( !parser.accept( new CompactString( "}" ) ) ) {
                    // Each record is a deck position followed by rank and suit words looked up in
                    // constant tables 6 and 7; the named card is swapped into that position, and
                    // the piles deal from the resulting order further down.
                    int cardIdx = parser.readInt();
                    parser.nextToken();
                    int rank = GameEngine.findConstant( parser.token, 6 );
                    parser.nextToken();
                    int suit = GameEngine.findConstant( parser.token, 7 );

                    // A negative position uses the other card lookup
                    int swapIdx;
                    if ( cardIdx >= 0 ) {
                        swapIdx = table.deck.indexOfCard( rank, suit );
                    } else {
                        swapIdx = table.deck.indexOfCard( rank, suit, true );
                        cardIdx = -cardIdx;
                    }
                    table.deck.swap( swapIdx, cardIdx );
                    table.deck.cards[ cardIdx ].tutorialPlaced = true;
                }

                // Clear messages, then load any MSG blocks from the .tutorial file
                table.messageCount = 0;
                // Each MSG block becomes one AnimationPlayer appended in file order, and a
                // non-zero messageCount is what makes hasMessages treat this game as a tutorial.
                while ( !parser.atEnd() ) {
                    if ( parser.accept( new CompactString( "MSG" ) ) ) {
                        AnimationPlayer msg = new AnimationPlayer();
                        msg.parse( table, parser );
                        table.messages[ table.messageCount++ ] = msg;
                    }
                }

                // Move piles up to make room for the tutorial text
                if ( table.gameType != 2 && table.gameType != 5 &&
                        table.gameType != 8 && table.gameType != 11 && table.gameType != 4 ) {
                    // Variants 2, 4, 5, 8 and 11 keep their layout; for the rest every existing
                    // pile moves up 22 pixels but stops at y = 2, e.g. a pile at y = 10 ends at 2,
                    // not -12.
                    for ( int i = 0; i < 8; i++ ) {
                        Pile colPile = table.columns[ i ];
                        if ( colPile == null ) continue;
                        colPile.y -= 22;
                        if ( colPile.y < 2 ) colPile.y = 2;
                    }
                }

                // Game-specific offset adjustments for tutorial mode
                if ( table.gameType == 0 )   table.columns[ 4 ].y += 8;
                // These per-variant nudges, like the Klondike one just above, are applied after
                // the general shift, in pixels; positive values move a pile down.
                if ( table.gameType == 4 ) {
                    table.columns[ 4 ].y -= 17;
                    table.columns[ 0 ].y -= 18;
                    table.columns[ 6 ].y -= 18;
                }
                if ( table.gameType == 11 )  table.columns[ 7 ].y -= 5;
                if ( table.gameType == 7 ) {
                    table.columns[ 3 ].y -= 2;
                    table.columns[ 4 ].y += 24;
                }
                if ( table.gameType == 10 )  table.columns[ 4 ].y += 24;
                if ( table.gameType == 1 || table.gameType == 6 ) table.columns[ 5 ].y -= 18;
                if ( table.gameType == 9 )   table.columns[ 4 ].y += 22;
            } catch ( Exception e ) {
                // ignore parse errors in tutorial mode
            }
        }

        // -------------------- Deal cards to all piles ------------------------------------
        for ( int i = 0; i < 8; i++ ) {
            // Piles deal in slot order 0 to 7, after the shuffle, the Baker's Dozen king placement
            // and any tutorial swaps have fixed the deck order.
            if ( columns[ i ] == null ) continue;
            columns[ i ].deal();
        }

        // -------------------- Set initial cursor position and finalize --------------------
        switch ( this.gameType ) {
            // Pyramid and Peaks start on the last pyramid row (stackCount - 1) at order 0; every
            // other variant starts on stack 0 of slot 4 with no depth.
            case 1:  // PYRAMID
            case 6:  // PEAKS
                cursorColumn = 5;                  // pyramid pile
                cursorRow = columns[ 5 ].stackCount - 1; // bottom row
                cursorDepth = 0;
                break;
            default:
                cursorColumn = 4;
                cursorRow = 0;
                break;
        }

        // refreshLayout applies the options and jumps the cursor sprite, so it has to run after
        // the cursor has been set above.
        refreshLayout();
    }



    // ================================================================================================
    // loadSavedGame -- Rebuild the table from the saved game stream.
    // ================================================================================================
    final void loadSavedGame() {
        GameSaver stream = GameEngine.saver;
        SolitaireTable table = GameEngine.table;
        // After readGame, every value is read in a fixed sequence, so the order of reads below
        // defines the saved layout and any change must match the writer.
        stream.readGame();

        // cards
        CardPile cards = GameEngine.table.deck;
        // Cards are rebuilt in saved deck order, so a card's position here is the index that the
        // stack records below use to find it.
        int cardTotal = stream.readByte();
        for ( int i = 0; i < cardTotal; i++ ) {
            int state = stream.readByte();
            int rank = stream.readByte();
            int suit = stream.readByte();
            int order = stream.readByte();
            boolean selected = stream.readBoolean();
            Card card = new Card( rank, suit, i );
            card.state = state;
            // An order of 255 stands for -1.
            card.order = order == 255 ? -1 : order;
            card.selected = selected;
            cards.push( card );
        }

        // contents of every stack
        for ( int col = 0; col < 8; col++ ) {
            // Only slots that exist in this variant are read; each stack stores a count followed
            // by that many deck indices, and fromPile and fromSlot are restored so held cards and
            // undo know where each card belongs.
            Pile pile = table.columns[ col ];
            if ( pile != null ) {
                for ( int stackIndex = 0; stackIndex < pile.stackCount; stackIndex++ ) {
                    CardPile stack = GameEngine.table.columns[ col ].stacks[ stackIndex ];
                    int count = stream.readByte();
                    for ( int k = 0; k < count; k++ ) {
                        int cardIndex = stream.readByte();
                        Card card = GameEngine.table.deck.cards[ cardIndex ];
                        card.fromPile = col;
                        card.fromSlot = stackIndex;
                        stack.push( card );
                    }
                }
                // Card positions are recomputed once per pile, after all of its stacks have been
                // filled.
                pile.layoutCards();
            }
        }

        // These five bytes are read for every variant, so the stream stays aligned even when there
        // is no stock or the base card is not used.
        int redeals = stream.readByte();
        int baseRank = stream.readByte();
        int baseSuit = stream.readByte();
        int savedDrawMode = stream.readByte();
        int savedVariant = stream.readByte();
        table.drawMode = savedDrawMode;
        table.variant = savedVariant;
        if ( table.columns[ 2 ] != null ) {
            ((DeckRule) table.columns[ 2 ]).redealsUsed = redeals;
        }
        // Canfield's foundation base card is found again by its rank and suit, since the stream
        // stores the card's face rather than its deck index.
        if ( table.gameType == 7 ) {
            FoundationsRule foundation = (FoundationsRule) table.columns[ 0 ];
            int baseIndex = table.deck.indexOfCard( baseRank, baseSuit, false );
            foundation.baseCard = table.deck.cards[ baseIndex ];
        }

        int savedColumn = stream.readByte();
        int savedRow = stream.readByte();
        int savedDepth = stream.readByte();
        table.elapsedTime = stream.readInt();
        table.cursorColumn = savedColumn;
        table.cursorRow = savedRow;
        // 255 again stands for -1, the depth used off the pyramid.
        table.cursorDepth = savedDepth == 255 ? -1 : savedDepth;

        // rebuild the selection and picked cards from the card flags
        for ( int i = 0; i < table.deck.cardCount; i++ ) {
            // Selection and picked cards are rebuilt from per-card flags in deck order rather than
            // from a stored list.
            Card card = table.deck.cards[ i ];
            if ( card.selected ) {
                table.selection.push( card );
            }
            if ( card.state == 2 ) {
                table.pickedCards.push( card );
            }
        }
        refreshLayout();
    }



    // ================================================================================================
    // refreshLayout -- Apply the game options to the piles, then reset cursor and redraw the table.
    //   Klondike: stockLimit from drawMode; drawMode 2 disables redeals and moves piles down
    //   Canfield: stockLimit from variant
    // ================================================================================================
    private void refreshLayout() {
        // -------------------- Klondike options ------------------------------------------
        if ( gameType == 0 ) {
            // drawMode 1 draws three cards; 0 and 2 draw one.
            stockLimit = ( drawMode == 1 ) ? 3 : 1;

            // Slots 2, 1, 0 and 4 each move down 10 pixels, and layoutCards follows each shift so
            // card offsets match the new y; each call of refreshLayout applies the shift again.
            if ( drawMode == 2 ) {
                // no redeals, shift piles down to make room for the score
                ((DeckRule) columns[ 2 ]).maxRedeals = 0;
                columns[ 2 ].y += 10;
                columns[ 2 ].layoutCards();
                columns[ 1 ].y += 10;
                columns[ 1 ].layoutCards();
                columns[ 0 ].y += 10;
                columns[ 0 ].layoutCards();
                columns[ 4 ].y += 10;
                columns[ 4 ].layoutCards();
            }
        }

        // -------------------- Canfield options ------------------------------------------
        if ( gameType == 7 ) {
            // variant 1 draws three cards, any other value one.
            stockLimit = ( variant == 1 ) ? 3 : 1;
        }

        // -------------------- Size the waste pile for the number of drawn cards ----------
        if ( columns[ 1 ] != null ) {
            // The waste is placed with a width of 28 for one card, otherwise stockLimit * 14 + 14,
            // e.g. 56 for a limit of 3; 43 is the card height used throughout paint and the tap
            // checks.
            WastePile wastePile = (WastePile) columns[ 1 ];
            if ( wastePile.game.stockLimit == 1 ) {
                wastePile.place( 28, 43 );
            } else {
                wastePile.place( wastePile.game.stockLimit * 14 + 14, 43 );
            }
        }

        // -------------------- Faster card movement outside the tutorial -----------------------------
        // Pyramid / Golf / Peaks: card speed 0x24
        // Eliminator: card speed 72
        if ( !hasMessages() ) {
            // Speeds are raised only outside tutorials, so tutorial moves keep the deck's normal
            // pace.
            if ( gameType == 1 || gameType == 3 || gameType == 6 ) {
                deck.setSpeed( 0x24 );
            }
            if ( gameType == 9 ) {
                deck.setSpeed( 72 );
            }
        }

        // Place the cursor, reset step counters and redraw the table
        jumpCursorTo( cursorColumn, cursorRow, cursorDepth );
        // autoFinishState 0 re-enables the finish offer, drawPhase 0 keeps paint's layers flat
        // until the next update, mode 3 makes advanceAnimation wait for moving cards, and
        // needsRedraw forces a fresh hint search.
        autoFinishState = 0;
        drawPhase = 0;
        animator.mode = 3;
        needsRedraw = true;
        // The background depends on gameType, drawMode and whether this is a tutorial, all of
        // which are settled by now.
        renderTable();
    }



    // ================================================================================================
    // jumpCursorTo -- Put the cursor on the given stack and jump the cursor sprite there.
    // ================================================================================================
    final void jumpCursorTo( int column, int row, int depth ) {
        // computePixel leaves its result in the pile's screenX and screenY, which are read right
        // after; assigning both curX and targetX makes the sprite appear there at once instead of
        // sliding.
        columns[ column ].computePixel( row, depth, animator.targetX, animator.targetY );
        animator.curX = animator.targetX = columns[ column ].screenX;
        animator.curY = animator.targetY = columns[ column ].screenY;
        // Speed 18 is the same value that the queued type 7 entries set around scripted moves.
        animator.speed = 18;
    }



    // ================================================================================================
    // isIdle -- True when no card or cursor is moving and the move queue is empty.
    // ================================================================================================
    final boolean isIdle() {
        // Any animating card makes the table busy; otherwise it is idle only when the cursor
        // sprite sits on its target and the queue head has caught up with the tail.
        for ( int i = 0; i < deck.cardCount; i++ ) {
            if ( deck.cards[ i ].isAnimating() ) {
                return false;
            }
        }
        if ( animator.curX == animator.targetX && animator.curY == animator.targetY && moveQueueHead >= moveQueueTail ) {
            return true;
        }
        return false;
    }



    // ================================================================================================
    // update -- Advance the game by one tick: move cards, play queued moves, search hints,
    // check for the end of the game and handle input.
    // ================================================================================================
    final void update( int delta ) {
        // The flag is sampled only while some key is down, so releasing every key keeps its last
        // value until a win check consumes it.
        if ( GameEngine.isAnyKeyDown() && cheatEnabled ) {
            autoSolveRequested = GameEngine.isKeyDown( 256 );
        }
        elapsedTime += delta;
        // Every pile re-lays its cards and receives the play-area height as its limit before
        // anything moves this tick.
        for ( int i = 0; i < 8; i++ ) {
            if ( columns[ i ] != null ) {
                columns[ i ].layoutCards();
                columns[ i ].setStackLimit( boardOffset );
            }
        }

        // -------------------- Move the cards --------------------------------------------
        boolean cardMoving = false;
        for ( int i = 0; i < this.deck.cardCount; i++ ) {
            Card card = this.deck.cards[ i ];
            // Cards in state 7 are neither moved nor flipped here, although isAnimating is still
            // checked for them below.
            if ( card.state != 7 ) {
                // Held cards keep the target that selection.layout gave them; all others aim at
                // their pile offset, shifted left 8 bits into the same fixed-point units as curX.
                if ( !card.selected ) {
                    card.targetX = card.offsetX << 8;
                    card.targetY = card.offsetY << 8;
                }
                card.speed = card.baseSpeed;
                // Spider, Wasp, Easthaven and Peaks (types 8, 5, 10 and 6) double the speed of
                // sliding flips.
                boolean fastGame = false;
                if ( GameEngine.table != null ) {
                    int current = GameEngine.table.gameType;
                    fastGame = current == 8 || current == 5 || current == 10 || current == 6;
                }
                switch ( card.state ) {
                    // States 3 and 4 play the card's flip animation at three times the tick delta;
                    // at the last frame the card rests in state 1 or state 0 respectively with
                    // animation 0.
                    case 3:
                        card.advance( card.animId, delta * 3 );
                        if ( card.isAtLastFrame() ) {
                            card.state = 1;
                            card.setAnimation( 0 );
                        }
                        break;
                    case 4:
                        card.advance( card.animId, delta * 3 );
                        if ( card.isAtLastFrame() ) {
                            card.state = 0;
                            card.setAnimation( 0 );
                        }
                        break;
                    // The speed becomes 3/4 of baseSpeed, e.g. 16 becomes 12, or 24 in the fast
                    // variants; the frame is (curX - animStartX) * frameCount / (targetX -
                    // animStartX), so halfway with 8 frames gives frame 4.
                    case 5:
                        // flip while sliding: frame follows the horizontal progress
                        card.speed = card.baseSpeed * 3 / 4;
                        if ( fastGame ) {
                            card.speed <<= 1;
                        }
                        card.moveTowardTarget( delta );
                        // Once curX equals targetX, the card leaves the slide and rests in state
                        // 1.
                        if ( card.curX != card.targetX ) {
                            card.frameIndex = ( card.curX - card.animStartX ) * card.animSet.animations[ card.animId ].frameCount
                                    / ( card.targetX - card.animStartX );
                            card.frameTimer = 0;
                            break;
                        }
                        card.state = 1;
                        card.setAnimation( 0 );
                        break;
                    // Mirror of state 5: frames run backwards, e.g. halfway with 8 frames gives 8
                    // - 1 - 4 = 3, and on arrival the card rests in state 0.
                    case 6:
                        card.speed = card.baseSpeed * 3 / 4;
                        if ( fastGame ) {
                            card.speed <<= 1;
                        }
                        card.moveTowardTarget( delta );
                        if ( card.curX != card.targetX ) {
                            card.frameIndex = card.animSet.animations[ card.animId ].frameCount - 1
                                    - ( card.curX - card.animStartX ) * card.animSet.animations[ card.animId ].frameCount
                                    / ( card.targetX - card.animStartX );
                            card.frameTimer = 0;
                            break;
                        }
                        card.setAnimation( 0 );
                        card.state = 0;
                        break;
                    default:
                        // A card just placed by a tap moves at double speed; the flag clears when
                        // moveTowardTarget reports no further movement.
                        if ( card.placed ) {
                            card.speed <<= 1;
                        }
                        if ( !card.moveTowardTarget( delta ) ) {
                            card.placed = false;
                        }
                        break;
                }
            }
            // Any animating card blocks queued moves for this tick and also asks for a new hint
            // search once things settle.
            if ( card.isAnimating() ) {
                cardMoving = true;
                needsRedraw = true;
            }
        }

        // From now on paint uses the moving and held layers.
        drawPhase = 1;
        // The cursor target follows the current cursor every tick, so cursor changes made by
        // queued type 0 entries are picked up here and slid to.
        columns[ this.cursorColumn ].computePixel( cursorRow, this.cursorDepth, animator.targetX, animator.targetY );
        animator.targetX = columns[ this.cursorColumn ].screenX;
        animator.targetY = columns[ this.cursorColumn ].screenY;

        // Nothing further runs while the cursor sprite is travelling or any card moves, so queued
        // moves play strictly one after another, each seeing the table at rest.
        if ( !advanceAnimation( delta, cardMoving ) || cardMoving ) {
            return;
        }

        // -------------------- Play queued moves -----------------------------------------
        if ( moveQueueHead < moveQueueTail ) {
            // One entry per tick; an entry that returns false (a running type 10 wait) is retried
            // on later ticks with more progress, and draining the queue requests a hint search.
            if ( applyFrame( moveQueue[ moveQueueHead ], delta ) ) {
                moveQueueHead++;
                if ( moveQueueHead == moveQueueTail ) {
                    needsRedraw = true;
                }
            }
            return;
        }
        // Both indexes return to 0 once the queue is drained, so the next batch reuses the 150
        // slots from the start.
        moveQueueHead = 0;
        moveQueueTail = 0;

        // -------------------- Tutorial messages ------------------------------------------
        if ( messageIndex < messageCount ) {
            // Tutorial messages then take over the tick; an update() that returns true moves on to
            // the next message.
            if ( messages[ messageIndex ].update() ) {
                messageIndex++;
            }
            return;
        }
        // After the last message the tutorial is marked as seen for this variant and the engine
        // switches to state 7.
        if ( hasMessages() ) {
            GameEngine.introShown[ this.gameType ] = true;
            GameEngine.setState( 7 );
            return;
        }

        // -------------------- Search the hint rules for a possible move ------------------
        if ( needsRedraw ) {
            // Runs only after something changed. Rules are tried in file order, each writing steps
            // into pendingQueue, and the first that finds a move stops the loop; most bracket
            // their steps with type 7 speed-18 entries, and type 0 entries move the cursor without
            // jumping the sprite.
            needsRedraw = false;
            pendingCount = 0;
            for ( int ruleIndex = 0; ruleIndex < autoMoveCount; ruleIndex++ ) {
                MoveFinder finder = autoMoves[ ruleIndex ];
                boolean found = false;
                // The search label lets a rule leave its nested loops and this switch in one step
                // once it has queued a move.
                search: switch ( finder.moveType ) {
                    // Takes the first stack of the target pile whose top card is in state 0 and
                    // queues moving the cursor there, then a type 4 entry that calls animateMove
                    // with argument 1 and flag false.
                    case 0: {
                        // flip a face-down top card
                        Pile target = finder.table.columns[ finder.targetPile ];
                        int stackIndex;
                        for ( stackIndex = 0; stackIndex < target.stackCount; stackIndex++ ) {
                            CardPile stack = target.stacks[ stackIndex ];
                            if ( stack.isNonEmpty() && stack.last().state == 0 ) {
                                break;
                            }
                        }
                        if ( stackIndex == target.stackCount ) {
                            break;
                        }
                        finder.table.queueStep( 7, 18 );
                        finder.table.queuePendingThree( 0, finder.targetPile, stackIndex );
                        finder.table.queueEntry( 4, 1, finder.targetPile, stackIndex, 0 );
                        finder.table.queueStep( 7, 18 );
                        found = true;
                        break;
                    }
                    case 1: {
                        // move a single top card from one of the sources onto the target
                        Pile target = finder.table.columns[ finder.targetPile ];
                        // The candidate card is pushed onto the player's selection only so
                        // chooseDropStack can test it, and it is popped again on both paths,
                        // leaving the selection as it was.
                        CardPile single = new CardPile();
                        for ( int s = 0; s < finder.sourceCount; s++ ) {
                            int sourceIndex = finder.sourcePiles[ s ];
                            Pile source = finder.table.columns[ sourceIndex ];
                            for ( int stackIndex = 0; stackIndex < source.stackCount; stackIndex++ ) {
                                CardPile stack = source.stacks[ stackIndex ];
                                if ( stack.isNonEmpty() && stack.last().state != 0 ) {
                                    Card card = stack.last();
                                    single.cardCount = 0;
                                    single.push( card );
                                    finder.table.selection.push( card );
                                    if ( !target.chooseDropStack( -1 ) ) {
                                        finder.table.selection.pop();
                                    } else {
                                        int foundStack = target.dropStack;
                                        finder.table.selection.pop();
                                        // A dropStack of -1 means every stack of the target is
                                        // checked, otherwise only the chosen one; a null placeRule
                                        // accepts any stack.
                                        int first = 0;
                                        int last = target.stackCount - 1;
                                        if ( foundStack != -1 ) {
                                            last = foundStack;
                                            first = foundStack;
                                        }
                                        for ( int destIndex = first; destIndex <= last; destIndex++ ) {
                                            CardPile dest = target.stacks[ destIndex ];
                                            if ( target.placeRule != null && !target.placeRule.matches( single, dest ) ) {
                                                continue;
                                            }
                                            // Queued steps: cursor to the source stack, pick one
                                            // card, cursor to the destination stack, drop with
                                            // both commitDrop flags false.
                                            finder.table.queueStep( 7, 18 );
                                            finder.table.queuePendingThree( 0, sourceIndex, stackIndex );
                                            finder.table.queueStep( 2, 1 );
                                            finder.table.queuePendingThree( 0, finder.targetPile, destIndex );
                                            finder.table.queueStep( 5, 0 );
                                            finder.table.queueStep( 7, 18 );
                                            found = true;
                                            break search;
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                    case 2: {
                        // draw from the stock
                        DeckRule stock = (DeckRule) finder.table.columns[ 2 ];
                        // The stock rule applies while the stock has cards or can still refill; it
                        // queues a type 1 cursor jump to stack 0 of slot 2 and a select.
                        if ( stock.stacks[ 0 ].cardCount == 0 && !stock.canRefill() ) {
                            break;
                        }
                        finder.table.queuePendingThree( 1, 2, 0 );
                        finder.table.queuePendingSelect( 15 );
                        found = true;
                        break;
                    }
                    case 3: {
                        // move a run of cards between stacks, choosing the most useful one
                        Pile target = finder.table.columns[ finder.targetPile ];
                        int sourceIndex = finder.sourcePiles[ 0 ];
                        Pile source = finder.table.columns[ sourceIndex ];
                        // Collects up to 30 run moves. For each destination and source stack pair,
                        // run holds the source's non-state-0 cards from the top down while
                        // pickRule accepts them, so run.cards[k] is the (k + 1)-th card from the
                        // top.
                        CardPile single = new CardPile();
                        CardPile run = new CardPile();
                        Frame[] candidates = new Frame[ 30 ];
                        for ( int k = 0; k < 30; k++ ) {
                            candidates[ k ] = new Frame();
                        }
                        int candidateCount = 0;
                        for ( int destIndex = 0; destIndex < target.stackCount; destIndex++ ) {
                            CardPile dest = target.stacks[ destIndex ];
                            for ( int srcIndex = 0; srcIndex < source.stackCount; srcIndex++ ) {
                                if ( source != target || srcIndex != destIndex ) {
                                    CardPile src = source.stacks[ srcIndex ];
                                    run.cardCount = 0;
                                    for ( int k = src.cardCount - 1; k >= 0; k-- ) {
                                        Card card = src.cards[ k ];
                                        if ( card.state == 0 ) {
                                            break;
                                        }
                                        single.cardCount = 0;
                                        single.push( card );
                                        // pickRule decides whether the next card down extends the
                                        // run; a null pickRule accepts every card that is not in
                                        // state 0.
                                        if ( source.pickRule != null && !source.pickRule.matches( single, run ) ) {
                                            break;
                                        }
                                        run.push( card );
                                    }
                                    // Trying k from deepest to shallowest picks the longest part
                                    // of the run the destination accepts, and the break keeps at
                                    // most one candidate per stack pair.
                                    for ( int k = run.cardCount - 1; k >= 0; k-- ) {
                                        Card runCard = run.cards[ k ];
                                        single.cardCount = 0;
                                        single.push( runCard );
                                        if ( target.placeRule.matches( single, dest ) ) {
                                            // skip moves that only swap between equivalent cards
                                            int belowIndex = src.cardCount - ( k + 1 ) - 1;
                                            boolean pointless;
                                            // A move is skipped as pointless when it moves a whole
                                            // stack onto an empty stack, or when the uncovered
                                            // card and the destination top share rank and,
                                            // depending on variant, suit parity, suit, or nothing
                                            // more; e.g. equal ranks with suits 1 and 3 give (1 +
                                            // 3) & 1 = 0 and are skipped in types 0, 2, 4, 7 and
                                            // 10.
                                            if ( belowIndex < 0 ) {
                                                pointless = !dest.isNonEmpty();
                                            } else {
                                                Card below = src.cards[ belowIndex ];
                                                if ( below.state != 0 && dest.isNonEmpty() ) {
                                                    Card destTop = dest.last();
                                                    int game = finder.table.gameType;
                                                    if ( game == 0 || game == 2 || game == 7 || game == 10 || game == 4 ) {
                                                        pointless = below.rank == destTop.rank && ( below.suit + destTop.suit & 1 ) == 0;
                                                    } else if ( game == 8 ) {
                                                        pointless = below.rank == destTop.rank && below.suit == destTop.suit;
                                                    } else if ( game == 11 ) {
                                                        pointless = below.rank == destTop.rank;
                                                    } else {
                                                        pointless = false;
                                                    }
                                                } else {
                                                    pointless = false;
                                                }
                                            }
                                            if ( !pointless && candidateCount < 30 ) {
                                                candidates[ candidateCount ].arg1 = k + 1;
                                                candidates[ candidateCount ].arg2 = destIndex;
                                                candidates[ candidateCount ].arg3 = srcIndex;
                                                candidateCount++;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Scores: in type 5, destination top rank * 100 + run length, an empty
                        // destination counting as rank 0; in type 8, run length plus 100 when the
                        // destination top shares the moved card's suit; otherwise the run length;
                        // uncovering a state-0 card adds 10000.
                        int bestCount = 0;
                        int best = -1;
                        int bestScore = 0;
                        if ( candidateCount == 0 ) {
                            break;
                        }
                        // Every count is at least 1, so the first candidate always beats the
                        // starting bestScore of 0 and best is set; ties keep the earlier one, e.g.
                        // a 2-card run uncovering a state-0 card scores 10002 and beats a plain
                        // 5-card run scoring 5.
                        for ( int c = 0; c < candidateCount; c++ ) {
                            int count = candidates[ c ].arg1;
                            CardPile src = source.stacks[ candidates[ c ].arg3 ];
                            CardPile dest = target.stacks[ candidates[ c ].arg2 ];
                            int score;
                            if ( finder.table.gameType == 5 ) {
                                score = ( dest.isNonEmpty() ? dest.last().rank : 0 ) * 100 + count;
                            } else if ( finder.table.gameType == 8 ) {
                                score = count;
                                Card moved = src.cards[ src.cardCount - count ];
                                if ( dest.isNonEmpty() && dest.last().suit == moved.suit ) {
                                    score += 100;
                                }
                            } else {
                                score = count;
                            }
                            // prefer moves that uncover a face-down card
                            int belowIndex = src.cardCount - 1 - count;
                            if ( belowIndex >= 0 && src.cards[ belowIndex ].state == 0 ) {
                                score += 10000;
                            }
                            if ( bestScore < score ) {
                                bestScore = score;
                                best = c;
                                bestCount = count;
                            }
                        }
                        finder.table.queueStep( 7, 18 );
                        finder.table.queuePendingThree( 0, sourceIndex, candidates[ best ].arg3 );
                        // Each card is picked separately with a type 10 wait of 100 after it, so
                        // the run lifts one card at a time before the drop.
                        for ( int k = 0; k < bestCount; k++ ) {
                            finder.table.queueStep( 2, 1 );
                            finder.table.queueStep( 10, 100 );
                        }
                        finder.table.queuePendingThree( 0, finder.targetPile, candidates[ best ].arg2 );
                        finder.table.queueStep( 5, 0 );
                        finder.table.queueStep( 7, 18 );
                        found = true;
                        break;
                    }
                    case 4: {
                        // move a top card from the source, preferring non-empty destinations
                        Pile target = finder.table.columns[ finder.targetPile ];
                        int sourceIndex = finder.sourcePiles[ 0 ];
                        Pile source = finder.table.columns[ sourceIndex ];
                        CardPile single = new CardPile();
                        Frame[] candidates = new Frame[ 30 ];
                        for ( int k = 0; k < 30; k++ ) {
                            candidates[ k ] = new Frame();
                        }
                        // Candidates are every source top card and destination stack that
                        // source.pickRule accepts; the first with a non-empty destination is
                        // chosen, otherwise the first at all, and only a cursor move and a select
                        // are queued, leaving the drop to tryAutoMove.
                        int candidateCount = 0;
                        for ( int srcIndex = 0; srcIndex < source.stackCount; srcIndex++ ) {
                            CardPile src = source.stacks[ srcIndex ];
                            if ( src.isNonEmpty() ) {
                                Card card = src.last();
                                single.cardCount = 0;
                                single.push( card );
                                for ( int destIndex = 0; destIndex < target.stackCount; destIndex++ ) {
                                    CardPile dest = target.stacks[ destIndex ];
                                    if ( source.pickRule.matches( single, dest ) ) {
                                        candidates[ candidateCount ].arg1 = srcIndex;
                                        candidates[ candidateCount ].arg2 = destIndex;
                                        candidateCount++;
                                    }
                                }
                            }
                        }
                        int choice = -1;
                        for ( int c = 0; c < candidateCount; c++ ) {
                            if ( target.stacks[ candidates[ c ].arg2 ].isNonEmpty() ) {
                                choice = c;
                                break;
                            }
                            if ( choice == -1 ) {
                                choice = c;
                            }
                        }
                        if ( choice != -1 ) {
                            finder.table.queueStep( 7, 18 );
                            finder.table.queuePendingThree( 0, sourceIndex, candidates[ choice ].arg1 );
                            finder.table.queuePendingSelect( 15 );
                            finder.table.queueStep( 7, 18 );
                            found = true;
                            break;
                        }
                        break;
                    }
                    case 5: {
                        // pyramid and peaks
                        Pile pyramid = finder.table.columns[ 5 ];
                        CardPile foundationStack = finder.table.columns[ 0 ].stacks[ 0 ];
                        CardPile single = new CardPile();
                        Frame[] candidates = new Frame[ 30 ];
                        for ( int k = 0; k < 30; k++ ) {
                            candidates[ k ] = new Frame();
                        }
                        int candidateCount = 0;
                        // A card at row r and order c is uncovered when r is the last row or both
                        // row r + 1 cards at orders c and c + 1 are gone, e.g. row 2 order 1 is
                        // covered by row 3 orders 1 and 2.
                        for ( int row = 0; row < pyramid.stackCount; row++ ) {
                            CardPile rowPile = pyramid.stacks[ row ];
                            for ( int col = 0; col < row + 1; col++ ) {
                                Card card = rowPile.findByOrder( col );
                                // only uncovered cards can be played
                                if ( card != null && ( row == pyramid.stackCount - 1
                                        || pyramid.stacks[ row + 1 ].findByOrder( col + 1 ) == null
                                        && pyramid.stacks[ row + 1 ].findByOrder( col ) == null ) ) {
                                    single.cardCount = 0;
                                    single.push( card );
                                    // Peaks takes the first uncovered card that pickRule allows
                                    // onto the foundation top; the other variants collect the
                                    // uncovered cards for the checks below.
                                    if ( finder.table.gameType == 6 ) {
                                        if ( pyramid.pickRule.matches( single, foundationStack ) ) {
                                            finder.table.queueStep( 7, 18 );
                                            finder.table.queuePendingPyramidCursor( 0, 5, row, col );
                                            finder.table.queuePendingSelect( 15 );
                                            finder.table.queueStep( 7, 18 );
                                            found = true;
                                            break search;
                                        }
                                    } else {
                                        candidates[ candidateCount ].arg1 = row;
                                        candidates[ candidateCount ].arg2 = col;
                                        candidateCount++;
                                    }
                                }
                            }
                        }
                        if ( finder.table.gameType != 6 ) {
                            // a king goes alone
                            for ( int c = 0; c < candidateCount; c++ ) {
                                int row = candidates[ c ].arg1;
                                int col = candidates[ c ].arg2;
                                Card card = pyramid.stacks[ row ].findByOrder( col );
                                // Kings are rank 12 in the i / 4 rank numbering that deal uses.
                                if ( card.rank == 12 ) {
                                    finder.table.queueStep( 7, 18 );
                                    finder.table.queuePendingPyramidCursor( 0, 5, row, col );
                                    finder.table.queuePendingSelect( 15 );
                                    finder.table.queueStep( 7, 18 );
                                    found = true;
                                    break search;
                                }
                            }
                            // two uncovered cards that add up to thirteen
                            for ( int c = 0; c < candidateCount - 1; c++ ) {
                                int row = candidates[ c ].arg1;
                                int col = candidates[ c ].arg2;
                                Card card = pyramid.stacks[ row ].findByOrder( col );
                                for ( int other = c + 1; other < candidateCount; other++ ) {
                                    int otherRow = candidates[ other ].arg1;
                                    int otherCol = candidates[ other ].arg2;
                                    Card otherCard = pyramid.stacks[ otherRow ].findByOrder( otherCol );
                                    // Ranks count from 0, so two cards whose face values total
                                    // thirteen satisfy rank + rank + 1 == 12, e.g. ranks 4 and 7
                                    // give 4 + 7 + 1 = 12; both are selected in turn.
                                    if ( card.rank + otherCard.rank + 1 == 12 ) {
                                        finder.table.queueStep( 7, 18 );
                                        finder.table.queuePendingPyramidCursor( 0, 5, row, col );
                                        finder.table.queuePendingSelect( 15 );
                                        finder.table.queuePendingPyramidCursor( 0, 5, otherRow, otherCol );
                                        finder.table.queuePendingSelect( 15 );
                                        finder.table.queueStep( 7, 18 );
                                        found = true;
                                        break search;
                                    }
                                }
                            }
                            // Pairs with a top card outside the pyramid are handed to
                            // queuePairWithTop, first with argument 1 and then with 2.
                            if ( finder.queuePairWithTop( 1, candidates, candidateCount ) ) {
                                found = true;
                                break;
                            }
                            if ( finder.queuePairWithTop( 2, candidates, candidateCount ) ) {
                                found = true;
                                break;
                            }
                            // Last resort: when the top cards of slot 2 and slot 1 sum to
                            // thirteen, the slot 1 card is selected first, then the slot 2 card.
                            if ( finder.table.columns[ 1 ].stacks[ 0 ].isNonEmpty() && finder.table.columns[ 2 ].stacks[ 0 ].isNonEmpty() ) {
                                Card stockTop = finder.table.columns[ 2 ].stacks[ 0 ].last();
                                Card wasteCard = finder.table.columns[ 1 ].stacks[ 0 ].last();
                                if ( stockTop.rank + wasteCard.rank + 1 == 12 ) {
                                    finder.table.queueStep( 7, 18 );
                                    finder.table.queuePendingThree( 0, 1, 0 );
                                    finder.table.queuePendingSelect( 15 );
                                    finder.table.queuePendingThree( 0, 2, 0 );
                                    finder.table.queuePendingSelect( 15 );
                                    finder.table.queueStep( 7, 18 );
                                    found = true;
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 6: {
                        // move a run of up to 13 cards from the tableau to the foundations
                        Pile tableau = finder.table.columns[ 4 ];
                        Pile foundation = finder.table.columns[ 0 ];
                        CardPile run = new CardPile();
                        for ( int stackIndex = 0; stackIndex < tableau.stackCount; stackIndex++ ) {
                            CardPile stack = tableau.stacks[ stackIndex ];
                            run.cardCount = 0;
                            // Takes up to 13 cards from the top of each tableau stack, top card
                            // first, and asks the foundation placeRule with a null destination
                            // whether the group can go; a shorter stack yields a shorter group,
                            // and a match queues picking every card with waits, then a drop on
                            // foundation stack 0.
                            for ( int k = 0; k < 13; k++ ) {
                                int index = stack.cardCount - 1 - k;
                                if ( index >= 0 ) {
                                    run.push( stack.cards[ index ] );
                                }
                            }
                            if ( foundation.placeRule.matches( run, null ) ) {
                                finder.table.queueStep( 7, 18 );
                                finder.table.queuePendingThree( 0, 4, stackIndex );
                                for ( int k = 0; k < run.cardCount; k++ ) {
                                    finder.table.queueStep( 2, 1 );
                                    finder.table.queueStep( 10, 100 );
                                }
                                finder.table.queuePendingThree( 0, 0, 0 );
                                finder.table.queueStep( 5, 0 );
                                finder.table.queueStep( 7, 18 );
                                found = true;
                                break search;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Only the first rule that queued steps contributes; later rules are not evaluated
                // in this search.
                if ( found ) {
                    break;
                }
            }
        }

        // The hint search above still runs, but nothing after this point does while
        // fast-forwarding.
        if ( fastForward ) {
            return;
        }
        // Until the intro for this variant has been seen, the engine is sent to state 9.
        if ( !GameEngine.introShown[ gameType ] ) {
            GameEngine.setState( 9 );
            return;
        }

        // -------------------- Win / loss check ------------------------------------------
        boolean won;
        // A requested auto-solve counts as one win and clears itself.
        if ( autoSolveRequested ) {
            autoSolveRequested = false;
            won = true;
        } else {
            // Golf and Eliminator are won by emptying slot 4, Peaks by emptying the pyramid in
            // slot 5, and every other variant when its foundation stacks hold 52 cards between
            // them.
            switch ( gameType ) {
                case 3:
                case 9:
                    won = columns[ 4 ].isEmpty();
                    break;
                case 6:
                    won = columns[ 5 ].isEmpty();
                    break;
                default: {
                    Pile foundation = columns[ 0 ];
                    int total = 0;
                    for ( int k = 0; k < foundation.stackCount; k++ ) {
                        total += foundation.stacks[ k ].cardCount;
                    }
                    won = total == 52;
                    break;
                }
            }
        }
        if ( won ) {
            gameEnded = true;
            GameEngine.clearSavedGame();
            GameEngine.winCounts[ gameType ]++;
            // A best time of 0 means none recorded, so the first win always sets it; later wins
            // replace it only with a smaller elapsedTime.
            if ( GameEngine.bestTimes[ gameType ] == 0 || elapsedTime < GameEngine.bestTimes[ gameType ] ) {
                GameEngine.bestTimes[ gameType ] = elapsedTime;
            }
            GameEngine.playSound( GameEngine.getTheme().winSound );
            GameEngine.setState( 6 );
            return;
        }
        // no move left
        if ( pendingCount == 0 ) {
            // pendingCount still holds the last search's result, so the game is lost when that
            // search found no move at all.
            gameEnded = true;
            GameEngine.clearSavedGame();
            GameEngine.playSound( GameEngine.getTheme().loseSound );
            GameEngine.setState( 5 );
            return;
        }

        switch ( autoFinishState ) {
            case 0: {
                // offer to finish when only ordered cards remain
                boolean canFinish = false;
                // The offer needs empty stock, waste and reserve slots where they exist, a variant
                // outside types 1, 3, 5, 6, 7, 8 and 9, every non-empty tableau stack in a
                // descending run, and the same for any stack in slot 7.
                finishCheck: {
                    if ( columns[ 2 ] != null && !columns[ 2 ].isEmpty() ) {
                        break finishCheck;
                    }
                    if ( columns[ 1 ] != null && !columns[ 1 ].isEmpty() ) {
                        break finishCheck;
                    }
                    if ( columns[ 3 ] != null && !columns[ 3 ].isEmpty() ) {
                        break finishCheck;
                    }
                    if ( gameType == 3 || gameType == 1 || gameType == 6 || gameType == 9 || gameType == 7
                            || gameType == 5 || gameType == 8 ) {
                        break finishCheck;
                    }
                    Pile tableau = columns[ 4 ];
                    int checks = 0;
                    switch ( gameType ) {
                        case 0:
                        case 2:
                        case 4:
                        case 10:
                        case 11:
                            // 64 is the 0x40 bit, which turns on the isDescendingRun check below.
                            checks = 64;
                            break;
                        default:
                            break;
                    }
                    for ( int k = 0; k < tableau.stackCount; k++ ) {
                        CardPile stack = tableau.stacks[ k ];
                        if ( stack.cardCount != 0 ) {
                            if ( ( checks & 0x2000 ) != 0 && !stack.isFullSuit( true ) ) {
                                break finishCheck;
                            }
                            if ( ( checks & 0x40 ) != 0 && !stack.isDescendingRun() ) {
                                break finishCheck;
                            }
                        }
                    }
                    Pile extra = columns[ 7 ];
                    if ( extra != null ) {
                        for ( int k = 0; k < extra.stackCount; k++ ) {
                            CardPile stack = extra.stacks[ k ];
                            if ( stack.cardCount != 0 && !stack.isDescendingRun() ) {
                                break finishCheck;
                            }
                        }
                    }
                    canFinish = true;
                }
                if ( canFinish ) {
                    GameEngine.setState( 10 );
                    return;
                }
                break;
            }
            case 1:
                // Accepted auto-finish replays the latest hint on every still tick, so the game
                // plays itself until the win or loss checks above end it.
                replayPending();
                return;
            default:
                break;
        }

        // -------------------- Undo ------------------------------------------------------
        if ( GameEngine.isKeyPressed( 131072 ) || GameEngine.isLeftSoftTapped() || GameEngine.isLeftSoftHeld() ) {
            // Key 131072 or a tap or hold on the left soft button undoes; the key is cleared so
            // one press undoes one entry.
            GameEngine.clearKey( 131072 );
            undoLastMove();
            return;
        }

        // -------------------- Hint ------------------------------------------------------
        if ( GameEngine.isKeyPressed( 128 ) || GameEngine.isCenterTapped() ) {
            // Key 128 or a centre tap plays the moves found by the last hint search.
            GameEngine.clearKey( 128 );
            replayPending();
            return;
        }

        // -------------------- Taps on the piles ----------------------------------------
        boolean hit = true;
        // hit starts true and drops to false only for a fresh press inside the play area above the
        // 32-pixel bar; a pile that accepts the tap sets it back, and a press on nothing releases
        // held cards below.
        if ( GameEngine.isJustPressedIn( 0, 0, GameEngine.SCRW, GameEngine.SCRH - 32 ) ) {
            hit = false;
        }
        for ( int col = 0; col < 8; col++ ) {
            Pile pile = columns[ col ];
            if ( pile == null ) {
                continue;
            }
            // Pyramid taps are matched against each uncovered card's 28 x 43 rectangle at its
            // current pixel position (curX >> 8); the hit card becomes the cursor target and
            // tryAutoMove runs at once.
            if ( col == 5 ) {
                PyramidPile pyramid = (PyramidPile) pile;
                boolean picked = false;
                scan: for ( int row = 0; row < pyramid.stackCount; row++ ) {
                    for ( int k = 0; k < row + 1; k++ ) {
                        Card card = pyramid.stacks[ row ].findByOrder( k );
                        if ( card != null && ( row == pyramid.stackCount - 1
                                || pyramid.stacks[ row + 1 ].findByOrder( k + 1 ) == null
                                && pyramid.stacks[ row + 1 ].findByOrder( k ) == null )
                                && GameEngine.isJustPressedIn( card.curX >> 8, card.curY >> 8, 28, 43 ) ) {
                            pyramid.game.cursorColumn = 5;
                            pyramid.game.cursorRow = row;
                            pyramid.game.cursorDepth = k;
                            pyramid.game.jumpCursorTo( 5, row, k );
                            pyramid.tryAutoMove();
                            picked = true;
                            break scan;
                        }
                    }
                }
                if ( picked ) {
                    return;
                }
                continue;
            }
            if ( pile.isPressed() || pile.isLongPressed() ) {
                int stackHit;
                // Hit boxes start 3 pixels left of and above each stack and are 34 wide and
                // spanHeight + 6 tall; a pile of type 1 always resolves to stack 0.
                if ( pile.type != 1 ) {
                    stackHit = -1;
                    for ( int k = 0; k < pile.stackCount; k++ ) {
                        CardPile stack = pile.stacks[ k ];
                        int height = stack.spanHeight() + 3 + 3;
                        int left = stack.x - 3;
                        int top = stack.y - 3;
                        if ( GameEngine.pointerX > left && GameEngine.pointerX < left + 34
                                && GameEngine.pointerY > top && GameEngine.pointerY < top + height ) {
                            stackHit = k;
                            break;
                        }
                    }
                } else {
                    stackHit = 0;
                }
                // foundations with one stack per suit only take the matching suit
                if ( col == 0 ) {
                    // With four foundation stacks a held card may only target the stack whose
                    // index equals its suit, e.g. suit 2 only stack 2.
                    if ( selection.isNonEmpty() && pile.stackCount == 4 && stackHit != selection.cards[ 0 ].suit ) {
                        stackHit = -1;
                    }
                }
                if ( stackHit != -1 ) {
                    boolean selectable;
                    if ( col == -1 ) {
                        selectable = false;
                    } else {
                        Pile candidate = pile.game.columns[ col ];
                        if ( candidate == null ) {
                            selectable = false;
                        } else if ( pile.game.selection.isNonEmpty() ) {
                            // Tapping the held cards' origin moves the cursor back there; any
                            // other stack must pass chooseDropStack, and with nothing held a
                            // closed pile or an empty stack that cannot refill is refused.
                            Card held = pile.game.selection.cards[ 0 ];
                            if ( held.fromPile == col && held.fromSlot == stackHit ) {
                                pile.game.cursorColumn = held.fromPile;
                                pile.game.cursorRow = held.fromSlot;
                                selectable = true;
                            } else if ( !candidate.chooseDropStack( stackHit ) ) {
                                selectable = false;
                            } else {
                                pile.game.cursorColumn = col;
                                pile.game.cursorRow = stackHit;
                                selectable = true;
                            }
                        } else if ( candidate.closed ) {
                            selectable = false;
                        } else if ( !candidate.stacks[ stackHit ].isNonEmpty() && !candidate.canRefill() ) {
                            selectable = false;
                        } else {
                            pile.game.cursorColumn = col;
                            pile.game.cursorRow = stackHit;
                            selectable = true;
                        }
                    }
                    if ( selectable ) {
                        // The sprite jumps only when nothing is held; the first pile that resolves
                        // a stack ends the scan whether or not it was selectable.
                        if ( !selection.isNonEmpty() ) {
                            jumpCursorTo( cursorColumn, cursorRow, cursorDepth );
                        }
                        hit = true;
                    }
                    break;
                }
            }
        }

        // Read after the scan, so this is the pile the tap just moved the cursor to, if any.
        Pile current = columns[ cursorColumn ];
        if ( !hit ) {
            if ( selection.isNonEmpty() ) {
                releaseSelection( false );
            }
            return;
        }
        // A double tap needs the same pile and stack as the previous tap, at most 1200 units of
        // elapsedTime apart, and exactly one held card.
        if ( current.isPressed() ) {
            // a second tap on the same stack sends the card to a free place
            if ( lastTapTime != -1 && cursorColumn == lastTapColumn && cursorRow == lastTapRow
                    && elapsedTime - lastTapTime <= 1200 && selection.cardCount == 1 ) {
                boolean autoMoved = false;
                doubleTap: {
                    if ( selection.cardCount != 1 ) {
                        break doubleTap;
                    }
                    Card held = selection.last();
                    if ( held.fromPile != cursorColumn || held.fromSlot != cursorRow ) {
                        break doubleTap;
                    }
                    // Cards already on a foundation, and Pyramid, Peaks, Golf and Eliminator
                    // games, are left to the normal tap handling.
                    if ( held.fromPile == 0 ) {
                        break doubleTap;
                    }
                    if ( gameType == 1 || gameType == 6 || gameType == 3 || gameType == 9 ) {
                        break doubleTap;
                    }
                    int dest;
                    // Destinations are tried in order: foundations (the card's suit stack when
                    // there are four), slot 4, slot 7, slot 6; canMoveTo leaves the accepting
                    // stack in lastFoundIndex.
                    if ( canMoveTo( 0, columns[ 0 ].stackCount == 4 ? selection.last().suit : -1, 0 ) ) {
                        dest = 0;
                    } else if ( canMoveTo( 4, -1, 0 ) ) {
                        dest = 4;
                    } else if ( canMoveTo( 7, -1, 0 ) ) {
                        dest = 7;
                    } else {
                        if ( !canMoveTo( 6, -1, 0 ) ) {
                            break doubleTap;
                        }
                        dest = 6;
                    }
                    int destStack = lastFoundIndex;
                    selection.layout( animator.curX, animator.curY );
                    // The destination is packed as pile << 16 | stack, e.g. slot 0 stack 2 is
                    // 0x00002 and slot 4 stack 3 is 0x40003; undo case 3 splits it again with >>
                    // 16 and & 0xffff.
                    pushCardMoveUndo( 3, dest << 16 | destStack, held.fromPile, held.fromSlot );
                    columns[ held.fromPile ].stacks[ held.fromSlot ].remove( held );
                    columns[ dest ].stacks[ destStack ].push( held );
                    CardPile origin = columns[ held.fromPile ].stacks[ held.fromSlot ];
                    // If the move uncovered a state-0 card, a type 16 entry flips it up and bit 16
                    // of the entry's arg2 records the flip so undo can turn it back.
                    if ( origin.cardCount > 0 && origin.last().state == 0 ) {
                        Frame undo = lastUndo();
                        queueMoveThree( 16, undo.arg2, undo.arg3 );
                        undo.arg2 |= 0x10000;
                    }
                    // Canfield: refill an emptied tableau stack from the reserve
                    if ( gameType == 7 && cursorColumn == 4 && origin.cardCount == 0
                            && columns[ 3 ].stacks[ 0 ].cardCount > 0 ) {
                        // In Canfield an emptied tableau stack is refilled at once from the
                        // reserve top and bit 17 of arg2 records it, e.g. 0x20004 for slot 4; the
                        // refill needs an empty origin, so it never coincides with the flip above.
                        Card reserveCard = columns[ 3 ].stacks[ 0 ].pop();
                        columns[ 4 ].stacks[ cursorRow ].push( reserveCard );
                        reserveCard.fromPile = 4;
                        reserveCard.fromSlot = cursorRow;
                        reserveCard.placed = true;
                        Frame undo = lastUndo();
                        undo.arg2 |= 0x20000;
                    }
                    // The card's origin becomes its new place, so a later tap or undo treats it as
                    // coming from there.
                    held.fromPile = dest;
                    held.fromSlot = destStack;
                    held.placed = true;
                    // The cursor moves to the next stack of the same pile that findStack returns;
                    // without one, tableau taps try slots 7, 3, 6, 2, 1 and 0 in that order, the
                    // waste tries the stock and otherwise queues a type 11 move, and slot 7 only
                    // refreshes.
                    follow: {
                        int next;
                        if ( ( next = columns[ cursorColumn ].findStack( cursorRow, false ) ) != -1 ) {
                            cursorRow = next;
                            jumpCursorTo( cursorColumn, cursorRow, cursorDepth );
                        } else if ( cursorColumn == 4 ) {
                            Pile tableau = columns[ 4 ];
                            if ( columns[ 7 ] != null && tableau.moveToPile( 7, -1, false ) ) {
                                break follow;
                            }
                            if ( columns[ 3 ] != null && tableau.moveToPile( 3, -1, false ) ) {
                                break follow;
                            }
                            if ( columns[ 6 ] != null && tableau.moveToPile( 6, -1, false ) ) {
                                break follow;
                            }
                            if ( !tableau.moveToPile( 2, -1, false ) && !tableau.tryMoveTo( 1 ) ) {
                                tableau.tryMoveTo( 0 );
                            }
                        } else if ( cursorColumn == 1 ) {
                            if ( !columns[ 1 ].tryMoveTo( 2 ) ) {
                                queueMoveOne( 11 );
                            }
                        } else if ( cursorColumn == 7 ) {
                            columns[ cursorColumn ].refresh();
                        }
                    }
                    // A hint search is requested, and the cleared tap time below makes a third tap
                    // start afresh instead of chaining.
                    markDirty();
                    GameEngine.playSound( 0 );
                    autoMoved = true;
                }
                if ( autoMoved ) {
                    lastTapTime = -1;
                    return;
                }
            }
            // A tap that did not auto-move becomes the reference for the next double tap.
            lastTapTime = elapsedTime;
            lastTapColumn = cursorColumn;
            lastTapRow = cursorRow;
            if ( hasSelection() ) {
                Card held = selection.first();
                // Tapping a stack other than the origin drops the held cards there; if commitDrop
                // refuses, queued steps move the cursor back to the origin and lay the cards out
                // there.
                if ( held.fromPile != cursorColumn || held.fromSlot != cursorRow ) {
                    if ( !current.commitDrop( false, false ) ) {
                        queueMoveTwo( 7, 18 );
                        queueMoveThree( 0, held.fromPile, held.fromSlot );
                        releaseSelection( false );
                        queueMoveTwo( 7, 18 );
                    }
                    return;
                }
                // Tapping the origin tableau stack again first gives pickCard a chance; only if it
                // returns false are the held cards put back.
                if ( held.fromPile == 4 && columns[ 4 ].pickCard() ) {
                    return;
                }
                releaseSelection( false );
            } else {
                // With nothing held, the tap lets the pile act on the stack under the cursor.
                current.tryAutoMove();
            }
            return;
        }
        // Long presses are handled only after the tap cases, and only on the pile under the
        // cursor.
        if ( current.isLongPressed() ) {
            current.onLongPress();
        }
    }



    // ================================================================================================
    // undoLastMove -- Reverse the most recent entry of the undo stack.
    // ================================================================================================
    private void undoLastMove() {
        // An empty stack does nothing. Held cards are put back first, then the entry becomes
        // queued moves or direct card transfers, and every undo ends with a hint search request
        // and a speed 18 entry.
        if ( undoCount <= 0 ) {
            return;
        }
        Frame undo = undoStack[ --undoCount ];
        queueMoveTwo( 7, 18 );
        if ( selection.isNonEmpty() ) {
            Card held = selection.cards[ 0 ];
            queueMoveThree( 0, held.fromPile, held.fromSlot );
            queueMoveOne( 3 );
        }
        switch ( undo.type ) {
            // Calls animateMove with its flag true while the cursor temporarily sits on the
            // recorded pile and stack (arg4, arg5), then restores it; if the current pile is then
            // empty, a type 11 move is queued.
            case 0: {
                int savedColumn = cursorColumn;
                int savedRow = cursorRow;
                cursorColumn = undo.arg4;
                cursorRow = undo.arg5;
                columns[ cursorColumn ].animateMove( undo.arg1, undo.arg2, undo.arg3, true );
                cursorColumn = savedColumn;
                cursorRow = savedRow;
                if ( columns[ cursorColumn ].isEmpty() ) {
                    queueMoveOne( 11 );
                }
                break;
            }
            // Entries of type 1, pushed by pushRedealUndo, are reversed by a queued type 6 entry,
            // described in applyFrame.
            case 1:
                queueMoveOne( 6 );
                break;
            // Bit 16 of arg2 marks a card turned up by the move, which goes back to state 0 before
            // arg1 cards are picked from arg4, arg5 and dropped on arg2, arg3 with commitDrop's
            // first flag true.
            case 2: {
                clearPickedCards();
                boolean flipped = undo.arg2 >> 16 == 1;
                undo.arg2 &= 0xffff;
                if ( flipped ) {
                    columns[ undo.arg2 ].stacks[ undo.arg3 ].last().state = 0;
                }
                queueMoveThree( 0, undo.arg4, undo.arg5 );
                for ( int k = 0; k < undo.arg1; k++ ) {
                    queueMoveTwo( 2, 1 );
                }
                queueMoveThree( 0, undo.arg2, undo.arg3 );
                queueMoveTwo( 5, 1 );
                break;
            }
            case 3: {
                // put back a card taken from the Canfield reserve
                boolean reserveMoved = undo.arg2 >> 17 == 1;
                if ( reserveMoved ) {
                    Card card = columns[ 4 ].stacks[ undo.arg3 ].pop();
                    columns[ 3 ].stacks[ 0 ].push( card );
                    card.fromPile = 3;
                    card.fromSlot = 0;
                }
                boolean flipped = ( undo.arg2 >> 16 & 1 ) == 1;
                undo.arg2 &= 0xffff;
                if ( flipped ) {
                    columns[ undo.arg2 ].stacks[ undo.arg3 ].last().state = 0;
                }
                // Mode 2 makes advanceAnimation stop each tick until the moved cards have stopped.
                animator.mode = 2;
                Card moved = columns[ undo.arg1 >> 16 ].stacks[ undo.arg1 & 0xffff ].pop();
                columns[ undo.arg2 ].stacks[ undo.arg3 ].push( moved );
                moved.fromPile = undo.arg2;
                moved.fromSlot = undo.arg3;
                // An arg4 other than -1 means two cards came off the same destination stack; the
                // second goes back to arg4, arg5.
                if ( undo.arg4 != -1 ) {
                    Card second = columns[ undo.arg1 >> 16 ].stacks[ undo.arg1 & 0xffff ].pop();
                    columns[ undo.arg4 ].stacks[ undo.arg5 ].push( second );
                    second.fromPile = undo.arg4;
                    second.fromSlot = undo.arg5;
                }
                clearPickedCards();
                if ( columns[ 5 ] != null ) {
                    PyramidPile pyramid = (PyramidPile) columns[ 5 ];
                    // In a peaks layout, face-up cards that are covered again after the restore go
                    // back to state 0, using the same covered test as the hint search.
                    if ( pyramid.peaksLayout ) {
                        // cards covered again turn face down
                        for ( int row = 0; row < pyramid.stackCount; row++ ) {
                            int rowLength = row + 1;
                            for ( int k = 0; k < rowLength; k++ ) {
                                Card card = pyramid.stacks[ row ].findByOrder( k );
                                if ( card != null && card.state == 1 && row != pyramid.stackCount - 1
                                        && ( pyramid.stacks[ row + 1 ].findByOrder( k + 1 ) != null
                                        || pyramid.stacks[ row + 1 ].findByOrder( k ) != null ) ) {
                                    card.state = 0;
                                }
                            }
                        }
                    }
                    // If the cursor is on the pyramid it moves down onto a restored card,
                    // preferring order depth over depth + 1; the break leaves the switch.
                    if ( cursorColumn == 5 ) {
                        // move the cursor down onto a restored card
                        int row = pyramid.game.cursorRow;
                        int depth = pyramid.game.cursorDepth;
                        if ( row != pyramid.stackCount - 1 ) {
                            if ( pyramid.stacks[ row + 1 ].findByOrder( depth ) != null ) {
                                pyramid.game.cursorRow = row + 1;
                                pyramid.game.cursorDepth = depth;
                                break;
                            }
                            if ( pyramid.stacks[ row + 1 ].findByOrder( depth + 1 ) != null ) {
                                pyramid.game.cursorRow = row + 1;
                                pyramid.game.cursorDepth = depth + 1;
                            }
                        }
                    }
                }
                break;
            }
            // Reverses a deal of count cards: tableau stacks count - 1 down to 0 each send a card
            // back through moveCardTo with slot 2, the cursor set on each stack in turn and
            // restored afterwards.
            case 4: {
                Pile tableau = columns[ 4 ];
                int count = undo.arg1;
                GameEngine.playSound( 1 );
                int savedColumn = tableau.game.cursorColumn;
                int savedRow = tableau.game.cursorRow;
                for ( int k = count - 1; k >= 0; k-- ) {
                    tableau.game.cursorColumn = 4;
                    tableau.game.cursorRow = k;
                    tableau.moveCardTo( 2, 0, true );
                }
                tableau.game.cursorColumn = savedColumn;
                tableau.game.cursorRow = savedRow;
                tableau.game.needsRedraw = true;
                break;
            }
            // Returns the top card of tableau stack arg3 to the reserve directly, then queues
            // picking arg1 cards from arg4, arg5 and dropping them on arg2, arg3.
            case 5: {
                Card card = columns[ 4 ].stacks[ undo.arg3 ].pop();
                columns[ 3 ].stacks[ 0 ].push( card );
                card.fromPile = 3;
                card.fromSlot = 0;
                queueMoveThree( 0, undo.arg4, undo.arg5 );
                queueMoveTwo( 2, undo.arg1 );
                queueMoveThree( 0, undo.arg2, undo.arg3 );
                queueMoveTwo( 5, 1 );
                break;
            }
            default:
                break;
        }
        needsRedraw = true;
        queueMoveTwo( 7, 18 );
    }



    /** Draw one layer of every pile. */
    private void drawPileLayer( int layer ) {
        // Null slots are skipped; paint calls this with layer 0 before the tutorial highlights and
        // with layer 1 after them.
        for ( int i = 0; i < 8; i++ ) {
            Pile pile = columns[ i ];
            if ( pile != null ) {
                pile.drawLayer( layer );
            }
        }
    }



    // ================================================================================================
    // renderTable -- Draw the static background ( felt, game name, empty piles, buttons )
    // into the cached table image.
    // ================================================================================================
    final void renderTable() {
        // GameEngine.graphics is swapped for the image's Graphics so every engine draw call below
        // lands in the cached image; it is put back at the end.
        Graphics saved = GameEngine.graphics;
        GameEngine.graphics = tableImage.getGraphics();
        // Sprite 5 fills the background before anything else is drawn over it.
        GameEngine.sprites[ 5 ].draw();
        CharUtil.resetGraphics( GameEngine.graphics );
        GameEngine.selectFont( 0, fontColorByTheme[ GameEngine.currentTheme ] );
        // variantNames is stored in reverse, so index 11 - gameType picks the name, e.g. gameType
        // 0 gives index 11, KLONDIKE; it is centred horizontally, one font height plus 4 pixels
        // above the bottom edge.
        GameEngine.drawText( variantNames[ 11 - gameType ], GameEngine.SCRW >> 1,
                GameEngine.SCRH - GameEngine.fontHeight - 4, 64 );
        // The saved Graphics state is reset, but drawing still goes into the image until
        // GameEngine.graphics is restored at the end.
        CharUtil.resetGraphics( saved );
        for ( int i = 0; i < 8; i++ ) {
            Pile pile = columns[ i ];
            if ( pile != null ) {
                pile.drawSlots();
            }
        }
        // Outside tutorials a 48 x 16 panel goes at 5,5, and scored Klondike adds another in the
        // top-right corner.
        if ( !hasMessages() ) {
            GameEngine.drawPanel( 5, 5, 48, 16, 0, 6 );
            if ( gameType == 0 && drawMode == 2 ) {
                GameEngine.drawPanel( GameEngine.SCRW - 48, 0, 48, 16, 0, 6 );
            }
        }
        GameEngine.graphics = saved;
    }



    // ================================================================================================
    // paint -- Render the playfield. Draw order:
    //   1. Card layers ( 2 = selected, 1 = moving or picked, 0 = still )
    //   2. Cached table background
    //   3. Stock slot marker
    //   4. Bottom layer of all piles
    //   5. Tutorial highlights ( cyan rectangles and arrows )
    //   6. Top layer of all piles
    //   7. Dragged cards, time, score and tutorial text
    // ================================================================================================
    final void paint() {
        // Before the first update (drawPhase 0) only held cards get layer 2; afterwards held cards
        // get 2, moving and state-2 cards get 1, and all others 0.
        for ( int i = 0; i < deck.cardCount; i++ ) {
            Card card = deck.cards[ i ];
            if ( drawPhase != 0 || card.selected ) {
                if ( card.selected ) {
                    card.layer = 2;
                    continue;
                }
                if ( card.isAnimating() || card.state == 2 ) {
                    card.layer = 1;
                    continue;
                }
            }
            card.layer = 0;
        }

        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the cached background covers the screen
        // from 0,0.
        GameEngine.graphics.drawImage( tableImage, 0, 0, 20 );

        // -- Stock slot: drawn when the stock is empty or its bottom card is not resting in place --
        if ( columns[ 2 ] != null ) {
            // The slot marker shows when the stock is empty or its bottom card is held, away from
            // the pile position (x << 8 in fixed point), or in a state other than 0 or 1.
            DeckRule stockPile = (DeckRule) columns[ 2 ];
            boolean drawSlot = stockPile.stacks[ 0 ].cardCount == 0;
            if ( !drawSlot ) {
                Card bottom = stockPile.stacks[ 0 ].cards[ 0 ];
                drawSlot = bottom.selected || bottom.curX != stockPile.x << 8 || bottom.curY != stockPile.y << 8
                        || bottom.state != 1 && bottom.state != 0;
            }
            if ( drawSlot ) {
                // The choice between the two markers depends on whether maxRedeals (-1 means no
                // limit) has been used up, with extra conditions on the bottom card in Pyramid.
                if ( stockPile.maxRedeals != -1 && stockPile.redealsUsed >= stockPile.maxRedeals
                        && ( stockPile.game.gameType != 1 || stockPile.stacks[ 0 ].cardCount == 0
                        || stockPile.stacks[ 0 ].cards[ 0 ].selected
                        || stockPile.stacks[ 0 ].cards[ 0 ].curX == stockPile.x << 8
                        || stockPile.stacks[ 0 ].cards[ 0 ].curY == stockPile.y << 8 ) ) {
                    // no redeals remaining
                    GameEngine.drawFoundationSlot( stockPile.x, stockPile.y );
                    GameEngine.drawCardBack( stockPile.x, stockPile.y );
                } else {
                    GameEngine.drawTableauSlot( stockPile.x, stockPile.y );
                }
            }
        }

        drawPileLayer( 0 );

        // -------------------- Tutorial highlights ( cyan rectangles ) ---------------------
        if ( messageIndex < messageCount ) {
            // Highlights are drawn only while the current message is in state 0, between layers 0
            // and 1, so top-layer cards cover them.
            AnimationPlayer msg = messages[ messageIndex ];
            if ( msg.state == 0 ) {
                for ( int i = 0; i < msg.arrowCount; i++ ) {
                    Frame highlight = msg.arrowFrames[ i ];
                    int rows = 1;
                    CardPile targetPile = null;
                    Card cardSprite;

                    // Type 8 frames point at a pyramid card (row arg1, order arg2) and the
                    // foundation; other frames name a source stack (arg1, arg2), a count of cards
                    // from its top (arg3) and a target stack (arg4, arg5, or -1 for none).
                    if ( highlight.type == 8 ) {
                        // single pyramid card played onto the foundation
                        cardSprite = msg.table.columns[ 5 ].stacks[ highlight.arg1 ].findByOrder( highlight.arg2 );
                        targetPile = msg.table.columns[ 0 ].stacks[ 0 ];
                    } else {
                        if ( highlight.arg4 != -1 ) {
                            targetPile = msg.table.columns[ highlight.arg4 ].stacks[ highlight.arg5 ];
                        }
                        rows = highlight.arg3;
                        CardPile sourcePile = msg.table.columns[ highlight.arg1 ].stacks[ highlight.arg2 ];
                        cardSprite = sourcePile.cards[ sourcePile.cardCount - rows ];
                    }

                    int spriteX = cardSprite.curX >> 8;
                    int spriteY = cardSprite.curY >> 8;

                    // Rectangle around the highlighted cards
                    int rectH = ( rows - 1 ) * 18 + 43;
                    // The box is one card tall plus 18 pixels per extra card, e.g. 3 cards give 2
                    // * 18 + 43 = 79, and two rectangles one pixel apart draw a double frame.
                    GameEngine.graphics.setColor( 0, 255, 255 );
                    GameEngine.graphics.drawRect( spriteX - 2, spriteY - 1, 31, rectH + 2 );
                    GameEngine.graphics.drawRect( spriteX - 1, spriteY, 31, rectH + 2 );

                    // Arrow from the cards to their destination
                    if ( targetPile != null ) {
                        // The arrow starts at the bottom centre of the highlighted cards, drops 10
                        // pixels, then runs sideways first when the end is not lower, otherwise
                        // down first; it ends 10 pixels below the target top card, or 31 below an
                        // empty target, with a short rise and an icon.
                        int arrowX = spriteX + 14;
                        int arrowY = spriteY + ( rows - 1 ) * 18 + 43;

                        int destX, destY;
                        if ( targetPile.isNonEmpty() ) {
                            Card topCard = targetPile.last();
                            destX = ( topCard.curX >> 8 ) + 14;
                            destY = ( topCard.curY >> 8 ) + 43;
                        } else {
                            // Empty pile -- dest is at the pile's position
                            destX = targetPile.x + 14;
                            destY = targetPile.y + 21;
                        }
                        destY += 10;

                        GameEngine.graphics.drawLine( arrowX, arrowY, arrowX, arrowY + 10 );
                        arrowY += 10;
                        if ( arrowY >= destY ) {
                            GameEngine.graphics.drawLine( arrowX, arrowY, destX, arrowY );
                            GameEngine.graphics.drawLine( destX, arrowY, destX, destY );
                        } else {
                            GameEngine.graphics.drawLine( arrowX, arrowY, arrowX, destY );
                            GameEngine.graphics.drawLine( arrowX, destY, destX, destY );
                        }

                        GameEngine.graphics.drawLine( destX, destY, destX, destY - 10 );
                        GameEngine.drawSmallIcon( destX - 4, destY - 10 );
                    }
                }
            }
        }

        drawPileLayer( 1 );

        if ( drawPhase == 1 ) {
            // Dragged cards are drawn unless a tutorial highlight is showing, the game is Golf,
            // the game screen is not active or the cursor has not been placed yet
            if ( ( messageIndex >= messageCount || messages[ messageIndex ].arrowCount <= 0
                    || messages[ messageIndex ].state != 0 ) && gameType != 3 && GameEngine.state == 4
                    && animator.mode != 3 ) {
                // The top held card is drawn 6,10 pixels from the cursor (1536 and 2560 are 6 and
                // 10 shifted left 8 bits), with one card back 2 pixels further in when more than
                // one card is held, between two drawRange calls on the cursor sprite.
                if ( selection.cardCount > 0 ) {
                    animator.drawRange( 1, 1, false );
                    Card card = selection.last();
                    // card back beneath when more than one card is held
                    if ( selection.cardCount > 1 ) {
                        GameEngine.drawCard( 0, 0, ( animator.curX >> 8 ) + 6 + 2, ( animator.curY >> 8 ) + 10 + 2 );
                    }
                    int cardX = animator.curX + 1536;
                    int cardY = animator.curY + 2560;
                    GameEngine.drawCard( card.rank, card.suit, cardX >> 8, cardY >> 8 );
                    animator.drawRange( 0, 0, false );
                } else if ( gameType != 1 && gameType != 6 && animating ) {
                    animator.draw();
                }
            }

            if ( !hasMessages() ) {
                GameEngine.drawTimer( elapsedTime );
            }

            // -------------------- Score display ( Klondike drawMode 2 ) ----------------------
            if ( gameType == 0 && drawMode == 2 ) {
                Pile foundationPile = columns[ 0 ];
                // Score is -50 plus 5 per foundation card, e.g. 12 cards show 10 and all 52 show
                // 210.
                int score = -50;
                for ( int stackIndex = 0; stackIndex < foundationPile.stackCount; stackIndex++ ) {
                    score += foundationPile.stacks[ stackIndex ].cardCount * 5;
                }
                GameEngine.drawScore( score );
            }

            // -------------------- Tutorial message box -------------------------------------
            if ( messageIndex < messageCount ) {
                AnimationPlayer msg = messages[ messageIndex ];

                // The text box is drawn while the message is in state 0 or has no frames,
                // otherwise only a soft button; drawing exceptions are swallowed, so paint always
                // returns normally.
                try {
                    if ( msg.state == 0 || msg.frameCount == 0 ) {
                        GameEngine.drawTextBox( msg.textId, msg.titleId,
                                0, 3, 1, true );
                        return;
                    }
                    GameEngine.drawSoftButton( 1, 149, 0, 3 );
                    return;
                } catch ( Exception e ) {
                    return;
                }
            }
        }
    }



    // ================================================================================================
    // hasSelection -- Return true if the player is currently dragging any cards ( selection non-empty ).
    // ================================================================================================
    final boolean hasSelection() {
        return selection.isNonEmpty();
    }



    // ================================================================================================
    // selectCard -- Pick up a single card. Pushes it into the selection pile,
    // flags it as selected and switches the cursor animation ( setAnimation(1) ).
    // ================================================================================================
    final void selectCard( Card card ) {
        selection.push( card );
        card.selected = true;
        animator.setAnimation( 1 );
    }


    // ================================================================================================
    // releaseSelection -- If moved, lay the selection out at the cursor;
    // otherwise queue putting it back.
    // ================================================================================================
    final void releaseSelection( boolean moved ) {
        // true lays the held cards out at the cursor at once; false queues speed 18, a type 3
        // layout at the cursor and speed 18 again, so the layout plays through the move queue
        // after earlier entries.
        if ( moved ) {
            selection.layout( animator.curX, animator.curY );
            return;
        }
        queueMoveTwo( 7, 18 );
        queueMoveOne( 3 );
        queueMoveTwo( 7, 18 );
    }




    // ============ Move queue ( played out by update ) ===============



    /** Queue a single move entry ( simplest form ). */
    final void queueMoveOne( int type ) {
        // Unused arguments are filled with -1, which the applyFrame cases that test an argument
        // with == 1 read as false.
        addMove( type, -1, -1, -1, -1 );
    }



    /** Queue a two-parameter entry ( e.g. type + one int ). */
    final void queueMoveTwo( int type, int arg1 ) {
        addMove( type, arg1, -1, -1, -1 );
    }

    /** Queue a three-parameter entry ( e.g. type + two ints ). */
    final void queueMoveThree( int type, int arg1, int arg2 ) {
        addMove( type, arg1, arg2, -1, -1 );
    }

    /** Queue a pyramid card selection ( type 1 on pile 5 ). */
    final void queuePyramidCursor( int unusedType, int unusedPile, int row, int depth ) {
        // Unlike queuePendingPyramidCursor this uses type 1, which also jumps the sprite; both
        // ignore their first two parameters.
        addMove( 1, 5, row, depth, -1 );
    }


    /** Append an entry to the MAIN move queue. */
    private void addMove( int type, int a1, int a2, int a3, int a4 ) {
        // The tail only grows until update or replayPending resets it, and progress starts at 0 so
        // a type 10 wait counts from this point.
        Frame frame = moveQueue[ moveQueueTail ];
        frame.type = type;
        frame.arg1 = a1;
        frame.arg2 = a2;
        frame.arg3 = a3;
        frame.arg4 = a4;
        frame.progress = 0;
        moveQueueTail++;
    }

    // ============ Pending queue ( moves found by the hint search ) ============

    /** Queue a type 15 entry ( select at cursor ). */
    final void queuePendingSelect( int unusedType ) {
        // When replayed, type 15 runs tryAutoMove on the pile under the cursor.
        queueEntry( 15, -1, -1, -1, -1 );
    }

    /** Queue a two-parameter entry. */
    final void queueStep( int type, int arg1 ) {
        queueEntry( type, arg1, -1, -1, -1 );
    }

    /** Queue a three-parameter entry. */
    final void queuePendingThree( int type, int a1, int a2 ) {
        queueEntry( type, a1, a2, -1, -1 );
    }

    /** Queue a cursor move onto a pyramid card ( type 0 on pile 5 ). */
    final void queuePendingPyramidCursor( int unusedType, int unusedPile, int row, int depth ) {
        // Type 0 only sets the cursor, and update then slides the sprite there.
        queueEntry( 0, 5, row, depth, -1 );
    }

    /** Append an entry to the pending queue. */
    final void queueEntry( int type, int arg1, int arg2, int arg3, int arg4 ) {
        // pendingCount is set back to 0 at the start of each hint search and by replayPending.
        Frame frame = pendingQueue[ pendingCount ];
        frame.type = type;
        frame.arg1 = arg1;
        frame.arg2 = arg2;
        frame.arg3 = arg3;
        frame.arg4 = arg4;
        frame.progress = 0;
        pendingCount++;
    }

    // ============ UNDO STACK methods ============

    /** Push an undo entry of type 1. */
    final void pushRedealUndo( int unusedType ) {
        pushUndo( 1, -1, -1, -1, -1, -1 );
    }

    /** Push an undo entry of type 4 with a card count. */
    final void pushDealUndo( int unusedType, int count ) {
        // Type 4 entries are reversed by sending count tableau cards back through moveCardTo with
        // slot 2.
        pushUndo( 4, count, -1, -1, -1, -1 );
    }

    /** Push an undo entry of type 3. */
    final void pushCardMoveUndo( int unusedType, int a1, int a2, int a3 ) {
        // Type 3 entries carry the packed destination in a1 and the origin pile and stack in a2
        // and a3; flip and reserve flags are ORed into arg2 afterwards through lastUndo.
        pushUndo( 3, a1, a2, a3, -1, -1 );
    }

    /** Push an undo entry; the oldest entry is dropped when the stack is full. */
    final void pushUndo( int type, int a1, int a2, int a3, int a4, int a5 ) {
        // When full, entries shift down one place and the oldest is dropped; the last slot then
        // gets a new Frame because after the shift slots 126 and 127 hold the same object.
        if ( undoCount == 128 ) {
            // Shift all entries down to make room at the top
            for ( int i = 0; i < undoCount - 1; i++ ) {
                undoStack[ i ] = undoStack[ i + 1 ];
            }
            undoCount--;
            undoStack[ undoCount ] = new Frame();
        }
        // Frames are reused, so every field including arg5 is overwritten here.
        Frame frame = undoStack[ undoCount ];
        frame.type = type;
        frame.arg1 = a1;
        frame.arg2 = a2;
        frame.arg3 = a3;
        frame.arg4 = a4;
        frame.arg5 = a5;
        undoCount++;
    }

    // ============ DISPATCH ============

    /**
     * Play a single queued move.
     * Returns false only while a timed wait ( type 10 ) is still running.
     */
    private boolean applyFrame( Frame frame, int deltaFrames ) {
        // progress only matters for type 10: with arg1 100 and a delta of 40 the entry returns
        // false at 40 and 80 and true at 120.
        frame.progress += deltaFrames;

        // Any exception counts as finished, so a failing entry is consumed and the queue moves on.
        try {
            switch ( frame.type ) {
                case 0:   // set cursor
                    cursorColumn = frame.arg1;
                    cursorRow = frame.arg2;
                    cursorDepth = frame.arg3;
                    return true;

                case 1:   // set cursor and jump the cursor sprite there
                    cursorColumn = frame.arg1;
                    cursorRow = frame.arg2;
                    cursorDepth = frame.arg3;
                    jumpCursorTo( cursorColumn, cursorRow, cursorDepth );
                    return true;

                // Type 2 picks arg1 cards, one call at a time, from the pile under the cursor.
                case 2:
                    for ( int k = 0; k < frame.arg1; k++ ) {
                        columns[ cursorColumn ].pickCard();
                    }
                    return true;

                case 3:   // lay out the selection at the cursor
                    selection.layout( animator.curX, animator.curY );
                    return true;

                // Type 4 passes arg4 == 1 as animateMove's flag, so the -1 filler means false.
                case 4:
                    columns[ cursorColumn ].animateMove( frame.arg1, frame.arg2, frame.arg3, frame.arg4 == 1 );
                    return true;

                case 5:   // drop the selection
                    columns[ cursorColumn ].commitDrop( frame.arg1 == 1, frame.arg2 == 1 );
                    return true;

                case 6: { // take back a redeal of the stock
                    // Type 6 reverses a redeal: the stock's cards go through dealTo with slot 1,
                    // the waste is marked face up, redealsUsed drops by one but not below 0, and
                    // outside Pyramid the waste top slides and flips.
                    Pile pile = columns[ cursorColumn ];
                    Pile waste = pile.game.columns[ 1 ];
                    DeckRule stock = (DeckRule) pile.game.columns[ 2 ];
                    stock.stacks[ 0 ].dealTo( 1, stock.stacks[ 0 ].cardCount );
                    waste.stacks[ 0 ].markFaceUp( waste.stacks[ 0 ].cardCount );
                    stock.redealsUsed--;
                    if ( stock.redealsUsed < 0 ) {
                        stock.redealsUsed = 0;
                    }
                    GameEngine.playSound( 1 );
                    if ( pile.game.gameType != 1 ) {
                        waste.stacks[ 0 ].last().beginSlideFlipUp();
                    }
                    pile.game.needsRedraw = true;
                    return true;
                }

                case 7:   // cursor speed
                    animator.speed = frame.arg1;
                    return true;

                case 10:  // wait until arg1 time has passed
                    if ( fastForward ) {
                        return true;
                    }
                    if ( frame.progress >= frame.arg1 ) {
                        return true;
                    }
                    break;

                // Type 11 first tries tryKeyMove with option 4; if that fails it tries moving the
                // cursor to slots 2, 1, 3 and 6, stopping at the first that exists and succeeds,
                // and slot 6 ends the attempt either way.
                case 11: { // move the cursor on from the current pile
                    ActionRequest options = new ActionRequest();
                    options.arg1 = 4;
                    if ( !columns[ cursorColumn ].tryKeyMove( options, true ) ) {
                        if ( columns[ 2 ] != null && columns[ cursorColumn ].moveToPile( 2, -1, false ) ) {
                            return true;
                        }
                        if ( columns[ 1 ] != null && columns[ cursorColumn ].moveToPile( 1, -1, false ) ) {
                            return true;
                        }
                        if ( columns[ 3 ] != null && columns[ cursorColumn ].moveToPile( 3, -1, false ) ) {
                            return true;
                        }
                        if ( columns[ 6 ] != null ) {
                            columns[ cursorColumn ].moveToPile( 6, -1, false );
                            return true;
                        }
                    }
                    return true;
                }

                // Uses the same uncovered test as the hint search; only state-0 cards start
                // flipping.
                case 12: { // turn up every uncovered face-down pyramid card
                    Pile pyramid = columns[ 5 ];
                    for ( int row = 0; row < pyramid.stackCount; row++ ) {
                        int rowLength = row + 1;
                        for ( int k = 0; k < rowLength; k++ ) {
                            Card card = pyramid.stacks[ row ].findByOrder( k );
                            if ( card != null && card.state == 0 && ( row == pyramid.stackCount - 1
                                    || pyramid.stacks[ row + 1 ].findByOrder( k + 1 ) == null
                                    && pyramid.stacks[ row + 1 ].findByOrder( k ) == null ) ) {
                                card.beginFlipUp();
                            }
                        }
                    }
                    return true;
                }

                // Type 14 sets the top card of pile arg1, stack arg2 to state 1 directly, with no
                // animation.
                case 14:
                    columns[ frame.arg1 ].stacks[ frame.arg2 ].last().state = 1;
                    return true;

                case 15:  // select at cursor
                    columns[ cursorColumn ].tryAutoMove();
                    return true;

                // Type 16 starts the animated flip of that top card instead, as queued after a
                // double tap.
                case 16:
                    columns[ frame.arg1 ].stacks[ frame.arg2 ].last().beginFlipUp();
                    return true;

                default:
                    return true;
            }
            // Only a type 10 wait that has not run out reaches here.
            return false;
        } catch ( Exception e ) {
            return true;
        }
    }


    /** Return the last undo entry ( without removing ). */
    final Frame lastUndo() {
        // Needs at least one entry; the double tap calls this right after pushing one.
        return undoStack[ undoCount - 1 ];
    }


    /** Drop the cards picked for a pair. */
    final void clearPickedCards() {
        // Cards return to state 1 before the pile is emptied, so none is left in state 2, which
        // paint would still put on layer 1.
        pickedCards.setState( 1 );
        pickedCards.cardCount = 0;
    }


    /** Reset cursor to animating state. */
    final void resetCursor() {
        // Mode 1 makes advanceAnimation play cursor animation 2 once and then return to mode 0.
        animator.mode = 1;
    }


    // ============ CURSOR / ANIMATION handling ============

    /**
     * Advance the cursor sprite.
     * Returns false while the cursor is still moving or waiting for moving cards.
     */
    private boolean advanceAnimation( int delta, boolean cardsMoving ) {
        // Mode 0 picks the held or idle cursor animation, mode 1 plays a one-shot animation, and
        // modes 2 and 3 stop the tick while cards move and then fall back to mode 0; the sprite
        // then moves, animating records whether it is travelling, and an exception lets the tick
        // go on.
        try {
            animating = false;

            switch ( animator.mode ) {
                case 0:
                    if ( selection.isNonEmpty() ) {
                        animator.setAnimation( 1 );
                    } else {
                        animator.setAnimation( 0 );
                    }
                    break;

                case 1:
                    animator.advance( 2, delta );
                    if ( animator.isAtLastFrame() ) {
                        animator.mode = 0;
                    }
                    break;

                case 2:
                case 3:
                    animator.setAnimation( 0 );
                    if ( cardsMoving ) {
                        return false; // wait until the cards have stopped
                    }
                    animator.mode = 0;
                    break;

                default:
                    break;
            }

            // moveTowardTarget returns true while the target is not reached
            if ( animator.moveTowardTarget( delta ) ) {
                animating = true;
                return false;
            }
            return true;
        } catch ( Exception e ) {
            return true;
        }
    }


    /** Request a new hint search. */
    final void markDirty() {
        needsRedraw = true;
    }


    // ============ PENDING REPLAY ============

    /**
     * Play the moves found by the hint search.
     * A held selection is put back first.
     */
    private void replayPending() {
        // Only reached after update has reset the move queue, so writing from slot 0 matches a
        // head of 0; held cards are put back first, then the pending steps are copied in order and
        // the list is emptied, so the next hint needs a new search.
        moveQueueTail = 0;

        // If currently dragging a selected card, put it back first
        if ( selection.isNonEmpty() ) {
            Card card = selection.cards[ 0 ];
            queueMoveTwo( 7, 18 );
            queueMoveThree( 0, card.fromPile, card.fromSlot );
            queueMoveOne( 3 );
            queueMoveTwo( 7, 18 );
        }

        clearPickedCards();

        for ( int i = 0; i < pendingCount; i++ ) {
            Frame frame = pendingQueue[ i ];
            addMove( frame.type, frame.arg1, frame.arg2, frame.arg3,
                    frame.arg4 );
        }
        pendingCount = 0;
    }


    // ============ HELPER methods ============


    /** Check if this is a tutorial game. */
    final boolean hasMessages() {
        // A non-zero messageCount marks a tutorial, which switches off the card speed boost, the
        // timer and the panels.
        if ( messageCount != 0 ) {
            return true;
        }
        return false;
    }



    /**
     * Tests the current selection against a pile: with targetRow -1 only the first accepting stack
     * is considered, and the result is false when no stack accepts or that stack is the top card's
     * origin. On true lastFoundIndex holds the stack, otherwise 0; the third parameter is not read
     * and the selection must be non-empty.
     */
    private boolean canMoveTo( int targetColumn, int targetRow, int unused ) {
        lastFoundIndex = 0;
        Pile targetPile = columns[ targetColumn ];
        if ( targetPile == null ) return false;

        int index;
        if ( targetRow == -1 ) {
            // find the first stack that accepts the selection
            for ( index = 0; index < targetPile.stackCount; index++ ) {
                // Breaking leaves index on the accepting stack; running off the end leaves it at
                // stackCount, which the check below rejects.
                if ( targetPile.placeRule.matches( selection, targetPile.stacks[ index ] ) ) break;
            }
        } else {
            // Specific target: check if the selection can be placed there
            if ( !targetPile.placeRule.matches( selection, targetPile.stacks[ targetRow ] ) ) {
                return false;
            }
            index = targetRow;
        }

        Card topSelected = selection.last();

        // a stack was found and it is not the one the card came from
        if ( index < targetPile.stackCount && ( topSelected.fromPile != targetColumn || topSelected.fromSlot != index ) ) {
            lastFoundIndex = index;
            return true;
        }

        return false;
    }


}
