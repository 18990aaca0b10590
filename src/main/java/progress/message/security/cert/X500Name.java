package progress.message.security.cert;

import java.util.StringTokenizer;

/**
 * This class manages the Distinguished Name property of a Certificate
 * elements: CN, OU, O, L, S, C, E
 */
public class X500Name
{

  private String country                = null;
  private String state                  = null;
  private String locality               = null;
  private String organization           = null;
  private String organizationalUnit     = null;
  private String commonName             = null;
  private String email                  = null;

  public static final int CN            = 1;
  public static final int OU            = 2;
  public static final int O             = 3;
  public static final int L             = 4;
  public static final int S             = 5;
  public static final int C             = 6;
  public static final int E             = 7;

  private static String separator = ",";

  /**
   * Constructor with relative Distinguished Name string as input
   * This string should contain the elements arbitrarily ordered separated by commas: CN=<commonName>,OU=<org. unit>,O=<org.>,...
   * @param dnString Relative Distinguished Name string that describes the attributes: CN,OU,O,C,S,L,E
   * @exception ECertificateException thrown on failure to parse dnString
   */
  public X500Name(String dnString) throws ECertificateException {
    try {
      // Only commas split elements, so a value that itself holds a comma is cut short and its tail
      // is skipped or read as another element.
      StringTokenizer tokenizer = new StringTokenizer(dnString,",");
      while(tokenizer.hasMoreElements()) {
        String element = tokenizer.nextToken();
        // parse the elements
        int eqPos;
        // A token with no '=' is ignored rather than rejected, so "CN=a,,junk" still parses with
        // only CN set.
        if ((eqPos = element.indexOf("=")) == -1) {
          continue; // skip it
        }
        // Keys and values are trimmed, so "CN = host , O = org" parses the same as
        // "CN=host,O=org".
        String key    = element.substring(0,eqPos).trim();
        String value  = element.substring(eqPos + 1).trim();

        // Keys match without regard to case; an unknown key falls through every branch and is
        // dropped silently. A repeated key keeps its last value.
        if (key.equalsIgnoreCase("CN")) // common name
          setRDN(CN,value);
        else if (key.equalsIgnoreCase("OU")) // organizational unit
          setRDN(OU,value);
        else if (key.equalsIgnoreCase("O")) // organization
          setRDN(O,value);
        else if (key.equalsIgnoreCase("L")) // locality
          setRDN(L,value);
        else if (key.equalsIgnoreCase("S") || // state
                 key.equalsIgnoreCase("ST")) // state alias
          setRDN(S,value);
        else if (key.equalsIgnoreCase("C")) // country name
          setRDN(C,value);
        else if (key.equalsIgnoreCase("E") || // email
                 key.equalsIgnoreCase("Email")) // email alias
          setRDN(E,value);
      }
    }
    catch (Exception e) {
      // Any failure, including a NullPointerException from a null dnString, is wrapped into one
      // ECertificateException whose message is the STR141 text followed by the cause's message.
      String eMsg = prAccessor.getString(prAccessor.getString("STR141"));
      ECertificateException ce = new ECertificateException(eMsg  + e.getMessage());
      ce.fillInStackTrace();
      throw ce;
    }
  }

  /**
   * Sets the relative Distinguished Name element specified by first argument to the value passed as second parameter
   * @param type type of element to set: CN, OU, O, L, S, C, E
   * @param value value to set the specified element to
   * @exception ECertificateException thrown if the type is not recognized: CN, OU, O, L, S, C, E
   */
  public void setRDN(int type, String value) throws ECertificateException {
    // The integer constants CN to E are the only accepted types; any other value throws instead of
    // being ignored.
    switch (type) {
      case CN : // common name
        commonName = value;
        break;
      case OU : // organizational unit
        organizationalUnit = value;
        break;
      case O : // organization
        organization = value;
        break;
      case L : // locality
        locality = value;
        break;
      case S : // state
        state = value;
        break;
      case C : // country name
        country = value;
        break;
      case E : // e mail name
        email = value;
       break;
      default: {
        String eMsg = prAccessor.getString(prAccessor.getString("STR142"));
        ECertificateException ce = new ECertificateException(eMsg);
        throw ce;
      }
    }
  }

  /**
   * Retrieves the relative Distinguished Name element value specified by the type
   * @param type type of element to retrieve: CN, OU, O, L, S, C, E
   * @exception ECertificateException thrown if the type is not recognized: CN, OU, O, L, S, C, E
   */
  public String getRDN(int type) throws ECertificateException {
    // Returns null for an element that was never set, which callers must tell apart from an empty
    // value.
    String result = null;
    switch (type) {
      case CN : // common name
        result = commonName;
        break;
      case OU : // organizational unit
        result = organizationalUnit;
        break;
      case O : // organization
        result = organization;
        break;
      case L : // locality
        result = locality;
        break;
      case S : // state
        result = state;
        break;
      case C : // country name
        result = country;
        break;
      case E : // e mail name
        result = email;
        break;
      default: {
        String eMsg = prAccessor.getString(prAccessor.getString("STR142"));
        ECertificateException ce = new ECertificateException(eMsg);
        throw ce;
      }
    }
    return result;
  }

  /**
   * Returns a relative Distinguished Name representing this X500Name
   * @return relative Distinguished Name that follows the format: CN, E, O, OU, L, S, C
   */
  public String toString() {
    // Starts as null so the first present element gets no leading separator; with no element set
    // the method returns null, not an empty string.
    String result = null;

    // Output order is fixed as CN, E, O, OU, L, S, C whatever order the input used, and state is
    // always written as "S", never "ST".
    if (commonName != null) {
      String strPart = ((result != null) ? result+separator : "");
      result = strPart + "CN=" + commonName;
    }
    if (email != null) {
      String strPart = ((result != null) ? result+separator : "");
      result = strPart + "E=" + email;
    }
    if (organization != null) {
      String strPart = ((result != null) ? result+separator : "");
      result = strPart + "O=" + organization;
    }
    if (organizationalUnit != null) {
      String strPart = ((result != null) ? result+separator : "");
      result = strPart + "OU=" + organizationalUnit;
    }
    if (locality != null) {
      String strPart = ((result != null) ? result+separator : "");
      result = strPart + "L=" + locality;
    }
    if (state != null) {
      String strPart = ((result != null) ? result+separator : "");
      result = strPart + "S=" + state;
    }
    if (country != null) {
      String strPart = ((result != null) ? result+separator : "");
      result = strPart + "C=" + country;
    }
    return result;
  }

}
