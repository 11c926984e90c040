final class Frame
{
	// a queued move, an undo entry or a tutorial command
	int type;
	int arg1, arg2, arg3, arg4, arg5;
	// ms spent on this entry while it plays
	int progress;

	Frame()
	{
		// -1 = argument not given (no arrow target, no pile)
		arg1 = arg2 = arg3 = arg4 = arg5 = -1;
	}
}
