package async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs onPreExecute on the caller's thread, doInBackground on a background thread, then
 * onPostExecute on the main thread, or onError there when doInBackground throws.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> {
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    protected abstract void onError(Exception e);

    @SafeVarargs
    public final void execute(Params... params) {
        onPreExecute();
        executor.execute(() -> {
            try {
                Result result = doInBackground(params);
                mainHandler.post(() -> onPostExecute(result));
            } catch (Exception e) {
                mainHandler.post(() -> onError(e));
            }
        });
    }
}
