/*
 * Editor that inflates its fields, detects edits and fills a type spinner from the cached
 * RecommenderTypesList, which is fetched again when stale. setRecommender stores a new Recommender
 * instance, and refresh writes it into the fields under the refreshing flag. getRecommender builds
 * a new instance from the fields, the held type and callDate. Text changes, spinner picks and date
 * picks all call startEditing, which notifies editingObserver. setEditingEnabled locks the fields
 * by making them unfocusable and turning taps into a warning.
 */
package com.zenberel.delivery.ui.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.CacheManager;
import com.zenberel.delivery.model.Recommender;
import com.zenberel.delivery.model.RecommenderType;
import com.zenberel.delivery.model.RecommenderTypesList;
import com.zenberel.delivery.model.Updatable;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.alerts.DDatePickerDialog;
import com.zenberel.delivery.ui.alerts.Icon;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.delivery.ui.alerts.Messenger;
import com.zenberel.utils.Observer;
import com.zenberel.utils.PhoneNumberEditView;
import com.zenberel.utils.SharedDateFormatter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Editor for one recommender: name, phone, type and call date. The values typed in are read back
 * with getRecommender, which never returns null. Listeners are told once when the user first
 * changes a value, until stopEditing.
 */
public class RecommenderView extends LinearLayout implements EditableView, Updatable.OnUpdateListener {
    private EditText nameField;
    private PhoneNumberEditView phoneField;
    private Spinner typeSpinner;
    private TextView callDateField;

    /**
     * Starts as an empty Recommender, so getRecommender works before setRecommender is ever
     * called.
     */
    private Recommender recommender = new Recommender();
    /**
     * Kept apart from the recommender because pickCallDate changes only this field; getRecommender
     * copies it in.
     */
    private Date callDate;
    /**
     * Set by startEditing and cleared only by stopEditing.
     */
    private boolean editing;
    /**
     * Read by the call date click handler; the text fields and spinner are locked through their
     * own listeners instead.
     */
    private boolean editingEnabled = true;
    /**
     * True while setRecommender fills the fields, so those changes are not taken as user edits.
     */
    private boolean refreshing;
    private final Observer<OnEditingListener> editingObserver = new Observer<OnEditingListener>();
    private TypesAdapter typesAdapter;
    private DDatePickerDialog datePickerDialog;

