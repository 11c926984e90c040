/**
 * A playing card sprite: rank, suit, deck index, the pile and slot it came from, and a state
 * number that selects how draw renders it. The beginFlip methods start animation 0 with a state
 * from 3 to 6. isAnimating stays true in those states or while the position has not reached its
 * target.
 */
final class Card extends AnimatedSprite
{
 int rank, suit, deckIndex, state = 0, fromPile, fromSlot,
     order, offsetX, offsetY,
     layer, animStartX, baseSpeed;
 boolean selected, collapsed, tutorialPlaced, placed;
    
 Card(int aRank, int aSuit, int aDeckIndex)
 {
  super(0);
  this.rank = aRank;
  this.suit = aSuit;
  this.deckIndex = aDeckIndex;
  this.selected = false;
  this.fromPile = -1;
  this.fromSlot = -1;
  this.order = -1;
  this.baseSpeed = 18;
  this.teleportTo(GameEngine.SCRW >> 1, GameEngine.SCRH >> 1);
  this.placed = false;
 }

 final boolean isAnimating()
 {
  if (this.state == 3 || this.state == 4 || this.state == 5 || this.state == 6 || this.curX != this.targetX || this.curY != this.targetY) return true;
  return false;
 }

 final void setOffset(int aX, int aY) {this.offsetX = aX;this.offsetY = aY;}

 final void beginFlipUp() {this.setAnimation(0);this.state = 3;}

 final void beginSlideFlipUp() {this.setAnimation(0);this.state = 5;this.animStartX = this.curX;}

 final void beginSlideFlipDown() {this.setAnimation(0);this.state = 6;this.animStartX = this.curX;}

 final void draw()
 {
  switch (this.state)
  {
   // Positions are shifted right by 8 before drawing, so a curX of 5120 draws at pixel 20. States
   // without a case fall back to the sprite's own animation drawing.
   case 0: GameEngine.drawIcon(this.curX >> 8, this.curY >> 8);break;
   case 1: if (!this.collapsed) GameEngine.drawCard(this.rank, this.suit, this.curX >> 8, this.curY >> 8);
           else GameEngine.drawCardShadow(this.curX >> 8, this.curY >> 8);break;
   case 2: GameEngine.drawHighlightedCard(this.rank, this.suit, this.curX >> 8, this.curY >> 8);break;
   case 7: GameEngine.drawCard(this.rank, this.suit, this.curX >> 8, this.curY >> 8);break;
   default: super.draw();
  }
 }
}
