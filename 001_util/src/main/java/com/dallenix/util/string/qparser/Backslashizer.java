package com.dallenix.util.string.qparser;

import java.util.Arrays;

/**
**
* Backslashes strings that have certain illegal characters: encode a string
* and decode a string.
* <p>Add escape backslashes:
* <pre>
* "It's a \"test\"" -> "It\'s a \"test\""
* </pre>
*
* <p>Remove escape backslashes:
* <pre>
* "It\'s a \"test\"" -> "It's a "test""
* </pre>
*
**/
public class Backslashizer {

    /**
     * Demo: escapes control and non-ASCII characters, decodes the result back, then decodes a
     * hand-written escaped string.
     */
    public static void main(String args[]) {
        String str = "test\n\r\n\uabcdabv\uabcd";
        String str1 = "test\\n\\r\\n\\uabcdabv\\u0052";
        System.out.println("string = " + str);
        String back = addEscapeBackslashes(str, new char[]{'"', '\''}, true);
        System.out.println("backized = " + back);
        String un = removeEscapeBackslashes(back, true);
        System.out.println("unbackized = " + un);
        String unun = removeEscapeBackslashes(str1, true);
        System.out.println("unbackized2 = " + unun);
    }

    /**
    * Adds backslashes (escape sequence) version of a string. For all the characters
    * in the <code>escapedChars</code> parameter as well as the backslash itself,
    * add the backslash.
    *
    * @param  str The target string.
    * @param  escapedChars Characters that must be escaped.
    * @param  escapeControl Whether to also escape \b, \t, \n, \f, \r, quotes and
    *           characters above 127, the latter in Java's unicode escape syntax.
    * @return The resulting backslashed string.
    */
    public static String addEscapeBackslashes(String str,
            char[] escapedChars,
            boolean escapeControl) {
        String retStr = "";
        if (str == null) {
            return null;
        }
        // Null means no extra characters. The backslash is still always escaped.
        if (escapedChars == null) {
            escapedChars = new char[0];
        }
        // always escape back slashes.
        char[] esChars = new char[escapedChars.length + 1];
        int i;
        for (i = 0; i < escapedChars.length; i++) {
            esChars[i] = escapedChars[i];
        }
        esChars[escapedChars.length] = '\\';
        // Sorting is required by the binarySearch lookup below.
        Arrays.sort(esChars);

        // Now build the backized stream.
        int rptr = 0;
        char currentChar;
        for (i = 0; i < str.length(); i++) {
            currentChar = str.charAt(i);
            if (Arrays.binarySearch(esChars, currentChar) >= 0) {
                if (rptr < i) {
                    retStr += str.substring(rptr, i) + "\\";
                } else {
                    retStr += "\\";
                }
                // rptr stays on the matched character, so it is copied after the inserted
                // backslash. Example: "It's" with '\'' gives "It\'s".
                rptr = i;
            } else {
                // Control handling applies only to characters not already in esChars.
                if (escapeControl) {
                    switch (currentChar) {
                        case '\b': {
                                retStr += str.substring(rptr, i) + "\\b";
                                rptr = i + 1;
                                break;
                            }
                        case '\t': {
                                retStr += str.substring(rptr, i) + "\\t";
                                rptr = i + 1;
                                break;
                            }
                        case '\n': {
                                retStr += str.substring(rptr, i) + "\\n";
                                rptr = i + 1;
                                break;
                            }
                        case '\f': {
                                retStr += str.substring(rptr, i) + "\\f";
                                rptr = i + 1;
                                break;
                            }
                        case '\r': {
                                retStr += str.substring(rptr, i) + "\\r";
                                rptr = i + 1;
                                break;
                            }
                        // Quotes are escaped here even when missing from escapedChars. rptr = i
                        // keeps the quote itself in the output.
                        case '"': {
                                retStr += str.substring(rptr, i) + "\\";
                                rptr = i;
                                break;
                            }
                        case '\'': {
                                retStr += str.substring(rptr, i) + "\\";
                                rptr = i;
                                break;
                            }
                        case '\\': {
                                retStr += str.substring(rptr, i) + "\\";
                                rptr = i;
                                break;
                            }

                        default:
                            if (currentChar > 127) {
                                retStr += str.substring(rptr, i) + "\\u" + hex4(currentChar);
                                rptr = i + 1;
                                break;
                            }

                    }
                }
            }
        }
        if (rptr < str.length()) {
            retStr += str.substring(rptr, str.length());
        }
        return retStr;
    }

