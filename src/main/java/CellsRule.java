/**
 * A row of four cell stacks that accept dropped cards, read from a braced script block with an
 * optional placement rule.
 */
final class CellsRule extends Pile
{
 CellsRule() {super(new CompactString("Cells"), 6);this.acceptsDrops = true;}

 final void readFrom(ScriptReader reader)
 {
  reader.accept(new CompactString("{"));
  this.readHeader(reader);
  this.readKeys(reader);
  if (reader.accept(new CompactString("PLACERULE"))) {this.placeRule = new RuleSet();this.placeRule.parseRules(reader);}
  reader.accept(new CompactString("}"));
  this.stackCount = 4;
  this.stacks = new CardPile[this.stackCount];
  for (int i = 0; i < this.stackCount; i++) this.stacks[i] = new CardPile();
  int width = 0;
  // Each of the four stacks takes 28 plus the column gap, the same step used by drawSlots and
  // layoutCards.
  for (int i = 0; i < this.stackCount; i++) width += 28 + GameEngine.columnGap;
  this.place(width, 43);
 }

 final void drawSlots()
 {
  int drawX = this.x;
  for (int i = 0; i < this.stackCount; i++) {GameEngine.drawFoundationSlot(drawX, this.y);drawX += 28 + GameEngine.columnGap;}
 }

 /**
  * Searches outward from aIndex for an empty stack, checking the lower side first: for aIndex 2
  * with stacks 1 and 2 full and stack 3 empty, it picks 3. If no stack is empty, dropStack stays
  * aIndex, and the result is always true.
  */
 final boolean chooseDropStack(int aIndex)
 {
  this.dropStack = aIndex;
  if (aIndex == -1) return true;
  int i = 0;
  while (i < this.stackCount)
  {
   int back = aIndex - i;
   if (back >= 0 && !this.stacks[back].isNonEmpty()) {this.dropStack = back;break;}
   int forward = aIndex + i;
   if (forward < this.stackCount && !this.stacks[forward].isNonEmpty()) {this.dropStack = forward;break;}
   i++;
  }
  return true;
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

 final void tryAutoMove() {this.pickCard();}
}
