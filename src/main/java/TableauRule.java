/**
 * Six tableau stacks that accept drops, each dealt four face-up cards from the game's deck and
 * laid out as fanned columns.
 */
final class TableauRule extends Pile {
   
    TableauRule() {
        super(new CompactString("Dozen"), 7);
        this.acceptsDrops = true;
    }
    
    final void readFrom(ScriptReader reader) {
        reader.accept(new CompactString("{"));
        this.readHeader(reader);
        this.readKeys(reader);
        // PICKRULE must come before PLACERULE in the script, since each is checked only once and
        // in this order.
        if (reader.accept(new CompactString("PICKRULE"))) {
            this.pickRule = new RuleSet();
            this.pickRule.parseRules(reader);
        }
        if (reader.accept(new CompactString("PLACERULE"))) {
            this.placeRule = new RuleSet();
            this.placeRule.parseRules(reader);
        }
        reader.accept(new CompactString("}"));
        this.stackCount = 6;
        this.stacks = new CardPile[this.stackCount];
        for (int i = 0; i < this.stackCount; i++) {
            this.stacks[i] = new CardPile();
        }
        // 168 is six widths of 28, plus one gap per stack.
        this.place(168 + 6 * GameEngine.columnGap, 0);
    }
    
    final void deal() {
        for (int i = 0; i < this.stackCount; i++) {
            // Needs 24 cards left at the deck's next cursor.
            this.game.deck.deal(this.type, i, 4);
        }
        for (int i = 0; i < this.stackCount; i++) {
            this.stacks[i].markFaceUp(4);
        }
        this.layoutCards();
    }
    
    final void layoutCards() {
        int colX = this.x;
        for (int i = 0; i < this.stackCount; i++) {
            int colY = this.y;
            CardPile pile = this.stacks[i];
            pile.x = colX;
            pile.y = colY;
            for (int j = 0; j < pile.cardCount; j++) {
                Card card = pile.cards[j];
                card.setOffset(colX, colY);
                // Face-down cards in state 0 step 6 down, and all other cards step 18.
                if (card.state == 0) {
                    colY += 6;
                } else {
                    colY += 18;
                }
            }
            // Columns advance by the same step that the other rules use.
            colX += 28 + GameEngine.columnGap;
        }
    }
    
    final void refresh() {
        ActionRequest request = new ActionRequest();
        request.arg1 = 4;
        // Tries a key move with arg1 4 first, and falls back to moveToPile(0, -1, false) only if
        // that fails.
        if (!this.tryKeyMove(request, true)) {
            this.moveToPile(0, -1, false);
        }
    }
    
    final void tryAutoMove() {
        this.pickCard();
    }
}
