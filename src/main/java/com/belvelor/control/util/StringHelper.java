/*
 * Removes every space-delimited occurrence of a word from a phrase and trims the result.
 */
package com.belvelor.control.util;

public class StringHelper {
	
	public static String replaceStandaloneString(String source, String toReplace)
	{
		String line = new String(source);
		
		int startIndex = 0;
		int index;
		
		while (true)
		{
			index = line.indexOf(toReplace, startIndex);
			if (index == -1)
			{
				// no more substrings found
				break;	// leave
			}
			
			// A hit counts only between spaces or string ends. One trailing space is removed with
			// it and the scan restarts at 0, so "turn on the light" minus "on" gives "turn the
			// light".
			if (((index == 0) || (line.charAt(index-1) == ' ')) &&
				((index == line.length() - toReplace.length()) || line.charAt(index+toReplace.length()) == ' '))
			{
				// we have found the string
				int blanksRight = index + toReplace.length();
				int blanksLeft = index;
				if (index != line.length() - toReplace.length() &&
					line.charAt(index+toReplace.length()) == ' ')
				{
					++blanksRight;
				}
				line = line.substring(0, blanksLeft) + line.substring(blanksRight, line.length());
				startIndex = 0;
			}
			else
			{
				// this is not the one
				startIndex = index + toReplace.length();
			}
		}
		
		return line.trim();
	}
}
