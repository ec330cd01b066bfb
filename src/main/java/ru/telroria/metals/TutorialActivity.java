/*
 * On first creation only, puts CustomTutorialFragment in place of the whole content view. After a
 * recreation the fragment manager restores it instead of it being added a second time.
 */
package ru.telroria.metals;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows CustomTutorialFragment's pages; its skip button finishes this activity.
 */
public class TutorialActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new CustomTutorialFragment()).commit();
        }
    }
}