    public RecommenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.recommender_view, this);

        nameField = (EditText) findViewById(R.id.recommenderNameField);
        phoneField = (PhoneNumberEditView) findViewById(R.id.recommenderPhoneField);
        typeSpinner = (Spinner) findViewById(R.id.recommenderTypeSpinner);
        callDateField = (TextView) findViewById(R.id.recommenderCallDateField);

        // In the layout editor the view stops once its fields are found, without locale, listeners
        // or the cache.
        if (isInEditMode()) {
            return;
        }

        // The field gets the locale's prefix, and refresh writes stored numbers in no-prefix form
        // to go with it.
        phoneField.setPhoneCode(LocaleFactory.getInstance().getPhonePrefix());

        TextWatcher editWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // setText in refresh calls this watcher synchronously, so the refreshing flag is
                // enough to skip those calls.
                if (!refreshing) {
                    startEditing();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        nameField.addTextChangedListener(editWatcher);
        phoneField.addTextChangedListener(editWatcher);

        typesAdapter = new TypesAdapter();
        typeSpinner.setAdapter(typesAdapter);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A Spinner reports the selection made by setSelection too, after the call
                // returns, so the position is compared with the held type's position instead of
                // relying on the refreshing flag. A held type missing from the list sits at 0.
                RecommenderType selected = typesAdapter.getItem(position);
                if (position != typesAdapter.getPosition(recommender.getType())) {
                    recommender.setType(selected);
                    startEditing();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        callDateField.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A locked view answers a tap on the date with the warning instead of the picker.
                if (editingEnabled) {
                    pickCallDate();
                } else {
                    showCannotChange();
                }
            }
        });

        loadTypes();
    }

    private RecommenderTypesList getTypesList() {
        return CacheManager.getDefaultManager().getRecommenderTypesList();
    }

    /**
     * Fills the type list from the cache and fetches it when it is empty or stale.
     */
    private void loadTypes() {
        RecommenderTypesList typesList = getTypesList();
        // With no cached list the spinner keeps only its empty entry and nothing is fetched.
        if (typesList == null) {
            return;
        }
        typesAdapter.setTypes(typesList.getTypes());
        if (typesList.needsUpdate()) {
            // The listener is added only when an update is started, and both completion callbacks
            // remove it, so each fetch is handled once.
            typesList.addOnUpdateListener(this);
            typesList.update();
        }
    }

    /**
     * A null recommender empties the fields.
     */
    public void setRecommender(Recommender recommender) {
        // A new instance is held, so the setCallDate below and later setType calls change that
        // instance, not the caller's.
        this.recommender = recommender == null ? new Recommender() : new Recommender(recommender);
        // The copy constructor does not carry the call date, so it is taken over here.
        callDate = recommender == null ? null : recommender.getCallDateTime();
        this.recommender.setCallDate(callDate);
        refresh();
    }

    /**
     * The held recommender with the values now in the fields. Never null.
     */
    public Recommender getRecommender() {
        // Starts from a copy of the held recommender to keep its other fields, then overrides
        // them. The name is trimmed; the phone is taken as typed.
        Recommender result = new Recommender(recommender);
        result.setName(nameField.getText().toString().trim());
        result.setPhone(phoneField.getText().toString());
        // The type comes from the held recommender, which the spinner listener updates, not from
        // the spinner itself.
        result.setType(recommender.getType());
        result.setCallDate(callDate);
        return result;
    }

    private void refresh() {
        // The flag covers all the field writes so the text watcher does not call startEditing; the
        // spinner relies on its position check instead.
        refreshing = true;
        nameField.setText(recommender.getName());
        String phone = recommender.getPhone();
        // An empty phone shows as empty text; any other is shown in no-prefix form, next to the
        // code set by setPhoneCode.
        phoneField.setText(TextUtils.isEmpty(phone) ? "" : LocaleFactory.getInstance().getPhoneUtils().toNoPrefixForm(phone));
        // No type, or a type not in the list, selects the empty entry at 0.
        typeSpinner.setSelection(typesAdapter.getPosition(recommender.getType()));
        showCallDate();
        refreshing = false;
    }

    private void showCallDate() {
        if (callDate == null) {
            callDateField.setText("");
        } else {
            // Formatted from the millisecond value with the shared DATE formatter.
            callDateField.setText(SharedDateFormatter.DATE.format(callDate.getTime()));
        }
    }

    private void pickCallDate() {
        Messenger.MessageBuilder builder = new Messenger.MessageBuilder();
        builder.setTitle(R.string.recommender_call_date);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reads the picker that this call created and stored in the field. Pressing OK
                // starts editing even if the same date is picked again.
                Calendar selected = datePickerDialog.getSelectedDate();
                callDate = selected.getTime();
                showCallDate();
                startEditing();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        // The picker opens at the held date, or at the current time when none is set.
        long initial = callDate == null ? new Date().getTime() : callDate.getTime();
        // Both past and future dates may be picked.
        datePickerDialog = new DDatePickerDialog(getContext(), builder.create(), initial, true, true);
        datePickerDialog.show();
    }

    private void startEditing() {
        if (!editing) {
            editing = true;
            // Listeners run only when the flag goes from false to true; later changes notify
            // nobody until stopEditing clears it.
            for (OnEditingListener listener : editingObserver.getListeners()) {
                listener.onEditingBegan(this);
            }
        }
    }

    public boolean isEditing() {
        return editing;
    }

    public void stopEditing() {
        editing = false;
    }

    private void showCannotChange() {
        MessageBox.show(R.string.error, R.string.profile_cannot_change, Icon.WARNING);
    }

    /**
     * A locked field cannot take focus; a tap shows the "cannot change" warning instead.
     */
    @Override
    public void setEditingEnabled(boolean enabled) {
        editingEnabled = enabled;
        setEditTextEnabled(nameField, enabled);
        setEditTextEnabled(phoneField.getEditText(), enabled);
        // The spinner stays enabled so its touch listener is called; the listener consumes taps.
        typeSpinner.setFocusable(enabled);
        if (enabled) {
            typeSpinner.setOnTouchListener(null);
        } else {
            typeSpinner.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger lifting shows the warning, so one tap gives one message.
                    // Returning true for every event keeps the spinner from opening.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showCannotChange();
                    }
                    return true;
                }
            });
        }
    }

    private void setEditTextEnabled(EditText editText, boolean enabled) {
        if (enabled) {
            // Both focus flags are restored and the warning click handler is removed, undoing the
            // locked branch below.
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
            editText.setOnClickListener(null);
        } else {
            // An unfocusable field takes no typing from a tap, and the click handler shows the
            // warning instead.
            editText.setFocusable(false);
            editText.setFocusableInTouchMode(false);
            editText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCannotChange();
                }
            });
        }
    }

    @Override
    public Observer<OnEditingListener> getEditingObserver() {
        return editingObserver;
    }

    @Override
    public void onUpdateStrated(Updatable updatable) {

    }

    @Override
    public void onUpdateComplete(Updatable updatable) {
        // Removed first so the fetch started by loadTypes is handled once; loadTypes only listens
        // after finding a non-null list, which is read again below.
        updatable.removeOnUpdateListener(this);
        typesAdapter.setTypes(getTypesList().getTypes());
        // The held type may only now be found in the list.
        boolean wasRefreshing = refreshing;
        refreshing = true;
        typeSpinner.setSelection(typesAdapter.getPosition(recommender.getType()));
        // The earlier value is restored rather than set to false, so an outer refresh keeps its
        // flag.
        refreshing = wasRefreshing;
    }

    @Override
    public void onUpdateFailed(Updatable updatable, Consts.Errors error) {
        updatable.removeOnUpdateListener(this);
    }

    /**
     * The recommender types with an empty first entry that stands for "no type chosen".
     */
    private class TypesAdapter extends BaseAdapter {
        /**
         * setTypes stores a new list, so later changes to the list passed in do not reach the
         * adapter without another setTypes.
         */
        private List<RecommenderType> types = new ArrayList<RecommenderType>();

        void setTypes(List<RecommenderType> newTypes) {
            types = new ArrayList<RecommenderType>(newTypes);
            notifyDataSetChanged();
        }

        /**
         * 0 (no type) when the type is null or not in the list.
         */
        int getPosition(RecommenderType type) {
            // Types match by id, so the user's type and the cached one match even as different
            // objects. For example, a match at index 2 gives position 3.
            if (type != null) {
                for (int i = 0; i < types.size(); i++) {
                    if (types.get(i).getId() == type.getId()) {
                        return i + 1;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getCount() {
            // One more than the types, for the empty entry; with no types the count is 1.
            return types.size() + 1;
        }

        @Override
        public RecommenderType getItem(int position) {
            // Position 0 maps to null, and position n maps to the type at n - 1.
            return position == 0 ? null : types.get(position - 1);
        }

        @Override
        public long getItemId(int position) {
            // The ids are the positions, so they shift whenever the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Both recycled and inflated views are cast to TextView, so simple_list_item must have
            // a TextView at its root.
            TextView view = (TextView) (convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.simple_list_item, parent, false));
            RecommenderType type = getItem(position);
            if (type == null) {
                view.setText("");
                // The empty entry shows the hint in place of a type name.
                view.setHint(R.string.recommender_type_hint);
            } else {
                view.setText(type.getName());
            }
            return view;
        }
    }
}
