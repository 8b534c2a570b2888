/*
 * Uploads a local file as a block blob on a background thread and reports the outcome to
 * MainActivity.blobuploadfinish on the UI thread. The container URL comes from the caller's format
 * string with the SAS token substituted in. The response always carries postid, and code is 0 on
 * success or an error value set in the catch.
 */
package com.solroria.edxtravel;

import android.os.AsyncTask;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

public class BlobUploadAsyncTask extends AsyncTask<String, Void, Void>{

    JSONObject response;
    int postID;
    String SASToken="YOUR_SAS_TOKEN";
    String url="";
    String sourceBlobName;
    String target_filepath;
    MainActivity act;

    public BlobUploadAsyncTask(MainActivity act, int postID, String blobname, String target_filepath,  String SASToken, String urlformat){
        this.sourceBlobName=blobname;
        this.target_filepath=target_filepath;
        this.SASToken=SASToken;
        url=urlformat;
        this.postID=postID;
        this.act=act;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        response= new JSONObject();
    }

    @Override
    protected void onPostExecute(Void result){
        super.onPostExecute(result);
        act.blobuploadfinish(response);
    }

    @Override
    protected void onProgressUpdate(Void...values){
        super.onProgressUpdate(values);
    }

    @Override
    protected Void  doInBackground(String... params) {
        try{
            response.put("postid", postID);
            String updated_url=String.format(url, SASToken);
            CloudBlobContainer blobcontainer = new CloudBlobContainer(new URI(updated_url));
            CloudBlockBlob blob= blobcontainer.getBlockBlobReference(sourceBlobName);
            blob.uploadFromFile(target_filepath);
            response.put("code", 0);
        }
        catch(Throwable e){
            try {
                // Failure codes: 2 for a malformed URL, the service error code (with the HTTP
                // status in desc) for a StorageException, 4 for other I/O failures and 1 for
                // anything else.
                if (e instanceof URISyntaxException) {
                    response.put("code", 2);
                } else if (e instanceof StorageException) {
                    response.put("code", ((StorageException) e).getErrorCode());
                    response.put("desc", ((StorageException) e).getHttpStatusCode());
                } else if (e instanceof IOException) {
                    response.put("code", 4);
                } else {
                    response.put("code", 1);
                }
            }catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return null;
    }

}
