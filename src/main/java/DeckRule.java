/**
 * The stock pile: a single stack filled from the game's deck by deal, drawn as a size icon, and
 * emptied by tryAutoMove onto the pile set by drawTarget. When it is empty, it can move the waste
 * column's cards back, counting redeals against maxRedeals, where -1 means unlimited and 0 means
 * none. canRefill applies those limits, and both behaviours branch on the game's gameType.
 */
final class DeckRule extends Pile
{
 private int dealCount, drawTarget;
 int maxRedeals, redealsUsed;

 DeckRule() {super(new CompactString("Deck"), 2);}

 final void readFrom(ScriptReader reader)
 {
  reader.accept(new CompactString("{"));
  this.readHeader(reader);
  this.readKeys(reader);
  // Script fields are read in a fixed order: deal count, the game's stock limit, the draw target
  // name, then the redeal limit.
  this.dealCount = reader.readInt();
  this.game.stockLimit = reader.readInt();
  this.drawTarget = GameEngine.findConstant(reader.readWord(), 0);
  this.maxRedeals = reader.readInt();
  if (reader.accept(new CompactString("PICKRULE"))) {this.pickRule = new RuleSet();this.pickRule.parseRules(reader);}
  reader.accept(new CompactString("}"));
  this.stackCount = 1;
  this.stacks = new CardPile[this.stackCount];
  for (int i = 0; i < this.stackCount; i++) this.stacks[i] = new CardPile();
  this.place(28, 43);
 }

 final void deal()
 {
  this.game.deck.deal(this.type, 0, this.dealCount);
  this.layoutCards();
  this.redealsUsed = 0;
  if (this.game.gameType == 1) this.stacks[0].markFaceUp(this.dealCount);
 }

 final void layoutCards()
 {
  CardPile pile = this.stacks[0];
  pile.x = this.x;
  pile.y = this.y;
  for (int i = 0; i < pile.cardCount; i++)
  {
   Card card = pile.cards[i];
   // Cards in state 2 sit one unit right and two up from the pile.
   if (card.state == 2) card.setOffset(this.x + 1, this.y - 2);
   else  card.setOffset(this.x, this.y);
  }
 }

 final void tryAutoMove()
 {
  boolean status = false;
  CardPile pile = this.stacks[0];
  if (pile.cardCount == 0)
  {
   if (this.drawTarget == 1)
   {
    Pile waste = this.game.columns[1], deck = this.game.columns[2];
    // dealTo pops from the waste, so its cards return to column 2 in reverse order.
    waste.stacks[0].dealTo(2, waste.stacks[0].cardCount);
    GameEngine.playSound(1);
    if (this.game.gameType != 1)
    {
     deck.stacks[0].setState(0);
     deck.stacks[0].last().beginSlideFlipDown();
    }
    this.game.pushRedealUndo(1);
    this.game.resetCursor();
    this.game.markDirty();
    // Counts the redeal and clamps it at the limit; unlimited stock is not counted.
    if (this.maxRedeals != -1) {this.redealsUsed++;if (this.redealsUsed >= this.maxRedeals) this.redealsUsed = this.maxRedeals;}
   }
   return;
  }
  // At most stockLimit cards move per draw, fewer when the stock holds less.
  int subcount = this.game.stockLimit < pile.cardCount? this.game.stockLimit : pile.cardCount;
  if (this.drawTarget == 4) {this.game.pushDealUndo(4, subcount);GameEngine.playSound(1);for (int i = 0; i < subcount; i++) this.moveCardTo(4, i, false);this.game.resetCursor();this.game.markDirty();}
  else
  {
   if (this.game.gameType == 1)
   {
    Card card = null;
    if (this.stacks[0].cardCount != 0) card = this.stacks[0].last();
    // A top card of rank 12 is placed alone after the picked cards are cleared. Otherwise
    // placement is tried only if cards are already picked.
    if (card != null && (card.rank == 12 || this.game.pickedCards.cardCount != 0))
    {
     if (card.rank == 12) {this.game.clearPickedCards();status = true;}
     status = this.placeCard(card);
    }
    this.game.clearPickedCards();
    if (!status)
    {
     this.pickCard();
     this.game.queueMoveTwo(7, 18);
     this.game.queueMoveThree(0, 1, 0);
     this.game.queueMoveThree(5, 0, 1);
     if (this.stacks[0].cardCount > 1 || this.canRefill()) this.game.queueMoveThree(0, 2, 0);
     this.game.queueMoveTwo(7, 18);
    }
   }
   else this.animateMove(subcount, this.drawTarget, 0, false);
  }
  if (pile.cardCount == 0 && !this.canRefill())
  {
   if (this.drawTarget == 1 && this.moveToPile(1, 0, false)) return;
   if (this.game.columns[4] != null) this.moveToPile(4, 0, false);
   if (this.game.columns[5] != null) this.moveToPile(5, 0, false);
  }
 }

 final boolean canRefill()
 {
  // Checked in order: no redeals allowed, then an empty waste when drawing to column 1, then
  // unlimited redeals.
  if (this.maxRedeals == 0) return false;
  else if (this.drawTarget == 1 &&
          this.game.columns[1].stacks[0].cardCount == 0) return false;
  else if (this.maxRedeals == -1) return true;
  if (this.redealsUsed < this.maxRedeals) return true;
  return false;
 }

 final void drawLayer(int aLayer)
 {
  CardPile pile = this.stacks[0];
  if (aLayer == 0)
  {
   if (this.game.gameType == 1) {pile.drawLayer(aLayer);return;}
   int count = 0;
   for (int i = 0; i < pile.cardCount; i++) if (pile.cards[i].state == 0) count++;
   if (count == 0) return;
   int icon = 2;
   // Icon 0, 1 or 2 shows how many face-down cards remain, in thirds of dealCount: with dealCount
   // 24, up to 7 cards give icon 0, 8 to 15 give icon 1, and 16 or more give icon 2.
   if (count < this.dealCount / 3) icon = 0;
   else if (count < this.dealCount * 2 / 3) icon = 1;
   GameEngine.drawAnimationFrame(icon, this.x, this.y);
   if (this.maxRedeals == 0 && !this.game.hasMessages())
   {
    CompactString label = new CompactString(Integer.toString(count));
    if (this.alignH == 32) GameEngine.drawText(label, this.x - 5, this.y + 13, 32);
    else GameEngine.drawText(label, this.x + 6, this.y + 1, 256);
   }
  }
  else super.drawLayer(aLayer);
 }
}
