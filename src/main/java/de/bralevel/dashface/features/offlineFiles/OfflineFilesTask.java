/*
 * Brings the local offline-file folder in line with the server, working in the background.
 * doInBackground sends a map of local file names to checksums, reads the "LoadFilesResult" list
 * from the reply and downloads each listed file, reporting progress after each one. AsyncTask
 * delivers progress and completion to the callback on the UI thread. Completion is reported even
 * when the reply is unusable and nothing is downloaded.
 */
package de.bralevel.dashface.features.offlineFiles;

import android.os.AsyncTask;

import de.bralevel.dashface.features.configuration.ConfigurationFile;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.network.CheckOfflineFilesNetworkTask;
import de.bralevel.dashface.network.WebServiceHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineFilesTask extends AsyncTask<Void, Integer, Object>
{
    private final CoreModel mCodeModel;
    private final IOfflineFilesCallback mCompletedCallback;

    public OfflineFilesTask(CoreModel codeModel, IOfflineFilesCallback completedCallback)
    {
        mCodeModel = codeModel;
        mCompletedCallback = completedCallback;
    }

    @Override
    protected Object doInBackground(final Void... voids)
    {
        // Send the local files (name and checksum) to the web service and get the files to load
        CheckOfflineFilesNetworkTask checkOfflineFiles = new CheckOfflineFilesNetworkTask(mCodeModel, collectFileData());
        checkOfflineFiles.start();
        Object result = checkOfflineFiles.getResponse();
        // Any non-map reply, null included, ends the work, but onPostExecute still runs and
        // reports completion.
        if (!(result instanceof Map))
            return null;
        Map<String, Object> checkResult = (Map<String, Object>) result;

        List<OfflineFileInfo> files = loadOfflineFileInfo(checkResult);
        loadMissingFiles(files);
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        if (mCompletedCallback != null)
            mCompletedCallback.onFileLoaded(progress[0], progress[1]);
    }

    @Override
    protected void onPostExecute(Object data)
    {
        if (mCompletedCallback != null)
            mCompletedCallback.onLoadTaskCompleted();
    }

    private Map<String, String> collectFileData()
    {
        Map<String, String> result = new HashMap<>();
        String path = OfflineFileInfo.OfflineFileFolder + File.separator;
        List<ConfigurationFile> allFiles = ConfigurationFile.getAllFiles(path);
        for (ConfigurationFile file : allFiles)
        {
            try
            {
                // Stripping the folder prefix makes the keys bare names, so "offlineFiles/a.pdf"
                // becomes "a.pdf"; a file whose checksum fails is left out and the rest are still
                // sent.
                result.put(file.getFileName().replace(path, ""), file.getChecksum());
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return result;
    }

    private List<OfflineFileInfo> loadOfflineFileInfo(Map<String, Object> result)
    {
        List<OfflineFileInfo> output = new ArrayList<>();
        if (result == null)
            return output;

        // Entries are expected to be maps, and because these casts are unchecked, a different
        // shape only fails with ClassCastException when an entry is read.
        List<Map<String, Object>> offlineFiles = (List<Map<String, Object>>)result.get("LoadFilesResult");
        if (offlineFiles == null)
            return output;

        for (int i = 0; i < offlineFiles.size(); ++i)
        {
            Map<String, Object> temp = offlineFiles.get(i);
            OfflineFileInfo info = new OfflineFileInfo(temp);
            output.add(info);
        }

        return output;
    }

    private void loadMissingFiles(List<OfflineFileInfo> files)
    {
        String path = OfflineFileInfo.OfflineFileFolder + File.separator;

        for (int i = 0; i < files.size(); ++i)
        {
            OfflineFileInfo info = files.get(i);
            downloadFile(info, path);
            // Progress advances for every entry, skipped or failed downloads included; with three
            // files the callback sees 1/3, 2/3 and 3/3.
            publishProgress(i+1, files.size());
        }
    }

    private void downloadFile(OfflineFileInfo info, String path)
    {
        // Names that would escape the folder are rejected before any request is made.
        if (!isInsideFolder(path, info.getName()))
            return;

        WebServiceHandler offlineFileReader = new WebServiceHandler(WebServiceHandler.RequestMethod.GET, info.getUrl());
        try
        {
            offlineFileReader.load(null);

        } catch (Exception e)
        {
            // A failed request drops only this file, and the next one is still tried.
            return;
        }

        byte[] data = offlineFileReader.getResponseData();
        if (data != null)
            ConfigurationFile.saveFile(path + info.getName(), data);
    }

    private static boolean isInsideFolder(String folder, String name)
    {
        if (name == null)
            return false;

        try
        {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, name).getCanonicalPath();
            // Adding the separator stops a sibling such as "offlineFilesX" from passing the prefix
            // test; "../x" resolves outside the folder and an empty name resolves to the folder
            // itself, so both return false.
            return target.startsWith(base + File.separator);
        } catch (IOException e)
        {
            return false;
        }
    }
}
