/*
 * Parses a MIME content-type string such as "text/html; charset=utf-8" into a type, an optional
 * subtype and an ordered set of lowercase-named parameters, and writes them back out with
 * toString. The constructor trims and checks the string, then runs parse, a single-pass state
 * machine. parse sends finished tokens through _collect, which empties the shared buffer so that
 * each token starts fresh. Type and parameter-name characters are checked with
 * _checkValidTypeChar, and toString re-quotes values with quote so the text can be parsed again.
 */
package org.lanvotro.mock.servlet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class ContentType
{
    /**
     * Any of these characters makes quote wrap a value in double quotes. The double quote,
     * apostrophe and backslash among them are also backslash-escaped inside the quotes.
     */
    private static final char[] NEED_QUOTE = new char[] { '"', '\'', '\\', ' ', ';', '=' };

    private static final int _A = 'A';
    private static final int _Z = 'Z';
    private static final int _a = 'a';
    private static final int _z = 'z';
    private static final int _0 = '0';
    private static final int _9 = '9';
    /**
     * Hyphen, dot, plus and space pass the character check; a space inside a token is rejected
     * later by _collect when trimming.
     */
    private static final String _allowedchars = "-.+ ";

    /**
     * These are the parse states. Each character can move the parser to another state, and the
     * state left when the input runs out decides what happens to the text still in the buffer.
     */
    private static final int _START = 0;
    private static final int _SUBTYPE = 1;
    private static final int _PNAME = 2;
    private static final int _PVAL = 3;
    private static final int _QUOTED = 4;
    private static final int _UNQUOTED = 5;
    private static final int _QCLOSED = 6;
    
    private String mtype;
    private String msubtype;
    
    /**
     * setParameter lowercases the keys. Insertion order is kept, so toString writes parameters in
     * the order they were first parsed or set.
     */
    private LinkedHashMap params = new LinkedHashMap();
    
    public ContentType(String mimeString)
    {
        // A null or blank-only string is rejected here, before parsing. Surrounding blanks are
        // removed, so the first and last tokens start and end clean.
        mimeString = checkStr(mimeString);
        parse(mimeString);
    }

    private String checkStr(String mimeString)
    {
        if (mimeString != null)
            mimeString = mimeString.trim();
        if (mimeString == null || mimeString.length() == 0)
            throw new IllegalArgumentException("null or empty mimetype string: " + mimeString);
        return mimeString;
    }

    /**
     * type must be non-null and not blank, but it is stored as given, untrimmed. subtype is not
     * checked and may be null.
     */
    ContentType(String type, String subtype)
    {
        checkStr(type);
        mtype = type;
        msubtype = subtype;
    }
    
    @Override
    public String toString() {
        // For example, type text, subtype html and parameter charset=utf-8 give "text/html;
        // charset=utf-8". A null subtype drops the "/" part.
        StringBuffer sb = new StringBuffer(mtype);
        if (msubtype != null) {
            sb.append('/').append(msubtype);
        }
        
        Iterator iter = params.entrySet().iterator();
        while(iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            sb.append("; ").append(entry.getKey()).append('=').append(quote((String) entry.getValue()));
        }
        return sb.toString();
    }
    
    public String getParameter(String pname)
    {
        if (pname == null)
            return null;
        // The name is lowercased for the lookup, so "Charset" finds a value stored under
        // "charset".
        return (String) params.get(pname.toLowerCase());
    }
    
    public void setParameter(String pname, String pval)
    {
        if (pname == null)
            return;
        // A repeated name replaces the earlier value and keeps its original position in the
        // LinkedHashMap.
        params.put(pname.toLowerCase(), pval);
    }
    
    /**
     * pos is an index into the trimmed string and is used only in the error message.
     */
    private static void _checkValidTypeChar(char c, int pos)
    {
        if ( (c >= _a && c <= _z)
            || (c >= _A && c <= _Z)
            || (c >= _0 && c <= _9)
            || _allowedchars.indexOf(c) >= 0)
            return;
        throw new IllegalArgumentException("invalid character for mimetype at column [" + pos + "] : '" + c + '\'');   
    }
    
    private static String _collect(StringBuffer sb)
    {
        return _collect(sb, true);
    }
    
    /**
     * With trim set, " text " becomes "text", but "te xt" throws. Quoted values and unquoted
     * values ended by ';' pass false, so their spaces are kept.
     */
    private static String _collect(StringBuffer sb, boolean trim)
    {
        String ret = sb.toString();
        sb.delete(0, sb.length());
        if (trim) {
            ret = ret.trim();
            if (ret.indexOf(' ') > 0)
                throw new IllegalArgumentException("invalid white space in '" + ret + "'");
        }
        return ret;
    }

    private void parse(String s) 
    {
        int state = _START;
        char[] chs = s.toCharArray();
        StringBuffer buf = new StringBuffer(16);
        // The name is held here until its value is collected, then reset.
        String pname = "";
        boolean escaped = false;
        for (int i = 0; i < chs.length; i++) {
            char c = chs[i];
            switch (state)
            {
                case _SUBTYPE:
                    if (c == ';') {
                        state = _PNAME;
                        msubtype = _collect(buf);
                    }
                    else {
                        _checkValidTypeChar(c, i);
                        buf.append(c);
                    }
                    break;
                    
                case _PNAME:
                    if (c == '=') {
                        state = _PVAL;
                        pname = _collect(buf); // will verify no white space in pname
                    }
                    else {
                        _checkValidTypeChar(c, i); // pname is checked like type
                        buf.append(c);
                    }
                    break;
                    
                case _PVAL:
                    // Only the first value character decides between quoted and unquoted. A '"'
                    // later in an unquoted value is kept as a literal character.
                    if (c == '"') {
                        state = _QUOTED;
                    }
                    else {
                        state = _UNQUOTED;
                        buf.append(c);
                    }
                    break;
                    
               case _QUOTED:
                    // A quote preceded by an unescaped backslash is kept as content, so "a\"b" yields
                    // the value a"b, while "a\\" yields a\.
                    if (c == '"' && !escaped) {
                        state = _QCLOSED;
                        setParameter(pname, _collect(buf, false));
                        pname = "";
                    }
                    else if (c != '\\' || escaped) 
                        // an unescaped backslash is dropped, an escaped one is kept
                        buf.append(c);
                    escaped = c == '\\' && !escaped;
                    break;
                
                case _UNQUOTED:
                    if (c == ';') {
                        state = _PNAME;
                        // A value ended by ';' is stored untrimmed. Only a value that ends the
                        // input is trimmed, in the final switch.
                        setParameter(pname, _collect(buf, false));
                        pname = "";
                    }
                    else 
                        buf.append(c);
                        break;
                        
                // After a closing quote, only blanks may come before the next ';'. Input ending in
                // this state is accepted, because the final switch has no case for it.
                case _QCLOSED:
                    if (c == ' ')
                        break;

                    if (c == ';')
                        state = _PNAME;
                    else
                        throw new IllegalArgumentException("expecting ';' at column [" + i + "] but found: " + c);
                    break;
               
                // For "text/html", the '/' stores mtype "text" and switches to reading the
                // subtype.
                case _START:
                default:
                    if (c == '/') {
                        state = _SUBTYPE;
                        mtype = _collect(buf);
                    }
                    else {
                        _checkValidTypeChar(c, i);
                        buf.append(c);
                    }
            }
        }
        
        // handle whatever is left in the buffer at the end of the input
        switch (state) {
            // Input with no '/', such as "text", ends here: mtype is "text" and msubtype stays
            // null.
            case _START:
                mtype = _collect(buf); 
                break;
            
            case _SUBTYPE: 
                msubtype = _collect(buf); 
                break;
            
            // "text/html;" ends here with an empty buffer and throws for an empty name.
            case _PNAME: 
                throw new IllegalArgumentException("param name [" + _collect(buf) + "] with no value.");
            
            // "a/b; c=" ends in _PVAL with an empty buffer, so c is stored as "".
            case _PVAL:
            case _UNQUOTED:
                setParameter(pname, _collect(buf));
                break;
                
            case _QUOTED:
                throw new IllegalArgumentException("unclosed quote in value for [" + pname + "]: " + _collect(buf));
        }
    }
    
    /**
     * For example, a"b becomes "a\"b", which parse's quoted state reads back as a"b. A value with
     * none of the NEED_QUOTE characters is returned unchanged.
     */
    private static String quote(String s) 
    {
        boolean needquote = false;
        for (int i = 0; i < NEED_QUOTE.length; i++) {
            if (s.indexOf(NEED_QUOTE[i]) >= 0) {
                needquote = true;
                break;
            }
        }
        
        if (needquote) {
            char[] chs = s.toCharArray();
            StringBuffer sb = new StringBuffer(s.length() + 8);
            sb.append('"');
            for (int i = 0; i < chs.length; i++) {
                char c = chs[i];
                switch (c) {
                    case '\\':
                    case '\'':
                    case '"':
                        sb.append('\\').append(c);
                        break;
                        
                    default:
                    sb.append(c);
                }
            }
            sb.append('"');
            return sb.toString();
        }
        return s;
    }
    
    public String getType() {
        return mtype;
    }
    
    public String getSubtype() {
        return msubtype;
    }
}
