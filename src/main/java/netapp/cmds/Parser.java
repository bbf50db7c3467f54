/*
 * Recursive-descent parser that builds a ParseNode tree from the Tokenizer's tokens, reading one
 * token ahead, which it caches in lookahead. Precedence runs from loosest to tightest: && and ||
 * in bool_expr, one comparison in compare_expr, + and - in val_expr, * and / in term, then !,
 * parentheses and leaves in factor. Call parse first, because it primes lookahead through
 * peekToken. Errors are printed to stderr and turn into a null return, which each caller passes
 * upward.
 */
package netapp.cmds;

import java.util.Vector;

class Parser {
    public Parser (Tokenizer t) {
        toker = t;
    }
    Vector stack = new Vector();
    /**
     * The next unconsumed token. It stays null until peekToken runs, and match reads it directly.
     */
    Token lookahead;
    Tokenizer toker;
    public ParseNode parse () {
        peekToken();
        ParseNode n = bool_expr();
        // Tokens that no rule accepted are drained and reported, but the tree built so far is
        // still returned. For example, "{size} > 10 )" reports ")".
        if( lookahead.type != Token.EOF ) {
            String s = "";
            while( lookahead.type != Token.EOF ) {
                Token t = eatToken();
                s += t.value;
            }
            System.err.println("Unparsed expression remaining?  Remaining input is: "+s);
        }
        return(n);
    }
    public ParseNode bool_expr () {
        ParseNode n = compare_expr();
        if( n == null )
            return null;
        // Builds a left-leaning tree with equal precedence for && and ||, so a && b || c becomes
        // ((a && b) || c).
        while( lookahead.type == Token.ANDORBOOLOP ) {
            Token andor = this.match(Token.ANDORBOOLOP);
            ParseNode n_right = compare_expr();
            if( n_right == null )
                return null;
            n = new ParseNodeAndOrOp(n, andor, n_right);
        }
        return(n);
    }
    public ParseNode compare_expr () {
        ParseNode n = val_expr();
        if( n == null )
            return null;
        // Only one comparison is allowed, so "a < b < c" stops after the first and leaves "< c"
        // for parse to report.
        if( lookahead.type != Token.COMPAREBOOLOP )
            return n;
        Token mathop = this.match(Token.COMPAREBOOLOP);
        ParseNode n_right = val_expr();
        if( n_right == null )
            return null;
        n = new ParseNodeCompareOp(n, mathop, n_right);
        return(n);
    }
    public ParseNode val_expr () {
        ParseNode n = term();
        // Every arithmetic operator has type VALOP, so the character check keeps only + and - here
        // and leaves * and / to term. This gives 1+2*3 the tree 1+(2*3).
        while( n != null && lookahead.type == Token.VALOP && "+-".indexOf(lookahead.value) >= 0 ) {
            Token valop = this.match(Token.VALOP);
            ParseNode n_right = term();
            if( n_right == null )
                return null;
            n = new ParseNodeValOp(n, valop, n_right);
        }
        return(n);
    }
    ParseNode term () {
        ParseNode n = factor();
        while( n != null && lookahead.type == Token.VALOP && "*/".indexOf(lookahead.value) >= 0 ) {
            Token valop = this.match(Token.VALOP);
            ParseNode n_right = factor();
            if( n_right == null )
                return null;
            n = new ParseNodeValOp(n, valop, n_right);
        }
        return(n);
    }
    ParseNode factor () {
        ParseNode n = null;
        // ! binds tighter than every other operator, so !a && b becomes (!a) && b; the recursion
        // accepts !!a.
        if( lookahead.type == Token.UNARYNOT ) {
            this.match(Token.UNARYNOT);
            n = factor();
            return(n == null ? null : new ParseNodeNotOp(n));
        }
        if( lookahead.type == Token.LPAREN ) {
            this.match(Token.LPAREN);
            n = bool_expr();
            // If ')' is missing, match prints an error, but the inner node is still returned.
            this.match(Token.RPAREN);
            return(n);
        } else {
            if( lookahead.type == Token.WORD ) {
                Token t = match(Token.WORD);
                n = new ParseNodeWord(t);
            } else {
                if( lookahead.type == Token.NUMBER ) {
                    Token t = match(Token.NUMBER);
                    n = new ParseNodeNumber(t);
                } else {
                    if( lookahead.type == Token.VARIABLE ) {
                        Token t = match(Token.VARIABLE);
                        String token = t.value;
                        // Strips the braces, so "{size}" becomes "size". The tokenizer can end a
                        // variable without '}', as in "{size", which is rejected here.
                        if( token == null || !token.startsWith("{") ||
                            !token.endsWith("}") ) {
                            System.err.println("Bad variable string: "+token);
                            return null;
                        }
                        n = new ParseNodeVariable(token.substring(1, token.length()-1));
                    } else {
                        System.err.println("Parse error, expected word or variable, and got: "+lookahead.value);
                        return null;
                    }
                }
            }
        }
        return(n);
    }
    /**
     * Re-peeking right after consuming keeps lookahead equal to the tokenizer's own peek token.
     */
    Token eatToken () {
        Token t = toker.eatToken();
        lookahead = toker.peekToken();
        return(t);
    }
    Token peekToken () {
        // Fetches only when lookahead is null, so repeated calls never advance the input.
        if( lookahead == null )
            lookahead = toker.peekToken();
        return(lookahead);
    }
    /**
     * On success it returns the consumed token. On a type mismatch it prints an error and returns
     * null without consuming, which is why factor checks the type before using t.value.
     */
    public Token match(int tokenNum) {
        Token t = lookahead;
        if( lookahead == null ) {
            System.err.println("Parser.match: lookahead is null?");
            return null;
        } else {
            if( lookahead.type == tokenNum )
                eatToken();
            else {
                String expt = Token.readableType(tokenNum);
                System.err.println("Parser syntax error, didn't get expected token: "+expt);
                return null;
            }
        }
        return(t);
    }
}
