package org.lanvotro.mock.servlet;

import java.util.StringTokenizer;

/**
 * Heavyweight class for handling file system paths being used for the servlet mock.
 */
class Path implements Cloneable {
        
    private static final String THIS_DIR = ".";
    private static final String PARENT_DIR = "..";
    /**
     * Elements parsed from a string hold no empty or "." entries, and ".." appears only at the
     * start.
     */
    private final String[] elements;
    final boolean absolute;
    private static final char SEP = '/';
    /**
     * Has no elements and is absolute, so toString() gives "/".
     */
    static final Path ROOT = new Path("/");
    
    private Path(String[] els, boolean abs) {
        elements = els;
        absolute = abs;
    }

    private Path(String[] els, int offset, int length, boolean abs) {
        elements = new String[length];
        System.arraycopy(els, offset, elements, 0, length);
        absolute = abs;
    }
    
    /**
     * Construct a directory object with folder names specified by path and
     * separated by '/'. It should be a String with non-null value.
     * <p>
     * For example, if path is "/aa/bb/c/d", then dir is the object with d as
     * the current dir and aa as the top most dir in the path.
     * 
     */
    Path(String path) {
        checkNullPath(path);
        if (path.length() > 0) {
            // Runs of separators collapse because StringTokenizer skips empty tokens. A ".." drops
            // the previous element unless none is left or that element is itself "..". For
            // example, "/aa/./bb/../cc//d" gives absolute [aa, cc, d], and "../a/.." gives [..].
            absolute = path.charAt(0) == SEP;
            StringTokenizer st = new StringTokenizer(path, String.valueOf(SEP));
            int n = st.countTokens();
            String[] els = new String[n];
            int i = 0;
            while (st.hasMoreTokens()) {
                String tok = st.nextToken();
                if (PARENT_DIR.equals(tok) && i > 0 && !PARENT_DIR.equals(els[i- 1])) {
                    i--;
                } else {
                    if ((tok.length() > 0) && !THIS_DIR.equals(tok))
                        els[i++] = tok;
                }
            }
            
            if (i < n) {
                elements = new String[i];
                System.arraycopy(els, 0, elements, 0, i);
            } else {                                        
                elements = els;
            }           
        } else {
            // special case : empty path
            elements = new String[0];
            absolute = false;
        }
    }

    private void checkNullPath(Object path) {
        if (path == null) {
            throw new IllegalArgumentException("path is null.");
        }
    }        

    protected Object clone() throws CloneNotSupportedException {
        return new Path(elements, 0, elements.length, absolute);
    }

    /**
     * True if the first character of the path is "/".
     */
    public boolean isAbsolute() {
        return absolute;
    }

    
    public boolean isRelative() {
        return !absolute;
    }
    
    /**
     * Get SubDirectory of Path. The result shall have a valid path, i.e.
     * beginIndex, endIndex shall satisfy the following condition: 
     * (1) 0<= beginIndex<= endIndex and beginIndex< total number of elements
     * (2) endIndex<= total number of elements
     * <p>
     * Note: The so returned path shall be relative (non-absolute), 
     * unless beginIndex == 0.
     */
    public Path subPath(int beginIndex, int endIndex) {
        int n = elements.length;
        // beginIndex must be below the size, so an empty path has no subpath at all. Only a
        // subpath starting at 0 keeps the absolute flag.
        if (beginIndex < 0 || beginIndex >= n || endIndex > n || beginIndex >
                endIndex) {
            throw new ArrayIndexOutOfBoundsException(
                    "Invalid range: [" + beginIndex + ":" + endIndex 
                    + "], valid range is [0:" + n + "].");
        }
        return new Path(elements, beginIndex, endIndex - beginIndex,
                (beginIndex == 0 ? absolute : false));
    }

    public Path getParent() {
        int n = elements.length;
        // An empty path has no parent. A one-element path's parent is empty but keeps its absolute
        // flag.
        if (n == 0) {
            // this is the root node, no parent.
            return null;
        }
        return subPath(0, n - 1);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (absolute)
            sb.append(SEP);
        for (int i = 0; i < elements.length; i++) {
            sb.append(elements[i]).append(SEP);
        }                     
        int n = sb.length();
        // Drops the trailing separator only past the first character, so the root stays "/".
        // Absolute [a, b] gives "/a/b", and an empty relative path gives "".
        if (n > 1) {
            sb.deleteCharAt(n - 1);
        }
        return sb.toString();
    }

    public int size() {
        return elements.length;
    }

    /**
     * String url path appended to this path.
     */
    public Path concat(String path) {
        return concat(new Path(path));
    }

    /**
     * This is quick and dirty.  The rules aren't exactly correct but works
     * in most scenarios.
     */
    public Path concat(Path path) {
        checkNullPath(path);
        // For example, [x, y, z] concat [.., .., w] drops two trailing elements and gives [x, w].
        // The result keeps this path's absolute flag, ignores the argument's, and is not
        // renormalised.
        int s1 = size();
        int s2 = path.size();
        // leading ..'s in path remove trailing elements of this path, as many as it has; any
        // further ..'s stay at the start of the result, as the string constructor keeps them
        int i = 0;
        while (i < s2 && i < s1 && PARENT_DIR.equals(path.elements[i])) i++;
        s1 -= i;
        s2 -= i;
        String[] els = new String[s1 + s2];
        System.arraycopy(elements, 0, els, 0, s1);
        System.arraycopy(path.elements, i, els, s1, s2);
        return new Path(els, absolute);
    }

    /**
     * Use abstract path matching to match to a given url pattern.
     */
    public Path match(String urlPattern) {
        Path pattern = new Path(urlPattern);
        if (isRelative() && pattern.isAbsolute())
            return null;
        int n = pattern.size();
        int myN = size();
        if (n == 0) {
            return new Path(elements, 0, elements.length, absolute);
        } else if (n <= myN) {
            int i = 0;
            for (; i < n; i++) {
                String p = pattern.elements[i];
                String e = elements[i];
                if (!("*".equals(p))
                    && !(p.length() > 1 && p.charAt(0) == '*' && e.endsWith(p
                            .substring(1))) && !p.equals(e)) {
                    return null;
                }
            }
            return subPath(0, i);
        } else if (n == myN + 1 && "*".equals(pattern.elements[myN])) {
            return new Path(elements, 0, elements.length, absolute);
        }
        return null;
    }

    public Path subPath(int i) {
        return subPath(i, elements.length);
    }

    public Path makeRelative() {
        return new Path(elements, 0, elements.length, false /* absolute */);
    }

    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof Path) {
            Path that = (Path) obj;
            if (that.elements.length == elements.length) {
                for (int i = 0; i < elements.length; i++) {
                    if (!elements[i].equals(that.elements[i]))
                        return false;
                }
                return absolute == that.absolute;
            }
        }
        return false;
    }

    /**
     * Equal paths have equal toString() output, so this agrees with equals().
     */
    public int hashCode() {
        return toString().hashCode();
    }
}
