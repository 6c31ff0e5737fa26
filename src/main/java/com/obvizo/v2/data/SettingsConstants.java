/*
 * Holds the enum names that Settings compares section type strings against.
 */
package com.obvizo.v2.data;

public class SettingsConstants {

    /**
     * The module types of the app's sections.
     */
    public enum ModuleType {
        LIVE
    }
}
