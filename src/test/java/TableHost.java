import java.util.Vector;

import javax.microedition.lcdui.Display;

/*
 * Game-side helpers (test classes run through MidletRunner): read and arrange the running match
 * (GameEngine.table) on the thread that runs paint and tick, wait until it is at rest, and touch
 * its piles and cards where SolitaireTable.update hit-tests them. Cards are written rank and suit,
 * "A23456789TJQK" and "hsdc" (suits 0 to 3, hearts and diamonds red), a face-down card with a
 * leading "-"; piles by type: 0 foundations, 1 waste, 2 deck, 3 reserve, 4 tableau, 5 pyramid,
 * 6 cells, 7 dozen.
 */
final class TableHost
{
    static final String RANKS = "A23456789TJQK", SUITS = "hsdc";

    static SolitaireTable t()
    {
        return GameEngine.table;
    }

    /** Runs r on the frame loop's thread (so it never races paint and tick) and waits for it. */
    static void onUi(final Runnable r) throws Exception
    {
        final Throwable[] failure = new Throwable[1];
        final boolean[] done = new boolean[1];
        Display.getDisplay(CMIDlet.instance).callSerially(new Runnable() { public void run() {
            try
            {
                r.run();
            }
            catch (Throwable e)
            {
                failure[0] = e;
            }
            done[0] = true;
        } });
        MidletHost.waitFor("the frame loop thread", new MidletHost.Condition() { public boolean holds() {
            return done[0];
        } });
        if (failure[0] != null)
            throw new AssertionError(failure[0]);
    }

    /** Seeds the random numbers of GameCanvas, so the next deal is always the same. */
    static void seed(long seed) throws Exception
    {
        ((java.util.Random) MidletHost.field(GameCanvas.class, null, "random")).setSeed(seed);
    }

    /** Waits until no card, cursor or queued move is moving and the hint search has run (or the match is left). */
    static void idle() throws Exception
    {
        final int[] quiet = new int[1];
        MidletHost.waitFor("the table at rest", new MidletHost.Condition() { public boolean holds() throws Exception {
            MidletHost.frames(1);
            onUi(new Runnable() { public void run() {
                try
                {
                    boolean rest = GameEngine.state != 4 || GameEngine.board.menuId != -1
                            || t().isIdle() && (t().hasMessages() // a tutorial runs no hint search
                            || !((Boolean) MidletHost.field(SolitaireTable.class, t(), "needsRedraw")).booleanValue());
                    quiet[0] = rest ? quiet[0] + 1 : 0;
                }
                catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            } });
            return quiet[0] >= 2;
        } });
    }

    static String name(Card c)
    {
        return (c.state == 0 ? "-" : "") + RANKS.charAt(c.rank) + SUITS.charAt(c.suit);
    }

