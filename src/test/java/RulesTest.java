/*
 * Checks the games' rules by calling the program's own GameEngine, SolitaireTable and pile rule
 * code, always on the UI thread through TableHost.onUi. Expected results come from tables (DEALT,
 * RULES) parsed in the tests, or are counted from the .def and .tutorial resources read through
 * GameCanvas.readResource. Most tests start a match with TableHost.match, set piles by hand with
 * TableHost.arrange, then tap or move and read the piles back. GameEngine.gameModeSetting and
 * variantSetting are statics read when a match is dealt, so they are set before TableHost.match
 * and reset afterwards. The statics stay set for the other tests in this class, which share one
 * MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/*
 * The rules the games rest on: each game's .def and .tutorial loaded and dealt, its pick and
 * place rules, stock, waste and redeals, the end checks, save and restore through GameSaver,
 * ScriptReader's parsing, and two Baker's Dozen faults (taps on the lower row, hints between rows).
 */
@RunWith(MidletRunner.class)
public class RulesTest
{
    // cards in each pile after the deal, by the .def files: "pile:cards/face up ..."
    private static final String[] DEALT = { "2:24/0 4:28/7", "2:24/24 5:28/28", "4:52/31", "0:1/1 2:16/0 4:35/35", "4:52/52",
            "2:3/0 4:49/37", "0:1/1 2:27/0 5:24/7", "0:1/1 2:34/0 3:13/13 4:4/4", "2:24/0 4:28/7", "4:52/52", "2:31/0 4:21/7",
            "4:28/28 7:24/24" };

    /**
     * Indexed by game type, and used as the base names of the .def and .tutorial resources.
     */
    private static final String[] NAMES = { "klondike", "pyramid", "yukon", "golf", "freecell", "wasp", "peaks",
            "canfield", "spider", "eliminator", "easthaven", "baker" };

    private static String text(String file)
    {
        // Decodes the bytes with the JVM's default charset; the files are only searched for
        // braces, line breaks and "MSG".
        return new String(GameCanvas.readResource(new CompactString(file)));
    }

