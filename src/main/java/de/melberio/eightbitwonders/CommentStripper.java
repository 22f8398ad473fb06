package de.melberio.eightbitwonders;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public abstract class CommentStripper {
    public static String strip(String str) {
        return removeBlockComments(removeLineComments(str));
    }

    private static String removeBlockComments(String str) {
        StringBuilder sb = new StringBuilder();
        while (true) {
            int iIndexOf = str.indexOf("/*");
            int iIndexOf2 = str.indexOf("*/", iIndexOf + 2);
            if (iIndexOf == -1 || iIndexOf2 == -1) {
                break;
            }
            sb.append(str.substring(0, iIndexOf));
            str = str.substring(iIndexOf2 + 2);
        }
        sb.append(str);
        return sb.toString();
    }

    /**
     * Everything from the first // on a line is dropped. Every line, including the last, ends with
     * the platform line separator.
     */
    private static String removeLineComments(String str) {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(str));
        StringBuilder sb = new StringBuilder();
        String str2 = "";
        while (str2 != null) {
            try {
                str2 = bufferedReader.readLine();
                if (str2 != null) {
                    sb.append(str2.split("//", -1)[0]);
                    sb.append(System.lineSeparator());
                }
            } catch (IOException e) {
            }
        }
        return sb.toString();
    }
}