    /**
     * Four uppercase hex digits, most significant first. Example: 0xABCD gives "ABCD" and 0x00E9
     * gives "00E9".
     */
    private static String hex4(char currentChar) {
        int k0 = (currentChar & 0xF000) >> 12 & 0xF;
        int k1 = (currentChar & 0x0F00) >> 8 & 0xF;
        int k2 = (currentChar & 0x00F0) >> 4 & 0xF;
        int k3 = (currentChar & 0x000F) >> 0 & 0xF;
        return (new StringBuffer()
            .append((char)((k0 >= 10) ? k0 + 'A' - 10 : k0 + '0'))
            .append((char)((k1 >= 10) ? k1 + 'A' - 10 : k1 + '0'))
            .append((char)((k2 >= 10) ? k2 + 'A' - 10 : k2 + '0'))
            .append((char)((k3 >= 10) ? k3 + 'A' - 10 : k3 + '0'))
        ).toString();
    }

    /**
     * Removes the escape backslash as in addEscapeBackslashes().
     *
     * @param  str The target string.
     * @param  removeControlCodes Removves or not removes \b, \r, \n etc. depending
     *         on their applicability in the target string.
     * @return The resulting string.
     */
    public static String removeEscapeBackslashes(String str, boolean removeControlCodes) {
        if (str == null) {
            return null;
        }
        String retStr = "";
        int rptr = 0;
        int length = str.length();

        int i;
        for (i = 0; i < length; i++) {
            /* check if the next character is a backslash */
            if (str.charAt(i) == '\\') {
                /* add previous characters */
                retStr += str.substring(rptr, i);

                // The backslash is dropped. Unless a control code follows, the next character is
                // kept literally, so \' gives ' and \\ gives one backslash.
                rptr = i + 1;
                // Skipping the escaped character keeps an escaped backslash from starting a new
                // escape. When removeControlCodes is false, "\n" decodes to "n".
                i++;
                if ((i < length) && removeControlCodes) {
                    switch (str.charAt(i)) {
                        case 'b': {
                                retStr += "\b";
                                rptr = i + 1;
                                break;
                            }
                        case 't': {
                                retStr += "\t";
                                rptr = i + 1;
                                break;
                            }
                        case 'n': {
                                retStr += "\n";
                                rptr = i + 1;
                                break;
                            }
                        case 'f': {
                                retStr += "\f";
                                rptr = i + 1;
                                break;
                            }
                        case 'r': {
                                retStr += "\r";
                                rptr = i + 1;
                                break;
                            }
                        case 'u': {
                                if (i + 4 < length) {
                                    retStr += unhex4(str.substring(i + 1, i + 5));
                                }
                                rptr = i + 1 + 4;
                                i += 4;
                                break;
                            }
                    }
                }
            }
        }

        /* add remaining characters */
        if (rptr < length)
            retStr += str.substring(rptr, length);

        return retStr;
    }

    /**
     * Lowercase digits are accepted. Any length other than 4 yields NUL.
     */
    private static char unhex4(String str) {
        str = str.toUpperCase();
        if (str.length() != 4) {
            return (char)0;
        }
        return (char)((0xF & ((str.charAt(0) >= 'A'&&str.charAt(0) <= 'F') ? str.charAt(0) - 'A'+10 : str.charAt(0) - '0')) << 12 |
            (0xF & ((str.charAt(1) >= 'A'&&str.charAt(1) <= 'F') ? str.charAt(1) - 'A'+10 : str.charAt(1) - '0')) << 8  |
            (0xF & ((str.charAt(2) >= 'A'&&str.charAt(2) <= 'F') ? str.charAt(2) - 'A'+10 : str.charAt(2) - '0')) << 4  |
            (0xF & ((str.charAt(3) >= 'A'&&str.charAt(3) <= 'F') ? str.charAt(3) - 'A'+10 : str.charAt(3) - '0')) << 0
        );
    }
}
