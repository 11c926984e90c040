/**
 * Manages one area of the card table: it owns a group of CardPile stacks, reads its position,
 * alignment and key bindings from a script, and turns cursor, key and pointer input into cursor
 * moves, picks and drops. Subclasses fill in readFrom, deal, layoutCards and the hooks left empty
 * here. All of this code works on the shared SolitaireTable in game, reading and writing its
 * cursorColumn, cursorRow, cursorDepth and selection. moveToPile, moveSelection and tryKeyMove
 * only move that cursor, while pickCard, placeCard, commitDrop and animateMove change stacks and
 * may push undo frames. place adds alignment offsets to the x and y that readHeader read, so
 * readHeader must run first.
 */
class Pile {
  SolitaireTable game;
  int alignH;
  private int alignV;
  int x;
  int y;
  int width;
  int height;
  /**
   * Set by the subclass constructor; commitDrop writes it into each dropped card's fromPile.
   */
  int type;
  CardPile[] stacks;
  int stackCount = 0;
  /**
   * Room for eight bindings, filled in order by readKeys; keyCount is how many are used.
   */
  private ActionRequest[] keys = new ActionRequest[8];
  private int keyCount;
  /**
   * chooseDropStack returns this, so a pile left at false refuses every drop while a selection is
   * held.
   */
  boolean acceptsDrops;
  /**
   * When set, moveToPile will not enter this pile without a selection, and a checked drop here may
   * queue move 11.
   */
  boolean closed;
  RuleSet pickRule;
  RuleSet placeRule;
  /**
   * Written by chooseDropStack and read by moveToPile, which maps -1 to row 0.
   */
  int dropStack;
  /**
   * Output of computePixel, in units scaled by 256.
   */
  int screenX;
  int screenY;

  Pile(CompactString unusedName, int pileType) {
    type = pileType;
    keyCount = 0;
    acceptsDrops = false;
    closed = false;
    placeRule = null;
    pickRule = null;
  }

  void readFrom(ScriptReader reader) {}

  void layoutCards() {}

  /**
   * Reads two word/number pairs, horizontal then vertical; the words are resolved through constant
   * table 3 into the alignments that place tests.
   */
  final void readHeader(ScriptReader reader) {
    CompactString xName = reader.readWord();
    x = reader.readInt();
    CompactString yName = reader.readWord();
    y = reader.readInt();
    alignH = GameEngine.findConstant(xName, 3);
    alignV = GameEngine.findConstant(yName, 3);
  }

  /**
   * Turns x and y from offsets into positions and records the size; e.g. alignH 64, SCRW 240 and
   * pileWidth 196 add (240 - 196) >> 1 = 22 to x, while an alignment matching neither test leaves
   * x as read. Calling it twice would add the offset twice.
   */
  final void place(int pileWidth, int pileHeight) {
    if (alignH == 64) {
      x += GameEngine.SCRW - pileWidth >> 1;
    } else if (alignH == 32) {
      x += GameEngine.SCRW - pileWidth;
    }

    if (alignV == 512) {
      y += GameEngine.SCRH - pileHeight >> 1;
    } else if (alignV == 256) {
      y += GameEngine.SCRH - pileHeight;
    }

    width = pileWidth;
    height = pileHeight;
  }

  /**
   * Each line until KEYS_END yields one binding: key from table 1, action from table 2, then up to
   * three arguments from table 0, stopping at the line end so absent arguments keep whatever value
   * new ActionRequest gave them.
   */
  final void readKeys(ScriptReader reader) {
    reader.accept(new CompactString("KEYS_BEGIN"));
    while (true) {
      if (!reader.accept(new CompactString("KEYS_END"))) {
        ActionRequest request = new ActionRequest();
        request.key = GameEngine.findConstant(reader.readWord(), 1);
        request.action = GameEngine.findConstant(reader.readWord(), 2);
        if (!reader.atLineEnd()) {
          request.arg1 = GameEngine.findConstant(reader.readWord(), 0);
        }
        if (!reader.atLineEnd()) {
          request.arg2 = GameEngine.findConstant(reader.readWord(), 0);
        }
        if (!reader.atLineEnd()) {
          request.arg3 = GameEngine.findConstant(reader.readWord(), 0);
        }
        keys[keyCount++] = request;
        continue;
      }
      return;
    }
  }

  void deal() {}

  /**
   * A pile with no stacks, or only empty ones, counts as empty.
   */
  final boolean isEmpty() {
    for (int i = 0; i < stackCount; i++) {
      if (stacks[i].isNonEmpty()) {
        return false;
      }
    }
    return true;
  }

