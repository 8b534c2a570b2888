/*
 * Once per class, the test starts a local azurite-blob process on a free port and creates the
 * container. It then issues a one-hour SAS with read, write and create, and points
 * BlobDownloadAsyncTask at the emulator through a system property. The tests call MainActivity's
 * upload and download entry points. They poll the main looper until the matching native return is
 * recorded, then compare the JSON it carries.
 */
package com.solroria.edxtravel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.microsoft.azure.storage.StorageCredentialsAccountAndKey;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.SharedAccessBlobPermissions;
import com.microsoft.azure.storage.blob.SharedAccessBlobPolicy;
import com.solroria.edxtravel.shadows.NativeCalls;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.util.Date;
import java.util.EnumSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Blob upload and download against Azurite's blob service on 127.0.0.1, started here. */
public class BlobJobsTest extends AppTestBase {
    /** The storage emulator's published development account key. */
    private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
    private static Process azurite;
    private static String account;
    private static String sas;

    @BeforeClass
    public static void startAzurite() throws Exception {
        int port;
        // Binding to port 0 makes the system pick a free port, which is closed again before
        // azurite binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the emulator from the project's node_modules with in-memory storage, so each class
        // run starts empty; stderr is merged into stdout for the readiness scan below.
        azurite = new ProcessBuilder("node_modules/.bin/azurite-blob", "--inMemoryPersistence", "--blobHost", "127.0.0.1",
                "--blobPort", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(azurite.getInputStream()));
        // Echoes the emulator's output until its readiness line appears, so the tests never start
        // before the blob service listens.
        for (String line = out.readLine(); !line.contains("successfully listens"); line = out.readLine()) {
            System.out.println(line);
        }
        // devstoreaccount1 goes in the path, the path-style address the emulator serves.
        account = "http://127.0.0.1:" + port + "/devstoreaccount1";
        CloudBlobContainer container = new CloudBlobContainer(new URI(account + "/edxtravel"),
                new StorageCredentialsAccountAndKey("devstoreaccount1", KEY));
        container.create();
        SharedAccessBlobPolicy policy = new SharedAccessBlobPolicy();
        policy.setPermissions(EnumSet.of(SharedAccessBlobPermissions.READ, SharedAccessBlobPermissions.WRITE, SharedAccessBlobPermissions.CREATE));
        // Expires one hour (3,600,000 ms) after setup.
        policy.setSharedAccessExpiryTime(new Date(System.currentTimeMillis() + 3600_000));
        sas = container.generateSharedAccessSignature(policy, null);
        // A format with two %s slots, based at the emulator account.
        System.setProperty(BlobDownloadAsyncTask.AZURE_URL_PROPERTY, account + "/%s%s");
    }

    @AfterClass
    public static void stopAzurite() {
        // Forcible, so the emulator is killed even if it ignores a normal stop.
        azurite.destroyForcibly();
    }

    /** Runs the main looper until the background task has handed its answer to the native half. */
    private static Object await(String name) throws InterruptedException {
        // Polls up to 600 times with a 50 ms sleep, about 30 seconds in all, idling the looper
        // each time so results posted to it run; on timeout lastArg gives null and the assertion
        // fails.
        for (int i = 0; i < 600 && NativeCalls.argsOf(name).isEmpty(); i++) {
            idle();
            Thread.sleep(50);
        }
        Object answer = lastArg(name);
        // Clearing after reading makes the next await wait for a new call rather than see this one
        // again.
        NativeCalls.clear();
        return answer;
    }

    @Test
    public void uploadedFileDownloadsWithTheSameBytes() throws Exception {
        File source = new File(app.getFilesDir(), "trip.jpg");
        Files.write(source.toPath(), new byte[] {7, 8, 9});
        // The upload URL format has one %s, filled with the SAS; 41 comes back as postid in the
        // result.
        MainActivity.callUploadBlob("post/trip.jpg", source.getPath(), sas, account + "/edxtravel?%s", 41);
        assertEquals("{\"postid\":41,\"code\":0}", await("uploadFileReturn"));

        File target = new File(app.getFilesDir(), "copy.jpg");
        MainActivity.callDownloadBlob("post/trip.jpg", target.getPath(), "?" + sas, 42, "user");
        // A successful download answers with an empty JSON object.
        assertEquals("{}", await("downloadFileReturn"));
        assertArrayEquals(new byte[] {7, 8, 9}, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void failuresReportTheirCodes() throws Exception {
        String target = new File(app.getFilesDir(), "none.jpg").getPath();
        MainActivity.callDownloadBlob("post/none.jpg", target, "?" + sas, 43, "user");
        // A missing blob answers with code BlobNotFound and desc 404.
        assertEquals("{\"code\":\"BlobNotFound\",\"desc\":404}", await("downloadFileReturn"));
        MainActivity.callUploadBlob("post/none.jpg", target, sas, account + "/edxtravel?%s", 44);
        // An upload from none.jpg, after that failed download, reports code 4 with its postid.
        assertEquals("{\"postid\":44,\"code\":4}", await("uploadFileReturn"));
        MainActivity.callUploadBlob("post/none.jpg", target, sas, "http://127.0.0.1:1/not a uri?%s", 45);
        // A base URL containing a space is not a valid URI, and the upload reports code 2.
        assertEquals("{\"postid\":45,\"code\":2}", await("uploadFileReturn"));
    }
}
