/*
 * Loads the bundled circles.json asset into MobileCircle objects; the result is never null, and a
 * read or parse failure returns only the circles added before it.
 */
package com.belnodex.smartnet.utils;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class JSONParser {

    /** The circles of assets/circles.json, a JSON array of names. */
    public static List<MobileCircle> getCircleList(Context context) {
        List<MobileCircle> circles = new ArrayList<>();
        try (InputStream in = context.getAssets().open("circles.json")) {
            // The \A delimiter makes the Scanner return the whole stream as a single token, so the
            // file is parsed in one piece.
            JSONArray names = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < names.length(); i++) {
                circles.add(new MobileCircle(names.getString(i)));
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return circles;
    }
}
