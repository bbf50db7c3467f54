package netapp.cmds;

/**
 * This class is capable of lexing a very specific text string.  It
 * simply returns Token objects (see Token) right now that
 * reflect the text consisting of letters, digits, parenthesis, and
 * boolean operators.  However it can't be used as a general tokenizer,
 * more specifically the boolean operators are hard-coded right now and
 * also it would have to be updated to deal with quoted strings etc.
 */
class Tokenizer {
    // _peek is what we see after the current token
    Token _peek;
    /**
     * _pos is the next unread character, _leng is the cached input length, and _peek is the token
     * already built ahead.
     */
    String _buff;
    int _pos, _leng;
    public Tokenizer (String s) {
        _buff = s; _pos = 0; _leng = _buff.length();
	_peek = null;
    }

    /**
     * Peek at the next token in the string without actually pulling
     * the token out of the internal input stream.  This way several
     * peeks can be done, and only after an eatToken() has been done is
     * the token actually consumed.
     */
    public Token peekToken() {
	// Repeated peeks return the same object without advancing.
	if (_peek == null)
	    _peek = nextToken();
	return _peek;
    }

    /**
     * Actually return the token from the input stream and setup a new
     * _peek token for the peek operation (a peek token)
     */
    public Token eatToken() {
	Token t = null;
	// Calling eat before any peek prints a trace and returns null; the Parser always peeks first.
	if (_peek == null) {
	    System.err.println("Unexpected call to eatToken when _peek is null!");
	    new Throwable().printStackTrace();
	    return(null);
	}
	t = _peek;
	_peek = nextToken();
	return(t);
    }

    /**
     * Internal method for getting the next token from the input stream.
     */
    private Token nextToken() {
        String andor_set = "&|";
        String cond_set = "!=<>";
        String val_set = "+-*/";
        String tval="";
        // WHITE_SPACE (-1) means the token is complete, not that a blank was seen.
        int state = 0; // 0=dunno, 1=text, 2=and/or, 3=variable, 4=bool compare, 5=number
        int WHITE_SPACE = -1;
        int type = Token.WORD;
        StringBuffer sb = new StringBuffer();
        // Once input is exhausted, every call returns a fresh EOF token with empty text.
        if( _pos >= _leng ) {
	    if( DiskUsage.debug )
		DiskUsage.debugout.println("nextToken is returning EOF token\n");
            return(new Token("", Token.EOF));
	}

        while( state != WHITE_SPACE && _pos < _leng ) {
            if( state == 0 && _pos >= _leng )
                break;
            char c = _buff.charAt(_pos);
            switch( state ) {
              case 0:
                {
                    // isSpaceChar does not cover tab or newline. Those fall through to the
                    // catch-all below and become one-character WORD tokens.
                    if( Character.isSpaceChar(c) ) {
                        _pos++;
                    } else {
                        sb.append(c);
                        _pos++;
                        if( c == '{' ) {
                            state = 3; // variable
                            type = Token.VARIABLE;
                        } else
                            if( c == '(' ) {
                                type = Token.LPAREN;
                                state = WHITE_SPACE;
                            } else
                                if( c == ')' ) {
                                    type = Token.RPAREN;
                                    state = WHITE_SPACE;
                                } else
                                    if( val_set.indexOf(c) >= 0 ) {
                                        type = Token.VALOP;
                                        state = WHITE_SPACE;
                                    } else
                                        if( andor_set.indexOf(c) >= 0 ) {
                                            state = 2; // and/or
                                            type = Token.ANDORBOOLOP;
                                        } else
                                            if( cond_set.indexOf(c) >= 0 ) {
                                                state = 4; // bool cond. set
                                                type = Token.COMPAREBOOLOP;
                                            } else
                                                if( Character.isLetter(c) ) {
                                                    state = 1; // text
                                                    type = Token.WORD;
                                                } else
                                                    if( Character.isDigit(c) ) {
                                                        state = 5; // number
                                                        type = Token.NUMBER;
                                                    } else
                                                        state = WHITE_SPACE; // anything else is a token of its own
                    }
                }
                break;
              case 1: // text
                {
                    // A word starts with a letter and goes on through letters and digits, so
                    // "sincemonth=March" splits into WORD, COMPAREBOOLOP, WORD.
                    if( Character.isLetterOrDigit(c) ) {
                        sb.append(c);
                        _pos++;
                    } else
                        state = WHITE_SPACE; // done here
                }
                break;
              case 2: // and/or
                {
                    if( andor_set.indexOf(c) >= 0 ) {
                        sb.append(c);
                        _pos++;
                    } else
                        state = WHITE_SPACE;
                }
                break;
              case 3: // variable
                {
                    // Any character other than a letter, digit or '}' ends the variable without
                    // its closing brace; '}' itself is consumed into the token.
                    if( Character.isLetterOrDigit(c) ) {
                        sb.append(c);
                        _pos++;
                    } else
                        if( c == '}' ) {
                            sb.append(c);
                            _pos++;
                            state = WHITE_SPACE;
                        } else
                            state = WHITE_SPACE; // malformed variable, end token
                }
                break;
              case 4: // cond. set
                {
                    if( cond_set.indexOf(c) >= 0 ) {
                        sb.append(c);
                        _pos++;
                    } else {
                        // A lone "!" followed by a non-comparison character is unary not; "!="
                        // stays a comparison.
                        if( sb.toString().equals("!") )
                            type = Token.UNARYNOT;
                        state = WHITE_SPACE;
                    }
                }
                break;
              case 5:
                {
                    // Digits only, so "1.5" lexes as NUMBER 1, WORD ".", NUMBER 5.
                    if( Character.isDigit(c) ) {
                        sb.append(c);
                        _pos++;
                    } else {
                        state = WHITE_SPACE;
                    }
                }
                break;
              default:
                System.err.println("Unexpected state value in Parser!");
            }
        }
        tval = sb.toString();
        // Trailing blanks leave nothing collected, and that is reported as EOF.
        if( tval.length() <= 0 ) {
	    if( DiskUsage.debug )
		DiskUsage.debugout.println("nextToken is returning EOF token\n");
            return(new Token("", Token.EOF));
	}
        Token t = new Token(tval, type);
	if( DiskUsage.debug )
	    DiskUsage.debugout.println("nextToken is returning token="+t);
        return(t);
    }
}
