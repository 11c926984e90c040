/**
 * Foundation stacks that accept dropped cards, configured from a script block that gives the stack
 * count, a closed flag and an initial deal count. With exactly four stacks, each stack stands for
 * a suit: slots are drawn per suit and drops go to the stack matching the selected card's suit.
 */
final class FoundationsRule extends Pile
{
 private int dealCount;
 Card baseCard;

 FoundationsRule()
 {
  super(new CompactString("Foundations"), 0);
  this.acceptsDrops = true;
 }

 final void readFrom(ScriptReader reader)
 {
  reader.accept(new CompactString("{"));
  this.readHeader(reader);
  this.readKeys(reader);
  this.stackCount = reader.readInt();
  this.closed = reader.readBoolean();
  this.dealCount = reader.readInt();
  if (reader.accept(new CompactString("PLACERULE"))) {this.placeRule = new RuleSet();this.placeRule.parseRules(reader);}
  reader.accept(new CompactString("}"));
  this.stacks = new CardPile[this.stackCount];
  for (int i = 0; i < this.stackCount; i++) this.stacks[i] = new CardPile();
  this.width = 0;
  // Width is stackCount cards of 28 with a gap between each, so four stacks with a gap of 2 give
  // 118.
  for (int i = 0; i < this.stackCount - 1; i++) this.width += 28 + GameEngine.columnGap;
  this.width += 28;
  this.place(this.width + 3, 43);
 }

 final void deal()
 {
  if (this.dealCount != 0) {this.game.deck.deal(this.type, 0, this.dealCount);this.stacks[0].markFaceUp(this.dealCount);this.layoutCards();}
  if (this.game.gameType == 7)
  {
   // Moves the top dealt card to the stack whose index is its suit, so that suit must be below
   // stackCount.
   this.baseCard = this.stacks[0].pop();
   this.stacks[this.baseCard.suit].push(this.baseCard);
  }
 }

 final void drawSlots()
 {
  int drawX = this.x;
  for (int i = 0; i < this.stackCount; i++)
  {
   if (this.stackCount == 4) GameEngine.drawSuitSlot(i, drawX, this.y);
   else GameEngine.drawFoundationSlot(drawX, this.y);
   drawX += 28 + GameEngine.columnGap;
  }
 }

 final void layoutCards()
 {
  int colX = this.x;
  for (int i = 0; i < this.stackCount; i++)
  {
   CardPile pile = this.stacks[i];
   pile.x = colX;
   pile.y = this.y;
   for (int j = 0; j < pile.cardCount; j++)
   {
    Card card = pile.cards[j];
    card.setOffset(colX, this.y);
   }
   colX += 28 + GameEngine.columnGap;
  }
 }

 final boolean chooseDropStack(int aIndex)
 {
  this.dropStack = aIndex;
  if (this.stackCount == 4) this.dropStack = this.game.selection.last().suit;
  return true;
 }

 final boolean moveSelection(int aDelta, boolean aWrap)
 {
  boolean status = false;
  // Moving within the foundations is allowed only while nothing is selected.
  if (!this.game.hasSelection()) status = super.moveSelection(aDelta, aWrap);
  return status;
 }

 final void tryAutoMove()
 {
  // A closed foundation skips picking its card.
  if (this.closed) return;
  this.pickCard();
 }
}
