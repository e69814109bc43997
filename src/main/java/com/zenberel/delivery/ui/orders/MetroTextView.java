/*
 * Shows a transit station label next to a transport icon, built from an inflated layout with an
 * icon and two text views. The plain setText shows text alone and hides the second view. The
 * three-argument setText draws the station name in a contrast color in the text view and gives the
 * background view the same name over a rounded span in the station color. setAddress and
 * setAddressUppercase choose the icon, its tint and which setText to call from the address's
 * station type, line color, walk distance, the locale and the metro highlight setting.
 */
package com.zenberel.delivery.ui.orders;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.localization.BaseLocale;
import com.zenberel.delivery.localization.Locale;
import com.zenberel.delivery.localization.LocaleFactory;
import com.zenberel.delivery.model.Address;
import com.zenberel.delivery.ui.util.ColorUtils;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.RoundedBackgroundSpan;

public class MetroTextView extends LinearLayout
{
	private TextView textView;
	private TextView backgroundView;
	private ImageView iconFrom;
	
	public MetroTextView(Context context)
	{
		super(context);
		
		initView();
	}
	
	public MetroTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initView();
	}

	/**
	 * Inflating with this view as root attaches the layout's children directly. Both constructors
	 * call this, so the child views exist before any setter runs.
	 */
	private void initView()
	{
		final View v = LayoutInflater.from(getContext()).inflate(R.layout.metro_text_view, this);
		
		iconFrom = (ImageView) v.findViewById(R.id.iconFrom);
		backgroundView = (TextView) v.findViewById(R.id.background);
		textView = (TextView) v.findViewById(R.id.text);
	}
	
	public void setText(final CharSequence text)
	{
		// Clears the highlight left by the colored variant so no old station color stays behind
		// the new text.
		backgroundView.setText("");
		backgroundView.setVisibility(GONE);
		
		textView.setPadding(0, 0, 0, 0);
		textView.setText(text);
	}
	
	public void setText(final CharSequence stationName, final int stationColor, 
			final CharSequence additionalText)
	{
		// The 8dp side padding applies only in colored mode; the plain setText sets it back to
		// zero.
		textView.setPadding(DIPConvertor.dptopx(8), 0, DIPConvertor.dptopx(8), 0);
		
		final SpannableStringBuilder stringText = new SpannableStringBuilder();
		
		stringText.append(stationName);
		// The contrast span covers the name and these two spaces only. With additionalText "350 m"
		// the text reads "NAME   350 m", and the distance keeps the view's own text color.
		stringText.append("  ");
		
		// Because the span is exclusive at both ends, text appended afterwards is not covered by
		// it.
		stringText.setSpan(new ForegroundColorSpan(ColorUtils.getContrastColor(stationColor)), 
				0, stringText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
		stringText.append(" ").append(additionalText);

		textView.setText(stringText);
		
		// A separate builder holds only the name and one trailing space, with the rounded span in
		// the raw station color, for the background view.
		final SpannableStringBuilder spannable = new SpannableStringBuilder();
		spannable.append(stationName);
		spannable.setSpan(new RoundedBackgroundSpan(stationColor), 
				0, spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.append(" ");
		
		backgroundView.setText(spannable);
		backgroundView.setVisibility(VISIBLE);
	}

    /**
     * Resets the icon to wrap-content size, then chooses a mode. With highlighting on for a subway
     * station, a nonzero line color gives a tinted icon and a colored label, and a zero color
     * gives the plain metro icon and label. Otherwise the label is plain and the icon follows the
     * station type; a type not listed in the switch keeps the previous image.
     */
    public void setAddressUppercase(final Address address) {
        LayoutParams params = (LayoutParams) iconFrom.getLayoutParams();
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        iconFrom.setLayoutParams(params);

        if (LocaleFactory.getInstance().isMetroStationColorHighlightEnabled()
                && address.getTrainStationType() == Address.TrainStationType.SUBWAY) {
            iconFrom.setVisibility(VISIBLE);
            iconFrom.setColorFilter(null);
            // A color of zero means no line color is known. MULTIPLY tints the white icon to the
            // line color.
            if (address.getSubwayStationColor() != 0){
                iconFrom.setImageResource(getResources().getIdentifier("icon_new_metro_white",
                        "drawable", DApplication.getInstance().getPackageName()));
                iconFrom.setColorFilter(address.getSubwayStationColor(), PorterDuff.Mode.MULTIPLY);
                this.setText(address.getSubwayStationName().toUpperCase(), address.getSubwayStationColor(), "");
            }
            else {
                iconFrom.setImageResource(DApplication.getInstance().getResources().getIdentifier("icon_new_metro",
                        "drawable", DApplication.getInstance().getPackageName()));
                iconFrom.setColorFilter(null);
                this.setText(address.getSubwayStationName().toUpperCase());
            }
        }
        else {
            this.setText(address.getSubwayStationName().toUpperCase());
            switch (address.getTrainStationType()) {
                case SUBWAY:
                    iconFrom.setImageResource(R.drawable.ic_transport_metro_colored);
                    break;
                case RAILWAY:
                    iconFrom.setImageResource(R.drawable.ic_transport_railway);
                    break;
                case OVERGROUND:
                    iconFrom.setImageResource(R.drawable.ic_transport_overground);
                    break;
            }
        }
    }
	
	public void setAddress(final Address address, final boolean hasHistory, final boolean withDistance)
	{
		// With withDistance set, the label first becomes the address name, plus the formatted walk
		// distance when it is above zero. Without it, the text stays as it was unless a branch
		// below replaces it.
		if (withDistance)
		{	
			if (address.getSubwayWalkDistance() > 0)
			{ 
				setText(address.getName() +" " + 
						LocaleFactory.getInstance().getDistanceFormat().metersToString(
								getContext(), address.getSubwayWalkDistance()));
				
			}
			else  setText(address.getName());
		}
		
		iconFrom.setColorFilter(null);
		
		final String name = address.getSubwayStationName();
		final int color = address.getSubwayStationColor();
		// Holds the formatted walk distance, or an empty string when distance is not requested; it
		// is used only by the colored setText calls below.
		final String text = withDistance ? LocaleFactory.getInstance().getDistanceFormat().metersToString(
                getContext(), address.getSubwayWalkDistance()) : "";
		// Hidden unless the station type below shows it.
		iconFrom.setVisibility(GONE);
		switch(address.getTrainStationType())
		{
		
		case SUBWAY:
			iconFrom.setVisibility(VISIBLE);
			iconFrom.setImageResource(getSubwayIconRes(hasHistory));
			if (!TextUtils.isEmpty(address.getSubwayStationName()) && 
                    LocaleFactory.getInstance().isMetroStationColorHighlightEnabled())
			{
				iconFrom.setImageResource(getResources().getIdentifier("icon_new_metro_white", 
						"drawable", getContext().getPackageName()));
				iconFrom.setColorFilter(address.getSubwayStationColor(), PorterDuff.Mode.MULTIPLY);
				
				// The colored label replaces the name label only when the walk distance is
				// positive. With zero distance the icon is tinted but the text stays as set above.
				if (address.getSubwayWalkDistance() > 0)
					setText(name, color, text);
			} 
			break;

		case RAILWAY:
			iconFrom.setImageResource(R.drawable.ic_transport_railway);
			break;
			
		case OVERGROUND:
			iconFrom.setImageResource(R.drawable.ic_transport_overground);
			// The colored label is used for overground stations only in the RU locale and only
			// with a positive walk distance.
			if (!TextUtils.isEmpty(address.getSubwayStationName()) &&
                    BaseLocale.is(Locale.RU) && address.getSubwayWalkDistance() > 0)
				setText(name, color, text);
			break;
		}
	}
	
	/**
	 * In the RU locale the icon is looked up by name at runtime: black when hasHistory is set,
	 * white otherwise. Other locales use a fixed drawable. getIdentifier returns 0 when no
	 * drawable has that name.
	 */
	public int getSubwayIconRes(final boolean hasHistory)
	{
		int resId;

        if (BaseLocale.is(Locale.RU))
        {
            if (hasHistory)
                resId = getResources().getIdentifier("icon_new_metro_black", "drawable", getContext().getPackageName());
            else
                resId = getResources().getIdentifier("icon_new_metro_white", "drawable", getContext().getPackageName());
        }
        else
            resId = R.drawable.ic_transport_metro;
		
		return resId;
	}
	
	/**
	 * Only the text view gets the color, because the background view's look comes from its span.
	 */
	public void setTextColor(final int color)
	{
		textView.setTextColor(color);
	}

	/**
	 * Size and typeface are applied to both views so the two copies of the station name match in
	 * size and style.
	 */
	public void setTextSize(final int unit, final float size)
	{
		textView.setTextSize(unit, size);
		backgroundView.setTextSize(unit, size);
	}

	public void setTypeface(final Typeface tf, final int style)
	{
		textView.setTypeface(tf, style);
		backgroundView.setTypeface(tf, style);
	}
}
