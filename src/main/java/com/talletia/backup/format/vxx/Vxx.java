/*
 * Builds and parses the text lines of a vCard-style record, where each item is a key followed by
 * its value and a CRLF. Writers append either plain items or items whose value is quoted-printable
 * encoded behind a charset and encoding header. Readers take a list of already split lines, find
 * the first line that matches a key, return its value and remove the consumed lines from the list,
 * so repeated calls move through the record. Quoted-printable values can span several lines;
 * getUtf8QPStr joins them before decoding.
 */
package com.talletia.backup.format.vxx;

import com.talletia.backup.common.Logging;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

public class Vxx
{
    public static final String FORMAT_QP_TITLE = "ENCODING=QUOTED-PRINTABLE";
    
    public static final String FORMAT_UTF8_TITLE = "CHARSET=UTF-8";
    
    /**
     * Both header orderings are 40 characters long (25 + ';' + 13 + ':'), which is why
     * getUtf8QPStr can skip past whichever one it matched using the length of UTF8_QP_TITLE.
     */
    public static final String QP_UTF8_TITLE = FORMAT_QP_TITLE + ';' + FORMAT_UTF8_TITLE + ':';
    
    public static final String UTF8_QP_TITLE = FORMAT_UTF8_TITLE + ';' + FORMAT_QP_TITLE + ':';
    
    public static boolean checkString(String str)
    {
        return (str != null && str.length() > 0);
    }
    
    /**
     * Writes keyStr immediately followed by val, so any separator such as ':' must already be part
     * of keyStr; returns false and writes nothing when either buffer or key is null or the value
     * is null or empty.
     */
    public static boolean appendItem(StringBuffer vcsNote, String keyStr, String val)
    {
        boolean isOk = false;
        do {
            if (vcsNote == null || keyStr == null || !checkString(val)) {
                break;
            }
            
            vcsNote.append(keyStr).append(val);
            vcsNote.append("\r\n");
            
            isOk = true;
        } while (false);
        
        return isOk;
    }
    
    /**
     * Same guards as appendItem, but the value is fully quoted-printable encoded and keyStr gets
     * ';' plus the encoding header appended, e.g. key "NOTE" and value "A" give
     * "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:=41" followed by CRLF.
     */
    public static boolean appendItemWithQP(StringBuffer vcsNote, String keyStr, String val)
    {
        boolean isOk = false;
        do {
            if (vcsNote == null || keyStr == null || !checkString(val)) {
                break;
            }
            vcsNote.append(makeUtf8QPStr(keyStr, val));
            
            vcsNote.append("\r\n");
            
            isOk = true;
        } while (false);
        
        return isOk;
    }
    
    /**
     * Returns the text after the prefix from the first line that starts with str, or null when no
     * line matches; the matched line is removed from vcs, so the list must be mutable.
     */
    public static String getItemDataByBeginStr(List<String> vcs, String str)
    {
        String value = null;
        for (int i = 0; i < vcs.size(); i++) {
            String line = vcs.get(i);
            if (line.startsWith(str)) {
                value = line.substring(str.length());
                vcs.remove(i);
                break;
            }
        }
        
        return value;
    }
    
    /**
     * Like getItemDataByBeginStr but matches str anywhere in the line and returns only what
     * follows its first occurrence, dropping any text before it.
     */
    public static String getItemDataByContainsStr(List<String> vcs, String str)
    {
        String value = null;
        for (int i = 0; i < vcs.size(); i++) {
            String line = vcs.get(i);
            int index = line.indexOf(str);
            if (-1 != index) {
                value = line.substring(index + str.length());
                vcs.remove(i);
                break;
            }
        }
        
        return value;
    }
    
    public static String makeUtf8QPStr(String title, String val)
    {
        String dstStr = encodeQuotedPrintable(title+';',val);
        return dstStr;
    }
    
    /**
     * Finds the first line containing str that also carries either header ordering, takes the text
     * after the header and keeps consuming following lines while the text so far ends with a soft
     * break '=' or the next line starts with '='; all consumed lines are removed from vcs. Returns
     * null when no such line exists, the joined and decoded value otherwise.
     */
    public static String getUtf8QPStr(List<String> vcs, String str)
    {
        String dstStr = null;
        boolean isFound = false;
        for (int i = 0; i < vcs.size(); i++) {
            String line = vcs.get(i);
            if (isFound) {
                // join soft line breaks and continuation lines of the found item
                if (dstStr.endsWith("=")) {
                    dstStr = dstStr.substring(0, dstStr.length() - 1);
                    dstStr += line;
                    vcs.remove(i);
                    // Steps back after each removal so the line that slides into slot i is still
                    // examined.
                    i--;
                } else if (line.startsWith("=")) {
                    dstStr += line;
                    vcs.remove(i);
                    i--;
                } else {
                    break;
                }
            } else {
                int index = line.indexOf(str);
                if (-1 != index) {
                    int matchIndex = line.indexOf(QP_UTF8_TITLE);
                    // A line that contains str but neither header is left in place and the search
                    // continues with later lines.
                    if (matchIndex < 0) {
                        matchIndex = line.indexOf(UTF8_QP_TITLE);
                    }
                    if (-1 != matchIndex) {
                        dstStr = line.substring(matchIndex + UTF8_QP_TITLE.length());
                        isFound = true;
                        vcs.remove(i);
                        i--;
                    }
                }
            }
        }
        // Decoding happens only after joining, because decodeQuotedPrintable rejects the '=' plus
        // CRLF soft break; an empty value is returned as an empty string undecoded.
        if (isFound && null != dstStr && dstStr.length() > 0) {
            dstStr = decodeQuotedPrintable(dstStr);
        }
        
        return dstStr;
    }
    
