package coldfusion.license.ngl.util;

import coldfusion.license.ngl.device.DeviceManagerFactory;

import java.math.BigInteger;

/*******************************************************************************
 * An worker to generate Challenge key from NGL.<br>
 *******************************************************************************/
public class ChallengeKeyWorker {
	/**
	 * Prepended unencoded, so every code carries these two characters ahead of the 16 encoded
	 * ones.
	 */
	private static final String ACTIVATION_CODE_PREFIX = "BB";

	/**
	* Get the activation code for the current device.
	*
	* @param isDash indicate whether to beautify the activation code.
	* @return The activation code.
	*/
	public static String getActivationCode( boolean isDash ) {
		return getActivationCode( DeviceManagerFactory.INSTANCE.getDeviceManager().getDeviceID(), isDash );
	}

	/**
	* Get the activation code for a device ID.
	*
	* @param deviceId The ID of the device.
	* @param isDash   indicate whether to beautify the activation code.
	* @return The activation code.
	*/
	public static String getActivationCode( String deviceId, boolean isDash ) {
		// Both checksums come from this one value, so the same device ID always yields the same
		// code. longValue keeps only the low 64 bits.
		BigInteger crcVal = NGLUtil.getCrc64( deviceId );
		int crcVal16 = NGLUtil.getCrc16( crcVal.longValue() );

		/* make a challenge key from CRC64 + CRC16 */
		return getActivationCodeInternal( ACTIVATION_CODE_PREFIX,
				crcVal.longValue(),
				( int ) crcVal16,
				isDash );
	}

	/************************************************
	 * Constants
	 ***********************************************/
	/**
	 * This is the table which allows to encode (from decimal to characters)
	 * in such a way that it is not prone to human reading mistakes.
	 */
	private static final char[] lEncodeTable = {
		'A',
		'B',
		'C',
		'D',
		'E',
		'F',
		'G',
		'H',
		'I',
		'J',
		'K',
		'L',
		'M',
		'N',
		'O',
		'P',
		'Q',
		'R',
		'S',
		'T',
		'U',
		'V',
		'W',
		'X',
		'Y',
		'Z',
		'2',
		'3',
		'4',
		'6',
		'7',
		'9'
	};

	private static String getActivationCodeInternal(
			String pPrefix, long pCrc64, int pCrc16, boolean pBeautify ) {
		// 10 bytes give 80 bits, exactly the 16 five-bit characters requested. A larger code size
		// fails the bit check in encodeWith32CharSpace and leaves only the prefix.
		int lLength = 10;
		int lActivationCodeSize = 16;
		int lHypenPosition = 6;
		char lHypen = '-';

		byte[] lBuffer = new byte[ lLength ];
		int lPosition = lLength;
		int lOffset = 1;
		// Fills from the end: the CRC16 low byte goes to index 9 and its high byte to index 8.
		for ( int lCounter = 0; lCounter < 2; lCounter++ ) {
			lPosition--;
			lBuffer[ lPosition ] = ( byte ) extractBits( pCrc16, 8, lOffset );
			lOffset = lOffset + 8;
		}

		lOffset = 1;
		// The CRC64 low byte lands at index 7 and its high byte at 0, so the buffer holds the
		// 80-bit value most significant byte first.
		for ( int lCounter = 0; lCounter < 8; lCounter++ ) {
			lPosition--;
			lBuffer[ lPosition ] = ( byte ) extractBits( pCrc64, 8, lOffset );
			lOffset = lOffset + 8;
		}

		String mActivationCode = pPrefix + encodeWith32CharSpace( lBuffer, lLength, lActivationCodeSize );

		if ( pBeautify ) {
			/* make challenge key pretty for display */

			/* add - in pretty print */
			int lCounter = lHypenPosition;
			// Each insertion lengthens the string, hence the step of 7. For the 18-character code,
			// hyphens land at 6 and 13, giving three groups of six and 20 characters in all.
			while ( lCounter < mActivationCode.length() ) {
				mActivationCode = mActivationCode.substring( 0, lCounter ) +
					lHypen +
					mActivationCode.substring( lCounter );
				lCounter += ( ( lHypenPosition ) + 1 );
			}
		}
		return mActivationCode;
	}

	/**
	 * Extracts k bits starting from a given position.
	 *
	 * @param pNumber   Number to extract the bits from.
	 * @param pKBits    Number of bits to extract.
	 * @param pPosition Position (starting at 1) to start to extract the bits.
	 */
	private static long extractBits( long pNumber, int pKBits, int pPosition ) {
		long lValue = 1L;
		// Example: extractBits(0xABCD, 8, 9) shifts right by 8 and masks with 0xFF, giving 0xAB.
		return ( ( lValue << pKBits ) - lValue ) & ( pNumber >> ( pPosition - lValue ) );
	}

	/**
	 * Encodes the buffer into pEncodedLength characters of 5 bits each,
	 * starting from the last byte of the buffer.
	 */
	private static String encodeWith32CharSpace(
			byte[] pBuffer, int pLength, int pEncodedLength ) {
		int lEncodeBitsPerChar = 5;
		int lElementSize = 8;
		StringBuilder lActivationCode = new StringBuilder();

		/*Not enough bits in the buffer to encode the data*/
		if ( ( pEncodedLength * lEncodeBitsPerChar ) > ( pLength * lElementSize ) ) {
			return "";
		}

		int lOffset = 1;
		int lIndex = pLength - 1;
		long lLeft = 0, lRight = 0;

		// Characters are produced from the least significant bits and inserted at the front, so
		// the result reads most significant first.
		for ( int lPosition = pEncodedLength; lPosition > 0; lPosition-- ) {
			// Fewer than five bits are left in this byte. The low bits come from its top and the
			// high bits from the bottom of the previous array element. For example, offset 6 takes
			// bits 6-8 here plus bits 1-2 there, and continues at offset 3.
			if ( lElementSize - lOffset + 1 < lEncodeBitsPerChar ) {
				/* Corresponds to the bits that are in place to be encoded */
				lRight = extractBits( pBuffer[ lIndex ], lElementSize - lOffset + 1, lOffset );
				lIndex--;
				/* Corresponds to the bits that are in the next index */
				lLeft = extractBits( pBuffer[ lIndex ], lEncodeBitsPerChar - ( lElementSize - lOffset + 1 ), 1 );
				lLeft = ( lLeft << ( lElementSize - lOffset + 1 ) );
				lOffset = ( lEncodeBitsPerChar - ( lElementSize - lOffset ) ) % ( lElementSize + 1 );
				lActivationCode.insert( 0, (char) ( lEncodeTable[ ( int ) ( lLeft | lRight ) ]) );
			} else {
				lRight = extractBits( pBuffer[ lIndex ], lEncodeBitsPerChar, lOffset );
				// Offset 4 plus 5 gives 9, which wraps to 0 and moves on to the next byte below.
				lOffset = ( lOffset + lEncodeBitsPerChar ) % ( lElementSize + 1 );
				lActivationCode.insert( 0, (char) ( lEncodeTable[ ( int ) lRight ]) );
			}
			if ( lOffset == 0 ) {
				lIndex--;
				lOffset = 1;
			}
		}
		return lActivationCode.toString();
	}
}
