/*
 * Stores the hostname-to-pins map as JSON in one file under the app's files directory, using
 * Jackson. Loading tells three cases apart: no file gives an empty map, a readable file gives its
 * map, and any read error gives null. Saving overwrites the whole file with the map passed in.
 */
package de.bralevel.dashface.features.certificatePinning;

import android.content.Context;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PublicKeyPinArchiveLoader {

    static final String archiveFilename = "publicKeyPins.archive";

    /**
     * Reads the pin map from the app files directory. When no archive file exists yet, it returns
     * an empty map; when the archive cannot be read, it returns null.
     */
    public static Map<String, ArrayList<String>> hydratePublicKeyPins(Context context) {
        PublicKeyPinArchive archive = new PublicKeyPinArchive();
        ObjectMapper objectMapper = new ObjectMapper();

        try {
            // The path is the files directory, a separator, then the archive name; saving builds
            // the same path, so both sides use one file.
            String filepath = String.format("%s%s%s", context.getFilesDir(), File.separator, archiveFilename);
            File f = new File(filepath);
            if (!f.exists())
                archive.setData(new HashMap<>());
            else {
                // The anonymous TypeReference keeps the full generic type at runtime, so Jackson
                // maps the JSON to that declared map-of-lists type.
                TypeReference<Map<String, ArrayList<String>>> typeRef = new TypeReference<Map<String, ArrayList<String>>>() {};
                Map<String, ArrayList<String>> map = objectMapper.readValue(new File(filepath), typeRef);
                archive.setData(map);
            }
        } catch (JsonParseException | JsonMappingException e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return archive.getData();
    }

    public static void savePublicKeyPins(Context context, Map<String, ArrayList<String>> data) {
        PublicKeyPinArchive archive = new PublicKeyPinArchive();
        archive.setData(data);

        ObjectMapper objectMapper = new ObjectMapper();

        try {
            String filepath = String.format("%s%s%s", context.getFilesDir(), File.separator, archiveFilename);
            // The map itself is written, not the wrapper object, which matches what hydrate reads
            // back; write errors are only printed, so the caller cannot tell that a save failed.
            objectMapper.writeValue(new File(filepath), archive.getData());
        } catch (JsonGenerationException | JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