    /**
     * Escapes every byte of the UTF-8 form, printable ASCII included, as '=' plus two lowercase
     * hex digits, after writing keyStr and the header; a null or empty value returns keyStr
     * without the header.
     */
    private static String encodeQuotedPrintable(String keyStr, String str)
    {
        String srcStr = str;
        if (srcStr == null) {
            return keyStr;
        }
        
        if (srcStr.length() == 0) {
            return keyStr;
        }
        
        int i = 0;
        StringBuilder dest = new StringBuilder(256);
        if (null != keyStr) {
            dest.append(keyStr);
            // The column counter starts after the key and header, so the first line fits fewer
            // bytes: with key "NOTE;" it starts at 45 and breaks after 8 bytes (45 + 24 = 69).
            i = keyStr.length();
        }
        
        dest.append(QP_UTF8_TITLE);
        i += QP_UTF8_TITLE.length();
        
        int loop = 0;
        int len = 67; 
        
        byte[] buf = null;
        try {
            buf = srcStr.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            buf = srcStr.getBytes(Charset.defaultCharset()); 
        }
        
        // Each byte adds 3 characters; once the counter reaches 67 a soft break is inserted, but
        // only when bytes remain, so the output never ends with '='. From column 0 a line holds 23
        // bytes (69 characters) plus the '='.
        while (loop < buf.length) {
            dest.append("=");
            
            dest.append(Character.forDigit((buf[loop] & 0xF0) >> 4, 16)); 
                                                             
            dest.append(Character.forDigit((buf[loop] & 0x0F), 16)); 
            loop++;
            i += 3;
            if (i >= len) {
                if (loop < buf.length) {
                    dest.append("=" + "\r\n");
                    i = 0;
                }
            }
        }
        
        return dest.toString();
    }
    
    /**
     * Header-free variant of the encoder: same per-byte escaping and soft breaks, with the counter
     * starting at 0; null or empty input gives an empty string, e.g. "A" gives "=41".
     */
    public static String encodeQuotedPrintable(String sz)
    {
        if (null == sz) {
            return "";
        }
        
        if (sz.length() == 0) {
            return "";
        }
        
        StringBuilder dest = new StringBuilder(64);
        int i = 0;
        int loop = 0;
        int len = 67; 
        
        byte[] buf = null;
        try {
            buf = sz.getBytes("utf-8");
        } catch (UnsupportedEncodingException uee) {
            buf = sz.getBytes(Charset.defaultCharset()); 
        }
        
        while (loop < buf.length) {
            dest.append("=");
            
            dest.append(Character.forDigit((buf[loop] & 0xF0) >> 4, 16)); 
                                                             
            dest.append(Character.forDigit((buf[loop] & 0x0F), 16)); 
            loop++;
            i += 3;
            if (i >= len) {
                if (loop < buf.length) {
                    dest.append("=" + "\r\n");
                    i = 0;
                }
            }
        }
        
        return dest.toString();
    }
    
    /**
     * Converts each '=' plus two hex digits back to one byte and copies other bytes unchanged;
     * returns null on a null input or on any '=' not followed by two hex digits, including a
     * trailing '=' or a CRLF soft break.
     */
    public static final String decodeQuotedPrintable(String qp)
    {
        if (qp == null) {
            return null;
        }
        
        byte[] buf = qp.getBytes(Charset.defaultCharset());
        if (buf == null) {
            return null;
        }
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < buf.length) {
            int b = buf[i];
            
            if (b == '=') {
                try {
                    // Each ++i advances past a digit, so together with the i++ below an escape
                    // consumes three positions; reading past the end raises the index exception
                    // caught below.
                    int u = Character.digit((char)buf[++i], 16);
                    int l = Character.digit((char)buf[++i], 16);
                    if (u == -1 || l == -1) {
                        Logging.e("Invalid quoted-printable encoding");
                        return null;
                    }
                    // The high digit is shifted by four, e.g. "=41" gives (4 << 4) + 1 = 65.
                    out.write((char)((u << 4) + l));
                } catch (ArrayIndexOutOfBoundsException e) {
                    Logging.e("Invalid quoted-printable encoding");
                    return null;
                }
            } else {
                out.write(b);
            }
            i++;
        }
        
        // The collected bytes are turned into text with the platform default charset.
        return out.toString();
    }
}
