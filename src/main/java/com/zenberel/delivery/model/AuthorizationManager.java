package com.zenberel.delivery.model;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.model.registration.RegistrationBuilder;
import com.zenberel.delivery.model.registration.RegistrationParam;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Request;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.utils.Log;
import com.zenberel.utils.Observer;
import com.zenberel.utils.ParseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Knows who is signed in. The signed-in user is kept in a file (Java serialization) in the app's
 * files directory: it is written by saveCurrentUser, read back when the manager is first created,
 * and deleted on logout. Sign-in and registration run their request on a background thread and
 * report to their TaskListener, and to the OnCurrentUserChangedListeners, on the main thread.
 */
public class AuthorizationManager {

    private static final String USER_FILE = "current_user.ser";

    private static AuthorizationManager instance;

    private volatile User currentUser;
    private final Object fileLock = new Object();
    private final Observer<OnCurrentUserChangedListener> observer = new Observer<OnCurrentUserChangedListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnCurrentUserChangedListener {
        void onCurrentUserChanged(User newUser);
    }

    /**
     * The instance is published before the stored user is read, because reading a User back
     * (User.initTransient) calls into this manager again.
     */
    public static synchronized AuthorizationManager getInstance() {
        if (instance == null) {
            instance = new AuthorizationManager();
            instance.restoreCurrentUser();
        }
        return instance;
    }

    private AuthorizationManager() {
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public User getCurrentUser() {
        return currentUser;
    }

    /**
     * Writes the signed-in user to its file. Does nothing while nobody is signed in.
     */
    public void saveCurrentUser() {
        User user = currentUser;
        if (user == null) {
            return;
        }
        synchronized (fileLock) {
            // A logout or a new sign-in may have happened while this call waited for the lock.
            if (currentUser != user) {
                return;
            }
            File file = getUserFile();
            File tmp = new File(file.getPath() + ".tmp");
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(new FileOutputStream(tmp));
                out.writeObject(user);
                out.close();
                out = null;
                if (!tmp.renameTo(file)) {
                    Log.w("Cannot store current user");
                }
            } catch (Exception e) {
                Log.w("Cannot save current user", e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        // close failures are ignored
                    }
                }
            }
        }
    }

    /**
     * Signs out: forgets the stored user and its cached lists, stops what the user had running
     * (User.onLogout) and tells the listeners, with null as the new user.
     */
    public void logout() {
        User user = currentUser;
        synchronized (fileLock) {
            currentUser = null;
            File file = getUserFile();
            if (file.exists() && !file.delete()) {
                Log.w("Cannot delete current user file");
            }
        }
        if (user != null) {
            user.onLogout();
            user.getCache().deleteFiles();
            Log.i("User logged out");
        }
        notifyListeners(null);
    }

    /**
     * Signs in by phone and SMS code (QUICK_AUTH). restoreSession is the session from a
     * password-recovery SMS and is sent along when present. On success the new user becomes
     * current, is stored, starts its profile update, and the listeners hear of it before
     * listener.onTaskComplete.
     */
    public void loginQuick(final String phoneServerForm, final String code, final String restoreSession, final TaskListener listener) {
        new SessionTask(listener) {
            @Override
            Response send() {
                List<String> args = new ArrayList<String>();
                args.add("phone");
                args.add(phoneServerForm);
                args.add("code");
                args.add(code);
                if (restoreSession != null) {
                    args.add("session");
                    args.add(restoreSession);
                }
                return Server.sendRequest(Consts.Methods.QUICK_AUTH, false, args.toArray(new String[args.size()]));
            }

            @Override
            User newUser(String session, User.Status status) {
                User user = new User(null, code, session, status);
                user.setPhone(phoneServerForm);
                return user;
            }
        }.execute();
    }

    /**
     * Registers a courier (QUICK_REGISTRATION) with the request the builder makes. The answer
     * carries the new session, and the registered courier is signed in with it.
     */
    public void register(final RegistrationBuilder builder, final TaskListener listener) {
        new SessionTask(listener) {
            @Override
            Response send() {
                Request request = builder.buildRequest();
                return Server.sendRequest(request);
            }

            @Override
            User newUser(String session, User.Status status) {
                User user = new User((String) builder.getParam(RegistrationParam.EMAIL),
                        (String) builder.getParam(RegistrationParam.CODE), session, status);
                user.setPhone((String) builder.getParam(RegistrationParam.PHONE));
                return user;
            }
        }.execute();
    }

    /**
     * Sends a request whose answer carries a new session off the main thread, then signs in the
     * user made from it and tells the listener.
     */
    private abstract class SessionTask extends AsyncTask<Void, Void, Consts.Errors> {
        private final TaskListener listener;
        private String session;
        private User.Status status;

        SessionTask(TaskListener listener) {
            this.listener = listener;
        }

        abstract Response send();

        abstract User newUser(String session, User.Status status);

        @Override
        protected Consts.Errors doInBackground(Void... params) {
            Response response = send();
            if (!response.isSuccessful()) {
                return response.getError();
            }
            try {
                JSONObject json = response.getJsonObject();
                session = ParseUtils.objToStr(json.get("session"));
                status = readStatus(json);
            } catch (Exception e) {
                Log.e("Cannot parse the sign-in answer", e);
                return Consts.Errors.UNKNOWN_ERROR;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Consts.Errors error) {
            if (error == null) {
                signIn(newUser(session, status));
                listener.onTaskComplete();
            } else {
                listener.onTaskFailed(error);
            }
        }
    }

    /**
     * Listeners are held strongly until removed, and are called on the main thread.
     */
    public void addOnCurrentUserChangedListener(OnCurrentUserChangedListener listener) {
        observer.addStrongListener(listener);
    }

    public void removeOnCurrentUserChangedListener(OnCurrentUserChangedListener listener) {
        observer.removeListener(listener);
    }

    // ------------------------------------------------------------------

    /**
     * A "status" in the answer is used when present; otherwise the courier starts as available,
     * as User.Status.fromStr does for unknown values, until the profile update reads it.
     */
    private static User.Status readStatus(JSONObject json) throws Exception {
        if (json.isNull("status")) {
            return User.Status.AVAILABLE;
        }
        return User.Status.fromStr(ParseUtils.objToStr(json.get("status")));
    }

    private void signIn(User user) {
        currentUser = user;
        saveCurrentUser();
        Log.i("User logged in");
        notifyListeners(user);
        user.update();
    }

    private void notifyListeners(final User newUser) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyListeners(newUser);
                }
            });
            return;
        }
        for (OnCurrentUserChangedListener listener : observer.getListeners()) {
            listener.onCurrentUserChanged(newUser);
        }
    }

    private void restoreCurrentUser() {
        synchronized (fileLock) {
            File file = getUserFile();
            if (!file.exists()) {
                return;
            }
            FileInputStream fileIn = null;
            ObjectInputStream in = null;
            try {
                fileIn = new FileInputStream(file);
                in = new ObjectInputStream(fileIn);
                Object object = in.readObject();
                if (object instanceof User) {
                    currentUser = (User) object;
                    Log.i("User restored");
                }
            } catch (Exception e) {
                Log.w("Cannot restore current user", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        // close failures are ignored
                    }
                } else if (fileIn != null) {
                    try {
                        fileIn.close();
                    } catch (Exception e) {
                        // close failures are ignored
                    }
                }
            }
        }
    }

    private static File getUserFile() {
        return new File(DApplication.getInstance().getFilesDir(), USER_FILE);
    }
}
