/*
 * Connects a Drive client on the background thread, blocks until the connection succeeds or fails,
 * and only then hands control to the subclass's runWithClient. The client is built in the
 * constructor with file and app-folder scopes. It is disconnected after the work or on an
 * interrupt, so subclasses should use getClient only inside runWithClient.
 */
package call.recorder.auto.acr.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;

import java.util.concurrent.CountDownLatch;

public abstract class GoogleDriveTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private GoogleApiClient client ;

    public GoogleDriveTask(Context context){
       this.client =  new GoogleApiClient.Builder(context).addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE).addScope(Drive.SCOPE_APPFOLDER)
               .build();
    }

    /**
     * Final so every subclass goes through the same connect, wait and disconnect sequence. Returns
     * null if the wait is interrupted or the connection failed.
     */
    @Override
    protected final Result doInBackground(Params... params) {
        Logger.log("TAG", "in background");
        Result result = null ;
        // Either callback counts the latch down, so the wait ends on success or on failure, and
        // isConnected afterwards tells which one happened.
        final CountDownLatch latch = new CountDownLatch(1);

        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnectionSuspended(int i) {

            }

            @Override
            public void onConnected(Bundle bundle) {
                latch.countDown();
            }
        });

        client.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                latch.countDown();
            }
        });

        client.connect();

        try {
          latch.await();
        } catch (InterruptedException e) {
            client.disconnect();
            return result;
        }

        if (client.isConnected()){
            try{
                result = runWithClient(params);
            } finally {
                client.disconnect();
            }
        }

        return result;
    }

    protected GoogleApiClient getClient(){
        return client ;
    }

    protected abstract Result runWithClient(Params... params);
}