  void drawSlots() {}

  void drawLayer(int layer) {
    for (int i = 0; i < stackCount; i++) {
      stacks[i].drawLayer(layer);
    }
  }

  /**
   * Reports where the next card on this stack would go: the offset of the top card not in the
   * selection, or the stack origin if every card is selected or there are none.
   */
  void computePixel(int stackIndex, int cardIndex, int defaultX, int defaultY) {
    screenX = defaultX;
    screenY = defaultY;

    int topIndex;
    CardPile stack = stacks[stackIndex];
    // Walks down from the top past selected cards; topIndex ends at -1 when none is left.
    for (topIndex = stack.cardCount - 1; topIndex >= 0 && stack.cards[topIndex].selected; topIndex--) {}

    if (topIndex == -1) {
      screenX = stack.x << 8;
      screenY = stack.y << 8;
    } else {
      Card card = stack.cards[topIndex];
      screenX = card.offsetX << 8;
      screenY = card.offsetY << 8;
      // A state 2 card is shifted one unit left and two down, 256 and 512 in the scaled units.
      if (card.state == 2) {
        screenX -= 256;
        screenY += 512;
      }
    }
  }

  /**
   * Each stack squeezes its own cards to fit within limit.
   */
  void setStackLimit(int limit) {
    for (int i = 0; i < stackCount; i++) {
      stacks[i].squeezeToFit(limit);
    }
  }

  /**
   * Returns the index of a non-empty stack or -1. fromTop scans from the last stack down;
   * otherwise the search starts at startIndex and wraps round, e.g. 4 stacks, start 2 and only
   * stack 0 filled checks 2, 3, then 0 and returns 0.
   */
  int findStack(int startIndex, boolean fromTop) {
    if (fromTop) {
      for (int i = stackCount - 1; i >= 0; i--) {
        if (stacks[i].isNonEmpty()) {
          return i;
        }
      }
      return -1;
    } else {
      // -1 means no preference, so the forward search begins at stack 0.
      if (startIndex == -1) {
        startIndex = 0;
      }

      for (int i = startIndex; i < stackCount; i++) {
        if (stacks[i].isNonEmpty()) {
          return i;
        }
      }

      for (int i = 0; i < startIndex; i++) {
        if (stacks[i].isNonEmpty()) {
          return i;
        }
      }

      return -1;
    }
  }

  void tryAutoMove() {}

  void refresh() {}

  void onLongPress() {}

  /**
   * Records the requested stack unchanged and reports whether this pile takes drops at all.
   */
  boolean chooseDropStack(int index) {
    dropStack = index;
    return acceptsDrops;
  }

  /**
   * Lets moveToPile enter an all-empty pile at stack 0; this version always refuses.
   */
  boolean canRefill() {
    return false;
  }

  final boolean tryMoveTo(int targetPile) {
    return moveToPile(targetPile, -1, false);
  }

  /**
   * Moves only the cursor, never cards. Every false return happens before the cursor is touched,
   * which tryKeyMove depends on.
   */
  final boolean moveToPile(int targetPile, int startIndex, boolean fromTop) {
    if (targetPile == -1) {
      return false;
    }

    Pile target = game.columns[targetPile];
    if (target == null) {
      return false;
    }

    int targetStack;
    if (game.hasSelection()) {
      // If the selection's source pile equals the target's type, the cursor goes back to the
      // selection's source slot instead of the target.
      if (game.selection.cards[0].fromPile == target.type) {
        game.cursorColumn = game.selection.cards[0].fromPile;
        game.cursorRow = game.selection.cards[0].fromSlot;
        return true;
      }

      // With a selection the target must accept a drop; its chosen stack becomes the row, -1
      // giving row 0.
      if (!target.chooseDropStack(startIndex)) {
        return false;
      }

      targetStack = target.dropStack;
      game.cursorColumn = targetPile;
      game.cursorRow = targetStack == -1 ? 0 : targetStack;
      game.jumpCursorTo(game.cursorColumn, game.cursorRow, game.cursorDepth);
      return true;
    }

    // Without a selection the cursor must land on a card, so a closed pile is refused and an empty
    // one is entered only when canRefill allows.
    if (target.closed) {
      return false;
    }

    targetStack = target.findStack(startIndex, fromTop);
    if (targetStack == -1) {
      if (!target.canRefill()) {
        return false;
      }
      targetStack = 0;
    }

    game.cursorColumn = targetPile;
    game.cursorRow = targetStack;
    game.jumpCursorTo(game.cursorColumn, game.cursorRow, game.cursorDepth);
    return true;
  }

