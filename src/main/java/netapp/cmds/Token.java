package netapp.cmds;

/**
 * This class is a simple structure used to house the token type and the
 * token value as returned back by the Tokenizer.  See the Tokenizer
 * class for more details.
 */
class Token {

    /**
     * Type codes set by the Tokenizer and compared against lookahead.type by the Parser.
     */
    public final static int EOF = 0;
    public final static int ANDORBOOLOP = 1;
    public final static int COMPAREBOOLOP = 2;
    public final static int WORD = 3;
    public final static int LPAREN = 4;
    public final static int RPAREN = 5;
    public final static int VARIABLE = 6;
    public final static int UNARYNOT = 7;
    public final static int VALOP = 8;
    public final static int NUMBER = 9;

    /**
     * Exact source text, with braces included for VARIABLE; EOF tokens carry "".
     */
    String value;
    int type;
    public Token (String value, int type) {
        this.value = value;
        this.type = type;
    }
    public String toString () {
        return("TOKEN(value="+value+" type="+type+")");
    }
    /**
     * Used for error messages; a code not listed gives "Unknown type".
     */
    static public String readableType (int type) {
	String txt="Unknown type";
	switch (type) {
	case EOF: txt = "End Of File"; break;
	case ANDORBOOLOP: txt = "And (&&) or Or (||) operator"; break;
	case COMPAREBOOLOP: txt = "Boolean comparison operator"; break;
	case WORD: txt = "Word"; break;
	case LPAREN: txt = "Left parenthesis"; break;
	case RPAREN: txt = "Right parenthesis"; break;
	case VARIABLE: txt = "Variable"; break;
	case UNARYNOT: txt = "Not (!)"; break;
	case VALOP: txt = "Value operator (i.e. +, -, *, /)"; break;
	case NUMBER: txt = "Number"; break;
	}
	return(txt);
    }
}
