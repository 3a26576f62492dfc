/*
 * Builds a two-page ViewPager in code. Each page is inflated from one layout, and its text and
 * button change with its position. Each button opens a store URI through an ACTION_VIEW intent.
 * Callers set the static currentItem through setCurrentItem before the fragment is shown, and
 * onCreateView opens the pager on that page. Because the field is static, it holds across fragment
 * instances until it is set again.
 */
package best.vibsensorvibration.meter.viewpager;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import best.vibsensorvibration.meter.R;

/**
 * Two pages: 0 asks to rate the app, 1 shows more apps. Each opens on the page set last.
 */
public class ViewPagerFragment extends Fragment {
    /**
     * Shared by every instance and read only in onCreateView, so setting it while a pager is
     * already shown does not move that pager.
     */
    private static int currentItem;

    public static void setCurrentItem(int item) {
        currentItem = item;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager viewPager = new ViewPager(inflater.getContext());
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view itself as the key, so identity is the
                // whole match.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup pager, int position) {
                // Any position other than 0 gets the more-apps page; with getCount at 2, that is
                // only position 1.
                final boolean rating = position == 0;
                View page = inflater.inflate(R.layout.view_pager_page, pager, false);
                ((TextView) page.findViewById(R.id.page_text))
                        .setText(rating ? R.string.rate_text : R.string.more_apps_text);
                Button button = (Button) page.findViewById(R.id.page_button);
                button.setText(rating ? R.string.rate_button : R.string.more_apps_button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // rate_uri is formatted with this app's package name, while more_apps_uri
                        // is used as it stands.
                        openStore(rating ? getString(R.string.rate_uri, getActivity().getPackageName())
                                : getString(R.string.more_apps_uri));
                    }
                });
                // The adapter must attach the page itself; destroyItem removes the same view by
                // the object returned here.
                pager.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup pager, int position, Object object) {
                pager.removeView((View) object);
            }
        });
        viewPager.setCurrentItem(currentItem);
        return viewPager;
    }

    private void openStore(String uri) {
        // A device with no store app throws here; the click is then ignored.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception ignored) {
        }
    }
}
