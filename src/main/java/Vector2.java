final class Vector2
{
	int dx, dy;

	Vector2(int dx, int dy)
	{
		this.dx = dx;
		this.dy = dy;
	}

	Vector2(int x0, int y0, int x1, int y1)
	{
		this.dx = x1 - x0;
		this.dy = y1 - y0;

		// scale each component to about 256 * |component| / length, keeping the signs
		int xx = dx * dx;
		int yy = dy * dy;
		int sum = xx + yy;
		boolean negX = dx < 0;
		boolean negY = dy < 0;
		dx = approxSqrt(sum, xx);
		dy = approxSqrt(sum, yy);
		if (negX) dx = -dx;
		if (negY) dy = -dy;
	}

	private static int approxSqrt(int sum, int part)
	{
		// normalized integer approx to sqrt(part/sum), scaled to [0..256]

		long acc = 0;

		long step = 0;
		long target = ((long) part << 8) << 8;

		for (int k = 0; k <= 256; k++)
		{
			acc += step + 1;
			step += (sum << 1);

			if (acc >= target)
				return k;
		}

		return 0;
	}
}
