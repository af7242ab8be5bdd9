/*
 * Keeps a table of ProductInfo entries keyed by product code, decodes 24-character serial numbers
 * into ProductInfo, and offers a reversible string encoding. decodeSerialNumber checks the dash
 * layout and gathers serial, product and check digits from scattered positions. It then recomputes
 * a four-digit checksum from the raw values and builds a ProductInfo from offset-adjusted values
 * only when every range check and the checksum pass; any failure yields ProductInfo(false).
 * encrypt XORs with a repeating key and hex-encodes; decrypt hex-decodes and XORs with the same
 * key.
 */
package coldfusion.license;

import coldfusion.log.CFLogs;
import coldfusion.util.RB;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Decoder {

  /**
   * Maps product code to ProductInfo and is filled through addItem and addItemExt. Hashtable.put
   * replaces any earlier entry, so the last call for a code wins.
   */
  private Hashtable _htable = null;

  /**
   * Key XORed over every character of the text; GetKeyForLength repeats it to the text's length.
   */
  private static final String m_strPrivateKey = "XOR_KEY_PLACEHOLDER";

  protected Decoder() {
    if (_htable == null) {
      _htable = new Hashtable();
    }
  }


  protected
  void
  addItem(int pc, int ed, int pf, boolean upg) {
    _htable.put(new Integer(pc), new ProductInfo(pc, ed, pf, upg));
  }


  protected
  void
  addItemExt(int pc, int ed, int pf, String as, String vdr, boolean upg, boolean edu, ProductInfo req) {
    _htable.put(new Integer(pc), new ProductInfo(pc, ed, pf, as, vdr, upg, edu, req));
  }


  /**
   * Returns null when no entry was added for that product code.
   */
  protected
  ProductInfo
  getItem(int i) {
    Integer ikey = new Integer(i);
    Object obj = _htable.get(ikey);
    ProductInfo pi = null;
    if (obj != null) {
      pi = (ProductInfo) obj;
    }
    return pi;
  }


  // Decodes a 24 character serial number. The serial number, product number
  // and check number digits are spread over fixed positions of the key; the
  // version and license code are read from fixed substrings.

  public
  ProductInfo
  decodeSerialNumber(String strKey) {

    // A null key or any length other than 24 goes to the else branch and yields an invalid
    // ProductInfo.
    if (strKey != null && strKey.length() == 24) {

        // Requires '-' at indexes 6, 12 and 18, so the key splits into groups of 6, 5, 5 and 5
        // characters.
        for (int i = 6; i < 19; i += 6) {
          String dash = strKey.substring(i, i + 1);
          if (!dash.equalsIgnoreCase("-")) {
            return new ProductInfo(false);
          } //end if
        } //end for

        // Location of each digit is given as pointer array (1-based positions,
        // read from index 1 onwards)
        int MSNLocMapping[] = {7, 16, 15, 22, 21, 24, 20, 23}; //Serial
                                                               //Number
                                                               //(MSN)
        int MPNLocMapping[] = {3, 11, 18, 17}; //Product Number (MPN)
        int CNLocMapping[] = {4, 9, 10, 12, 14}; //Check Number (CN)
        char MSN[] = new char[7];
        char MPN[] = new char[3];
        char CN[] = new char[4];

        // Each mapping holds 1-based key positions, hence the -1. The loops start at index 1, so
        // each map's first entry is skipped: 7 (the first dash) for the serial, 3 for the product
        // and 4 for the check number.
        for (int i = 1; i <= 7; i++) {
          MSN[i - 1] = strKey.charAt(MSNLocMapping[i] - 1);

        } //end for

        for (int i = 1; i <= 3; i++) {
          MPN[i - 1] = strKey.charAt(MPNLocMapping[i] - 1);
        } //end for

        for (int i = 1; i <= 4; i++) {
          CN[i - 1] = strKey.charAt(CNLocMapping[i] - 1);
        } //end for
        int serialNum = 0;
        int prodNum = 0;
        int checkNum = 0;
        int version = 0;
        int shversion = 0;
        int liccode = 0;
        // parseInt throws on a letter, which becomes an invalid result. A '-' landing first in a
        // field parses as a sign, so the negative checks below can trigger.
        try {
          serialNum = Integer.parseInt(new String(MSN));
          prodNum = Integer.parseInt(new String(MPN));
          checkNum = Integer.parseInt(new String(CN));
          // The version is key indexes 3-5 and the license code is the single character at index
          // 7, just after the first dash. The short version is the first two version digits and is
          // only logged.
          version = Integer.parseInt(strKey.substring(3, 6));
          shversion = Integer.parseInt(strKey.substring(3, 5));
          liccode = Integer.parseInt(strKey.substring(7, 8));
        } catch (Exception e) {
          return new ProductInfo(false);
        } //end Exception
        log("Serial num : " + serialNum + "|Product num : " + prodNum
            + "|Check sum: " + checkNum);
        log("Version: " + version + "|Short ver: " + shversion + "|Lic Code: "
            + liccode);
        // The checksum is taken over the values as parsed, before the offsets below are
        // subtracted.
        long cs = checkSum(serialNum, (long) liccode, (long) prodNum,
            (long) version);
        log("Check Sum: " + cs);
        // ProductInfo receives offset values. For example, a parsed serial of 739700 becomes 88,
        // and a parsed product number of 127 becomes 100.
        serialNum = serialNum - 739612;
        prodNum = prodNum - 27;
        log("Serial num : " + serialNum + "|Product num : " + prodNum
            + "|Check sum: " + checkNum);
        // A more detailed checking of license code, version,
        // product number, serial number and check sum
        if (liccode < 0) {
          return new ProductInfo(false);
        }
        if (liccode > 9) {
          return new ProductInfo(false);
        }

        if (version < 0) {
          return new ProductInfo(false);
        }
        if (version > 999) {
          return new ProductInfo(false);
        }

        if (serialNum < 0) {
          return new ProductInfo(false);
        }
        // After the offset, a seven-digit serial can reach 9999999 - 739612 = 9260387, so this
        // bound can reject a key.
        if (serialNum > 9000000) {
          return new ProductInfo(false);
        }
        if (prodNum < 0) {
          return new ProductInfo(false);
        }
        // A three-digit product number can reach 999 - 27 = 972 after the offset, so values
        // 901-972 are rejected here.
        if (prodNum > 900) {
          return new ProductInfo(false);
        }

        // Both sides are compared as numbers, so leading zeros don't matter: computed digits
        // 0,4,5,6 give 456, and the key's "0456" also parses to 456.
        if (cs != checkNum) {
          return new ProductInfo(false);
        } else {
          // The key's first three characters are stored along with the version, the license code
          // and the offset serial and product numbers.
          ProductInfo pi = new ProductInfo(strKey, strKey.substring(0, 3),
              version, liccode, serialNum, prodNum);
          return pi;
        } //end if
    } else {
      log("Not of length 24");
      return new ProductInfo(false);
    } //end if
  } //end decode

  /**
   * Each check digit is a weighted sum, mod 10, of truncated quotients of the serial, license
   * code, product number and version. serialVal/1000 is the whole prefix above the last three
   * digits, not a single digit. The four digits are joined as d1d2d3d4 into 0-9999; with all
   * inputs 0 every sum is 0, giving 0.
   */
  private long checkSum(long serialVal, long licCode, long prodNumVal,
      long versNum) {
    long checkDig1 =
        (serialVal / 1000000
            + (serialVal / 100000) * 9
            + (serialVal / 10000)
            + (serialVal / 1000) * 7
            + (serialVal / 100) * 3
            + (serialVal / 10) * 3
            + serialVal / 1
            + (licCode / 1) * 9
            + (prodNumVal / 100 + (prodNumVal / 10) * 9 + (prodNumVal / 1) * 7) + ((versNum / 100) + (versNum / 10))) % 10;

    long checkDig2 =
        ((serialVal / 1000000) * 3
            + (serialVal / 100000)
            + (serialVal / 10000)
            + (serialVal / 1000) * 3
            + (serialVal / 100)
            + (serialVal / 10) * 7
            + serialVal / 1 + (licCode / 1) + (prodNumVal / 100
            + (prodNumVal / 10) * 3 + (prodNumVal / 1) * 9) + ((versNum / 100) + (versNum / 10))) % 10;

    long checkDig3 =
        ((serialVal / 1000000) * 7
            + (serialVal / 100000)
            + (serialVal / 10000)
            + (serialVal / 1000) * 7
            + (serialVal / 100) * 3
            + (serialVal / 10)
            + serialVal / 1 + (licCode / 1) + ((prodNumVal / 100) * 3
            + (prodNumVal / 10) * 9 + prodNumVal / 1) + ((versNum / 100) + (versNum / 10) * 3)) % 10;

    long checkDig4 =
        ((serialVal / 1000000) * 3
            + (serialVal / 100000)
            + (serialVal / 10000) * 3
            + (serialVal / 1000)
            + (serialVal / 100) * 7
            + (serialVal / 10) * 3
            + (serialVal / 1) * 9 + (licCode / 1) + ((prodNumVal / 100) + (prodNumVal / 10)
            * 7 + (prodNumVal / 1)) + ((versNum / 100) * 7 + (versNum / 10) * 9)) % 10;

    long checkSum =
        checkDig1 * 1000 + checkDig2 * 100 + checkDig3 * 10 + checkDig4 * 1;

    return checkSum;
  }

  /**
   * Any RuntimeException during encoding returns the input unchanged.
   */
  public static String encrypt(String str) {
    try {
      String strTarget = XORString(str);
      strTarget = StringToHex(strTarget);

      return strTarget;
    } catch (RuntimeException e) {
      return str;
    }
  }

  /**
   * XOR is its own inverse, so hex-decoding and then XORing with the same padded key reverses
   * encrypt for ASCII text.
   */
  public static String decrypt(String str) {
    // String Decryption
    String strTarget = HexToString(str);
    strTarget = XORString(strTarget);

    return strTarget;
  }

  private static String GetKeyForLength(int nLength) {
    // Repeat the key to cover the given length
    String strKey = m_strPrivateKey;
    int nKeyLen = strKey.length();
    // nLength / keyLength + 1 repeats always cover nLength. For example, key length 4 and length
    // 10 give 3 repeats, 12 characters, cut to 10.
    int nRepeats = nLength / nKeyLen + 1;
    String strResult = "";
    for (int i = 0; i < nRepeats; i++) {
      strResult += strKey;
    }

    strResult = strResult.substring(0, nLength);

    return strResult;
  }

  private static String HexToString(String str) {
    int nLen, i;
    char buffDigit[] = new char[4];
    buffDigit[0] = '0';
    buffDigit[1] = 'x';

    // Two hex digits make one byte, and an odd trailing digit is ignored. The 0x prefix makes
    // Integer.decode read hex: "4f" gives 79, and "ff" gives 255, which byteValue turns into -1.
    nLen = str.length() / 2;
    byte[] bytes = new byte[nLen];
    for (i = 0; i < nLen; i++) {
      buffDigit[2] = str.charAt(i * 2);
      buffDigit[3] = str.charAt(i * 2 + 1);
      Integer b = Integer.decode(new String(buffDigit));
      bytes[i] = b.byteValue();
    }

    return new String(bytes);
  }

  private static String XORString(String strTarget) {
    // XOR the strings
    int nTargetLen = strTarget.length();

    // Get key padded to the target length
    String strPaddedKey = GetKeyForLength(nTargetLen);

    int i = 0, b = 0;
    byte[] bytes = new byte[nTargetLen];
    for (i = 0; i < nTargetLen; i++) {
      // Only the low 8 bits of each XORed character survive the cast to byte.
      b = (char) strTarget.charAt(i) ^ strPaddedKey.charAt(i);
      bytes[i] = (byte) b;
    }
    String result = new String(bytes);

    return result;
  }

  private static String StringToHex(String strInput) {
    StringBuffer hex = new StringBuffer();
    int i = 0, b = 0, nLen;
    nLen = strInput.length();
    for (i = 0; i < nLen; i++) {
      char ch = (char) strInput.charAt(i);
      b = ch;
      String hexStr = Integer.toHexString(b);
      // Values below 0x10 are padded to two digits, for example 10 becomes "0a", so each character
      // maps to a hex pair as HexToString expects.
      if (hexStr.length() == 1) {
        hex.append("0");
      }
      hex.append(Integer.toHexString(b));
    }

    return hex.toString();
  }

  // No-op by default; subclasses may override for tracing
  protected
  void
  log(String str){
  }


//*****reads the serial info resource
  protected
  byte[]
  serialInfo(String strKey, String sifFileNmae) throws IOException {
    // The resource name is resolved relative to this class. The array is sized from available()
    // and filled in one readFully call.
    InputStream is = getClass().getResourceAsStream(sifFileNmae);
    DataInputStream dis = new DataInputStream(is);
    byte b1[] = null;
    try {
      if (dis != null) {
        b1 = new byte[dis.available()];
        dis.readFully(b1);
      }
    } catch (IOException t) {
      // Logs the decode error with the argument 15, then rethrows so the caller sees the failure.
      CFLogs.SERVER_LOG.error(
          RB.getString(
              this,
              "LicenseService.message.decode.siffile-error",
              String.valueOf(15)));
      throw t;
    } finally {
      // A failure while closing is swallowed so it doesn't replace the read result or the rethrown
      // error.
      if (dis != null) {
        try {
          dis.close();
        } catch (IOException e) {}
      } //end if
    } //end try...finally...

    return b1;
  }

} /* Decoder */
