/*
 * Formats a Date as a time of day only, following the device's 12- or 24-hour setting through the
 * application context.
 */
package com.bellato.gymjournal.utils;

import android.app.Application;
import android.text.format.DateFormat;

import com.bellato.gymjournal.GymjournalApplication;

import java.util.Date;

public class DateTimeUtils {

    public static final String formatTime(Date date) {
        Application application = GymjournalApplication.getInstance();
        String formattedDate = DateFormat.getTimeFormat(application).format(date);
        return formattedDate;
    }
}
