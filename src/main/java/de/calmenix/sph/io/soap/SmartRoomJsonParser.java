/*
 * Turns a JSON array of room objects into the list of IDs for rooms whose "isSR" flag is true.
 */
package de.calmenix.sph.io.soap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartRoomJsonParser {

    private static SmartRoomJsonParser instance;

    public static SmartRoomJsonParser getInstance() {
        if (instance == null) {
            instance = new SmartRoomJsonParser();
        }
        return instance;
    }

    /**
     * For [{"id":3,"isSR":true},{"id":5,"isSR":false},{"id":7}], the result is [3]. An empty array
     * gives an empty list. Null input, text that is not an array, or an element without an integer
     * "id" makes the whole result null.
     */
    public List<Integer> parse(String json) {

        if (json != null) {
            ArrayList<Integer> smartRoomIds = new ArrayList<Integer>();
            try {

                JSONArray rawRoomArray = new JSONArray(json);
                for (int i = 0; i < rawRoomArray.length(); i++) {

                    JSONObject room = rawRoomArray.getJSONObject(i);
                    // A missing or non-integer id throws out of the loop to the outer catch, which
                    // discards every ID collected so far.
                    int containerId = room.getInt("id");

                    boolean isSmartRoom;
                    try {
                        isSmartRoom = room.getBoolean("isSR");
                        if (isSmartRoom) {
                            smartRoomIds.add(containerId);
                        }
                    } catch (JSONException e) {
                        // rooms without a valid "isSR" flag are skipped
                    }
                }
                return smartRoomIds;
            } catch (JSONException e) {
            }
        }
        return null;
    }
}
