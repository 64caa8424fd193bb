package a.a.a;

/**
 * Hex text and bytes, both ways.
 */
public class HexUtil {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Bytes as upper-case hex text, two digits each.
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder text = new StringBuilder(bytes.length * 2);
		for (byte value : bytes) {
			text.append(DIGITS[(value >> 4) & 0xF]).append(DIGITS[value & 0xF]);
		}
		return text.toString();
	}

	/**
	 * Hex text (either case, an even number of digits) as bytes.
	 */
	public static byte[] toBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
