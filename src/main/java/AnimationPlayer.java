/**
 * Reads a brace-delimited script block into reusable Frame records, then plays it back step by
 * step on a SolitaireTable. parse maps each keyword through GameEngine.findConstant to a frame
 * type. It files the frame in one of three places: a single highlight frame, up to eight arrow
 * frames, or up to fifty playback frames. update is a state machine meant to be called repeatedly:
 * state 0 waits for input while the message text scrolls, state 1 turns one playback frame per
 * call into queued table moves, and state 2 reports completion. parse must run before playback,
 * because state 1 uses the table and frameCount that parse sets.
 */
final class AnimationPlayer
{
	/**
	 * Holds frames of types 1, 2 and 8 in script order; arrowCount says how many slots are filled.
	 */
	Frame[] arrowFrames;
	int arrowCount, textId, titleId, frameCount;
	int state;
	/**
	 * Slot of frames that update queues next while in state 1.
	 */
	private int frameIndex;

	SolitaireTable table;
	private Frame highlightFrame;
	/**
	 * Pool of fifty Frame objects reused for types 3 to 7 and 9. parse overwrites them in place,
	 * so any field a type does not set keeps its value from an earlier parse.
	 */
	private Frame[] frames;

    AnimationPlayer()
    {
        arrowFrames = new Frame[8];
        for (int i = 0; i < 8; i++) arrowFrames[i] = new Frame();

        highlightFrame = new Frame();

        frames = new Frame[50];
        for (int i = 0; i < 50; i++) frames[i] = new Frame();

        state = 0;
    }

	/**
	 * The reader must sit at the opening brace; tokens are consumed up to the closing brace.
	 */
	final void parse(SolitaireTable table, ScriptReader reader)
	{
		this.table = table;

		reader.accept(new CompactString("{"));

		// the message text id and title id (NONE = -1)
		textId = GameEngine.findConstant(reader.readWord(), 11);
		titleId = GameEngine.findConstant(reader.readWord(), 11);

		// Resets both counts so a second parse refills the pools from slot 0 instead of appending.
		arrowCount = 0;
		frameCount = 0;

		while (!reader.accept(new CompactString("}")))
		{
			Frame frame;

            reader.nextToken();
            // Table 8 turns the keyword into a frame type; a result matching none of the cases
            // stores nothing, and the loop moves on to the next token.
            switch (GameEngine.findConstant(reader.token, 8))
            {
                case 0:
					frame = highlightFrame;
					frame.type = 0;
					frame.arg1 = GameEngine.findConstant(reader.readWord(), 0);
					// The highlight takes one to four arguments and stops reading at the end of
					// the line, leaving the remaining args as they were.
					if (reader.atLineEnd()) break;
					frame.arg2 = GameEngine.findConstant(reader.readWord(), 0);
					if (reader.atLineEnd()) break;
					frame.arg3 = GameEngine.findConstant(reader.readWord(), 0);
					if (reader.atLineEnd()) break;
					frame.arg4 = GameEngine.findConstant(reader.readWord(), 0);
					break;

                case 1:
					// Types 1, 2 and 8 share arrowFrames, so their order in the script decides
					// their slots; the array holds eight.
					frame = arrowFrames[arrowCount];
					frame.type = 1;
					frame.arg1 = GameEngine.findConstant(reader.readWord(), 0);
					frame.arg2 = reader.readInt();
					// Fixed at 1 here, whereas type 2 reads its third value from the script.
					frame.arg3 = 1;
					arrowCount++;
					break;

                case 2:
					frame = arrowFrames[arrowCount];
					frame.type = 2;
					frame.arg1 = GameEngine.findConstant(reader.readWord(), 0);
					frame.arg2 = reader.readInt();
					frame.arg3 = reader.readInt();
					frame.arg4 = GameEngine.findConstant(reader.readWord(), 0);
					frame.arg5 = reader.readInt();
					arrowCount++;
					break;

                case 3:
					frame = frames[frameCount];
					frame.type = 3;
					frame.arg1 = GameEngine.findConstant(reader.readWord(), 0);
					frame.arg2 = reader.readInt();
					// Repeat count that update uses when queueing a type 3 frame.
					frame.arg3 = reader.readInt();
					frameCount++;
					break;

                case 4:
					frame = frames[frameCount];
					frame.type = 4;
					frame.arg1 = GameEngine.findConstant(reader.readWord(), 0);
					frame.arg2 = reader.readInt();
					frameCount++;
					break;

                case 5:
					frame = frames[frameCount];
					frame.type = 5;
					frame.arg1 = GameEngine.findConstant(reader.readWord(), 0);
					frame.arg2 = reader.readInt();
					frameCount++;
					break;

				case 6:
					frame = frames[frameCount];
					frame.type = 6;
					frame.arg1 = reader.readInt();
					frameCount++;
					break;

				case 7:
					frame = frames[frameCount];
					frame.type = 7;
					frameCount++;
					break;

				case 8:
					frame = arrowFrames[arrowCount];
					frame.type = 8;
					frame.arg1 = reader.readInt();
					frame.arg2 = reader.readInt();
					arrowCount++;
					break;

				case 9:
					frame = frames[frameCount];
					frame.type = 9;
					frame.arg1 = reader.readInt();
					frame.arg2 = reader.readInt();
					frameCount++;
					break;
            }
		}
	}

