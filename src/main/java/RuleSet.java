/**
 * Holds up to eight move rules read from a script and tests a moving stack against a target pile.
 * Each rule has two bit masks: mask selects which conditions count, and value says whether each
 * selected condition must be true or false. matches accepts the move if any one rule has all of
 * its selected conditions agreeing, so rules combine by OR and conditions within a rule combine by
 * AND.
 */
final class RuleSet {
   private Rule[] rules;
   private int ruleCount;

   RuleSet() {
      // Capacity is fixed at eight, so parsing a ninth rule throws ArrayIndexOutOfBoundsException.
      rules = new Rule[8];

      for(int i = 0; i < 8; ++i) {
         rules[i] = new Rule();
      }

      ruleCount = 0;
   }

   final void parseRules(ScriptReader p) {
      while(true) {
         if (p.accept(new CompactString("ENDRULE"))) {
            return;
         }

         Rule rule = rules[ruleCount];
         rule.value = 0;
         rule.mask = 0;
         p.skipSpace();

         while(!p.atLineEnd()) {
            p.nextToken();
            CompactString s = p.token;
            // A leading '!' sets the bit in mask only, which leaves value at 0 and requires the
            // condition to be false; a plain name sets both masks, so the condition must be true.
            // For example, tokens A !B give value=A and mask=A|B.
            if (s.charAt(0) == '!') {
               rule.mask |= GameEngine.findConstant(s.substring(1, s.getLength()), 4);
            } else {
               int retVal = GameEngine.findConstant(s, 4);
               rule.value |= retVal;
               rule.mask |= retVal;
            }
         }

         ++ruleCount;
      }
   }

   final boolean matches(CardPile stack, CardPile target) {
      for(int r = 0; r < ruleCount; ++r) {
         Rule rule = rules[r];
         int bit = 1;
         int i = 0;

         // Bits are tested from lowest to highest, so condition 1 (empty target) comes first. A
         // rule that requires it false stops there for an empty target, before any condition that
         // reads target.last() runs.
         while(i < 32) {
            if ((rule.mask & bit) != 0) {
               if ((rule.value >> i & 1) == 1) {
                  if (!checkCondition(bit, stack, target)) {
                     break;
                  }
               } else if (checkCondition(bit, stack, target)) {
                  break;
               }
            }

            bit <<= 1;
            ++i;
         }

         // i reaches 32 only when no selected condition broke the loop, so a rule whose mask is 0
         // always matches.
         if (i == 32) {
            return true;
         }
      }

      return false;
   }

   private static boolean checkCondition(int condition, CardPile stack, CardPile target) {
      boolean ret = false;
      Card lastCard = null;
      // A condition bit with no case below returns false.
      switch (condition) {
         case 1:
            if (!target.isNonEmpty()) {
               ret = true;
            }
            break;
         case 2:
            if (stack.cardCount == 1) {
               ret = true;
            }
            break;
         case 4:
            if (stack.cardCount == 2) {
               ret = true;
            }
            break;
         case 8:
            lastCard = stack.last();
            if (lastCard.rank == 0) {
               ret = true;
            }
            break;
         case 16:
            lastCard = stack.last();
            if (lastCard.rank == 12) {
               ret = true;
            }
            break;
         case 32:
            lastCard = stack.last();
            Card targetCard = target.last();
            if (lastCard.rank == targetCard.rank + 1) {
               ret = true;
            }
            break;
         case 64:
            lastCard = stack.last();
            targetCard = target.last();
            if (lastCard.rank == targetCard.rank - 1) {
               ret = true;
            }
            break;
         case 128:
            lastCard = stack.last();
            targetCard = target.last();
            // The rank wraps around: a target rank of 12 gives 0, so a rank-0 card follows a
            // rank-12 card.
            int nextRank = targetCard.rank + 1;
            if (nextRank > 12) {
               nextRank = 0;
            }

            if (lastCard.rank == nextRank) {
               ret = true;
            }
            break;
         case 256:
            lastCard = stack.last();
            targetCard = target.last();
            int prevRank = targetCard.rank - 1;
            if (prevRank < 0) {
               prevRank = 12;
            }

            if (lastCard.rank == prevRank) {
               ret = true;
            }
            break;
         case 512:
            lastCard = stack.last();
            targetCard = target.last();
            // True when the suits differ in their lowest bit, as with suits 0 and 1, 1 and 2, or 2
            // and 3.
            if (((lastCard.suit ^ targetCard.suit) & 1) == 1) {
               ret = true;
            }
            break;
         case 1024:
            lastCard = stack.last();
            targetCard = target.last();
            if (lastCard.suit == targetCard.suit) {
               ret = true;
            }
            break;
         case 2048:
            // Reads the first two cards, so the stack must hold at least two. Ranks 4 and 7 pass
            // because 4+7+1=12.
            if (stack.cards[0].rank + stack.cards[1].rank + 1 == 12) {
               ret = true;
            }
            break;
         case 4096:
            if (stack.cards[0].rank == ((FoundationsRule)GameEngine.table.columns[0]).baseCard.rank) {
               ret = true;
            }
            break;
         case 8192:
            ret = stack.isFullSuit(false);
      }

      return ret;
   }
}
