/**
 * Lays out seven rows where stack i is row i and each card carries an order giving its position
 * across the row. Cards are looked up by order rather than array slot, so layout, hit positions
 * and cursor moves still work when cards are removed from the middle of a row. cursorDepth holds
 * the order of the card under the cursor; findStack and moveSelection set it and tryAutoMove reads
 * it. Taps go through placeCard, and in the peaks layout a successful placement queues move 12.
 */
final class PyramidPile extends Pile {
  boolean peaksLayout;

  PyramidPile() {
    super(new CompactString("Pyramid"), 5);
  }

  final void computePixel(int stackIndex, int cardIndex, int defaultX, int defaultY) {
    screenX = defaultX;
    screenY = defaultY;

    Card card = stacks[stackIndex].findByOrder(cardIndex);
    if (card == null) {
      return;
    }

    screenX = card.offsetX << 8;
    screenY = card.offsetY << 8;
    if (card.state == 2) {
      screenX -= 256;
      screenY += 512;
    }
  }

  final void readFrom(ScriptReader reader) {
    reader.accept(new CompactString("{"));
    readHeader(reader);
    readKeys(reader);

    peaksLayout = reader.readBoolean();
    if (reader.accept(new CompactString("PICKRULE"))) {
      pickRule = new RuleSet();
      pickRule.parseRules(reader);
    }

    reader.accept(new CompactString("}"));
    stackCount = 7;
    stacks = new CardPile[stackCount];
    for (int i = 0; i < stackCount; i++) {
      stacks[i] = new CardPile();
    }

    // Seven cards of 28 wide, six row steps of 20 plus one card of 43 tall: 196 by 163.
    place(28 * stackCount, 20 * (stackCount - 1) + 43);
  }

  final void deal() {
    if (peaksLayout) {
      // Rows 0 and 1 stay empty; only the bottom row is turned face-up
      for (int index = 0; index < stackCount; index++) {
        if (index != 0 && index != 1) {
          if (index == 2) {
            // Row 2 gets two cards at its outer positions
            super.game.deck.deal(type, index, 2);
            stacks[index].cards[0].order = 0;
            stacks[index].cards[1].order = 2;
          } else {
            int count = index + 1;
            super.game.deck.deal(type, index, count);
            for (int cardIndex = 0; cardIndex < count; cardIndex++) {
              stacks[index].cards[cardIndex].order = cardIndex;
            }
          }
        }
      }

      // Marks all seven cards of the bottom row, the only row dealt a full count.
      stacks[stackCount - 1].markFaceUp(stackCount);
    } else {
      for (int i = 0; i < stackCount; i++) {
        int count = i + 1;
        super.game.deck.deal(type, i, count);
        stacks[i].markFaceUp(count);
        for (int cardIndex = 0; cardIndex < count; cardIndex++) {
          stacks[i].cards[cardIndex].order = cardIndex;
        }
      }
    }

    layoutCards();
  }

  /**
   * Row r starts 14 * r left of the apex and steps 28 per order, so rows overlap by half a card;
   * e.g. x 0 and width 196 give startX 84, row 0 at 84 and row 1 at 70 and 98. Every stack's
   * origin is the pile corner.
   */
  final void layoutCards() {
    int startX = x + (width - 28) / 2;
    int top = y;
    int shift = 0;

    for (int stackIndex = 0; stackIndex < stackCount; stackIndex++) {
      CardPile stack = stacks[stackIndex];
      stack.x = x;
      stack.y = y;

      int cardX = startX - shift;
      int count = stackIndex + 1;

      for (int cardIndex = 0; cardIndex < count; cardIndex++) {
        Card card = stack.findByOrder(cardIndex);
        if (card != null) {
          // A state 2 card is drawn one right and two up.
          if (card.state == 2) {
            card.setOffset(cardX + 1, top - 2);
          } else {
            card.setOffset(cardX, top);
          }
        }

        cardX += 28;
      }

      top += 20;
      shift += 14;
    }
  }

  /**
   * Both arguments are ignored: the lowest non-empty row is chosen and cursorDepth is set to the
   * order of its first card.
   */
  final int findStack(int startIndex, boolean faceUpOnly) {
    for (int index = stackCount - 1; index >= 0; index--) {
      if (stacks[index].isNonEmpty()) {
        super.game.cursorDepth = stacks[index].cards[0].order;
        return index;
      }
    }

    return -1;
  }

  /**
   * Steps the order by delta, wrapping over 0 to 6, and for each order searches rows from the
   * bottom up for a card with it whose row below has no card of order plus one; the first such
   * card becomes the cursor. A full cycle without one returns false.
   */
  final boolean moveSelection(int delta, boolean wrap) {
    int start = super.game.cursorDepth;
    int index = start;

    do {
      index += delta;
      if (index < 0) {
        index = stackCount - 1;
      }

      if (index == stackCount) {
        index = 0;
      }

      for (int i = stackCount - 1; i >= 0; i--) {
        Card card = stacks[i].findByOrder(index);
        if (card != null && (i == stackCount - 1 || stacks[i + 1].findByOrder(index + 1) == null)) {
          super.game.cursorRow = i;
          super.game.cursorDepth = index;
          return true;
        }
      }
    } while (index != start);

    return false;
  }

  final void tryAutoMove() {
    CardPile pile = stacks[super.game.cursorRow];
    if (placeCard(pile.findByOrder(super.game.cursorDepth)) && peaksLayout) {
      super.game.queueMoveOne(12);
    }

    // If placing removed the cursor card, the cursor moves on to the next reachable order.
    if (pile.findByOrder(super.game.cursorDepth) == null) {
      moveSelection(1, false);
    }
  }
}