    /** The cards of one stack, bottom first, e.g. "-5c Kh Qs". */
    static String cards(int pile, int stack)
    {
        CardPile s = t().columns[pile].stacks[stack];
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.cardCount; i++)
            b.append(i == 0 ? "" : " ").append(name(s.cards[i]));
        return b.toString();
    }

    /** Every stack of every pile, a pyramid row as its places 0 to n ("." if empty); on the frame loop's thread. */
    static String layout()
    {
        StringBuffer b = new StringBuffer();
        for (int p = 0; p < 8; p++)
            for (int s = 0; t().columns[p] != null && s < t().columns[p].stackCount; s++)
            {
                b.append(p).append('.').append(s).append(": ");
                for (int i = 0; p == 5 && i <= s; i++)
                {
                    Card c = t().columns[p].stacks[s].findByOrder(i);
                    b.append(c == null ? "." : name(c)).append(' ');
                }
                b.append(p == 5 ? "" : cards(p, s)).append('\n');
            }
        return b.toString();
    }

    static String dump() throws Exception
    {
        final String[] b = new String[1];
        onUi(new Runnable() { public void run() {
            b[0] = layout();
        } });
        return b[0];
    }

    static int count(int pile)
    {
        int n = 0;
        for (int s = 0; s < t().columns[pile].stackCount; s++)
            n += t().columns[pile].stacks[s].cardCount;
        return n;
    }

    /**
     * Rearranges the running match: every stack is emptied, then each spec "p.s cards" fills stack
     * s of pile p bottom first ("Kh", "-Kh" face down, "Kh@3" at order 3 of a pyramid row, "*" or
     * "-*" all the cards no spec names). The cursor goes to the first spec's stack, the undo
     * history is dropped and the hint search runs again.
     */
    static void arrange(final String... specs) throws Exception
    {
        idle();
        onUi(new Runnable() { public void run() {
            SolitaireTable t = t();
            boolean[] used = new boolean[52];
            Vector[] lists = new Vector[specs.length];
            for (int i = 0; i < specs.length; i++)
            {
                String[] w = specs[i].split(" ");
                lists[i] = new Vector();
                for (int k = 1; k < w.length; k++)
                    for (int c = 0; c < 52; c++)
                        if (w[k].endsWith("*") || !used[c] && w[k].replaceFirst("@.*", "").endsWith(name(t.deck.cards[c]).replace("-", "")))
                        {
                            lists[i].addElement(w[k].endsWith("*") ? (Object) w[k] : t.deck.cards[c]);
                            if (w[k].endsWith("*"))
                                break;
                            used[c] = true;
                            t.deck.cards[c].state = w[k].startsWith("-") ? 0 : 1;
                            t.deck.cards[c].order = w[k].indexOf('@') > 0 ? Integer.parseInt(w[k].substring(w[k].indexOf('@') + 1)) : -1;
                            break;
                        }
            }
            for (int p = 0; p < 8; p++)
                for (int s = 0; t.columns[p] != null && s < t.columns[p].stackCount; s++)
                    t.columns[p].stacks[s].cardCount = 0;
            for (int i = 0; i < specs.length; i++)
            {
                int p = specs[i].charAt(0) - '0', s = Integer.parseInt(specs[i].substring(2, specs[i].indexOf(' ')));
                for (int k = 0; k < lists[i].size(); k++)
                    for (int c = 0; c < 52; c++)
                    {
                        Object spec = lists[i].elementAt(k);
                        Card card = spec instanceof Card ? (Card) spec : t.deck.cards[c];
                        if (spec instanceof String)
                        {
                            if (used[c])
                                continue;
                            used[c] = true;
                            card.state = spec.equals("*") ? 1 : 0;
                            card.order = -1;
                        }
                        card.selected = card.placed = false;
                        card.setAnimation(0);
                        card.fromPile = p;
                        card.fromSlot = s;
                        t.columns[p].stacks[s].push(card);
                        if (spec instanceof Card)
                            break;
                    }
                if (i == 0)
                {
                    t.cursorColumn = p;
                    t.cursorRow = s;
                    t.cursorDepth = p == 5 ? t.columns[p].stacks[s].cards[0].order : -1;
                }
            }
            t.selection.cardCount = t.pickedCards.cardCount = t.undoCount = 0;
            for (int p = 0; p < 8; p++)
                if (t.columns[p] != null)
                    t.columns[p].layoutCards();
            t.jumpCursorTo(t.cursorColumn, t.cursorRow, t.cursorDepth);
            t.markDirty();
        } });
        idle();
    }

    /** Starts a match of the game (its tutorial offer already seen) as the Play menu does, always with the same deal. */
    static void match(final int game) throws Exception
    {
        if (GameEngine.board == null)
            mainMenu();
        seed(game);
        GameEngine.introShown[game] = true;
        onUi(new Runnable() { public void run() {
            GameEngine.startMatch(game, false);
        } });
        idle();
    }

    /** To the main menu: from the first start, or from wherever an earlier test left the program. */
    static void mainMenu() throws Exception
    {
        if (GameEngine.board == null)
            MidletHost.toMainMenu();
        else if (GameEngine.state != 3)
            onUi(new Runnable() { public void run() {
                GameEngine.showMenu();
            } });
        MidletHost.waitMenu(0);
    }

    /** Taps the top card of a stack, or its empty place, and waits for what it set going. */
    static void tapStack(int pile, int stack) throws Exception
    {
        idle();
        CardPile s = t().columns[pile].stacks[stack];
        MidletHost.tap(s.x + 14, s.cardCount == 0 ? s.y + 20 : s.last().offsetY + 25);
        idle();
    }

    /** Taps the card of the given order in a pyramid row. */
    static void tapCard(int row, int order) throws Exception
    {
        idle();
        Card c = t().columns[5].stacks[row].findByOrder(order);
        MidletHost.tap((c.curX >> 8) + 14, (c.curY >> 8) + 30);
        idle();
    }

    /** Two quick taps on a stack's top card: the double tap that sends it to a free place. */
    static void doubleTap(int pile, int stack) throws Exception
    {
        idle();
        CardPile s = t().columns[pile].stacks[stack];
        int x = s.x + 14, y = s.last().offsetY + 25;
        MidletHost.tap(x, y);
        MidletHost.waitFor("the cursor on the card", new MidletHost.Condition() { public boolean holds() {
            return t().isIdle();
        } });
        MidletHost.tap(x, y);
        idle();
    }

    /** Taps the first stack, then the second: a card picked up and put down. */
    static void move(int pile, int stack, int toPile, int toStack) throws Exception
    {
        tapStack(pile, stack);
        tapStack(toPile, toStack);
        idle();
    }

    /** How many cards the pile's pick rule lets go together from the top of a stack. */
    static int run(int pile, int stack)
    {
        CardPile s = t().columns[pile].stacks[stack], run = new CardPile(), one = new CardPile();
        RuleSet rule = t().columns[pile].pickRule;
        for (int i = s.cardCount - 1; i >= 0 && s.cards[i].state != 0; i--)
        {
            one.cardCount = 0;
            one.push(s.cards[i]);
            if (rule != null && !rule.matches(one, run))
                break;
            run.push(s.cards[i]);
        }
        return run.cardCount;
    }

    /**
     * Picks the top n cards of a stack: a hold when that is the whole run the pick rule allows,
     * else a tap and one more tap per card once the double-tap time is over.
     */
    static void pick(int pile, int stack, final int n) throws Exception
    {
        idle();
        CardPile s = t().columns[pile].stacks[stack];
        int x = s.x + 14, y = s.last().offsetY + 25;
        if (n > 1 && n == run(pile, stack))
        {
            MidletHost.touch(true, x, y);
            MidletHost.waitFor("a run picked by a hold", new MidletHost.Condition() { public boolean holds() {
                return t().selection.cardCount == n && t().isIdle();
            } });
            MidletHost.touch(false, x, y);
            return;
        }
        for (int i = 0; i < n; i++)
        {
            final int since = t().elapsedTime;
            if (i > 0)
                MidletHost.waitFor("the double-tap time", new MidletHost.Condition() { public boolean holds() {
                    return t().elapsedTime - since > 1300;
                } });
            MidletHost.tap(x, y);
        }
    }

    static void undo() throws Exception
    {
        idle();
        MidletHost.tap(32, GameEngine.SCRH - 16);
        idle();
    }

    /** The hint key (bottom centre): plays the move the hint search found. */
    static void hint() throws Exception
    {
        idle();
        MidletHost.tap(GameEngine.SCRW / 2, GameEngine.SCRH - 16);
        idle();
    }

    /** Makes the move the hint search found as a player would: taps on the cards and on where they go. */
    static void playHint() throws Exception
    {
        idle();
        final int[][] q = new int[1][];
        onUi(new Runnable() { public void run() {
            try
            {
                int n = ((Integer) MidletHost.field(SolitaireTable.class, t(), "pendingCount")).intValue();
                Frame[] f = (Frame[]) MidletHost.field(SolitaireTable.class, t(), "pendingQueue");
                q[0] = new int[n * 4];
                for (int i = 0; i < n; i++)
                {
                    q[0][i * 4] = f[i].type;
                    q[0][i * 4 + 1] = f[i].arg1;
                    q[0][i * 4 + 2] = f[i].arg2;
                    q[0][i * 4 + 3] = f[i].arg3;
                }
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        } });
        int p = -1, s = -1, d = -1, picks = 0;
        for (int i = 0; i < q[0].length; i += 4)
            switch (q[0][i])
            {
            case 0:
            case 1:
                if (picks > 0)
                    pick(p, s, picks);
                picks = 0;
                p = q[0][i + 1];
                s = q[0][i + 2];
                d = q[0][i + 3];
                break;
            case 2:
                picks++;
                break;
            case 4:
                hint();
                break;
            case 5:
                tapStack(p, s);
                break;
            case 15:
                if (p == 5)
                    tapCard(s, d);
                else
                    tapStack(p, s);
                break;
            }
        idle();
    }
}
