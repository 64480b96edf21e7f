/*
 * Fills HTML templates from the assets html folder with values from a JSONObject. Each build
 * method reads its template, then for every #placeholder either puts in the reformatted JSON
 * value, when Utils.hasString accepts the key, or blanks it with Config.EMPTY, and returns the
 * finished text. A template that cannot be read makes the method return null without touching the
 * data; a JSONException from reading a value propagates to the caller.
 */
package com.welbenia.goodfeet.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class HtmlBuilder {

    private static final String NEW_LINE = "<br/> ";
    private static final String TITLE = "#title";

    /**
     * Fills five placeholders from the combination_ keys: primary and secondary work environment
     * and the CSV lists of activities, socks and shoes.
     */
    public static String buildWorkEnvironmentData(Context context, JSONObject data) throws JSONException {
        String result = readFileFromAssets(context, "html/temp_work_environment.html");

        if (result != null) {
            if (Utils.hasString(data, "combination_workenvironment_primary")) {
                // String.replace swaps every literal occurrence, so a template may repeat a
                // placeholder; a placeholder whose name begins with another one, say #shoes and
                // #shoes_size, must be replaced before the shorter one or the shorter pass would
                // split it.
                result = result.replace("#primary_work", Utils.reformatString(data.getString("combination_workenvironment_primary")));
            } else {
                result = result.replace("#primary_work", Config.EMPTY);
            }

            if (Utils.hasString(data, "combination_workenvironment_secondary")) {
                result = result.replace("#secondary_work", Utils.reformatString(data.getString("combination_workenvironment_secondary")));
            } else {
                result = result.replace("#secondary_work", Config.EMPTY);
            }

            if (Utils.hasString(data, "combination_typeofactivities_csv")) {
                result = result.replace("#activities_performed", Utils.reformatString(data.getString("combination_typeofactivities_csv")));
            } else {
                result = result.replace("#activities_performed", Config.EMPTY);
            }

            if (Utils.hasString(data, "combination_socks_csv")) {
                result = result.replace("#socks", Utils.reformatString(data.getString("combination_socks_csv")));
            } else {
                result = result.replace("#socks", Config.EMPTY);
            }

            if (Utils.hasString(data, "combination_shoes_csv")) {
                result = result.replace("#shoes", Utils.reformatString(data.getString("combination_shoes_csv")));
            } else {
                result = result.replace("#shoes", Config.EMPTY);
            }
        }

        return result;
    }

    /**
     * Fills the four activity categories of the play template, each from its own
     * combination_typeofactivities_*_csv key.
     */
    public static String buildPlayingData(Context context, JSONObject data) throws JSONException {
        String result = readFileFromAssets(context, "html/temp_play.html");

        if (result != null) {
            if (Utils.hasString(data, "combination_typeofactivities_outdoors_csv")) {
                result = result.replace("#outdoors", Utils.reformatString(data.getString("combination_typeofactivities_outdoors_csv")));
            } else {
                result = result.replace("#outdoors", Config.EMPTY);
            }

            if (Utils.hasString(data, "combination_typeofactivities_exercise_csv")) {
                result = result.replace("#exercise", Utils.reformatString(data.getString("combination_typeofactivities_exercise_csv")));
            } else {
                result = result.replace("#exercise", Config.EMPTY);
            }

            if (Utils.hasString(data, "combination_typeofactivities_sports_csv")) {
                result = result.replace("#sports", Utils.reformatString(data.getString("combination_typeofactivities_sports_csv")));
            } else {
                result = result.replace("#sports", Config.EMPTY);
            }

            if (Utils.hasString(data, "combination_typeofactivities_forfun_csv")) {
                result = result.replace("#for_fun", Utils.reformatString(data.getString("combination_typeofactivities_forfun_csv")));
            } else {
                result = result.replace("#for_fun", Config.EMPTY);
            }
        }

        return result;
    }

    /**
     * Same pattern as above, but each value is read with getBoolean and passed through
     * Utils.reformatBoolean.
     */
    public static String buildDowntimeData(Context context, JSONObject data) throws JSONException {
        String result = readFileFromAssets(context, "html/temp_downtime.html");

        if (result != null) {
            if (Utils.hasString(data, "downtime_wearhouseshoes")) {
                // hasString only decides whether the key is used; if the value cannot be read as a
                // boolean, getBoolean throws JSONException and the whole result is lost.
                result = result.replace("#downtime_wearhouseshoes", Utils.reformatBoolean(data.getBoolean("downtime_wearhouseshoes")));
            } else {
                result = result.replace("#downtime_wearhouseshoes", Config.EMPTY);
            }

            if (Utils.hasString(data, "downtime_hurtinthemorningandevening")) {
                result = result.replace("#downtime_hurtinthemorningandevening", Utils.reformatBoolean(data.getBoolean("downtime_hurtinthemorningandevening")));
            } else {
                result = result.replace("#downtime_hurtinthemorningandevening", Config.EMPTY);
            }

            if (Utils.hasString(data, "downtime_hardsurface")) {
                result = result.replace("#downtime_hardsurface", Utils.reformatBoolean(data.getBoolean("downtime_hardsurface")));
            } else {
                result = result.replace("#downtime_hardsurface", Config.EMPTY);
            }
        }

        return result;
    }

    /**
     * Returns the asset's text, or null when it cannot be opened or read; the finally block closes
     * the reader whenever it was opened.
     */
    private static String readFileFromAssets(Context context, String fileName) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(fileName), "UTF-8"));

            StringBuilder sb = new StringBuilder();
            String mLine = reader.readLine();
            while (mLine != null) {
                // readLine drops line terminators and nothing is put back, so lines are joined
                // directly: "<p>Hello" followed by "world</p>" becomes "<p>Helloworld</p>", and
                // templates must not rely on a line break as whitespace.
                sb.append(mLine); // process line
                mLine = reader.readLine();
            }

            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

}
