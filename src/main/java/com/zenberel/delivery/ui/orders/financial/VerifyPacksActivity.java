/*
 * Shows the packs of one order in a list and lets the user verify, confirm or decline each one
 * against the server. A PackList loaded for the order id drives everything: its started, complete
 * and failed callbacks show or hide a fading progress overlay and refill the RecyclerView adapter.
 * The PackVerificationManager methods tie the pieces together: showActions opens a dialog around a
 * PackVerificationView, scanCode launches the scanner whose result comes back through
 * onActivityResult to reopen that dialog, and confirmPackId and declinePack each run an AsyncTask
 * that posts to the server and then reloads the pack list. The done button asks the current user's
 * cached active orders to reload and closes the screen.
 */
package com.zenberel.delivery.ui.orders.financial;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.findelivery.Pack;
import com.zenberel.delivery.model.findelivery.PackList;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.model.server.Response;
import com.zenberel.delivery.model.server.Server;
import com.zenberel.delivery.ui.ActivityBar;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DAlertDialog;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.delivery.ui.orders.detail.QrScannerActivity;
import com.zenberel.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts both as the listener for packList updates and as the PackVerificationManager the
 * verification dialog and scanner flow call back into.
 */
public class VerifyPacksActivity extends BaseActivity implements Updatable.OnUpdateListener, PackVerificationManager {
    private static String TAG = VerifyPacksActivity.class.getSimpleName();

    /**
     * Created in onCreate for the order id from the intent; its items are handed to the adapter
     * after each successful update.
     */
    private PackList packList;
    private RecyclerView recyclerView;
    private PackAdapter adapter;
    private ActivityBar activityBar;
    private RelativeLayout progressLayout;
    /**
     * Stays true until the first load completes or fails, so only a failure of that initial load
     * shows the error dialog that closes the screen.
     */
    private boolean firstUpdate = true;
    private PackVerificationView packVerificationView;

    public static final String ORDER_ID = "ORDER_ID";

