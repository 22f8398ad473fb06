package de.melberio.eightbitwonders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public abstract class CommentStripper {
    public static String strip(String text) {
        return removeBlockComments(removeLineComments(text));
    }

    private static String removeBlockComments(String text) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int start = text.indexOf("/*");
            int end = text.indexOf("*/", start + 2);
            if (start == -1 || end == -1) {
                break;
            }
            sb.append(text.substring(0, start));
            text = text.substring(end + 2);
        }
        sb.append(text);
        return sb.toString();
    }

    /**
     * Keeps only the part of each line before its first "//". The platform line separator is added
     * after every line, including the last, so a non-empty result ends with one. For example, "x =
     * 1; // note" becomes "x = 1; ".
     */
    private static String removeLineComments(String text) {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(text));
        StringBuilder sb = new StringBuilder();
        String line = "";
        while (line != null) {
            try {
                line = bufferedReader.readLine();
                if (line != null) {
                    sb.append(line.split("//", -1)[0]);
                    sb.append(System.lineSeparator());
                }
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }
}
