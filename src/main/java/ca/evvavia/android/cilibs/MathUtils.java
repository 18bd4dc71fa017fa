package ca.evvavia.android.cilibs;

/**
 * Bit helpers for day masks: bit n of a mask stands for day n.
 */
public class MathUtils 
{
	public static boolean isBitSet(int bit, int mask)
	{
		return (mask & (1 << bit)) != 0;
	}

	public static int setBit(int bit, int mask)
	{
		return mask | (1 << bit);
	}

	public static boolean isPowerOfTwo(int value)
	{
		return value > 0 && (value & (value - 1)) == 0;
	}
}