  /**
   * Moves the cursor by delta through the stacks of this pile. With a selection every stack is a
   * valid stop, otherwise only non-empty ones are. In game type 11, piles of type 4 and 7 always
   * behave as if nothing were selected.
   */
  boolean moveSelection(int delta, boolean wrap) {
    boolean hasSelection = game.hasSelection();
    if (game.gameType == 11 && (type == 4 || type == 7)) {
      hasSelection = false;
    }

    int next;
    // With a selection every stack is a stop, so the row is just clamped or wrapped; e.g. 5
    // stacks, row 4, delta +1 gives 0 when wrapping, otherwise row stays 4 and false is returned.
    if (hasSelection) {
      next = game.cursorRow;
      next += delta;
      if (next >= stackCount) {
        if (!wrap) {
          next = stackCount - 1;
          game.cursorRow = next;
          return false;
        }

        next = 0;
      }

      if (next < 0) {
        if (!wrap) {
          next = 0;
          game.cursorRow = next;
          return false;
        }

        next = stackCount - 1;
      }

      game.cursorRow = next;
      return true;
    } else {
      // Without a selection empty stacks are skipped; coming back to the start stack ends the
      // loop, so a pile whose other stacks are empty leaves the cursor where it was.
      int start = game.cursorRow;
      next = start;

      while (true) {
        next += delta;
        if (next < 0) {
          if (!wrap) {
            return false;
          }
          next = stackCount - 1;
        }

        if (next == stackCount) {
          if (!wrap) {
            return false;
          }
          next = 0;
        }

        // Stops on a non-empty stack or when back at the start
        if (stacks[next].isNonEmpty() || next == start) {
          break;
        }
      }

      game.cursorRow = next;
      return true;
    }
  }

  /**
   * Finds the stack in pile targetPile horizontally closest to this pile's stack fromStack,
   * optionally ignoring empty ones; returns -1 for pile -1 or when nothing qualifies.
   */
  private int nearestStack(int fromStack, int targetPile, boolean nonEmptyOnly) {
    if (targetPile == -1) {
      return -1;
    }

    Pile target = game.columns[targetPile];
    int bestIndex = -1;
    int bestDist = 999999;

    for (int i = 0; i < target.stackCount; i++) {
      if (nonEmptyOnly && !target.stacks[i].isNonEmpty()) {
        continue;
      }

      int dist = target.stacks[i].x - stacks[fromStack].x;
      if (dist < 0) {
        dist = -dist;
      }

      // Only a strictly smaller distance wins, so ties keep the lower index.
      if (dist < bestDist) {
        bestDist = dist;
        bestIndex = i;
      }
    }

    return bestIndex;
  }

  /**
   * Tries the three target piles of the binding, measures how far the cursor would land from the
   * starting stack in each, and enters only the closest; e.g. from x 50, landings at x 30 and 60
   * give 20 and 10, so the second pile wins.
   */
  final boolean tryKeyMove(ActionRequest request, boolean nonEmptyOnly) {
    int bestTarget = -1;
    int bestDist = 999999;

    for (int i = 0; i < 3; i++) {
      int target = -1;
      switch (i) {
        case 0: target = request.arg1; break;
        case 1: target = request.arg2; break;
        case 2: target = request.arg3; break;
      }

      int savedColumn = game.cursorColumn;
      int savedRow = game.cursorRow;
      int destination = nearestStack(savedRow, target, nonEmptyOnly);
      if (destination == -1) {
        continue;
      }

      // The trial move really moves the cursor, so it is measured and then undone.
      if (moveToPile(target, destination, false)) {
        int dist = stacks[savedRow].x - game.columns[game.cursorColumn].stacks[game.cursorRow].x;
        if (dist < 0) {
          dist = -dist;
        }
        if (dist < bestDist) {
          bestDist = dist;
          bestTarget = target;
        }
        // moveToPile leaves the cursor alone on failure, so restoring is needed only after
        // success.
        game.cursorColumn = savedColumn;
        game.cursorRow = savedRow;
      }
    }

    if (bestTarget == -1) {
      return false;
    }

    // The cursor row here equals savedRow again, so the nearest stack matches the one measured
    // above.
    int destination = nearestStack(game.cursorRow, bestTarget, nonEmptyOnly);
    return moveToPile(bestTarget, destination, false);
  }

