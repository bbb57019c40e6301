/*
 * Checks and rewrites file names against one character class of separators, wildcards, quotes and
 * angle brackets; null or blank names count as invalid.
 */
package com.priviria.print;

import java.util.regex.Pattern;

public class FileNameUtil {
    static final String ILLEGAL_EXP = "[:\\\\/%*?:|\"<>]";

    public static boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.trim().length() == 0) {
            return false;
        }
        // The pattern is compiled again on each call, and a single matching character anywhere
        // makes the name invalid.
        Pattern pattern = Pattern.compile(ILLEGAL_EXP);
        return !pattern.matcher(fileName).find();
    }

    public static String makeValidFileName(String fileName, String replacement) {
        if (fileName == null || fileName.trim().length() == 0 || replacement == null) {
            return "";
        }
        return fileName.replaceAll(ILLEGAL_EXP, replacement);
    }
}
