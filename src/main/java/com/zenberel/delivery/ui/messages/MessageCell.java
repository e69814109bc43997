/*
 * A list cell for one message: after inflation it binds its child views, then setCellType picks
 * the icon and which party is named, setColorScheme tints the three text rows, and setMessage
 * fills in the name, a plain-text body and a partly bolded time. Call setCellType before
 * setMessage, because setMessage reads the current type to choose between sender and receiver. The
 * cell keeps the bound message so callers can read it back through getMessage.
 */
package com.zenberel.delivery.ui.messages;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.DisplayableMessage;
import com.zenberel.utils.LinkableTextView;
import com.zenberel.utils.SharedDateFormatter;

public class MessageCell extends LinearLayout {
    private DisplayableMessage message;
    /**
     * Defaults to INBOX, so a cell whose type is never set shows the sender.
     */
    private CellType type = CellType.INBOX;
    private ImageView receiptIcon;
    private TextView receiptView;
    private TextView timeView;
    private LinkableTextView messageView;
    private ViewGroup receiptContainer;

    private Button replyButton;

    private View root;

    public MessageCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Looks up the children by id once the layout XML has been inflated. Every setter below uses
     * these fields, so none of them may be called before inflation finishes.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        receiptContainer = (ViewGroup) findViewById(R.id.receiptContainer);

        root = findViewById(R.id.root);
        receiptIcon = (ImageView) findViewById(R.id.receiptIcon);
        receiptView = (TextView) findViewById(R.id.receiptView);
        messageView = (LinkableTextView) findViewById(R.id.messageView);
        timeView = (TextView) findViewById(R.id.timeView);
        replyButton = (Button) findViewById(R.id.replyButton);
    }

    public void setColorScheme(CellColor color) {
        receiptView.setTextColor(color.firstColor);
        messageView.setTextColor(color.secondColor);
        timeView.setTextColor(color.thirdColor);
    }

    /**
     * Only swaps the icon. The displayed name is chosen later in setMessage, so calling this after
     * setMessage leaves the old name in place.
     */
    public void setCellType(CellType type) {
        this.type = type;
        receiptIcon.setImageResource(type.getIconRes());
    }

    public void setMessage(DisplayableMessage message) {
        this.message = message;
        // Anonymous messages hide the whole name row rather than showing an empty name.
        if (message.isAnonymous()) {
                receiptContainer.setVisibility(GONE);
        } else {
            receiptContainer.setVisibility(VISIBLE);
            receiptView.setText(type.getDisplayedPerson(message));
        }

        // Html.fromHtml parses the markup and toString keeps only its text, so tags are dropped
        // and no styling reaches the view.
        messageView.setText(Html.fromHtml(message.getMessage()).toString());
        SpannableStringBuilder timeText = new SpannableStringBuilder(SharedDateFormatter.FULL.format(message.getDate()));
        // Bolds characters 0 to 5 of the formatted date. The formatted string must be at least
        // five characters long, or setSpan throws.
        timeText.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        timeView.setText(timeText);

        // Resets the background and typefaces on every bind, so styling applied to this cell
        // earlier does not carry over to the next message.
        root.setBackgroundColor(getContext().getResources().getColor(R.color.white));
        receiptView.setTypeface(null, Typeface.NORMAL);
        messageView.setTypeface(null, Typeface.NORMAL);
    }

    public DisplayableMessage getMessage() {
        return message;
    }

    public void setReplyButtonClickListener(OnClickListener clickListener) {
        replyButton.setOnClickListener(clickListener);
    }

    public void setReplyButtonVisibility(boolean visibility) {
        replyButton.setVisibility(visibility ? VISIBLE : GONE);
    }

    /**
     * Lets the body grow to 100 lines and makes its container wrap its content. The cast uses
     * LinearLayout.LayoutParams, so messageContainer must sit directly inside a LinearLayout.
     */
    public void setMultiline() {
        messageView.setMaxLines(100);
        ViewGroup container = (ViewGroup) findViewById(R.id.messageContainer);
        ((LayoutParams) container.getLayoutParams()).height = LayoutParams.WRAP_CONTENT;
        container.requestLayout();
    }

    public enum CellType {
        INBOX,
        OUTBOX;

        public int getIconRes() {
            return this == INBOX ? R.drawable.icon_person : this == OUTBOX ? R.drawable.icon_arrowhead : 0;
        }

        public String getDisplayedPerson(DisplayableMessage message) {
            return this == INBOX ? message.getSender() : this == OUTBOX ? message.getReciever() : null;
        }
    }

    /**
     * Colours are resolved to colour ints once, when the enum class is first initialised, through
     * the application instance, so that instance must exist before any use of CellColor.
     * firstColor tints the name, secondColor the body and thirdColor the time.
     */
    public enum CellColor {
        ORANGE(R.color.text_orange, R.color.text_light_gray, R.color.text_dark_gray),
        NORMAL(R.color.text_dark_gray, R.color.text_light_gray, R.color.text_dark_gray);

        private final int firstColor;
        private final int secondColor;
        private final int thirdColor;

        CellColor(int firstColor, int secondColor, int thirdColor) {
            this.firstColor = DApplication.getInstance().getResources().getColor(firstColor);
            this.secondColor = DApplication.getInstance().getResources().getColor(secondColor);
            this.thirdColor = DApplication.getInstance().getResources().getColor(thirdColor);
        }
    }
}
