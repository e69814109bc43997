package com.zenberel.delivery.ui.profile;

import com.zenberel.utils.Observer;

/**
 * A compound profile field that can be locked against editing and that tells its listeners when
 * the user first changes it.
 */
public interface EditableView {

    interface OnEditingListener {
        void onEditingBegan(EditableView editableView);
    }

    void setEditingEnabled(boolean enabled);

    Observer<OnEditingListener> getEditingObserver();
}
