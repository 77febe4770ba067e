/*
 * Expands placeholders in text that point at files kept in the offline folder. "[[File:name]]"
 * markers are inlined either as the file's UTF-8 text or as Base64 of its bytes, read through
 * ConfigurationFile under "offlineFiles/name". "[[Filelink:name]]" markers become absolute paths
 * under the app's files directory. The single-marker getters expect the matching check method to
 * have returned true first, and each call builds its own Matcher from the shared immutable
 * patterns.
 */
package de.bralevel.dashface.features.offlineFiles;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.features.configuration.ConfigurationFile;
import de.bralevel.dashface.helper.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OfflineFileHelper
{
    /**
     * The non-greedy capture stops at the first closing brackets, so "[[File:a]] [[File:b]]"
     * yields "a" and then "b" rather than one name spanning both.
     */
    private static final Pattern pattern = Pattern.compile("\\[\\[File:(.*?)\\]\\]");
    private static final Pattern filelinkPattern = Pattern.compile("\\[\\[Filelink:(.*?)\\]\\]");

    public static boolean isOfflineFileReference(String checkString)
    {
        if (checkString == null)
            return false;

        Matcher matchFile = pattern.matcher(checkString);
        return matchFile.find();
    }

    /**
     * Only the first marker counts, and without one group(1) throws IllegalStateException, so call
     * isOfflineFileReference first. "[[File:logo.png]]" gives the relative path
     * "offlineFiles/logo.png", the same form readFile passes to ConfigurationFile.getFile.
     */
    public static String getOfflineFilePath(String fileContent)
    {
        Matcher matchFile = pattern.matcher(fileContent);
        matchFile.find();
        String filename = matchFile.group(1);
        return OfflineFileInfo.OfflineFileFolder + File.separator + filename;
    }

    public static String getOfflineFilename(String fileContent)
    {
        Matcher matchFile = pattern.matcher(fileContent);
        matchFile.find();
        return matchFile.group(1);
    }

    public static String replaceFilePlaceholderWithBase64Content(String raw)
    {
        StringBuilder output = new StringBuilder(raw);
        return replaceFilePlaceholderWithBase64Content(output);
    }

    public static String replaceFilePlaceholderWithBase64Content(StringBuilder raw)
    {
        Matcher matchFile = pattern.matcher(raw);
        StringBuffer sb = new StringBuffer();
        while (matchFile.find())
        {
            String filename = matchFile.group(1);
            // The empty replacement copies the text before the marker, and the data is appended
            // raw so that '$' or '\' in it are not read as group references. For example,
            // "x[[File:a]]y" becomes "x" plus the Base64 of a plus "y".
            matchFile.appendReplacement(sb, "");
            String dataAsBase64 = readFileAsBase64(filename);
            sb.append(dataAsBase64);
        }
        matchFile.appendTail(sb);

        return sb.toString();
    }

    public static String replaceFilePlaceholderWithContent(String raw)
    {
        StringBuilder output = new StringBuilder(raw);
        return replaceFilePlaceholderWithContent(output);
    }

    public static String replaceFilePlaceholderWithContent(StringBuilder raw)
    {
        Matcher matchFile = pattern.matcher(raw);
        StringBuffer sb = new StringBuffer();
        while (matchFile.find())
        {
            String filename = matchFile.group(1);
            matchFile.appendReplacement(sb, "");
            // A file that can't be read yields "", so its marker just disappears from the output.
            String dataAsBase64 = readFile(filename);
            sb.append(dataAsBase64);
        }
        matchFile.appendTail(sb);

        return sb.toString();
    }

    public static boolean isOfflineFilelinkReference(String checkString)
    {
        if (checkString == null)
            return false;

        Matcher matchFile = filelinkPattern.matcher(checkString);
        return matchFile.find();
    }

    public static String getOfflineFilelinkPath(String fileContent)
    {
        Matcher matchFile = filelinkPattern.matcher(fileContent);
        matchFile.find();
        String filename = matchFile.group(1);
        // Unlike getOfflineFilePath, this path is absolute, under the app's private files
        // directory, and it too needs a match first.
        return DashfaceApplication.getInstance().getFilesDir() + File.separator + OfflineFileInfo.OfflineFileFolder + File.separator + filename;
    }

    public static String replaceFilelinkPlaceholderWithLocalLink(String raw)
    {
        Matcher matchFile = filelinkPattern.matcher(raw);
        StringBuffer sb = new StringBuffer();

        while (matchFile.find())
        {
            String filename = matchFile.group(1);
            matchFile.appendReplacement(sb, "");
            // Existence is not checked, so the path is written whether or not the file has been
            // downloaded.
            File localFile = new File(DashfaceApplication.getInstance().getFilesDir() + File.separator + OfflineFileInfo.OfflineFileFolder + File.separator + filename);
            sb.append(localFile.getAbsolutePath());
        }
        matchFile.appendTail(sb);

        return sb.toString();
    }

    private static String readFile(String fileName)
    {
        String filePath = OfflineFileInfo.OfflineFileFolder + File.separator + fileName;
        ConfigurationFile file = ConfigurationFile.getFile(filePath);

        try
        {
            byte[] rawData = file.getFileContent();
            return new String(rawData, StandardCharsets.UTF_8);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }

    private static String readFileAsBase64(String fileName)
    {
        String filePath = OfflineFileInfo.OfflineFileFolder + File.separator + fileName;

        try
        {
            ConfigurationFile file = ConfigurationFile.getFile(filePath);
            byte[] rawData = file.getFileContent();
            return Base64.encodeBytes(rawData);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return "";
    }
}
