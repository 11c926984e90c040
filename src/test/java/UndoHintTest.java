/*
 * Deals fixed matches through TableHost, rearranges the piles from spec strings and plays by
 * tapping as a player would. Undo checks compare the full dump of the board taken before a move
 * with the dump after undoing it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * The hint key, double-tap auto move, the auto-finish offer, and the undo key on each kind of
 * move SolitaireTable.undoLastMove takes back: the board after the undo is the board before.
 */
@RunWith(MidletRunner.class)
public class UndoHintTest
{
    @Test
    public void hintPutsBackTheHeldCardAndPlaysItsMove() throws Exception
    {
        TableHost.match(0);
        TableHost.arrange("4.0 Ks", "4.1 Qh", "4.2 -5c 9d", "2.0 -*");
        // Tapping 9d holds it; the hint then drops it back and plays Qh onto Ks instead.
        TableHost.tapStack(4, 2);
        assertEquals(1, TableHost.t().selection.cardCount);
        TableHost.hint();
        assertEquals(0, TableHost.t().selection.cardCount);
        assertEquals("Ks Qh", TableHost.cards(4, 0));
        assertEquals("-5c 9d", TableHost.cards(4, 2));
    }

    @Test
    public void doubleTapSendsACardToItsFoundationElseToATableauStack() throws Exception
    {
        TableHost.match(0);
        TableHost.arrange("4.0 Ks", "4.1 Ad", "4.2 Qh", "2.0 -*");
        // Ad leaves for foundation 0.2, the diamonds place (suit 2); Qh has no foundation to go
        // to, so it lands on Ks.
        TableHost.doubleTap(4, 1);
        assertEquals("Ad", TableHost.cards(0, 2));
        TableHost.doubleTap(4, 2);
        assertEquals("Ks Qh", TableHost.cards(4, 0));
    }

    @Test
    public void autoFinishOfferPlaysTheGameToTheEnd() throws Exception
    {
        TableHost.match(4);
        String[] spec = new String[8];
        for (int su = 0; su < 4; su++)
        {
            // Each foundation gets its suit from A to J (ranks 0 to 10, 11 cards), and each
            // tableau stack gets K under Q, so only 8 cards remain in play.
            spec[su] = "0." + su;
            for (int r = 0; r < 11; r++)
                spec[su] += " " + TableHost.RANKS.charAt(r) + "hsdc".charAt(su);
            spec[4 + su] = "4." + su + " K" + "hsdc".charAt(su) + " Q" + "hsdc".charAt(su);
        }
        TableHost.arrange(spec);
        // The arrangement alone brings up the auto-finish offer, state 10.
        assertEquals("offered", 10, GameEngine.state);
        // A best time of 1 ms cannot be beaten, so it stays at 1 while the win is still counted.
        GameEngine.bestTimes[4] = 1; // a best time this win does not beat
        MidletHost.leftSoft();
        MidletHost.waitState(6);
        assertEquals(1, GameEngine.bestTimes[4]);
        assertEquals(1, GameEngine.winCounts[4]);
        for (int su = 0; su < 4; su++)
            assertEquals(13, TableHost.t().columns[0].stacks[su].cardCount);
    }

    /**
     * The board must have changed, and one undo must restore it exactly.
     */
    private static void undone(String before) throws Exception
    {
        assertFalse("moved", before.equals(TableHost.dump()));
        TableHost.undo();
        assertEquals(before, TableHost.dump());
    }

    @Test
    public void undoTakesBackMovesDrawsAndRedeals() throws Exception
    {
        TableHost.match(0);
        TableHost.arrange("4.0 -5c Qh", "4.1 Ks", "4.2 Ah", "1.0 2c", "2.0 -3d -4d");
        String start = TableHost.dump();
        // Moving Qh onto Ks leaves 5c face up.
        TableHost.move(4, 0, 4, 1); // a move that turns up the card below
        assertEquals("5c", TableHost.cards(4, 0));
        undone(start);
        TableHost.doubleTap(4, 2);
        undone(start);
        TableHost.tapStack(2, 0); // a card drawn
        undone(start);
        // Two draws empty the two-card deck; the next tap redeals the waste back into it, leaving
        // the waste empty.
        TableHost.tapStack(2, 0);
        TableHost.tapStack(2, 0);
        String drawn = TableHost.dump();
        TableHost.tapStack(2, 0); // the redeal
        assertEquals("", TableHost.cards(1, 0));
        undone(drawn);
    }

    @Test
    public void undoTakesBackPairsAndUncoveredCards() throws Exception
    {
        TableHost.match(1);
        TableHost.arrange("5.6 7s@2 6h@5 2d@6", "2.0 *");
        String start = TableHost.dump();
        // Tapping orders 2 and 5 of row 6 removes both cards, putting them on pile 0.
        TableHost.tapCard(6, 2);
        TableHost.tapCard(6, 5);
        assertEquals(2, TableHost.count(0));
        undone(start);
        TableHost.match(6);
        // 8c at order 4 of row 6 covers the face-down 9d at order 3 of row 5; playing 8c onto 7s
        // turns 9d face up.
        TableHost.arrange("5.6 8c@4", "5.5 -9d@3", "0.0 7s", "2.0 -*");
        start = TableHost.dump();
        TableHost.tapCard(6, 4);
        assertEquals("9d", TableHost.cards(5, 5));
        undone(start);
    }

    @Test
    public void undoTakesBackCanfieldReserveRefillsAndSpiderDeals() throws Exception
    {
        TableHost.match(7);
        // The foundation base card is read from the dealt match and placed on 4.2, so a double tap
        // can send it to a foundation.
        String base = TableHost.name(((FoundationsRule) TableHost.t().columns[0]).baseCard);
        TableHost.arrange("4.0 9h", "4.1 Ts", "4.2 " + base, "3.0 2c 5d", "2.0 -*");
        String start = TableHost.dump();
        // Emptying 4.0 pulls 5d, the top of the reserve, into it.
        TableHost.move(4, 0, 4, 1);
        assertEquals("the reserve fills the emptied stack", "5d", TableHost.cards(4, 0));
        undone(start);
        TableHost.doubleTap(4, 2);
        assertEquals("5d", TableHost.cards(4, 2));
        undone(start);
        TableHost.match(8);
        start = TableHost.dump();
        // Tapping the deck deals from it, leaving 17 cards in pile 2.
        TableHost.tapStack(2, 0);
        assertEquals(17, TableHost.count(2));
        undone(start);
    }
}
