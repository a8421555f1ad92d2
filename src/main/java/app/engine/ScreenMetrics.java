/*
 * Holds the screen dimensions as static two-element arrays, with index 0 the width and index 1 the
 * height. setSize fills all four arrays by passing the given size, and that size halved, to
 * FixedMath routines. Until setSize has run, every getter returns zero.
 */
package app.engine;

public final class ScreenMetrics
{
	private static int[] fullSize = new int[2];
	private static int[] viewSize = new int[2];
	private static int[] halfFullSize = new int[2];
	private static int[] halfViewSize = new int[2];
	
	public static int getFullWidth()
	{
		return fullSize[0];
	}
	
	public static int getFullHeight()
	{
		return fullSize[1];
	}
	
	public static int getHalfFullWidth()
	{
		// Halves the stored full width with a shift rather than reading halfFullSize, so 360 gives
		// 180.
		return fullSize[0] >> 1;
	}
	
	public static int getHalfFullHeight()
	{
		return fullSize[1] >> 1;
	}
	
	public static int getViewWidth()
	{
		return viewSize[0];
	}
	
	public static int getViewHeight()
	{
		return viewSize[1];
	}
	
	public static int getHalfViewWidth()
	{
		return halfViewSize[0];
	}
	
	public static int getHalfViewHeight()
	{
		return halfViewSize[1];
	}
	
	public static int[] getHalfFullSizes()
	{
		// Returns the shared array itself, so a caller holding it sees the values written by later
		// setSize calls.
		return halfFullSize;
	}
	
	public static void setSize(int width, int height)
	{
		FixedMath.computeFullSize(width, height, fullSize);
		// The shift halves by integer division, so 360 becomes 180 and an odd 641 becomes 320.
		FixedMath.computeFullSize(width >> 1, height >> 1, halfFullSize);
		FixedMath.computeViewSize(width, height, viewSize);
		FixedMath.computeViewSize(width >> 1, height >> 1, halfViewSize);
	}
}
