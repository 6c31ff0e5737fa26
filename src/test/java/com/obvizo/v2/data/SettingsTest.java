/*
 * Checks the getters against the shipped settings file, including the defaults for an unknown type
 * and a missing section.
 */
package com.obvizo.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void readsTheSectionRulesOfTheShippedFile() {
        // Sections 1 to 4 here are the ones MusicServiceTest plays.
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("1"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("1"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("2"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("4"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("3"));
        // A type that is no ModuleType, and a section that is not there.
        assertNull(Settings.getGbsettingsSectionsType("3"));
        // The four-letter string "null" goes through the lookup like any id and finds nothing.
        assertNull(Settings.getGbsettingsSectionsType("null"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("99"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("99"));
    }
}
