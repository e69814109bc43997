/*
 * Renders a courier's to-do items for one order inside an expandable container. Construction
 * inflates the layout and keeps its inner LinearLayout. setText then rebuilds that container from
 * scratch. It first joins the items that have no point into one bold block, then groups the point
 * items by point id and adds a bold header plus an indented text view for each group. The private
 * builders create 12 sp TextViews, and the two add methods attach them with fixed left margins.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.R;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.model.CourierToDo;
import com.zenberel.delivery.model.CourierToDoList;
import com.zenberel.delivery.model.Order;
import com.zenberel.delivery.ui.expandable.ExpandableContainer;
import com.zenberel.utils.DIPConvertor;

import java.util.HashMap;

/**
 * Класс для отображения дел курьера
 */

public class CourierToDoView extends ExpandableContainer {
    /**
     * Holds every generated header and text view; it is cleared at the start of each setText so
     * repeated calls don't stack rows.
     */
    private LinearLayout courierToDoContainer;

    public CourierToDoView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public CourierToDoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    public CourierToDoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super (context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Shared by all constructors. The layout is inflated with this view as its root, so the
     * container can only be looked up after inflation, and this must happen before setText runs.
     */
    private void init(Context context) {
        View v = LayoutInflater.from(context).inflate(R.layout.courier_todo_view, this);
        this.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.WRAP_CONTENT));
        courierToDoContainer = (LinearLayout)v.findViewById(R.id.courierToDoContainer);
    }

    /**
     * выводим текстовое поле с делами курьера
     * @param order - Заказ, для которого полученно дело курьера
     */
    public void setText(Order order) {

        // Rows are rebuilt on each call, so calling setText again for the same or another order
        // replaces the previous content.
        courierToDoContainer.removeAllViews();
        String unthreatenedText = "";
        CourierToDoList courierToDoList = order.getCourierToDoList();
        int i;

        // First pass: to-dos with no point id are joined one per line, so texts A and B become two
        // lines of one string. There is no leading newline because a separator is added only once
        // the string is non-empty.
        for (i = 0; i < courierToDoList.getCourierToDoItems().size(); i++) {
            CourierToDo courierToDo = courierToDoList.getCourierToDoItems().get(i);
            if (courierToDo.getPointId() == null) {
                if (!unthreatenedText.isEmpty())
                    unthreatenedText += "\n";
                unthreatenedText += courierToDo.getText();
            }
        }

        HashMap<String, String> groupedPoints = new HashMap<>();

        // Second pass: to-dos that share a point id are concatenated per point, each line prefixed
        // with a dash, so two items for one point give one entry with two dashed lines. Groups are
        // later shown in HashMap iteration order, not list order.
        for (i = 0; i < courierToDoList.getCourierToDoItems().size(); i++) {
            CourierToDo courierToDo = courierToDoList.getCourierToDoItems().get(i);
            if (courierToDo.getPointId() != null) {
                if (!groupedPoints.containsKey(courierToDo.getPointId()))
                    groupedPoints.put(courierToDo.getPointId(), "— " + courierToDo.getText());
                else
                    groupedPoints.put(courierToDo.getPointId(), groupedPoints.get(courierToDo.getPointId()) + "\n" + " — " + courierToDo.getText());
            }

        }
        // The to-dos without a point become a single bold header row, which is skipped entirely
        // when there are none.
        if (!TextUtils.isEmpty(unthreatenedText))
            addHeader(buildHeaderTextView(unthreatenedText));
        for (String key : groupedPoints.keySet()) {
            Address address = order.getAddress(key);
            // The address's position in the order's address list gives the shown number: index 0
            // shows as 1 and index 2 as 3, while an address not found (-1) shows a blank.
            int addressNumber = order.getAddresses().indexOf(address);
            String addressNum;

            if (addressNumber == -1)
                addressNum = " ";
            else
                addressNum = String.valueOf(addressNumber + 1);
            // The subtitle format resource receives the number string first and the address name
            // second.
            String toDoText = String.format(getContext().getResources().getString(R.string.courier_to_do_subtitle_format), addressNum, address.getName());
            addHeader(buildHeaderTextView(toDoText));
            addText(buildTextView(groupedPoints.get(key)));
        }
    }

    /**
     * добавляем заголовок
     */
    private void addHeader(TextView textView) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Headers start 44dp from the left while addText uses 56dp, so each group's text sits 12dp
        // further in than its header.
        layoutParams.setMargins(DIPConvertor.dptopx(44), 0, 0, 0);
        courierToDoContainer.addView(textView, layoutParams);
    }

    /**
     * добавляем текст дел курьера
     */
    private void addText(TextView textView) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(DIPConvertor.dptopx(56), 0, 0, 0);
        courierToDoContainer.addView(textView, layoutParams);
    }

    /**
     * создаём TextView для каждого заголовка
     */
    private TextView buildHeaderTextView(String title) {
        // Bold and 12 sp, since setTextSize without a unit uses scaled pixels; used both for group
        // headers and for the block of to-dos without a point.
        TextView textView = new TextView(getContext());
        textView.setTextSize(12.0F);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setText(title);
        return textView;
    }

    /**
     * создание и установка текстовых полей
     */
    private TextView buildTextView(String text) {
        TextView textView = new TextView(getContext());
        textView.setText(text);
        textView.setTextSize(12.0F);
        return textView;
    }
}
