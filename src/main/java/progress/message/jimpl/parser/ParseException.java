package progress.message.jimpl.parser;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException extends Exception {

    /**
     * Creates an exception with the fields "currentToken",
     * "expectedTokenSequences", and "tokenImage" set.  The boolean
     * flag "specialConstructor" is also set to true to indicate that
     * this constructor was used to create this object.
     * This constructor calls its super class with the empty string;
     * the message is built by "getMessage".
     */
    public ParseException(Token currentToken,
                          int[][] expectedTokenSequences,
                          String[] tokenImage) {
        super("");
        specialConstructor = true;
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    /**
     * Constructing the exception in this manner makes the exception
     * behave in the normal way - i.e., as documented in the class
     * "Throwable".  The fields "currentToken", "expectedTokenSequences",
     * and "tokenImage" do not contain relevant information.
     */

    public ParseException() {
        super();
        specialConstructor = false;
    }

    public ParseException(String message) {
        super(message);
        specialConstructor = false;
    }

    /**
     * This variable determines which constructor was used to create
     * this object and thereby affects the semantics of the
     * "getMessage" method (see below).
     */
    protected boolean specialConstructor;
    
    /**
     * This is the last token that has been consumed successfully.  If
     * this object has been created due to a parse error, the token
     * following this token will (therefore) be the first error token.
     */
    public Token currentToken;

    /**
     * Each entry in this array is an array of integers.  Each array
     * of integers represents a sequence of tokens (by their ordinal
     * values) that is expected at this point of the parse.
     */
    public int[][] expectedTokenSequences;

    /**
     * This is a reference to the "tokenImage" array of the generated
     * parser within which the parse error occurred.
     */
    public String[] tokenImage;

    /**
     * The end of line string for this machine.
     */
    protected String lineSeparator = System.getProperty("line.separator", "\n");
    
    /**
     * This method has the standard behavior when this object has been
     * created using the standard constructors.  Otherwise, it uses
     * "currentToken" and "expectedTokenSequences" to generate a parse
     * error message and returns it.
     */
    public String getMessage() {
        // Exceptions made with the plain constructors keep the standard message; only the
        // token-aware constructor builds a detailed message.
        if (!specialConstructor) {
            return super.getMessage();
        }
        String expected = "";
        int maxSize = 0;
        // Builds one line per expected sequence and records the longest sequence length, which
        // limits how many tokens are echoed below.
        for (int i = 0; i < expectedTokenSequences.length; i++) {
            if (maxSize < expectedTokenSequences[i].length) {
                maxSize = expectedTokenSequences[i].length;
            }
            for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                expected += tokenImage[expectedTokenSequences[i][j]] + " ";
            }
            // A sequence that does not end in kind 0 could continue, so "..." is appended to it.
            if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
                expected += "...";
            }
            expected += lineSeparator + "    ";
        }
        String retval = "Encountered \"";
        // The failing token is the one after currentToken. Up to maxSize tokens are shown,
        // stopping early at kind 0, which is shown as tokenImage[0].
        Token tok = currentToken.next;
        for (int i = 0; i < maxSize; i++) {
            if (i != 0) retval += " ";
            if (tok.kind == 0) {
                retval += tokenImage[0];
                break;
            }
            retval += addEscapes(tok.image);
            tok = tok.next; 
        }
        retval += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
        retval += "." + lineSeparator;

        // The singular wording is used when only one sequence was expected.
        if (expectedTokenSequences.length == 1) {
            retval += "Was expecting:" + lineSeparator + "    ";
        } else {
            retval += "Was expecting one of:" + lineSeparator + "    ";
        }
        retval += expected;
        return retval;
    }

    /**
     * Used to convert raw characters to their escaped version
     * when these raw version cannot be used as part of an ASCII
     * string literal.
     */
    protected String addEscapes(String str) {
        StringBuffer retval = new StringBuffer();
        char ch;
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i))
            {
            // NUL characters are dropped from the output entirely.
            case 0 :
                continue;
            case '\b':
                retval.append("\\b");
                continue;
            case '\t':
                retval.append("\\t");
                continue;
            case '\n':
                retval.append("\\n");
                continue;
            case '\f':
                retval.append("\\f");
                continue;
            case '\r':
                retval.append("\\r");
                continue;
            case '\"':
                retval.append("\\\"");
                continue;
            case '\'':
                retval.append("\\\'");
                continue;
            case '\\':
                retval.append("\\\\");
                continue;
            default:
                if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                    String s = "0000" + Integer.toString(ch, 16);
                    retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                } else {
                    retval.append(ch);
                }
                continue;
            }
        }
        return retval.toString();
    }

}
