/**
 * Reads one hint line naming a move type, a target pile and up to three source piles. It also
 * queues table steps that pair a pile's top card with a pyramid card.
 */
final class MoveFinder
{
 SolitaireTable table;
 int moveType, targetPile, sourceCount;

 int[] sourcePiles = new int[3];

 MoveFinder()
 {
  this.moveType = -1;
  this.targetPile = -1;
  for (int i = 0; i < 3; i++) this.sourcePiles[i] = -1;
 }

 final void load(SolitaireTable table, ScriptReader reader)
 {
  int[] pile = new int[4]; for (int i = 0; i < 4; i++) pile[i] = -1;
  this.table = table;
  reader.skipSpace();
  reader.nextToken();
  this.moveType = GameEngine.findConstant(reader.token, 5);
  int j = 0;
  while (!reader.atLineEnd())
  {
   reader.nextToken();
   pile[j++] = GameEngine.findConstant(reader.token, 0);
  }
  this.targetPile = pile[0];
  // The first pile token is the target, so a line with no piles leaves sourceCount at -1.
  this.sourceCount = j - 1;
  for (int i = 0; i < this.sourceCount; i++) this.sourcePiles[i] = pile[i + 1];
 }

 final boolean queuePairWithTop(int aPile, Frame[] frame, int aCount)
 {
  if (!this.table.columns[aPile].stacks[0].isNonEmpty()) {return false;}
  Card card = this.table.columns[aPile].stacks[0].last();
  // A rank 12 card is queued on its own, without a partner.
  if (card.rank == 12)
  {
   this.table.queueStep(7, 18);
   this.table.queuePendingThree(0, aPile, 0);
   this.table.queuePendingSelect(15);
   this.table.queueStep(7, 18);
   return true;
  }
  for (int i = 0; i < aCount; i++)
  {
   int row = frame[i].arg1,
       order = frame[i].arg2;
   Card pyramidCard = this.table.columns[5].stacks[row].findByOrder(order);
   
   // Two ranks pair when their values plus one reach 12, as with ranks 4 and 7.
   if (card.rank + pyramidCard.rank + 1 == 12)
   {
    this.table.queueStep(7, 18);
    this.table.queuePendingPyramidCursor(0, 5, row, order);
    this.table.queuePendingSelect(15);
    this.table.queuePendingThree(0, aPile, 0);
    this.table.queuePendingSelect(15);
    this.table.queueStep(7, 18);
    return true;
   }
  }
  return false;
 }
}
