/*
 * Serves web API calls for POS stations. Both methods return at once, without sending anything
 * themselves, when sessionTokenValid fails. getPOSStations turns the core's station ID list into a
 * JSON array of name and id objects. updatePosStation decodes a URL-encoded JSON station from the
 * posStation parameter and renames that station through the core only if its ID is already listed.
 * It answers success true, or success false with status 500.
 */
package QuameNix.Controllers;

import AccuServerBase.ServerCore;

import QuameNix.AccuServerWebServerNew;

import POSDataObjects.POSDataContainer;

import java.net.Socket;
import java.net.URLDecoder;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POSStationsController extends AbstractController {

    public POSStationsController(AccuServerWebServerNew webServer, ServerCore core, Socket socket, String path, Hashtable parameters) {
        super(webServer, core, socket, path, parameters);
    }


    /**
     * Any exception while building the list is printed, and the array built so far is still sent,
     * possibly empty.
     */
    public void getPOSStations() {
        if (!sessionTokenValid())
            return;
        POSDataContainer results = null;
        JSONArray response = new JSONArray();
        try {

            results = core.getPOSStations();
            int len = results.size();
            for (int i = 0; i < len; i++) {
                // The core's list holds station IDs; each name is looked up separately.
                String thisStationId = (String) results.get(i);
                String thisStationName = core.getPOSStationName(thisStationId);
                JSONObject json = new JSONObject();
                json.put("name", thisStationName);
                json.put("id", thisStationId);
                response.put(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        webServer.sendJsonResponse(socket, response.toString());
    }


    public void updatePosStation() {
        if (!sessionTokenValid())
            return;

        // Parse the POSStation object
        boolean success = false;
        try {
            // The posStation parameter is URL-encoded JSON such as {"id":"3","name":"Bar"}, and
            // both keys are required.
            String jsonString = URLDecoder.decode((String) parameters.get("posStation"), "UTF-8");
            JSONObject json = new JSONObject(jsonString);
            String id = json.getString("id");
            String name = json.getString("name");

            // Then use base core to get list of POSStations and
            // attempt to find one with a matching ID.
            POSDataContainer results = core.getPOSStations();
            int len = results.size();
            for (int i = 0; i < len; i++)
            {
                String thisStationId = (String) results.get(i);
                if (id.equals(thisStationId)) {
                    // Only one ID to name pair is passed, so only the matched station is updated.
                    Hashtable table = new Hashtable();
                    table.put(thisStationId, name);
                    core.updatePOSStations(table);
                    success = true;
                    // Stops at the first matching ID; an unknown ID leaves success false.
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject response = new JSONObject();
        try {
            // A missing parameter, bad JSON or unknown ID all end in the 500 reply.
            if (success) {
                response.put("success", true);
                webServer.sendJsonResponse(socket, response.toString());
            } else {
                response.put("success", false);
                webServer.sendJsonResponse(socket, response.toString(), 500);
            }
        } catch (JSONException e) { }
    }
}
