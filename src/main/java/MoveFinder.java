final class MoveFinder
{
 SolitaireTable tableau;
 int foundationPass, wastePile, depth;

 int[] targetPile = new int[3];

 MoveFinder()
 {
  this.foundationPass = -1;
  this.wastePile = -1;
  for (int i = 0; i < 3; i++) this.targetPile[i] = -1;
 }

 final void load(SolitaireTable table, ScriptReader reader)
 {
  int[] pile = new int[4]; for (int i = 0; i < 4; i++) pile[i] = -1;
  this.tableau = table;
  reader.skipSpace();
  reader.nextToken();
  this.foundationPass = GameEngine.findConstant(reader.token, 5);
  int j = 0;
  while (!reader.atLineEnd())
  {
   reader.nextToken();
   pile[j++] = GameEngine.findConstant(reader.token, 0);
  }
  this.wastePile = pile[0];
  this.depth = j - 1;
  for (int i = 0; i < this.depth; i++) this.targetPile[i] = pile[i + 1];
 }

 final boolean canFinishWith(int aWastePile, Frame[] frame, int aCount)
 {
  if (!this.tableau.columns[aWastePile].stacks[0].isNonEmpty()) {return false;}
  Card card = this.tableau.columns[aWastePile].stacks[0].last();
  if (card.rank == 12)
  {
   this.tableau.queueStep(7, 18);
   this.tableau.queuePendingThree(0, aWastePile, 0);
   this.tableau.queuePendingSelect(15);
   this.tableau.queueStep(7, 18);
   return true;
  }
  for (int i = 0; i < aCount; i++)
  {
   int column = frame[i].arg1,
       count = frame[i].arg2;
   Card faceUp = this.tableau.columns[5].stacks[column].findByOrder(count);
   
   if (card.rank + faceUp.rank + 1 == 12)
   {
    this.tableau.queueStep(7, 18);
    this.tableau.queuePendingPyramidCursor(0, 5, column, count);
    this.tableau.queuePendingSelect(15);
    this.tableau.queuePendingThree(0, aWastePile, 0);
    this.tableau.queuePendingSelect(15);
    this.tableau.queueStep(7, 18);
    return true;
   }
  }
  return false;
 }
}
