/*
 * Downloads one block blob from the edxtravel container to a local file on a background thread and
 * hands a JSON result to MainActivity.blobdownloadfinish on the UI thread. onPreExecute creates
 * the response, doInBackground fills it only on failure, and onPostExecute passes it on, so an
 * empty object means success.
 */
package com.solroria.edxtravel;

import android.os.AsyncTask;
import android.util.Log;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

public class BlobDownloadAsyncTask extends AsyncTask<String, Void, Void>{

    public static final String AZURE_CONTAINER="edxtravel";
    /**
     * The container and SAS token are concatenated with no separator, so any query delimiter has
     * to be part of the token. The system property AZURE_URL_PROPERTY, when set, replaces it.
     */
    public static final String AZURE_URL = "https://blobstore.example/%s%s";
    public static final String AZURE_URL_PROPERTY = "edxtravel.azure.url";
    /**
     * Written only by doInBackground; AsyncTask runs onPreExecute, doInBackground and
     * onPostExecute in that order, so the object exists before it is filled and is complete when
     * read.
     */
    JSONObject response;

    int postID;
    String SASToken="YOUR_SAS_TOKEN";
    String sourceBlobName;
    String target_filepath;
    String userdata;
    MainActivity act;

    public BlobDownloadAsyncTask(MainActivity act, int postID, String sourceBlobName, String target_filepath, String userdata, String SASToken){
        this.sourceBlobName=sourceBlobName;
        this.target_filepath=target_filepath;
        this.SASToken=SASToken;

        this.act= act;
        this.postID=postID;
        this.userdata=userdata;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        response= new JSONObject();
    }

    @Override
    protected void onPostExecute(Void result){
        super.onPostExecute(result);
        act.blobdownloadfinish(response);
    }

    @Override
    protected void onProgressUpdate(Void...values){
        super.onProgressUpdate(values);
    }

    @Override
    protected Void  doInBackground(String... params) {
        try {
            String url = String.format(System.getProperty(AZURE_URL_PROPERTY, AZURE_URL), AZURE_CONTAINER, SASToken);
            CloudBlobContainer blobcontainer = new CloudBlobContainer(new URI(url));
            CloudBlockBlob blob = blobcontainer.getBlockBlobReference(sourceBlobName);
            blob.downloadToFile(target_filepath);
        } catch (Throwable e) {
            try {
                // 0 is written first so that failures other than StorageException still carry a
                // code; a StorageException overwrites it with the service error code and puts the
                // HTTP status in desc.
                response.put("code", 0);
                if (e instanceof StorageException) {
                    response.put("code", ((StorageException) e).getErrorCode());
                    response.put("desc", ((StorageException) e).getHttpStatusCode());
                    Log.d("upload", "Error Code : " + ((StorageException) e).getErrorCode() + "\n" + "HttpStatusCode:"+((StorageException) e).getHttpStatusCode());
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        }
        return null;
    }

}
