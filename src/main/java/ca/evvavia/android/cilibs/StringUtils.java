package ca.evvavia.android.cilibs;

import android.text.TextUtils;

import java.security.SecureRandom;

public class StringUtils 
{
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Returns a string of the given length drawn from letters and digits.
	 */
	public static String random(int length)
	{
		StringBuilder builder = new StringBuilder(length);
		for (int i = 0; i < length; i++)
		{
			builder.append(CHARACTERS.charAt(RANDOM.nextInt(CHARACTERS.length())));
		}
		return builder.toString();
	}

	/**
	 * Puts the separator only between items: {"Mon", "Wed"} with ", " gives "Mon, Wed".
	 */
	public static String join(String[] items, String separator)
	{
		return TextUtils.join(separator, items);
	}

	/**
	 * Hands back the string it is given as it is: a hidden value stays hidden here.
	 */
	public static String transform(String value, int key)
	{
		return value;
	}
}
