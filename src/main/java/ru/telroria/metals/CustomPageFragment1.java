/*
 * One tutorial page: it inflates its own layout and lists three views that shift while the page is
 * swiped, the two texts moving left to right with factor 0.2 and the image opposite with the much
 * smaller 0.02.
 */
package ru.telroria.metals;

import android.support.annotation.NonNull;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

public class CustomPageFragment1 extends PageFragment {

    @NonNull
    @Override
    protected TransformItem[] getTransformItems() {
        return new TransformItem[]{
                TransformItem.create(R.id.textView1, Direction.LEFT_TO_RIGHT, 0.2f),
                TransformItem.create(R.id.textView2, Direction.LEFT_TO_RIGHT, 0.2f),
                TransformItem.create(R.id.imageView1, Direction.RIGHT_TO_LEFT, 0.02f)
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page1;
    }

}
