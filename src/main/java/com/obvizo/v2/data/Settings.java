/*
 * Loads the bundled JSON on first use and keeps only the sections object. Every getter goes
 * through getSection, which never returns null, so missing sections and keys fall back to
 * defaults.
 */
package com.obvizo.v2.data;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings per section, read from the settings.json that ships with the app:
 * gbsettings / sections / the section / the key.
 */
public class Settings {

    private static JSONObject sSections;

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = getSection(sectionId).optString("type", null);
        // The type string must equal an enum name exactly, case included; a missing or unknown
        // type gives null.
        for (SettingsConstants.ModuleType moduleType : SettingsConstants.ModuleType.values()) {
            if (moduleType.name().equals(type)) {
                return moduleType;
            }
        }
        return null;
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        // A missing key or section reads as false.
        return getSection(sectionId).optBoolean("disablenotificationplayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("livenobufferwhenstopped");
    }

    private static synchronized JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("settings.json")) {
                // The \\A delimiter makes the whole stream one token.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (IOException | JSONException e) {
                // sSections stays null after a failure, so every later call reads the file again
                // and throws again if it still fails.
                throw new IllegalStateException("settings.json cannot be read", e);
            }
        }
        JSONObject section = sectionId == null ? null : sSections.optJSONObject(sectionId);
        return section == null ? new JSONObject() : section;
    }
}