	final boolean update()
	{
		try
		{
            switch (state)
            {

                // waiting for a key press or tap
                case 0:
                    // Keys 16 and 32, the left soft key, or a tap in the 240 by 85 strip starting
                    // at y 275 all count as advancing.
                    if (
                        GameEngine.isKeyPressed(16) ||
                        GameEngine.isKeyPressed(32) ||
                        GameEngine.isLeftSoftTapped() ||
                        GameEngine.isTappedIn(0, 275, 240, 85)
                    )
                    {
                        // Each press first scrolls the message; playback starts only once nothing
                        // is left to scroll.
                        if (GameEngine.canScrollText())
                        {
                            GameEngine.scrollText();
                        }
                        else
                        {
                            state = 1;
                            frameIndex = 0;
                        }
                    }
                    break;


                // queueing the moves of one frame per call
                case 1:
                    // If frameCount is zero, this still reads slot 0 once before moving to state
                    // 2.
                    Frame frame = frames[frameIndex];
                    try
                    {
                        // Every frame except a type 6 wait is preceded by the same (7, 18) move.
                        if (frame.type != 6) table.queueMoveTwo(7, 18);
                        switch (frame.type)
                        {
                            case 3:
                                table.queueMoveThree(0, frame.arg1, frame.arg2);
                                for (int i = 0; i < frame.arg3; i++)
                                {
                                    table.queueMoveTwo(2, 1);
                                    // Pause of 300 after each repeat, skipped only when gameType
                                    // is 8 and the message id is 58.
                                    if (table.gameType != 8 || textId != 58) table.queueMoveTwo(10, 300);
                                }
                                break;
                            case 4:
                                table.queueMoveThree(0, frame.arg1, frame.arg2);
                                table.queueMoveTwo(5, 0);
                                break;
                            case 5:
                                table.queueMoveThree(1, frame.arg1, frame.arg2);
                                table.queueMoveOne(15);
                                break;
                            case 9:
                                table.queuePyramidCursor(1, 5, frame.arg1, frame.arg2);
                                table.queueMoveOne(15);
                                break;
                            case 6:
                                // Type 6 is a bare wait of arg1, with no leading (7, 18) move.
                                table.queueMoveTwo(10, frame.arg1);
                                break;
                            case 7:
                                table.queueMoveTwo(7, 18);
                                if (table.gameType == 1)
                                {
                                    // The bound is re-read from column 2's first stack at every
                                    // test, so the number of repeats follows that stack's card
                                    // count.
                                    for (int i = 0; i < table.columns[2].stacks[0].cardCount; i++)
                                    {
                                        table.queueMoveThree(0, 2, 0);
                                        table.queueMoveTwo(2, 1);
                                        table.queueMoveThree(0, 1, 0);
                                        table.queueMoveThree(5, 0, 1);
                                        table.queueMoveTwo(10, 100);
                                    }
                                    table.queueMoveThree(0, 2, 0);
                                }
                                else
                                {
                                    table.queueMoveThree(1, 2, 0);
                                    for (int i = 0; i < table.columns[2].stacks[0].cardCount; i++)
                                    {
                                        table.queueMoveOne(15);
                                    }
                                }
                                // A closing pause of 1000 and a move of type 15 end the type 7
                                // sequence in both branches.
                                table.queueMoveTwo(10, 1000);
                                table.queueMoveOne(15);
                                break;
                            default:
                                break;
                        }
                    }
                    catch (Exception e) { }
                    // Advances even when queueing threw, so a failing frame is skipped rather than
                    // retried.
                    frameIndex++;
                    // One frame per call. For example, with three frames the third call moves to
                    // state 2 and the fourth call returns true.
                    if (frameIndex >= frameCount) state = 2;
                    break;

                // animation done
                case 2:
                    return true;
            }
        }
        catch (Exception e) { }

		// States 0 and 1, and any exception caught above, report that playback is not finished.
		return false;
	}

}
