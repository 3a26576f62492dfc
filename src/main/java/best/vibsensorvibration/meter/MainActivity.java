/*
 * Drives the vibration meter's single screen. onCreate forces full screen and initialises Paper
 * storage. It then builds the drawer, the square measuring area sized to the screen width, the
 * buttons, the scaled overlay and circle bitmaps, the value labels and finally the ad banner. The
 * DetectorManager created here is paused and resumed with the activity and with the drawer. Its
 * readings arrive through twentyValuesGathered, which shows each value as a Roman Mercalli numeral
 * and as a Richter figure interpolated from a table. The rating, more-apps and settings screens
 * are fragments swapped into one placeholder, committed only between onStart and onStop.
 */
package best.vibsensorvibration.meter;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import best.vibsensorvibration.meter.viewpager.ViewPagerFragment;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import io.paperdb.Paper;

public class MainActivity extends AppCompatActivity implements LastTenValuesCallback {
    private ViewPagerFragment viewPagerFragment;
    private AppSettingsFragment appSettingsFragment;
    private FragmentTransaction fragmentTransaction;
    private ImageView richterCircle;
    private ImageView mercalliCircle;
    private TextView richterCircleDescription;
    private ImageView graphOverlay;
    /**
     * Static, so the mode outlives a single activity instance, including any recreation caused by
     * the orientation change that changeGraphMode requests.
     */
    private static boolean isFullScreenGraphMode;
    private TextView mercalliTextView;
    private TextView richterTextView;
    private DetectorManager detectorManager;
    private DrawerLayout drawerMenuLayout;
    private ListView drawerMenuList;
    /**
     * Rows are matched by position, so the order of R.array.leftMenuItemsArrayVibro must match
     * these cases: 1 more apps, 2 rating, 3 settings, 4 about. Row 0 and any other row only close
     * the drawer. Every branch closes the drawer, which also resumes the detector through the
     * drawer listener.
     */
    private final AdapterView.OnItemClickListener drawerMenuClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            switch (position) {
                case 0:
                    closeDrawerMenu();
                    break;
                case 1:
                    openMoreApps();
                    closeDrawerMenu();
                    break;
                case 2:
                    openRating();
                    closeDrawerMenu();
                    break;
                case 3:
                    openSettings();
                    closeDrawerMenu();
                    break;
                case 4:
                    openAbout();
                    closeDrawerMenu();
                    break;
                default:
                    closeDrawerMenu();
            }
        }
    };
    /**
     * True only between onStart and onStop; every fragment transaction here checks it, so nothing
     * is committed while the activity is stopped.
     */
    private boolean canCommitFragments;
    private Bitmap overlayBitmap;
    private Bitmap mercalliCircleBitmap;
    private Bitmap richterCircleBitmap;
    private TextView mercalliCircleDescription;
    /**
     * Richter values indexed by whole Mercalli level. calculateRichter interpolates between entry
     * n and n+1, so the 14 entries serve levels 0 to 12 plus the upper neighbour of 12.
     */
    private float[] mercalliToRichter = {1, 1, 2, 3.5f, 4, 4.5f, 5.5f, 6, 6.5f, 7, 7.5f, 8, 9, 10};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_metal_detector);
        activity = this;

        // Below API 16 the window flag hides the status bar; from 16 on the system UI visibility
        // flag is used instead.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        // Paper must be given a context before any storage call, so this precedes the setup that
        // follows.
        Paper.init(this);

        // Order matters: initSmallCircles must run before initCirclesDescription, which reads the
        // scaled richterCircleBitmap. initViewManager creates detectorManager, which the drawer
        // listener and the lifecycle methods call.
        initDrawerMenu();
        initViewManager();
        initButtons();
        initImageView();
        initSmallCircles();
        initTextViews();
        initCirclesDescription();

        // The banner view is created in code and placed in adsLayout before Ads loads it;
        // onBannerAdResume later sizes that layout.
        Ads ads = new Ads(this);
        ads.forOnCreate();
        AdView adView = new AdView(this);
        ((RelativeLayout) findViewById(R.id.adsLayout)).addView(adView);
        ads.BannerLoader(adView);
    }

    /**
     * Positions the captions next to the circles using the scaled richterCircleBitmap, so it
     * throws a NullPointerException if called before initSmallCircles sets that field.
     */
    private void initCirclesDescription() {
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        richterCircleDescription = (TextView) findViewById(R.id.richter_circle_description);
        mercalliCircleDescription = (TextView) findViewById(R.id.mercalli_circle_description);

        richterCircleDescription.setText(R.string.richter_cricle_description);
        mercalliCircleDescription.setText(R.string.mercalli_circle_description);

        // Integer division happens before the float part. At width 1080 the bitmap is 575x177, so
        // vertical = 960 - 26.55 -> 933 and horizontal = 1080 - (540 + 485.99) -> 54.
        float verticalPadding = (displayMetrics.widthPixels * 8 / 9)
                - (richterCircleBitmap.getHeight() * 0.15f);
        float horizontalPadding = displayMetrics.widthPixels -
                (displayMetrics.widthPixels / 2 +
                        (richterCircleBitmap.getWidth() * 0.8452f));
        richterCircleDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        richterCircleDescription.setGravity(Gravity.LEFT);
        // Paddings are mirrored: the Richter caption takes left and bottom padding, and the
        // Mercalli caption takes right and top padding.
        richterCircleDescription.setPadding((int) horizontalPadding, 0, 0, (int) verticalPadding);

        mercalliCircleDescription.setTextColor(getResources().getColor(R.color.blue));
        mercalliCircleDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        mercalliCircleDescription.setGravity(Gravity.RIGHT);
        mercalliCircleDescription.setPadding(0, (int) verticalPadding, (int) horizontalPadding, 0);
    }

    /**
     * Decodes both circle images and scales them to fixed fractions of the screen width, so the
     * layout keeps its proportions on any screen.
     */
    private void initSmallCircles() {
        Resources resources = getResources();
        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        richterCircle = (ImageView) findViewById(R.id.richter_circle);
        mercalliCircle = (ImageView) findViewById(R.id.mercalli_circle);

        richterCircleBitmap = BitmapFactory.decodeResource(resources, R.drawable.richter_circle);
        mercalliCircleBitmap = BitmapFactory.decodeResource(resources, R.drawable.mercalli_circle);

        // Width and height both come from the screen width, which keeps the aspect ratio fixed; at
        // width 1080 the casts truncate 575.0 and 177.9 to 575x177.
        richterCircleBitmap = Bitmap.createScaledBitmap(richterCircleBitmap,
                (int) (displayMetrics.widthPixels * 0.53241f),
                (int) (displayMetrics.widthPixels * 0.16471f), true);
        mercalliCircleBitmap = Bitmap.createScaledBitmap(mercalliCircleBitmap,
                (int) (displayMetrics.widthPixels * 0.53241f),
                (int) (displayMetrics.widthPixels * 0.16471f), true);

        // At width 1080: horizontal = 540 - 575 * 0.1548 -> 450 and vertical = 1080 / 9 = 120. The
        // two circles get mirrored paddings.
        float horizontalPadding = (displayMetrics.widthPixels / 2) -
                (mercalliCircleBitmap.getWidth() * 0.1548f);
        // widthPixels / 9 is integer division, done before the result is converted to float.
        float verticalPadding = displayMetrics.widthPixels / 9;

        richterCircle.setPadding(0, (int) verticalPadding, (int) horizontalPadding, 0);
        mercalliCircle.setPadding((int) horizontalPadding, 0, 0, (int) verticalPadding);

        richterCircle.setImageBitmap(richterCircleBitmap);
        mercalliCircle.setImageBitmap(mercalliCircleBitmap);
    }

    /**
     * Scales the overlay to a square as wide as the screen, the same square size that
     * initViewManager gives the graph frame.
     */
    private void initImageView() {
        Resources resources = getResources();
        int widthPixels = getResources().getDisplayMetrics().widthPixels;

        graphOverlay = (ImageView) findViewById(R.id.graphOverlay);
        overlayBitmap = BitmapFactory.decodeResource(resources, R.drawable.overlay);
        overlayBitmap = Bitmap.createScaledBitmap(overlayBitmap, widthPixels, widthPixels, true);
        graphOverlay.setImageBitmap(overlayBitmap);
    }

    private void initTextViews() {
        Resources resources = getResources();
        // Integer arithmetic, width * 2 / 15: at 1080 pixels both labels get 144 pixels of
        // padding, the Richter label on top and the Mercalli label at the bottom.
        int padding = getResources().getDisplayMetrics().widthPixels * 2 / 15;

        richterTextView = (TextView) findViewById(R.id.richter_textview);
        richterTextView.setTextColor(resources.getColor(R.color.white));
        richterTextView.setPadding(0, padding, 0, 0);
        richterTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);

        mercalliTextView = (TextView) findViewById(R.id.mercalli_textview);
        mercalliTextView.setTextColor(resources.getColor(R.color.blue));
        mercalliTextView.setPadding(0, 0, 0, padding);
        mercalliTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes teardown on to the detector after the activity's own onDestroy.
        detectorManager.onDestroy();
    }

    private void initButtons() {
        GlowButton glowButton;

        glowButton = (GlowButton) findViewById(R.id.rate_us_button);
        glowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRating();
            }
        });

        glowButton = (GlowButton) findViewById(R.id.calibrate_button);
        glowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                calibrate();
            }
        });

        glowButton = (GlowButton) findViewById(R.id.more_button);
        glowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMoreApps();
            }
        });

        // The gear icon toggles the drawer instead of opening settings directly; settings are
        // reached through drawer row 3.
        ImageView settingsBtn = (ImageView) findViewById(R.id.setting_button);
        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHideDrawerMenu();
            }
        });
    }

    /**
     * Flips the static flag and requests landscape for full-screen graph mode or portrait
     * otherwise; the back key calls this to leave full-screen mode.
     */
    private void changeGraphMode() {
        isFullScreenGraphMode = !isFullScreenGraphMode;
        if (isFullScreenGraphMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public void buttonClick(View view) {
    }

    /**
     * Replaces whatever is in fragments_placeholder with a fresh settings fragment and registers
     * detectorManager through setCustomPreferenceListener. It does nothing while
     * canCommitFragments is false.
     */
    private void showSettings() {
        if (canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            appSettingsFragment = new AppSettingsFragment();
            appSettingsFragment.setCustomPreferenceListener(detectorManager);
            fragmentTransaction.replace(R.id.fragments_placeholder, appSettingsFragment).commit();
        }
    }

    private void calibrate() {
        VibrometerUtils.showDialog(Const.CALIBRATE_DIALOG, this);
    }

    private void initDrawerMenu() {
        // Row labels come from this string array, so their order decides which case of
        // drawerMenuClickListener each row triggers.
        String[] menuItems = getResources().getStringArray(R.array.leftMenuItemsArrayVibro);
        drawerMenuList = (ListView) findViewById(R.id.left_drawer);
        drawerMenuList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, menuItems));
        drawerMenuList.setOnItemClickListener(drawerMenuClickListener);
        drawerMenuLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerMenuLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Brings the drawer to the front and relays out on every slide step, so it stays
                // drawn above its sibling views while it moves.
                drawerMenuLayout.bringChildToFront(drawerView);
                drawerMenuLayout.requestLayout();
                drawerMenuLayout.invalidate();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The detector is paused while the drawer is open and resumed when it closes; the
                // banner layout is sized again on close as well.
                detectorManager.onPause();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                detectorManager.onResume();
                onBannerAdResume();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    private void showHideDrawerMenu() {
        if (isDrawerMenuOpen()) {
            closeDrawerMenu();
        } else {
            openDrawerMenu();
        }
    }

    private void openDrawerMenu() {
        drawerMenuLayout.openDrawer(drawerMenuList);
    }

    private Activity activity;

    /**
     * Creates the detector and makes both the frame layout and the surface container square,
     * widthPixels by widthPixels, before handing the surface view to the detector.
     */
    private void initViewManager() {
        detectorManager = new DetectorManager(this);

        final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frameLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameLayout.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = displayMetrics.widthPixels;
        frameLayout.setLayoutParams(params);

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        RelativeLayout surfaceViewLayout = (RelativeLayout) findViewById(R.id.surfaceViewRelativeLayout);
        params = (RelativeLayout.LayoutParams) surfaceViewLayout.getLayoutParams();
        params.width = displayMetrics.widthPixels;
        params.height = displayMetrics.widthPixels;
        surfaceViewLayout.setLayoutParams(params);
        detectorManager.initSurfaceView(surfaceView);
    }

    @Override
    protected void onPause() {
        // The detector is paused before the superclass call, mirroring onResume, which resumes it
        // after.
        detectorManager.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        detectorManager.onResume();
        onBannerAdResume();
        // A settings request made while fragments could not be committed is carried out here, then
        // cleared so it runs once.
        if (openSettingsOnRestart) {
            showSettings();
            openSettingsOnRestart = false;
        }
    }

    private RelativeLayout bannerLayout;
    private boolean openSettingsOnRestart = false;

    private void onBannerAdResume() {
        // Reserves the smart banner's pixel height plus 2 pixels for adsLayout and pins its
        // content to the top.
        int height = AdSize.SMART_BANNER.getHeightInPixels(this) + 2;
        bannerLayout = (RelativeLayout) findViewById(R.id.adsLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = height;
        bannerLayout.setGravity(Gravity.TOP);
        bannerLayout.setLayoutParams(params);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is handled in priority order: leave full-screen graph mode, close the drawer,
            // close settings, then the pager logic below. Each handled case returns true to
            // consume the key.
            case KeyEvent.KEYCODE_BACK:
                if (isFullScreenGraphMode) {
                    changeGraphMode();
                    return true;
                }

                if (isDrawerMenuOpen()) {
                    closeDrawerMenu();
                    return true;
                }

                if (isSettingsOpened()) {
                    closeSettings();
                    return true;
                }

                // Once an earlier back press has shown the rating page, back presses that get this
                // far go to the default handling, even while the pager is still open.
                if (shouldBeClosed) {
                    return super.onKeyDown(keyCode, event);
                }

                // If the pager is open it is closed; otherwise the first back press at the main
                // screen shows the rating page and sets shouldBeClosed.
                if (isViewPagerOpened()) {
                    closeViewPagerFragment();
                } else {
                    openRating();
                    shouldBeClosed = true;
                }

                return true;
            case KeyEvent.KEYCODE_MENU:
                showHideDrawerMenu();

                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void closeSettings() {
        // If commits are blocked, the fragment and its reference are kept, so isSettingsOpened
        // stays true and a later back press tries again.
        if (appSettingsFragment != null && canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(appSettingsFragment);
            fragmentTransaction.commit();
            appSettingsFragment = null;
        }
    }

    /**
     * Settings count as open while the reference is held; only closeSettings clears it.
     */
    private boolean isSettingsOpened() {
        return appSettingsFragment != null;
    }

    private void closeDrawerMenu() {
        drawerMenuLayout.closeDrawer(drawerMenuList);
    }

    private boolean isDrawerMenuOpen() {
        return drawerMenuLayout.isDrawerOpen(drawerMenuList);
    }

    public void openAbout() {
        if (isSettingsOpened()) {
            closeSettings();
        }
        VibrometerUtils.showDialog(Const.ABOUT_DIALOG, this);
    }

    /**
     * Selects pager page 1 on the class before the fragment is created; openRating does the same
     * with page 0.
     */
    public void openMoreApps() {
        ViewPagerFragment.setCurrentItem(1);
        openViewPager();
    }

    @Override
    protected void onStart() {
        super.onStart();
        canCommitFragments = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        canCommitFragments = false;
    }

    /**
     * Shows pager page 0; called by the rate button, drawer row 2 and the first back press at the
     * main screen.
     */
    private void openRating() {
        ViewPagerFragment.setCurrentItem(0);
        openViewPager();
    }

    private void closeViewPagerFragment() {
        if (viewPagerFragment != null && canCommitFragments) {
            fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.remove(viewPagerFragment);
            fragmentTransaction.commit();
            viewPagerFragment = null;
        }
    }

    private boolean shouldBeClosed = false;

    /**
     * Uses replace on the shared placeholder, so the new pager takes the place of any fragment
     * shown there, such as settings.
     */
    private void openViewPager() {
        try {
            if (canCommitFragments) {
                fragmentTransaction = getFragmentManager().beginTransaction();
                viewPagerFragment = new ViewPagerFragment();
                fragmentTransaction.replace(R.id.fragments_placeholder, viewPagerFragment)
                        .commit();
            }
        } catch (Exception e) {
            // do nothing
        }
    }

    private boolean isViewPagerOpened() {
        return viewPagerFragment != null;
    }

    private void openSettings() {
        // Outside onStart..onStop the settings open on the next onResume.
        if (canCommitFragments) {
            showSettings();
        } else {
            openSettingsOnRestart = true;
        }
    }

    @Override
    public void twentyValuesGathered(float value) {
        // Rounded to one decimal: for value 3.5, calculateRichter gives 3.75, which times 10
        // rounds to 38 and shows as 3.8, while the Mercalli label shows Math.round(3.5) = 4 as IV.
        float richter = Math.round(calculateRichter(value) * 10.0f) / 10.0f;
        mercalliTextView.setText(romanNumerals(Math.round(value)));
        richterTextView.setText(Float.toString(richter));
        VibrometerUtils.setCalibrationValue(richter, value);
    }

    /**
     * Linear interpolation in mercalliToRichter, with the fraction truncated to tenths: 4.37 gives
     * start 4 and shift 3. value must be at least 0 and below 13, or the array lookups go out of
     * bounds.
     */
    private float calculateRichter(float value) {
        int start = (int) Math.floor(value);
        int shift = (int) ((value - start) * 10);
        return mercalliToRichter[start] + shift / 10.0f * (mercalliToRichter[start + 1] -
                mercalliToRichter[start]);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Values below 2, including 0 and negatives, show I; values above 11 show XII.
     */
    private String romanNumerals(int value) {
        if (value < 2) {
            return "I";
        } else if (value == 2) {
            return "II";
        } else if (value == 3) {
            return "III";
        } else if (value == 4) {
            return "IV";
        } else if (value == 5) {
            return "V";
        } else if (value == 6) {
            return "VI";
        } else if (value == 7) {
            return "VII";
        } else if (value == 8) {
            return "VIII";
        } else if (value == 9) {
            return "IX";
        } else if (value == 10) {
            return "X";
        } else if (value == 11) {
            return "XI";
        } else if (value > 11) {
            return "XII";
        } else {
            return "ERROR";
        }
    }
}
