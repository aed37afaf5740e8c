/*
 * Scans a String from a moving position. nextToken splits on non-visible characters, while
 * nextTokenDelimited splits on a caller-given character set. Each next call advances position past
 * the token it returns, and remainder and toString give the unread tail.
 */
package nl.obleza.nosvideo.util;

public class Parser {
	public static char[] SPACE_CHARS = new char[] { ' ', '\t' };
	/**
	 * Both names point to the same array, so changing an element through one shows through the
	 * other.
	 */
	public static char[] DELIMITERS = SPACE_CHARS;
	public static char[] NEWLINE_CHARS = new char[] { '\r', '\n' };
    public static char[] WHITESPACE_CHARS = new char[] { ' ', '\t', '\r', '\n' };

	protected String input;
	protected int position; // The beginning char to parse (i.e. index of this
							// char in the input)
	
	public Parser(String input, int startingPosition) {
		// startingPosition is not checked; a value beyond the input length makes remainder throw
		// StringIndexOutOfBoundsException.
		if (input == null)
			throw new RuntimeException("Tried to costruct a new Parser with a null String");
		this.input = input;
		this.position = startingPosition;
	}
	
	public String remainder() {
		return input.substring(position);
	}
	
	public static boolean containsChar(char[] chars, char c) {
		boolean found = false;
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] == c) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	public static boolean isVisibleChar(char c) {
		// characters from '!' (33) to '~' (126) are visible
		return c > 32 && c <= 126;
	}
	
	public String nextToken() {

		int i = position;
		// Skips non-visible characters, then takes the run of visible ones. From position 0 in "
		// 12 ab" it returns "12" and leaves position at 4. At the end of input it returns "".
		// Characters above 126, including all non-ASCII, count as separators.
		while (i < input.length() && !isVisibleChar(input.charAt(i))) {
			i++;
		}
		int j = i;
		while (j < input.length() && isVisibleChar(input.charAt(j))) {
			j++;
		}
		position = j;
		String result = input.substring(i, j);

		return result;

	}
	
	public String nextTokenDelimited(char[] delimiters) {
		int i = position;
		while (i < input.length() && containsChar(delimiters, input.charAt(i))) {
			i++;
		}
		int j = i;
		while (j < input.length() && !containsChar(delimiters, input.charAt(j))) {
			j++;
		}
		position = j;
		String result = input.substring(i, j);

		return result;
	}
	
	/**
	 * An empty or non-numeric token makes parseInt throw NumberFormatException, but position has
	 * already moved past that token.
	 */
	public int nextInt() {
		return Integer.parseInt(nextToken());
	}
	
	@Override
	public String toString() {
		return remainder();
	}
}
