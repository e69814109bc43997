// Stand-in for Fotoapparat 1.x (io.fotoapparat.result.PendingResult): a value made in the background and handed to a callback on
// the main thread.
package io.fotoapparat.result;

import android.os.AsyncTask;

public class PendingResult<T> {
    public interface Callback<T> {
        void onResult(T result);
    }

    public interface Producer<T> {
        T produce();
    }

    private final Producer<T> producer;

    public PendingResult(Producer<T> producer) {
        this.producer = producer;
    }

    public void whenAvailable(final Callback<T> callback) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                return producer.produce();
            }

            @Override
            protected void onPostExecute(T result) {
                callback.onResult(result);
            }
        }.execute();
    }
}
