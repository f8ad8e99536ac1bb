/*
 * Derives a keyed pseudo-random byte stream from three 32-bit words. initKeys loads fixed seeds
 * and passes each password character to updateKeys, which chains a CRC-32 step, a multiply-add and
 * a second CRC-32 step across the words. streamByte then reads the next byte from the third word.
 */
package app.alrarex;

public class AlraRexKeys {

	// CRC-32 lookup table built from the reversed polynomial 0xEDB88320
	private static final int[] crcTable = new int[256];
	private final int[] keys = new int[3];

	static {
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k0 = 0; k0 < 8; k0++) {
				int c0 = c & 1;
				c = c >>> 1;
				if (c0 == 1) {
					c = c ^ 0xEDB88320;
				}
			}
			crcTable[n] = c;
		}
	}

	public AlraRexKeys() {
	}

	private int crc32Update(int pCrc32, byte bval) {

		// A negative byte sign-extends when widened, but the 0xff mask keeps only the low 8 bits
		// of the XOR, so the table index stays within 0 to 255.
		int temp = (pCrc32 ^ bval) & 0xff;
		return (crcTable[temp] ^ (pCrc32 >>> 8));
	}

	public byte streamByte() {

		int temp = keys[2] | 2;
		return (byte) ((temp * (temp ^ 1)) >>> 8);
	}

	public void initKeys(char[] password) {

		keys[0] = 0x12345678;
		keys[1] = 0x23456789;
		keys[2] = 0x34567890;

		for (int k0 = 0; k0 < password.length; k0++) {
			updateKeys((byte) (password[k0] & 0xFF));
		}
	}

	public void updateKeys(byte charAt) {
		keys[0] = crc32Update(keys[0], charAt);
		keys[1] = keys[1] + (keys[0] & 0xff);
		keys[1] = keys[1] * 134775813 + 1;
		keys[2] = crc32Update(keys[2], (byte) (keys[1] >> 24));
	}
}
