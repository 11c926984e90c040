/**
 * Keeps one stack whose look depends on game.stockLimit: at 1 every card shares one spot,
 * otherwise the top stockLimit cards fan out to the right. A PICKRULE in the script makes taps go
 * through placeCard instead of pickCard.
 */
final class WastePile extends Pile {
  WastePile() {
    super(new CompactString("Waste"), 1);
  }

  final void readFrom(ScriptReader reader) {
    reader.accept(new CompactString("{"));
    readHeader(reader);
    readKeys(reader);
    if (reader.accept(new CompactString("PICKRULE"))) {
      pickRule = new RuleSet();
      pickRule.parseRules(reader);
    }

    reader.accept(new CompactString("}"));
    stackCount = 1;
    stacks = new CardPile[stackCount];
    for (int i = 0; i < stackCount; i++) {
      stacks[i] = new CardPile();
    }
  }

  final void drawSlots() {
    if (super.game.stockLimit == 1) {
      GameEngine.drawFoundationSlot(x, y);
    } else {
      GameEngine.drawStockSlot(x, y);
    }
  }

  final void layoutCards() {
    CardPile stack = stacks[0];
    stack.x = x;
    stack.y = y;

    int i;
    if (super.game.stockLimit == 1) {
      for (i = 0; i < stack.cardCount; i++) {
        Card card = stack.cards[i];
        if (card.state == 2) {
          card.setOffset(x + 1, y - 2);
        } else {
          card.setOffset(x, y);
        }
      }
    } else {
      // Cards under the fan all share the left spot; e.g. 10 cards with limit 3 put cards 0 to 6
      // at x and cards 7, 8 and 9 at x, x + 14 and x + 28.
      i = stack.cardCount - super.game.stockLimit;
      if (i < 0) {
        i = 0;
      }

      int left = x;
      boolean hasStateFive = stack.containsState(5);

      int j;
      for (j = 0; j < i; j++) {
        Card card = stack.cards[j];
        card.setOffset(left, y);
        // While any card is in state 5 the cards under the fan are set to state 7; otherwise state
        // 7 ones return to 1 and jump straight to their spot.
        if (hasStateFive) {
          card.state = 7;
        } else if (card.state == 7) {
          card.state = 1;
          card.teleportTo(card.offsetX, card.offsetY);
        }
      }

      boolean hasStateSix = super.game.columns[2].stacks[0].containsState(6);
      for (j = i; j < stack.cardCount; j++) {
        Card card = stack.cards[j];
        card.setOffset(left, y);
        if (hasStateSix) {
          card.teleportTo(card.offsetX, card.offsetY);
        }

        left += 14;
      }
    }
  }

  final void tryAutoMove() {
    if (pickRule != null) {
      placeCard(stacks[0].last());
      // Once the waste is empty the cursor goes to pile 2, or to pile 5 if that fails.
      if (stacks[0].cardCount == 0 && !moveToPile(2, -1, false)) {
        moveToPile(5, -1, false);
      }
    } else {
      pickCard();
    }
  }
}
