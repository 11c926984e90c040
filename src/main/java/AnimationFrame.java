final class AnimationFrame
{
	// one animation of a LevelData: its frames are indices into the draw lists
	boolean looping;
	int frameCount;
	int[] frames;
}
