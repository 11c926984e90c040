/**
 * A fixed array of up to 52 cards that serves both as a table pile and as a dealing source. Push
 * and pop work at the highest index, while deal reads forward through the array with the next
 * cursor and leaves the cards in place. Other methods set card offsets and flags, or scan cards by
 * state, selection, rank and suit.
 */
final class CardPile
{
 int cardCount = 0, x, y, next;
 Card[] cards = new Card[52];
    
 final void drawLayer(int aRank)
 {
  for (int i = 0; i < this.cardCount; i++)
  {
   Card card = this.cards[i];
   if (card.layer == aRank) card.draw();
  }
 }

 final void push(Card aCard) {this.cards[this.cardCount++] = aCard;}

 final Card pop() {return this.cards[--this.cardCount];}

 final void remove(Card aCard)
 {
  int i = 0;
  while (i < this.cardCount && this.cards[i] != aCard) i++;
  // Shifts later cards down one place so the remaining cards keep their order.
  while (i < this.cardCount - 1) {this.cards[i] = this.cards[i + 1];i++;}
  this.cardCount--;
 }

 /**
  * Pops from the top, so the cards land on stack 0 of column aPile in reverse order, each tagged
  * with that column and slot 0.
  */
 final void dealTo(int aPile, int aNumber)
 {
  CardPile pile = GameEngine.table.columns[aPile].stacks[0];
  for (int i = 0; i < aNumber; i++)
  {
   Card card = this.pop();
   pile.push(card);
   card.fromPile = aPile;
   card.fromSlot = 0;
  }
 }

 final Card first() {return this.cards[0];}

 final Card last() {return this.cards[this.cardCount - 1];}

 final Card findByOrder(int aOrder)
 {
  Card card = null;
  for (int i = 0; i < this.cardCount; i++) if (this.cards[i].order == aOrder) {card = this.cards[i];break;}
  return card;
 }

 final Card topUnselected()
 {
  int i = this.cardCount - 1;
  while (i >= 0 && this.cards[i].selected) i--;
  if (i == -1) return null;
  return this.cards[i];
 }

 final boolean isNonEmpty() {if (this.cardCount != 0) return true; return false;}

 final void markFaceUp(int aNumber)
 {
  for (int i = this.cardCount - aNumber; i < this.cardCount; i++) this.cards[i].state = 1;
 }

 final int indexOfCard(int aRank, int aSuit) {return this.indexOfCard(aRank, aSuit, false);}

 /**
  * Returns cardCount when no card matches, so callers must compare the result against it.
  */
 final int indexOfCard(int aRank, int aSuit, boolean aSkipTutorialPlaced)
 {
  int i;
  for (i = 0; i < this.cardCount; i++)
  {
   Card card = this.cards[i];
   if (card.rank == aRank && card.suit == aSuit && (!aSkipTutorialPlaced || !card.tutorialPlaced)) break;
  }
  return i;
 }

 final void swap(int aIndex1, int aIndex2)
 {
  Card card = this.cards[aIndex1];
  this.cards[aIndex1] = this.cards[aIndex2];
  this.cards[aIndex2] = card;
  // Keeps deckIndex equal to each card's array position after the swap.
  this.cards[aIndex1].deckIndex = aIndex1;
  this.cards[aIndex2].deckIndex = aIndex2;
 }

 final void deal(int aType, int aSlot, int aCount)
 {
  CardPile pile = GameEngine.table.columns[aType].stacks[aSlot];
  int i = 0;
  while (i < aCount)
  {
   // The next cursor persists across calls, so successive deals hand out consecutive cards; they
   // are not removed from this pile.
   Card card = this.cards[this.next];
   card.fromPile = aType; card.fromSlot = aSlot;
   pile.push(card);
   this.next++;
   i++;
  }
 }

 final void layout(int aX, int aY)
 {
  int i = 0;
  while (i < this.cardCount)
  {
   Card card = this.cards[i];
   card.curX = aX;
   card.targetX = aX;
   card.curY = aY;
   card.targetY = aY;
   card.selected = false;
   i++;
  }
  this.cardCount = 0;
 }

 final boolean containsState(int aState)
 {
  int i = 0;
  while (i < this.cardCount) {if (this.cards[i].state == aState) {return true;}i++;}
  return false;
 }

 final void copyTo(int aState, CardPile aPile, boolean aSkipSelected)
 {
  int i = 0;
  while (i < this.cardCount)
  {
   Card card = this.cards[i];
   if (!(aSkipSelected && card.selected) && card.state == aState) aPile.push(card);
   i++;
  }
 }

 final void setState(int aState)
 {
  int i = 0;
  while (i < this.cardCount) {this.cards[i].state = aState;i++;}
 }

 final void setSpeed(int aFlag)
 {
  int i = 0;
  while (i < this.cardCount) {this.cards[i].baseSpeed = aFlag;i++;}
 }

 final void squeezeToFit(int y)
 {
  int i = 0, fitCount;
  while (i < this.cardCount) {this.cards[i].collapsed = false;i++;}
  Card top = this.topUnselected();
  if (top == null) return;
  else if (top.offsetY + 43 <= y) return;
  CardPile faceDownCards = new CardPile(), faceUpCards = new CardPile();
  this.copyTo(0, faceDownCards, false);
  this.copyTo(1, faceUpCards, true);
  int currentY = this.y + faceDownCards.cardCount * 6;
  // Example: pile y 0 with two face-down cards gives currentY 12, and for y 120 fitCount is
  // (120-12-43-5)/18+1 = 4. With six face-up cards, two collapse at offsetY 12 and the other four
  // sit at 16, 34, 52 and 70.
  fitCount = ((y - currentY) - 43 - 5) / 18 + 1; if (fitCount < 0) fitCount = 0;
  int collapsedCount = faceUpCards.cardCount - fitCount;
  i = 0;
  while (i < collapsedCount) {Card card = faceUpCards.cards[i];card.offsetY = currentY;card.collapsed = true;i++;}
  currentY += 4;
  while (i < faceUpCards.cardCount) {Card card = faceUpCards.cards[i];card.offsetY = currentY;currentY += 18;i++;}
 }

 /**
  * True only for exactly 13 face-up cards of the first card's suit with ranks 0 to 12, or 12 to 0
  * when aDescending.
  */
 final boolean isFullSuit(boolean aDescending)
 {
  boolean status = false;
  if (this.cardCount == 13)
  {
   status = true;
   int suit = this.cards[0].suit;
   for (int i = 0; i < this.cardCount; i++)
   {
    Card card = this.cards[i];
    if (card.state != 1 ||
        card.suit != suit ||
        card.rank != (aDescending ? 12 -i : i))
   {status = false;break;}
   }
  }
  return status;
 }

 final boolean isDescendingRun()
 {
  boolean status = false;
  // Reads cards[0], so the pile must be non-empty. Ranks must strictly fall but may skip values.
  if (this.cards[0].state == 1)
  {
   status = true;
   for (int i = 1; i < this.cardCount; i++)
   {
    Card prev = this.cards[i - 1], card = this.cards[i];
    if (card.state != 1 ||
        card.rank >= prev.rank)
    {status = false;break;}
   }
  }
  return status;
 }

 final int spanHeight()
 {
  // An empty pile still reports 43. Otherwise the span runs from the pile's y to the bottom of its
  // last card.
  if (this.cardCount == 0) return 43;
  Card card = this.last();
  return card.offsetY + 43 - this.y;
 }
}
