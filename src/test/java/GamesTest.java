import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * Each game started from the Choose game list, played from its deal by taps on the cards
 * (the moves the hint search finds), then, on the same table rearranged to one move before the
 * end, won by taps: win screen (state 6) with the time and the best time kept.
 */
@RunWith(MidletRunner.class)
public class GamesTest
{
    private static void play(int game) throws Exception
    {
        TableHost.mainMenu();
        TableHost.seed(game);
        MidletHost.startGame(game);
        for (int i = 0; i < 2; i++)
        {
            String before = TableHost.dump();
            TableHost.playHint();
            assertEquals(4, GameEngine.state);
            assertFalse("a move by taps", before.equals(TableHost.dump()));
            assertEquals("nothing left picked up", 0, TableHost.t().selection.cardCount);
            assertEquals(52, TableHost.dump().split("[AKQJT2-9][hsdc]").length - 1);
        }
        SolitaireTable t = TableHost.t();
        switch (game)
        {
        case 1: // a pair that makes thirteen
            TableHost.arrange("5.6 7s@2 6h@5", "0.0 *");
            TableHost.tapCard(6, 2);
            TableHost.tapCard(6, 5);
            break;
        case 3: // golf and eliminator: a card one rank from the foundation's top card
        case 9:
            TableHost.arrange("4.0 7s", "0.0 * 6h");
            TableHost.tapStack(4, 0);
            break;
        case 6:
            TableHost.arrange("5.6 7s@3", "0.0 * 6h");
            TableHost.tapCard(6, 3);
            break;
        case 5: // a whole suit, picked by a hold
        case 8:
            TableHost.arrange("4.0 Ks Qs Js Ts 9s 8s 7s 6s 5s 4s 3s 2s As", "0.0 *");
            TableHost.pick(4, 0, 13);
            TableHost.tapStack(0, 0);
            break;
        default: // four kings (Canfield: the cards below the base card) double-tapped home
            int base = game == 7 ? ((FoundationsRule) t.columns[0]).baseCard.rank : 0;
            String[] spec = new String[8];
            for (int su = 0; su < 4; su++)
            {
                spec[su] = "0." + su;
                for (int k = 0; k < 12; k++)
                    spec[su] += " " + TableHost.RANKS.charAt((base + k) % 13) + TableHost.SUITS.charAt(su);
                spec[4 + su] = (game == 11 && su > 1 ? "7." : "4.") + su + " " + TableHost.RANKS.charAt((base + 12) % 13) + TableHost.SUITS.charAt(su);
            }
            TableHost.arrange(spec);
            for (int su = 0; su < 4; su++)
            {
                if (GameEngine.state == 10)
                    MidletHost.rightSoft(); // no to the auto-finish offer
                MidletHost.waitState(4);
                TableHost.doubleTap(game == 11 && su > 1 ? 7 : 4, su);
            }
        }
        MidletHost.waitState(6);
        assertEquals(1, GameEngine.winCounts[game]);
        assertTrue(t.elapsedTime > 0);
        assertEquals("best time", t.elapsedTime, GameEngine.bestTimes[game]);
        MidletHost.rightSoft();
        MidletHost.waitMenu(0);
    }

    @Test
    public void klondike() throws Exception
    {
        play(0);
    }

    @Test
    public void pyramid() throws Exception
    {
        play(1);
    }

    @Test
    public void yukon() throws Exception
    {
        play(2);
    }

    @Test
    public void golf() throws Exception
    {
        play(3);
    }

    @Test
    public void freecell() throws Exception
    {
        play(4);
    }

    @Test
    public void wasp() throws Exception
    {
        play(5);
    }

    @Test
    public void peaks() throws Exception
    {
        play(6);
    }

    @Test
    public void canfield() throws Exception
    {
        play(7);
    }

    @Test
    public void spiderette() throws Exception
    {
        play(8);
    }

    @Test
    public void eliminator() throws Exception
    {
        play(9);
    }

    @Test
    public void easthaven() throws Exception
    {
        play(10);
    }

    @Test
    public void bakersDozen() throws Exception
    {
        play(11);
    }
}
