/**
 * Holds a row of columns whose count, deal counts and face-up counts are read from the script,
 * along with a flag choosing whether taps send cards toward the foundation or pick them. Dealing
 * fills and marks each stack, then layoutCards stacks each column downward with spacing set by
 * card state. tryAutoMove and onLongPress both act on the card under the cursor according to that
 * flag.
 */
final class TableauPile extends Pile {
  private int[] dealCounts = new int[13];  // Cards dealt to each stack
  private int[] faceUpCounts = new int[13];  // Face-up cards of each stack
  private boolean tapToFoundation;

  TableauPile() {
    super(new CompactString("Tableau"), 4);
    acceptsDrops = true;
  }

  final void readFrom(ScriptReader reader) {
    reader.accept(new CompactString("{"));
    readHeader(reader);
    readKeys(reader);

    // Both count arrays have room for 13 stacks, so the script must give at most 13.
    stackCount = reader.readInt();
    for (int i = 0; i < stackCount; i++) {
      dealCounts[i] = reader.readInt();
    }

    for (int i = 0; i < stackCount; i++) {
      faceUpCounts[i] = reader.readInt();
    }

    tapToFoundation = reader.readBoolean();
    if (reader.accept(new CompactString("PICKRULE"))) {
      pickRule = new RuleSet();
      pickRule.parseRules(reader);
    }

    if (reader.accept(new CompactString("PLACERULE"))) {
      placeRule = new RuleSet();
      placeRule.parseRules(reader);
    }

    reader.accept(new CompactString("}"));

    stacks = new CardPile[stackCount];
    for (int i = 0; i < stackCount; i++) {
      stacks[i] = new CardPile();
    }

    // Height is taken from the last stack's dealt cards
    int last = stackCount - 1;
    // E.g. 7 cards dealt with 1 marked: 6 * 6 + 0 * 18 + 43 = 79.
    height = (dealCounts[last] - faceUpCounts[last]) * 6 + (faceUpCounts[last] - 1) * 18 + 43;
    place(stackCount * 28 + (stackCount - 1) * GameEngine.columnGap, height);
  }

  final void deal() {
    for (int i = 0; i < stackCount; i++) {
      super.game.deck.deal(type, i, dealCounts[i]);
    }

    for (int i = 0; i < stackCount; i++) {
      stacks[i].markFaceUp(faceUpCounts[i]);
    }

    layoutCards();
  }

  final void layoutCards() {
    int left = x;

    for (int i = 0; i < stackCount; i++) {
      int top = y;
      CardPile stack = stacks[i];
      stack.x = left;
      stack.y = top;

      for (int j = 0; j < stack.cardCount; j++) {
        Card card = stack.cards[j];
        card.setOffset(left, top);

        // State 0 cards step 6 down and others 18; in game type 9 with messages on, the first
        // eight cards step only 2.
        if (card.state == 0) {
          top += 6;
        } else {
          int offset = 18;
          if (super.game.hasMessages() && super.game.gameType == 9 && j < 8) {
            offset = 2;
          }
          top += offset;
        }
      }

      left += 28 + GameEngine.columnGap;
    }
  }

  final void setStackLimit(int limit) {
    // Outside game type 11 each stack simply squeezes to limit.
    if (super.game.gameType != 11) {
      super.setStackLimit(limit);
      return;
    }

    Pile source = super.game.columns[7];
    for (int i = 0; i < stackCount; i++) {
      CardPile copy = new CardPile();
      if (i < source.stackCount) {
        source.stacks[i].copyTo(1, copy, true);
      }

      // If copying from pile 7's stack of the same index yields any cards, the stack squeezes to
      // pile 7's y instead of limit.
      stacks[i].squeezeToFit(copy.cardCount == 0 ? limit : source.y);
    }
  }

  final void tryAutoMove() {
    Card card = stacks[super.game.cursorRow].last();
    // Only a state 1 top card reacts; placing it moves the cursor to the next non-empty stack,
    // searching forward from the current one.
    if (card.state == 1) {
      if (tapToFoundation) {
        placeCard(card);
        int found = findStack(super.game.cursorRow, false);
        if (found != -1) {
          super.game.cursorRow = found;
        }
      } else {
        pickCard();
      }
    }
  }

  final void onLongPress() {
    if (tapToFoundation) {
      return;
    }

    // Picks as many cards as the rules allow, queues move 2 with arg 1 for each new one, then
    // clears their flag and trims the selection back to start, so the selection ends as it began.
    int start = super.game.selection.cardCount;
    while (pickCard()) {
      // select as many cards as the rules allow
    }

    for (int i = start; i < super.game.selection.cardCount; i++) {
      Card card = super.game.selection.cards[i];
      super.game.queueMoveTwo(2, 1);
      card.selected = false;
    }

    super.game.selection.cardCount = start;
  }
}
