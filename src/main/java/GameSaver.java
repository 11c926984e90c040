/**
 * Serialises the settings and, during a match, the whole table state into a fixed 1024-byte buffer
 * that GameCanvas.saveData receives. save always begins with writeGame, which rewinds the position
 * and writes the settings header, and match data is appended after that header. readGame reads the
 * header back in the same field order, so any change to one sequence must be mirrored in the
 * other. Ints are little-endian, and nothing checks bounds, so writing past 1024 bytes throws
 * ArrayIndexOutOfBoundsException.
 */
final class GameSaver {
	byte buffer[] = new byte[1024];
	private int position;

	final void save() {
		SolitaireTable table = GameEngine.table;
		int flag = 0;
		if (!GameEngine.isMatchInProgress()) {
			writeGame();

			GameCanvas.saveData(buffer);
			return;
		}
		// let pending animations run to completion before saving
		while (!table.isIdle()) {
			table.fastForward = true;
			table.update(500);
		}
		table.fastForward = false;
		// Set before writeGame so that the header's final int names the game whose state follows
		// it.
		GameEngine.savedGameType = table.gameType;
		writeGame();

		CardPile deck = GameEngine.table.deck;
		int count = deck.cardCount;
		writeByte(count);
		for (int i = 0; i < count; i++) {
			Card card = deck.cards[i];
			// Card state is reduced to three codes: states 0, 4 and 6 become 0, state 2 becomes 2,
			// and any other state becomes 1.
			if (card.state == 0 || card.state == 4 || card.state == 6) {
				flag = 0;
			} else if (card.state == 2) {
				flag = 2;
			} else {
				flag = 1;
			}
			// -1 cannot be stored as an unsigned byte, so it is written as 255, which readByte
			// returns unchanged.
			int order = card.order == -1 ? 255 : card.order;
			writeByte(flag);
			writeByte(card.rank);
			writeByte(card.suit);
			writeByte(order);

			writeBoolean(card.selected);
		}
		// Each stack writes its card count and then the deckIndex of each card. Null columns write
		// nothing, so the byte layout depends on which of the eight columns exist.
		for (int pileIdx = 0; pileIdx < 8; pileIdx++) {
			Pile pile = table.columns[pileIdx];
			if (pile != null) {
				for (int si = 0; si < pile.stackCount; si++) {
					CardPile stack = pile.stacks[si];
					int cardCount = stack.cardCount;
					writeByte(cardCount);
					for (int ci = 0; ci < cardCount; ci++) {
						writeByte(stack.cards[ci].deckIndex);
					}
				}
			}
		}
		int redealsUsed = 0;
		int baseRank = 0;
		int baseSuit = 0;

		if (table.columns[2] != null) {
			DeckRule deckPile = (DeckRule) table.columns[2];
			redealsUsed = deckPile.redealsUsed;
		}

		if (table.gameType == 7) {
			FoundationsRule foundations = (FoundationsRule) table.columns[0];
			baseRank = foundations.baseCard.rank;
			baseSuit = foundations.baseCard.suit;
		}
		writeByte(redealsUsed);
		writeByte(baseRank);
		writeByte(baseSuit);

		writeByte(table.drawMode);
		writeByte(table.variant);

		int depth = table.cursorDepth == -1 ? 255 : table.cursorDepth;
		writeByte(table.cursorColumn);
		writeByte(table.cursorRow);
		writeByte(depth);

		writeInt(table.elapsedTime);

		GameCanvas.saveData(buffer);
	}

	private void writeBoolean(boolean value) {
		buffer[position++] = (byte) (value ? 1 : 0);
	}

	private void writeByte(int value) {
		buffer[position++] = (byte) value;
	}

	/**
	 * Low byte first: 0x01020304 is written as 04 03 02 01, and readInt rebuilds it from the same
	 * order.
	 */
	private void writeInt(int value) {
		buffer[position++] = (byte) value;
		value >>= 8;
		buffer[position++] = (byte) value;
		value >>= 8;
		buffer[position++] = (byte) value;
		value >>>= 8;
		buffer[position++] = (byte) value;
	}

	final boolean readBoolean() {
		return buffer[position++] != 0;
	}

	final int readByte() {
		return buffer[position++] & 0xFF;
	}

	final int readInt() {
		int a = buffer[position++] & 0xFF;
		int b = buffer[position++] & 0xFF;
		int c = buffer[position++] & 0xFF;
		int d = buffer[position++] & 0xFF;
		return (d << 24) | (c << 16) | (b << 8) | a;
	}

	final void writeGame() {
		// Rewinding lets save run again on the same instance. The header always takes 6 + 12×9 + 4
		// = 118 bytes.
		position = 0;
		writeByte(GameEngine.soundMode);
		writeByte(GameEngine.themeOption);
		writeByte(GameEngine.defaultGameType);
		writeByte(GameEngine.gameModeSetting);
		writeByte(GameEngine.variantSetting);
		writeByte(GameEngine.spiderSuitSetting);
		for (int i = 0; i < 12; ++i) {
			writeBoolean(GameEngine.introShown[i]);
			writeInt(GameEngine.bestTimes[i]);
			writeInt(GameEngine.winCounts[i]);
		}
		writeInt(GameEngine.savedGameType);
	}

	final void readGame() {
		position = 0;
		GameEngine.soundMode = readByte();
		GameEngine.themeOption = readByte();
		GameEngine.defaultGameType = readByte();
		GameEngine.gameModeSetting = readByte();
		GameEngine.variantSetting = readByte();
		GameEngine.spiderSuitSetting = readByte();
		for (int i = 0; i < 12; ++i) {
			GameEngine.introShown[i] = readBoolean();
			GameEngine.bestTimes[i] = readInt();
			GameEngine.winCounts[i] = readInt();
		}
		GameEngine.savedGameType = readInt();
	}
}