    /**
     * Does nothing when currentActivity is null; the order id travels as the ORDER_ID extra that
     * onCreate reads back.
     */
    public static void startVerifyPacksActivity(Activity currentActivity, String order_id) {
        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, VerifyPacksActivity.class);
            intent.putExtra(ORDER_ID, order_id);
            currentActivity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_packs_activity);
        recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
        activityBar = (ActivityBar)findViewById(R.id.activityBar);
        progressLayout = (RelativeLayout)findViewById(R.id.progressBarContainer);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        String orderId = getIntent().getStringExtra(ORDER_ID);

        packList = new PackList(orderId);
        // The listener is registered before update() is called so that the started and complete
        // callbacks of this first load reach the activity.
        packList.addOnUpdateListener(this);
        packList.update();
    }

    /**
     * Starts a reload of the current user's cached active orders and closes this screen without
     * waiting for that reload to finish.
     */
    View.OnClickListener doneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AuthorizationManager.getInstance().getCurrentUser().getCache().getActiveOrders().update();
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // The done button is shown and bound only between onResume and onPause; onPause hides it
        // again.
        activityBar.setDoneButtonVisibility(true);
        activityBar.setDoneButtonClickListener(doneButtonClickListener);
    }

    protected void onPause() {
        super.onPause();

        activityBar.setDoneButtonVisibility(false);
    }

    @Override
    public void onUpdateStrated(Updatable u) {
        startProgress();
    }

    private void startProgress() {
        // ViewPropertyAnimator keeps its listener across calls, so clearing it stops this fade-in
        // from reusing the fade-out listener that would set the overlay GONE when the animation
        // ends.
        progressLayout.animate().setListener(null).setDuration(300).alpha(1);
        progressLayout.setVisibility(View.VISIBLE);
    }

    private void endProgress() {
        // Fades out over 300 ms and sets the overlay GONE only once the fade ends, so it keeps
        // covering the list until it is fully transparent.
        progressLayout.animate().setDuration(300).alpha(0).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled scan does nothing; an OK result reopens the verification dialog for the
        // scanned point and pack, passing the scanned code with isPackVerified false.
        if (resultCode == RESULT_OK) {
            String code = data.getStringExtra("code");
            String pointId = data.getStringExtra("point_id");
            String packId = data.getStringExtra("pack_id");
            showActions(pointId, packId, false, code);
        }
    }

    @Override
    public void onUpdateComplete(Updatable u) {
        endProgress();
        firstUpdate = false;

        // The adapter is built once, on the first successful load; later loads swap in the new
        // item list, and notifyDataSetChanged redraws every row in both cases.
        if (adapter == null) {
            adapter = new PackAdapter(this, packList.getItems());
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(packList.getItems());
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onUpdateFailed(Updatable u, Consts.Errors reason) {
        endProgress();

        // Later failures, such as reloads after a confirm or decline, only hide the overlay; the
        // first failure leaves nothing to show, so its OK button finishes the activity.
        if (firstUpdate) {
            firstUpdate = false;
            Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.error_during_packs_update);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.create().show();
        }
    }

    @Override
    public void showActions(String pointId, String packId, boolean isPackVerified, String code) {
        Log.d(TAG, "show actions for " + pointId);
        // Each call builds a new view and dialog and overwrites the field; the close listener
        // dismisses the dialog that this particular view sits in.
        packVerificationView = new PackVerificationView(this, pointId, packId, isPackVerified, code);
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        // Standard buttons are hidden so that the dialog is closed only through the view's own
        // controls or the back key.
        builder.setHidesStandardButtons(true);
        final DAlertDialog alertDialog = new DAlertDialog(this, builder.create(), packVerificationView);
        packVerificationView.setOnViewCloseListener(new PackVerificationView.OnViewCloseListener() {
            @Override
            public void onViewClosed() {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();
        // The back key can cancel the dialog, but touches outside it do not.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(false);
        // Let the dialog take focus so the soft keyboard can be shown
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    @Override
    public void declinePack(String pointId) {
        // Only the point id is sent; the list is reloaded whether the post succeeds or fails, and
        // a failure also shows a generic error message.
        SendDecline declineTask = new SendDecline(pointId, AuthorizationManager.getInstance().getCurrentUser(), new OnTaskListener() {
            @Override
            public void onTaskComplete() {
                packList.update();
            }

            @Override
            public void onTaskError() {
                packList.update();
                MessageBox.show(R.string.error, R.string.error_unknown);
            }

            @Override
            public void onTaskStarted() {
                startProgress();
            }
        });
        declineTask.execute();
    }

    @Override
    public void scanCode(String pointId, String packId) {
        QrScannerActivity.scanBarCode(this, pointId, packId);
    }

    @Override
    public void confirmPackId(String pointId, String packId) {
        // Both the pack id and the point id are sent; on either outcome the overlay is hidden and
        // the list reloaded, and an error also shows a generic message.
        SendConfirm confirmTask = new SendConfirm(pointId, packId, AuthorizationManager.getInstance().getCurrentUser(), new OnTaskListener() {
            @Override
            public void onTaskComplete() {
                endProgress();
                packList.update();
            }

            @Override
            public void onTaskError() {
                endProgress();
                packList.update();
                MessageBox.show(R.string.error, R.string.error_unknown);
            }

            @Override
            public void onTaskStarted() {
                startProgress();
            }
        });
        confirmTask.execute();
    }

    /**
     * onTaskStarted runs from onPreExecute and exactly one of onTaskComplete or onTaskError runs
     * from onPostExecute, both on the main thread.
     */
    private interface OnTaskListener {
        public void onTaskComplete();

        public void onTaskError();

        public void onTaskStarted();
    }

    /**
     * Carries everything it needs as fields, so the network post in doInBackground touches no
     * activity state.
     */
    private class SendConfirm extends AsyncTask<Void, Void, Response> {
        private String pointId;
        private String packId;
        private User currentUser;
        private OnTaskListener onTaskListener;

        public SendConfirm(String pointId, String packId, User currentUser, OnTaskListener onTaskListener) {
            this.pointId = pointId;
            this.packId = packId;
            this.currentUser = currentUser;
            this.onTaskListener = onTaskListener;
        }

        @Override
        protected void onPreExecute() {
            if (onTaskListener != null) {
                onTaskListener.onTaskStarted();
            }
        }

        @Override
        protected Response doInBackground(Void... params) {
            // Parameters are built as one flat array of alternating names and values, for example
            // {"point_id", pointId, "pack_id", packId}.
            List<String> params_array = new ArrayList<String>();
            params_array.add("point_id");
            params_array.add(pointId);
            params_array.add("pack_id");
            params_array.add(packId);
            String[] params_s_array = new String[params_array.size()];
            params_array.toArray(params_s_array);

            return Server.postRequest(Consts.Methods.CONFIRM_PACK_ID, currentUser, params_s_array);
        }

        @Override
        protected void onPostExecute(Response response) {
            if (onTaskListener != null) {
                // The outcome is chosen only by response.isSuccessful(); the listener gets no
                // further detail about a failure.
                if (response.isSuccessful()) {
                    onTaskListener.onTaskComplete();
                } else {
                    onTaskListener.onTaskError();
                }
            }
        }
    }

    /**
     * Works the same way as SendConfirm but posts a single name and value pair to the decline
     * method.
     */
    private class SendDecline extends AsyncTask<Void, Void, Response> {
        private String pointId;
        private User currentUser;
        private OnTaskListener onTaskListener;

        public SendDecline(String pointId, User currentUser, OnTaskListener onTaskListener) {
            this.pointId = pointId;
            this.currentUser = currentUser;
            this.onTaskListener = onTaskListener;
        }

        @Override
        protected void onPreExecute() {
            if (onTaskListener != null) {
                onTaskListener.onTaskStarted();
            }
        }

        @Override
        protected Response doInBackground(Void... params) {
            // Builds a two-entry array, {"point_id", pointId}, in the same name-then-value layout
            // as the confirm request.
            List<String> params_array = new ArrayList<String>();
            params_array.add("point_id");
            params_array.add(pointId);
            String[] params_s_array = new String[params_array.size()];
            params_array.toArray(params_s_array);

            return Server.postRequest(Consts.Methods.DECLINE_PACK_ID, currentUser, params_s_array);
        }

        @Override
        protected void onPostExecute(Response response) {
            if (onTaskListener != null) {
                if (response.isSuccessful()) {
                    onTaskListener.onTaskComplete();
                } else {
                    onTaskListener.onTaskError();
                }
            }
        }
    }

    /**
     * Holds the list reference returned by packList.getItems(); setItems only replaces that
     * reference, so the caller must call notifyDataSetChanged afterwards.
     */
    public class PackAdapter extends RecyclerView.Adapter<PackViewHolder> {
        private List<Pack> items;
        private Context context;

        public PackAdapter(Context context, List<Pack> items) {
            super();
            this.items = items;
            this.context = context;
        }

        @Override
        public PackViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            // The row is inflated without a parent, so the root's XML layout params are dropped;
            // setting them explicitly makes each row span the list's width and wrap its height.
            View view = inflater.inflate(R.layout.pack_view_holder, null);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            return new PackViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PackViewHolder packViewHolder, int i) {
            packViewHolder.setPack(items.get(i));
        }

        @Override
        public int getItemCount() {
            // A null list is shown as zero rows instead of throwing.
            return items != null ? items.size() : 0;
        }

        public void setItems(List<Pack> items) {
            this.items = items;
        }
    }
}
