/*
 * Supplies crash-report helpers to subclasses: the text of two log files under the external data
 * path, and the current player's profile file found through Saves/Players.xml. getLogs joins both
 * logs behind a fixed header. getPlayersProfileFile returns null when the list file or the profile
 * file is missing or when parsing fails. Subclasses implement saveJavaDummyException, and
 * setUpBreakpad is native.
 */
package com.ralverex.crashmanager;

import com.ralverex.CrashManagerListener;
import com.ralverex.FriendsApplication;
import com.ralverex.helpers.FileReader;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class CrashManagerBase implements CrashManagerListener {

    protected CrashManagerBase() {}

    /**
     * A missing file yields the text "No file: <name>" and a null read yields an empty builder, so
     * callers never get null and can append directly.
     */
    private static StringBuilder readLogFile(String logFileName) {
        final String pathExternal = FriendsApplication.getExternalDataPath();
        File externalLog = new File(pathExternal, logFileName);
        if (!externalLog.exists()) {
            return new StringBuilder("No file: " + logFileName);
        }

        StringBuilder result = FileReader.readFile(externalLog);
        if (result == null) {
            return new StringBuilder("");
        }

        return result;
    }

    protected static StringBuilder getLogs() {
        // For example, Log.txt holding "A" and LogJava.txt holding "B" give
        // "A\r\n\r\n-----LogJava.txt\r\n-------\r\nB".
        return readLogFile("Log.txt").append("\r\n\r\n-----")
                .append("LogJava.txt")
                .append("\r\n-------\r\n").append(readLogFile("LogJava.txt"));
    }

    protected abstract void saveJavaDummyException(String message);

    public static File getPlayersProfileFile() {
        final int defaultProfileId = 0;
        final String pathExternal = FriendsApplication.getExternalDataPath();

        final String savesDirName = "/Saves/";
        final String playersListFileName = "Players.xml";
        final String profileFileSuffix = "_profile.xml";

        File playersListFile = new File(pathExternal + savesDirName, playersListFileName);
        if (!playersListFile.exists()) {
            return null;
        }

        NodeList currentProfiles;

        try {
            DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = documentBuilder.parse(playersListFile);
            doc.getDocumentElement().normalize();
            currentProfiles = doc.getElementsByTagName("CurrentProfile");
            if (currentProfiles == null || currentProfiles.getLength() == 0)
                return null;

            // Only the first CurrentProfile element is used. A missing Key attribute makes nodeKey
            // null, and the exception that follows is caught below and returned as null.
            Node nodeKey = currentProfiles.item(defaultProfileId).getAttributes().getNamedItem("Key");
            String profileName = nodeKey.getTextContent();
            // For example, Key "p1" maps to <external>/Saves/p1_profile.xml.
            File profileFile = new File(pathExternal + savesDirName, profileName + profileFileSuffix);

            if (!profileFile.exists())
                return null;
            return profileFile;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected native void setUpBreakpad(String path);

}
