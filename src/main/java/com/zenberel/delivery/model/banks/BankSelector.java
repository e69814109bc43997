/*
 * A bank spinner bound to the shared BankList. Each instance registers as its update listener and
 * fills its adapter with a null placeholder followed by the current banks. Releasing a touch while
 * the list is empty starts an update and shows a progress dialog. When the update completes, the
 * dialog closes and the adapter is rebuilt; when it fails, the dialog closes and a warning
 * appears. Because of the placeholder, position 0 means no bank and bank i sits at position i + 1.
 */
package com.zenberel.delivery.model.banks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("AppCompatCustomView")
public class BankSelector extends Spinner implements Updatable.OnUpdateListener {

    private DProgressDialog progressDialog;

    public BankSelector(Context context) {
        super(context);

        init(context);
    }

    public BankSelector(Context context, int mode) {
        super(context, mode);

        init(context);
    }

    public BankSelector(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public BankSelector(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public BankSelector(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);

        init(context);
    }

    /**
     * Every constructor ends here, so each selector subscribes to BankList and gets its first
     * items before any touch.
     */
    private void init(Context context) {
        BankList bankList = BankList.getInstance();

        bankList.addOnUpdateListener(this);

        setOnTouchListener(spinnerOnTouch);

        updateItems(bankList);
    }

    /**
     * Updates banks spinner items
     * @param bankList bank list
     */
    private void updateItems(BankList bankList) {
        List<Bank> itemModels = new ArrayList<>();

        //add empty bank by default
        itemModels.add(null);

        itemModels.addAll(bankList.getItems());

        // A new adapter over a new list is set on each call, so the spinner shows the banks as
        // they stand at this moment.
        setAdapter(new BankAdapter(getContext(), itemModels));
    }

    private void showProgress() {
        progressDialog = DProgressDialog.newInstance(getContext(), null, getContext().getString(R.string.please_wait));
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private OnTouchListener spinnerOnTouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // The check reads the cached list directly, so a non-empty list never triggers a
                // reload on touch.
                if (BankList.getInstance().getItems().isEmpty()) {
                    //we have bank list empty. lets load it
                    BankList.getInstance().update();

                    showProgress();
                }
            }
            // Returning false passes the event on to the Spinner, so the drop-down still opens
            // while the update runs.
            return false;
        }

    };

    @Override
    public void onUpdateStrated(Updatable updatable) {
    }

    public void setSelected(int position, boolean manual) {
        if (manual) {
            // With manual true the caller passes a bank index, which is shifted past the
            // placeholder: index 0 selects position 1. With false the position is used as given.
            position++;
        }

        super.setSelection(position);
    }

    @Override
    public void onUpdateComplete(Updatable updatable) {
        hideProgress();
        // The cast holds because init registers this listener only with BankList.
        updateItems((BankList) updatable);
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
        hideProgress();
        // The existing adapter is kept, so an empty list still shows only the placeholder.
        MessageBox.show(R.string.cannot_get_bank_list, Icon.WARNING);
    }
}