    @Test
    public void everyGameAndTutorialLoadsAndDealsAllCards() throws Exception
    {
        // Passes 0 to 11 deal each game normally; passes 12 to 23 deal the same games as tutorials
        // (g % 12).
        TableHost.mainMenu();
        for (int g = 0; g < 24; g++)
        {
            final int game = g % 12;
            final boolean tutorial = g >= 12;
            // A one-slot array lets the anonymous Runnable hand its result back to the test
            // thread.
            final String[] found = new String[1];
            TableHost.onUi(new Runnable() { public void run() {
                GameEngine.startMatch(game, tutorial);
                SolitaireTable t = TableHost.t();
                // A card met a second time, or held by a pile other than the one in its fromPile,
                // adds "misplaced" to the result.
                java.util.Set<Card> seen = new java.util.HashSet<Card>();
                String counts = "";
                for (int p = 0; p < 8; p++)
                {
                    int up = 0;
                    for (int s = 0; t.columns[p] != null && s < t.columns[p].stackCount; s++)
                        for (int i = 0; i < t.columns[p].stacks[s].cardCount; i++)
                        {
                            Card c = t.columns[p].stacks[s].cards[i];
                            // State 0 is counted as face down and every other state as face up,
                            // matching the "cards/face up" form of DEALT.
                            up += c.state == 0 ? 0 : 1;
                            if (!seen.add(c) || c.fromPile != p)
                                counts += " misplaced";
                        }
                    // Only piles that hold cards are listed, so Klondike gives "2:24/0 4:28/7": 24
                    // face-down cards in pile 2, and 28 cards with 7 face up in pile 4.
                    if (t.columns[p] != null && TableHost.count(p) > 0)
                        counts += " " + p + ":" + TableHost.count(p) + "/" + up;
                }
                try
                {
                    // The fields are read by reflection. Any failure is wrapped because run()
                    // cannot throw checked exceptions.
                    found[0] = counts.trim() + " cards " + seen.size() + " moves " + MidletHost.field(SolitaireTable.class, t, "autoMoveCount")
                            + " messages " + MidletHost.field(SolitaireTable.class, t, "messageCount");
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            } });
            String name = NAMES[game];
            String def = text(name + ".def");
            // The substring runs from the first '{' up to the first '}', so "{\nm1\nm2\n" splits
            // into "{", "m1", "m2": 3 pieces, minus 1 gives 2 moves.
            int moves = def.substring(def.indexOf('{'), def.indexOf('}')).split("\n").length - 1;
            // Splitting on "MSG" gives one piece more than there are occurrences: "a MSG b MSG c"
            // gives 3 pieces, so 2 messages.
            int messages = tutorial ? text(name + ".tutorial").split("MSG").length - 1 : 0;
            assertEquals(name + (tutorial ? " tutorial" : ""), DEALT[game] + " cards 52 moves " + moves + " messages " + messages, found[0]);
            // A normal deal has no script; the placeholder only keeps the parsing below valid, and
            // the loop does not run for it.
            String script = tutorial ? text(name + ".tutorial") : "CARDS { }";
            String[] cards = script.substring(script.indexOf('{') + 1, script.indexOf('}')).trim().split("\n");
            for (int i = 0; tutorial && i < cards.length; i++) // the scripted deal: "place RANK SUIT"
            {
                String[] w = cards[i].trim().split(" ");
                // The first word is an index into the deck; any minus sign is dropped by Math.abs
                // before indexing.
                Card c = TableHost.t().deck.cards[Math.abs(Integer.parseInt(w[0]))];
                // The scripted rank and suit names are turned into numbers by
                // GameEngine.findConstant and compared with the card dealt at that place.
                assertEquals(name + " tutorial " + cards[i], GameEngine.findConstant(new CompactString(w[1]), 6) + " "
                        + GameEngine.findConstant(new CompactString(w[2]), 7), c.rank + " " + c.suit);
            }
            // In Baker's Dozen the first card of each of pile 4's first four stacks must be rank
            // 12, the king.
            if (game == 11 && !tutorial)
                for (int s = 0; s < 4; s++)
                    assertEquals("a king at the bottom", 12, TableHost.t().columns[4].stacks[s].cards[0].rank);
        }
    }

    /*
     * "game pile p|k cards target ok": the pile's place rule (p) for the cards put on the target
     * stack, or its pick rule (k) for a card picked onto the target (the cards held so far, or the
     * foundation in Golf, Peaks and Eliminator); cards a+b: a picked first, b last; "-" empty.
     */
    private static final String[] RULES = { "0 0 p Ah - 1", "0 0 p 2h - 0", "0 0 p 2h Ah 1", "0 0 p 2s Ah 0",
            "0 0 p 3h Ah 0", "0 0 p 2h+Ah - 0", "0 4 p Ks - 1", "0 4 p Qs - 0", "0 4 p Qh Ks 1", "0 4 p Qs Ks 0",
            "0 4 p Jh Ks 0", "0 4 k Qh Js 1", "0 4 k Qs Js 0", "0 4 k Kh Js 0",
            "1 0 p Ks - 1", "1 0 p Qs - 0", "1 0 p 7s+6h - 1", "1 0 p 7s+7h - 0",
            "2 4 p Ks - 1", "2 4 p Qs - 0", "2 4 p Qh Ks 1", "2 4 p Qs Ks 0", "2 4 k 9s Js 1",
            "3 4 k 7s 6h 1", "3 4 k 5s 6h 1", "3 4 k 8s 6h 0", "3 4 k As Kh 0", "3 0 p 9s 6h 1",
            "4 6 p 9s - 1", "4 6 p 9s 8h 0", "4 6 p 9s+Th - 0", "4 4 p 9s - 1", "4 4 p 9s Th 1", "4 4 p 9s Ts 0",
            "5 4 p 9s Ts 1", "5 4 p 9h Ts 0", "5 4 p 9s - 1", "5 4 k 9s Js 1",
            "6 5 k Ks Ah 1", "6 5 k 2s Ah 1", "6 5 k 3s Ah 0",
            "7 0 p 5h - 1", "7 0 p 4h - 0", "7 0 p Ah Kh 1", "7 0 p Ah Ks 0", "7 4 p Ks Ah 1", "7 4 p Kh Ah 0",
            "7 4 p 9s - 1", "7 4 k Ah Ks 1", "7 4 k Ah Kh 0",
            "8 4 p 9h Ts 1", "8 4 p 9h Js 0", "8 4 p 9h - 1", "8 4 k Th 9h 1", "8 4 k Ts 9h 0",
            "9 4 k Ks Ah 1", "9 4 k 2s Ah 1", "9 4 k 3s Ah 0", "9 4 k 3s - 1", "9 0 p 3s - 1",
            "10 4 p 9s - 1", "10 4 p 9s Th 1", "10 4 p 9s Ts 0",
            "11 4 p 9s Th 1", "11 4 p 9s - 0", "11 7 p 9s Th 1", "11 7 p 9s - 0", "11 4 k 9s - 1", "11 4 k Th 9s 0" };

    private static CardPile pile(String cards)
    {
        // Tokens sit 3 characters apart, whether split by a space or a '+': "7s+6h" reads 7s at 0
        // and 6h at 3. All cards are made with state 0, and "-" gives an empty pile.
        CardPile p = new CardPile();
        for (int i = 0; !cards.equals("-") && i < cards.length(); i += 3)
            p.push(new Card(TableHost.RANKS.indexOf(cards.charAt(i)), TableHost.SUITS.indexOf(cards.charAt(i + 1)), 0));
        return p;
    }

    @Test
    public void placeAndPickRulesFollowEachDef() throws Exception
    {
        final StringBuffer wrong = new StringBuffer();
        for (int i = 0; i < RULES.length; i++)
        {
            final String[] w = RULES[i].split(" ");
            int game = Integer.parseInt(w[0]);
            // A new match is dealt only when the game changes, so consecutive rows of one game
            // share a table.
            if (TableHost.t() == null || TableHost.t().gameType != game)
                TableHost.match(game);
            TableHost.onUi(new Runnable() { public void run() {
                Pile pile = TableHost.t().columns[Integer.parseInt(w[1])];
                ((FoundationsRule) TableHost.t().columns[0]).baseCard = new Card(4, 1, 0); // Canfield's base: a five
                RuleSet rule = w[2].equals("p") ? pile.placeRule : pile.pickRule;
                // A pile without the rule accepts anything. Mismatches are collected, so one run
                // reports every failing row.
                boolean ok = rule == null || rule.matches(pile(w[3]), pile(w[4]));
                if (ok != w[5].equals("1"))
                    wrong.append(NAMES[Integer.parseInt(w[0])]).append(": ").append(w[1]).append(' ').append(w[2]).append(' ')
                            .append(w[3]).append(" on ").append(w[4]).append(ok ? " taken\n" : " refused\n");
            } });
        }
        // Comparing with "" shows every refused or taken row in the failure message.
        assertEquals("", wrong.toString());
    }

    @Test
    public void legalMoveIsTakenIllegalOneRefused() throws Exception
    {
        // Klondike: Qs on Ks (same colour) must be refused, Qh accepted, and Ah accepted only by
        // foundation stack 0.
        TableHost.match(0);
        TableHost.arrange("4.0 Ks", "4.1 Qs", "4.2 Qh", "4.3 Ah", "2.0 -*");
        TableHost.move(4, 1, 4, 0);
        assertEquals("Ks", TableHost.cards(4, 0));
        assertEquals("Qs", TableHost.cards(4, 1));
        // A refused move leaves nothing selected.
        assertEquals(0, TableHost.t().selection.cardCount);
        TableHost.move(4, 2, 4, 0);
        assertEquals("Ks Qh", TableHost.cards(4, 0));
        TableHost.move(4, 3, 0, 1); // the spades' place
        assertEquals("Ah", TableHost.cards(4, 3));
        TableHost.move(4, 3, 0, 0);
        assertEquals("Ah", TableHost.cards(0, 0));
    }

    // saved and loaded back through GameSaver: the same cards in the same places, the same options
    private static void saveAndResume() throws Exception
    {
        // Slot 0 is described right after saving, slot 1 after resuming, in the same form, so any
        // difference fails the test.
        final String[] tables = new String[2];
        TableHost.idle();
        TableHost.onUi(new Runnable() { public void run() {
            for (int i = 0; i < 2; i++)
            {
                if (i == 0)
                    GameEngine.saver.save();
                else
                    GameEngine.resumeMatch();
                SolitaireTable t = TableHost.t();
                // Redeals are added only when pile 2 exists, and the base card only for Canfield
                // (game 7).
                tables[i] = TableHost.layout() + t.gameType + " draw " + t.stockLimit + " time " + t.elapsedTime
                        + (t.columns[2] != null ? " redeals " + ((DeckRule) t.columns[2]).redealsUsed : "")
                        + (t.gameType == 7 ? " base " + TableHost.name(((FoundationsRule) t.columns[0]).baseCard) : "");
            }
        } });
        assertEquals(tables[0], tables[1]);
    }

    @Test
    public void stockWasteRedealsAndSavedMatches() throws Exception
    {
        for (int g = 0; g < 2; g++) // draw three in Klondike (Draw 3) and Canfield
        {
            // Both settings are 1 for both games; the tap on the stock must put 3 cards in pile 1.
            GameEngine.gameModeSetting = GameEngine.variantSetting = 1;
            TableHost.match(g == 0 ? 0 : 7);
            TableHost.tapStack(2, 0);
            assertEquals(3, TableHost.count(1));
            TableHost.hint();
            saveAndResume();
        }
        GameEngine.gameModeSetting = GameEngine.variantSetting = 0;
        TableHost.match(0); // Draw 1: one card a tap, redeals without end
        TableHost.arrange("4.0 Ks", "1.0 4d 7h", "2.0 -5c");
        TableHost.tapStack(2, 0);
        assertEquals("4d 7h 5c", TableHost.cards(1, 0));
        // Each round: one tap turns the waste "4d 7h 5c" back into the stock as "-5c -7h -4d", and
        // three taps deal them out again; two rounds show the redeal still works.
        for (int i = 0; i < 2; i++)
        {
            TableHost.tapStack(2, 0);
            assertEquals("-5c -7h -4d", TableHost.cards(2, 0));
            for (int k = 0; k < 3; k++)
                TableHost.tapStack(2, 0);
        }
        GameEngine.gameModeSetting = 2; // Vegas: no redeal, so no more moves
        TableHost.match(0);
        TableHost.arrange("4.0 Ks", "1.0 4d 7h");
        // With no stock to redeal and no move left, the match is in state 5 as soon as it is
        // arranged.
        assertEquals(5, GameEngine.state);
        GameEngine.gameModeSetting = 0;
        TableHost.match(3); // Golf: the stock goes to the foundation, no redeal
        TableHost.arrange("4.0 Kc", "0.0 5h", "2.0 -9d");
        TableHost.tapStack(2, 0);
        // The stock's 9d goes onto the 5h in the foundation; with nothing left, the state turns to
        // 5.
        assertEquals("5h 9d", TableHost.cards(0, 0));
        assertEquals(5, GameEngine.state);
        TableHost.match(5); // Wasp: the stock deals onto the first three columns
        TableHost.tapStack(2, 0);
        assertEquals(0, TableHost.count(2));
        // Wasp deals 49 tableau cards over 7 columns, 7 each; the 3 stock cards land on the first
        // three, giving 8 8 8 7.
        assertEquals("8 8 8 7", TableHost.t().columns[4].stacks[0].cardCount + " " + TableHost.t().columns[4].stacks[1].cardCount
                + " " + TableHost.t().columns[4].stacks[2].cardCount + " " + TableHost.t().columns[4].stacks[3].cardCount);
        saveAndResume();
        TableHost.match(1); // Pyramid: two redeals, then no more moves
        TableHost.arrange("5.6 Qh@0", "1.0 3s 3h", "0.0 *");
        // The state stays 4 before every tap. After tap 4, two redeals have been used, and after
        // tap 6 the state is 5.
        for (int tap = 1; tap <= 6; tap++)
        {
            assertEquals(4, GameEngine.state);
            TableHost.tapStack(2, 0);
            if (tap == 4)
            {
                assertEquals(2, ((DeckRule) TableHost.t().columns[2]).redealsUsed);
                saveAndResume();
            }
        }
        assertEquals(5, GameEngine.state);
    }

    @Test
    public void bakersDozenLowerRowTakesTapsAndHints() throws Exception
    {
        TableHost.match(11);
        TableHost.arrange("4.6 2h 3h 4h 5h 6h 7h 8h 9h", "4.0 Tc", "7.2 9s", "0.0 * Kd");
        // Pile 7 stack 2's 9s moves onto pile 4 stack 0's Tc.
        TableHost.move(7, 2, 4, 0); // the tall seventh column reaches over the lower row
        assertEquals("Tc 9s", TableHost.cards(4, 0));
        TableHost.match(11);
        // The only move is 9s from pile 4 onto Th in pile 7; the hint must find it and make it.
        TableHost.arrange("4.1 9s", "7.1 Th", "4.6 2h 3h", "0.0 * Kd");
        // State 4 rather than 5 shows the end check found the move between the rows.
        assertEquals("a move between the two rows is found", 4, GameEngine.state);
        TableHost.hint();
        assertEquals("Th 9s", TableHost.cards(7, 1));
    }

    @Test
    public void debugGestureNeedsCheats() throws Exception
    {
        TableHost.match(0);
        MidletHost.touch(true, 300, 60);
        MidletHost.touch(false, 300, 400);
        TableHost.idle();
        assertEquals(4, GameEngine.state);
    }

    @Test
    public void scriptReaderParses() throws Exception
    {
        ScriptReader r = new ScriptReader();
        r.open(new CompactString("reader.txt")); // ONE -12 "two words" three \nTRUE 1 0
        // accept matches whole words only: "ON" is a prefix of ONE, and "ONE-" runs past it.
        assertFalse(r.accept(new CompactString("ON")));
        assertFalse(r.accept(new CompactString("ONE-")));
        assertTrue("a failed accept consumes nothing", r.accept(new CompactString("ONE")));
        assertEquals(-12, r.readInt());
        assertFalse(r.atLineEnd());
        assertEquals("two words", r.readString().toString());
        assertEquals("three", r.readString().toString());
        assertTrue(r.atLineEnd());
        assertFalse(r.atEnd());
        assertTrue(r.readBoolean());
        // "1" reads as true and "0" as false, like TRUE.
        assertTrue(r.readBoolean());
        assertFalse(r.readBoolean());
        assertTrue(r.atEnd());
        assertTrue(r.atLineEnd());
        // At the end of the text, accept returns false.
        assertFalse(r.accept(new CompactString("X")));
    }
}
