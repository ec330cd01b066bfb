/*
 * Sets up a six-page sliding tutorial: an anonymous provider builds a new page fragment for each
 * index, and provideTutorialOptions joins it with the page count, one background colour per page
 * and a skip button that closes the host activity.
 */
package ru.telroria.metals;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;

import com.cleveroad.slidingtutorial.TutorialFragment;
import com.cleveroad.slidingtutorial.TutorialOptions;
import com.cleveroad.slidingtutorial.TutorialPageProvider;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CustomTutorialFragment extends TutorialFragment {

    /**
     * This must equal the number of switch cases in the provider and the length of the colour
     * array; a larger value makes the provider throw for the extra index.
     */
    private static final int TOTAL_PAGES = 6;

    private final TutorialPageProvider<Fragment> mTutorialPageProvider =
            new TutorialPageProvider<Fragment>() {

                @NonNull
                @Override
                public Fragment providePage(int pageNumber) {
                    // Indexes start at 0, so page number 0 maps to the first page class and 5 to
                    // the sixth.
                    switch (pageNumber) {
                        case 0:
                            return new CustomPageFragment1();
                        case 1:
                            return new CustomPageFragment2();
                        case 2:
                            return new CustomPageFragment3();
                        case 3:
                            return new CustomPageFragment4();
                        case 4:
                            return new CustomPageFragment5();
                        case 5:
                            return new CustomPageFragment6();
                        default:
                            // Any index outside 0 to 5 fails at once instead of returning a null
                            // page.
                            throw new IllegalArgumentException("Unknown position: " + pageNumber);
                    }
                }
            };

    @Override
    protected TutorialOptions provideTutorialOptions() {
        // Colours are listed in page order: index 0 is the first page. Teal and indigo each appear
        // twice.
        int backgroundColors[] = new int[]{
                getActivity().getResources().getColor(R.color.md_teal_500),
                getActivity().getResources().getColor(R.color.md_indigo_500),
                getActivity().getResources().getColor(R.color.md_green_500),
                getActivity().getResources().getColor(R.color.md_blue_500),
                getActivity().getResources().getColor(R.color.md_indigo_500),
                getActivity().getResources().getColor(R.color.md_teal_500)
        };
        return newTutorialOptionsBuilder(getActivity())
                .setPagesCount(TOTAL_PAGES)
                .setTutorialPageProvider(mTutorialPageProvider)
                .setPagesColors(backgroundColors)
                .setOnSkipClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Skip finishes the whole host activity rather than only moving past the
                        // tutorial pages.
                        getActivity().finish();
                    }
                })
                .build();
    }


}