  /**
   * Adds one card at the cursor to the selection and returns false if it cannot.
   */
  final boolean pickCard() {
    Card card;
    CardPile stack = stacks[game.cursorRow];

    // With a selection held, only the selection's source stack can grow, by its topmost unselected
    // card.
    if (game.hasSelection()) {
      if (game.selection.cards[0].fromPile != game.cursorColumn || game.selection.cards[0].fromSlot != game.cursorRow) {
        return false;
      }

      card = stack.topUnselected();
      if (card == null) {
        return false;
      }
    } else {
      if (stack.cardCount == 0) {
        return false;
      }

      card = stack.last();
    }

    // A state 0 card can never be picked.
    if (card.state == 0) {
      return false;
    }

    CardPile candidate = new CardPile();
    candidate.push(card);
    // The rule sees the single candidate card and the current selection together.
    if (pickRule != null) {
      if (!pickRule.matches(candidate, game.selection)) {
        return false;
      }
    }

    game.selectCard(card);
    return true;
  }

  /**
   * Moves count top cards from the cursor stack to targetSlot of pile targetPile; undo frame kind
   * 0 and the cursor reset apply only to non-instant moves.
   */
  final void animateMove(int count, int targetPile, int targetSlot, boolean instant) {
    if (!instant) {
      game.pushUndo(0, count, game.cursorColumn, game.cursorRow, targetPile, targetSlot);
    }

    // moveCardTo pops from the cursor row each time, so the cursor must not change during this
    // loop.
    for (int i = 0; i < count; i++) {
      moveCardTo(targetPile, targetSlot, instant);
    }

    GameEngine.playSound(1);
    if (!instant) {
      game.resetCursor();
    }
    game.markDirty();
  }

  /**
   * Pops the cursor stack's top card, starts an animation chosen by whether the target is the
   * cursor's own pile and by instant, and pushes it onto the target with its fromPile and fromSlot
   * updated.
   */
  final void moveCardTo(int targetPile, int targetSlot, boolean instant) {
    CardPile source = stacks[game.cursorRow];
    CardPile dest = game.columns[targetPile].stacks[targetSlot];
    Card card = source.pop();

    // A move within the same pile either flips up or, when instant, sets animation 1 and state 4.
    if (game.cursorColumn == targetPile) {
      if (!instant) {
        card.beginFlipUp();
      } else {
        card.setAnimation(1);
        card.state = 4;
      }
    } else if (!instant) {
      card.beginSlideFlipUp();
    } else {
      card.beginSlideFlipDown();
    }

    dest.push(card);
    card.fromPile = targetPile;
    card.fromSlot = targetSlot;
  }

  /**
   * Toggles a card in or out of game.pickedCards and, when the group becomes placeable, moves it
   * onto a stack of pile 0. Needs pickRule here and placeRule on pile 0 to be set.
   */
  final boolean placeCard(Card card) {
    if (card.state == 2) {
      GameEngine.playSound(2);
      card.state = 1;
      game.pickedCards.remove(card);
      game.resetCursor();
      return true;
    }

    // A card not yet in state 2 is added to the picked group before testing.
    Pile targets = game.columns[0];
    card.state = 2;
    game.pickedCards.push(card);

    int i = 0;
    // The first stack of pile 0 that pickRule accepts for the picked group is chosen.
    while (i < targets.stackCount && !pickRule.matches(game.pickedCards, targets.stacks[i])) {
      i++;
    }

    // No stack fits, so the card is taken back out and nothing changes.
    if (i == targets.stackCount) {
      card.state = 1;
      game.pickedCards.pop();
      return false;
    }

    // Undo kind 3 is recorded, in a one-card form when only one card is picked, otherwise with the
    // first and last cards' origins.
    if (targets.placeRule.matches(game.pickedCards, null)) {
      int count = game.pickedCards.cardCount;
      Card first = game.pickedCards.cards[0];
      if (count == 1) {
        game.pushCardMoveUndo(3, i, first.fromPile, first.fromSlot);
      } else {
        Card last = game.pickedCards.last();
        game.pushUndo(3, i, first.fromPile, first.fromSlot, last.fromPile, last.fromSlot);
      }

      // Cards are popped from the picked group, so they reach the target in reverse of pick order,
      // each first removed from the stack named by its own fromPile and fromSlot.
      for (int j = 0; j < count; j++) {
        Card moved = game.pickedCards.pop();
        moved.state = 1;
        game.columns[moved.fromPile].stacks[moved.fromSlot].remove(moved);
        targets.stacks[i].push(moved);
        moved.fromPile = 0;
        moved.fromSlot = i;
      }
    }

    GameEngine.playSound(2);
    game.resetCursor();
    game.markDirty();
    return true;
  }

