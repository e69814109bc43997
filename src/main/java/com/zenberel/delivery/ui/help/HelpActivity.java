/*
 * Shows a help topic as swipeable slides. The Topic passed in the intent names an XML resource,
 * HelpParser turns it into pages, and each page is inflated and filled with text, image and link
 * views before it goes to a ViewPager, whose position a PageControl mirrors. The Done button
 * closes the screen. For the beginner tutorial it first stores in default shared preferences that
 * the slideshow was seen and, when a user is signed in, reports this to the server, so the screen
 * finishes only when that call returns. isTutorialSlideshowShown reads the same preference flag.
 */
package com.zenberel.delivery.ui.help;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenberel.delivery.DApplication;
import com.zenberel.delivery.R;
import com.zenberel.delivery.model.AuthorizationManager;
import com.zenberel.delivery.model.User;
import com.zenberel.delivery.model.server.Consts;
import com.zenberel.delivery.ui.BaseActivity;
import com.zenberel.delivery.ui.alerts.DProgressDialog;
import com.zenberel.delivery.ui.alerts.MessageBox;
import com.zenberel.utils.DIPConvertor;
import com.zenberel.utils.PageControl;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class HelpActivity extends BaseActivity {

    /**
     * Preference key that the Done handler sets to true for BEGINNER_HELP and that
     * isTutorialSlideshowShown reads.
     */
    public static final String TUTORIAL_SLIDESHOW_SHOWN = "tutorialSlideshowShown";
    // Параметр в интенте, выпорый содержит тип помощи
    public static final String INTENT_PARAM_HELP_TYPE = "help_type";
    // Параметр в итенте, содержащий номер первого слайда
    public static final String INTENT_PARAM_FIRST_SLIDE = "first_slide";
    private Topic help;
    private Resources res;
    private PageControl pageControl;
    private TextView doneTextView;
    private ViewPager contentContainer;
    private TextView titleView;

    /**
     * Returns false until the beginner tutorial has been closed with Done at least once.
     */
    public static boolean isTutorialSlideshowShown() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(DApplication.getInstance());
        return prefs.getBoolean(TUTORIAL_SLIDESHOW_SHOWN, false);
    }

    /**
     * Holds page views that are built in advance. instantiateItem attaches the stored view and
     * returns that same view as the page key, which is why isViewFromObject compares identity.
     * destroyItem only detaches the view, so it stays in the list and can be attached again.
     */
    private class Adapter extends PagerAdapter {
        private LinkedList<View> views = new LinkedList<>();

        public void addView(View v) {
            views.add(v);
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_activity);
        res = this.getResources();
        // Идентификатор помощи, в котогом задается, какой экран помощи открыть
        help = (Topic) this.getIntent().getSerializableExtra(INTENT_PARAM_HELP_TYPE);
        // Первый слайд
        int firstSlide = this.getIntent().getIntExtra(INTENT_PARAM_FIRST_SLIDE, 0);
        // Парсим экран помощи
        HelpParser parser = new HelpParser();
        List<HelpParser.Page> pages = null;
        try {
            // help.resId names the XML resource that holds this topic's slides.
            pages = parser.parse(getResources().getXml(help.resId));
        } catch (IOException e) {
            e.printStackTrace();
        }

        titleView = (TextView) findViewById(R.id.titleView);
        contentContainer = (ViewPager) findViewById(R.id.contentContainer);
        pageControl = (PageControl) findViewById(R.id.pageControl);
        doneTextView = (TextView) findViewById(R.id.doneTextView);
        // Задаем заголовок экрана помощи
        titleView.setText(help.titleRes);
        // Создаем обработчик кнопки "Done"
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the beginner tutorial records that it was seen. Other topics fall through
                // and finish at once.
                if (help == Topic.BEGINNER_HELP) {
                    // Если показываем обучалку, запоминаем, что ее показали
                    PreferenceManager.getDefaultSharedPreferences(HelpActivity.this).edit().putBoolean(TUTORIAL_SLIDESHOW_SHOWN, true).commit();
                    if (AuthorizationManager.getInstance().getCurrentUser() != null) {
                        // Если авторизован, говорим, что показали на сервере
                        final DProgressDialog progressDialog = DProgressDialog.show(HelpActivity.this, R.string.please_wait, R.string.saving);
                        // Both callbacks dismiss the dialog and finish. After a failure the local
                        // flag stays set even though the server was not updated.
                        AuthorizationManager.getInstance().getCurrentUser().setWatchedSlideshow(new User.OnChangeProfileListener() {
                            @Override
                            public void onProfileChangeFailed(Consts.Errors error) {
                                progressDialog.dismiss();
                                MessageBox.show(R.string.error, R.string.profile_cannot_change);
                                finish();
                            }

                            @Override
                            public void onProfileChanged() {
                                progressDialog.dismiss();
                                finish();
                            }
                        });
                        // Returning here keeps the activity open until the server callback
                        // finishes it.
                        return;
                    }
                }
                // Runs when no server request was started; otherwise the request's callbacks
                // finish the activity.
                HelpActivity.this.finish();
            }
        });
        // Создаем адаптер
        Adapter adapter = new Adapter();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Создаем для каждого слайда слой и наполняем его элементами
        for (HelpParser.Page page : pages) {
            // Inflating with no parent drops the root layout params; the adapter supplies
            // MATCH_PARENT when it attaches the view.
            View pageView = inflater.inflate(R.layout.help_page, null);
            LinearLayout pageContainer = (LinearLayout) pageView.findViewById(R.id.pageContainer);
            fillContainer(pageContainer, page);
            TextView numberView = (TextView) pageView.findViewById(R.id.numberView);
            // The label shows the number stored in the page, not its position in the pager.
            numberView.setText(String.valueOf(page.getNumber()));
            adapter.addView(pageView);
        }
        // Задаем число страниц
        int pagesCount = pages.size();
        contentContainer.setAdapter(adapter);
        pageControl.setPagesCount(pagesCount);
        // Устанавливаем выбранный слайд
        contentContainer.setCurrentItem(firstSlide, false);
        pageControl.setSelectedPage(firstSlide);
        contentContainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int screen) {
                pageControl.setSelectedPage(screen);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Adds one child view per page element, in order. Only Text, Image and Link elements produce
     * views; any other element type is skipped.
     */
    private void fillContainer(LinearLayout layout, HelpParser.Page page) {
        for (HelpParser.HelpElement element : page.getElements()) {
            if (element instanceof HelpParser.Text) {
                HelpParser.Text text = (HelpParser.Text) element;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Text and image elements get an 8 dp top gap, and links get 16 dp.
                params.setMargins(0, DIPConvertor.dptopx(8),
                        0, 0);
                TextView textView = new TextView(this);
                // The text goes through Html.fromHtml, so slide text may hold simple HTML markup.
                textView.setText(Html.fromHtml(text.getText()));
                textView.setLayoutParams(params);
                // TEXT gets the gray style and HEADER the orange one. Any other style keeps the
                // TextView's default appearance.
                if (text.getStyle() == HelpParser.Style.TEXT)
                    textView.setTextAppearance(this, R.style.HelpTextViewGray);
                else if (text.getStyle() == HelpParser.Style.HEADER)
                    textView.setTextAppearance(this, R.style.HelpTextViewOrange);
                if (text.getAlignment() == HelpParser.Alignment.CENTER)
                    textView.setGravity(Gravity.CENTER);
                else if (text.getAlignment() == HelpParser.Alignment.LEFT)
                    textView.setGravity(Gravity.LEFT);
                // The typeface is set after the text appearance, so Roboto Light overrides any
                // typeface the style sets. It is loaded from assets again for every text element.
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf");
                textView.setTypeface(typeface);
                layout.addView(textView);
            } else if (element instanceof HelpParser.Image) {
                HelpParser.Image image = (HelpParser.Image) element;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, DIPConvertor.dptopx(8),
                        0, 0);
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(params);
                // The image path is resolved at runtime as the name of a drawable resource in this
                // package. getIdentifier returns 0 for an unknown name, and getDrawable then
                // throws.
                int resId = res.getIdentifier(image.getImagePath(), "drawable", getPackageName());
                Drawable drawable = res.getDrawable(resId);
                imageView.setImageDrawable(drawable);
                layout.addView(imageView);
            } else if (element instanceof HelpParser.Link) {
                final HelpParser.Link link = (HelpParser.Link) element;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, DIPConvertor.dptopx(16),
                        0, 0);
                TextView textView = new TextView(this);
                textView.setTextAppearance(this, R.style.HelpTextViewBlue);
                textView.setGravity(Gravity.CENTER);
                textView.setText(link.getText());
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The link string is parsed as a Uri and opened with ACTION_VIEW, so its
                        // scheme decides which app handles it.
                        intent.setData(Uri.parse(link.getLink()));
                        HelpActivity.this.startActivity(intent);
                    }
                });
                // Here the margins are passed with addView, while the text and image branches set
                // them on the view first.
                layout.addView(textView, params);
            }
        }
    }
}
