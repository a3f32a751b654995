/*
 * Weight units selectable in settings; PreferenceUtil falls back to KILOGRAMS.
 */
package com.bellato.gymjournal.model;

public enum UnitsOfMeasurement {
    KILOGRAMS,
    
    LBS;
}