  /**
   * Moves the whole selection onto the cursor stack of this pile. skipChecks bypasses placeRule,
   * the state 0 top check, undo recording and every follow-up queued move; keepSelection goes to
   * releaseSelection.
   */
  final boolean commitDrop(boolean skipChecks, boolean keepSelection) {
    CardPile selection = game.selection;
    Card lead = selection.cards[0];
    CardPile target = stacks[game.cursorRow];

    if (placeRule != null) {
      if (!skipChecks && !placeRule.matches(selection, target)) {
        return false;
      }
    }

    // A target whose top card is in state 0 never takes a checked drop.
    if (target.isNonEmpty() && !skipChecks && target.last().state == 0) {
      return false;
    }

    int count = selection.cardCount;
    int refillSlot = -1;
    // In game type 7, taking every card of a pile 4 stack while pile 3 still holds cards marks
    // that slot for refilling, e.g. moving 3 cards from a stack of 3.
    if (!skipChecks && game.gameType == 7 && lead.fromPile == 4
        && game.columns[4].stacks[lead.fromSlot].cardCount == count
        && game.columns[3].stacks[0].cardCount > 0) {
      refillSlot = lead.fromSlot;
    }

    CardPile source = game.columns[lead.fromPile].stacks[lead.fromSlot];
    if (!skipChecks) {
      // Undo kind 5 is recorded when a refill follows, kind 2 otherwise.
      if (refillSlot != -1) {
        game.pushUndo(5, count, lead.fromPile, lead.fromSlot, game.cursorColumn, game.cursorRow);
      } else {
        game.pushUndo(2, count, lead.fromPile, lead.fromSlot, game.cursorColumn, game.cursorRow);
      }
    }

    // Source is popped once per selected card, so the selection must be the source's top count
    // cards.
    for (int i = count - 1; i >= 0; i--) {
      Card card = selection.cards[i];
      source.pop();
      target.push(card);
      card.fromPile = type;
      card.fromSlot = game.cursorRow;
    }

    game.releaseSelection(keepSelection);

    // A source left with a state 0 card on top queues move 16 with the last undo frame's arg2 and
    // arg3, and bit 65536 is set on that arg2.
    if (!skipChecks && source.cardCount > 0 && source.last().state == 0) {
      Frame frame = game.lastUndo();
      game.queueMoveThree(16, frame.arg2, frame.arg3);
      frame.arg2 |= 65536;
    }

    // A checked drop on a closed pile queues move 11 unless autoFinishState is 1 or messages are
    // on in game type 7, 2 or 4.
    if (closed && !skipChecks) {
      boolean type7 = game.hasMessages() && game.gameType == 7;
      boolean type2 = game.hasMessages() && game.gameType == 2;
      boolean type4 = game.hasMessages() && game.gameType == 4;
      if (!type7 && !type2 && !type4 && game.autoFinishState != 1) {
        game.queueMoveOne(11);
      }
    }

    // The refill runs after the drop: pile 3's top card fills the emptied slot in state 7 and move
    // 14 is queued for it.
    if (refillSlot != -1) {
      Card reserveCard = game.columns[3].stacks[0].pop();
      game.columns[4].stacks[refillSlot].push(reserveCard);
      reserveCard.fromPile = 4;
      reserveCard.fromSlot = refillSlot;
      reserveCard.state = 7;
      game.queueMoveThree(14, 4, refillSlot);
    }

    GameEngine.playSound(0);
    game.markDirty();
    return true;
  }

  /**
   * Hit box is the pile's width by the larger of its height and its tallest stack span, grown by 3
   * on each side.
   */
  private boolean isMouseOver() {
    int maxHeight = height;
    int stackHeight;

    for (int i = 0; i < stackCount; i++) {
      stackHeight = stacks[i].spanHeight();
      if (stackHeight > maxHeight) {
        maxHeight = stackHeight;
      }
    }

    // Tests are strict, so with x 10 and width 28 only pointer x 8 to 40 hits.
    int hitHeight = maxHeight + 3 + 3;
    int hitWidth = width + 3 + 3;
    int hitX = x - 3;
    int hitY = y - 3;

    return GameEngine.pointerX > hitX && GameEngine.pointerX < hitX + hitWidth
        && GameEngine.pointerY > hitY && GameEngine.pointerY < hitY + hitHeight;
  }

  final boolean isPressed() {
    return GameEngine.isPointerJustPressed() && isMouseOver();
  }

  final boolean isLongPressed() {
    return GameEngine.isLongPress() && isMouseOver();
  }
}
