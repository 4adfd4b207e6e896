package app.core;

/**
 * Encodes a password field's value for sending: two lower-case hex digits per byte.
 */
final class ByteEncoder {
	static String encode(final byte[] data) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; ++i) {
			sb.append("0123456789abcdef".charAt(data[i] >> 4 & 15)).append("0123456789abcdef".charAt(data[i] & 15));
		}
		return sb.toString();
	}
}
