/**
 * A pile with exactly one stack, configured from a brace-delimited script block; its dealt cards
 * are turned face up and stacked vertically 18 units apart.
 */
final class ReserveLayout extends Pile {
	private int dealCount;

	ReserveLayout() {
		super(new CompactString("Reserve"), 3);
	}

	final void readFrom(ScriptReader p) {
		p.accept(new CompactString("{"));
		readHeader(p);
		readKeys(p);
		// The number of cards deal takes from the deck and turns face up.
		dealCount = p.readInt();
		if (p.accept(new CompactString("PICKRULE"))) {
			pickRule = new RuleSet();
			pickRule.parseRules(p);
		}
		p.accept(new CompactString("}"));
		stackCount = 1;
		stacks = new CardPile[stackCount];
		for (int i = 0; i < stackCount; i++) {
			stacks[i] = new CardPile();
		}
		place(28, 0);
	}

	final void deal() {
		game.deck.deal(type, 0, dealCount);
		stacks[0].markFaceUp(dealCount);
		layoutCards();
	}

	final void layoutCards() {
		int y = this.y;
		CardPile s = stacks[0];
		s.x = x;
		s.y = y;

		for (int i = 0; i < s.cardCount; i++) {
			Card c = s.cards[i];
			c.setOffset(x, y);
			// For example, three cards land at y, y+18 and y+36.
			y += 18;
		}
	}

	final void tryAutoMove() {
		pickCard();
	}
}
