/*
 * One tutorial page with its own layout, whose two texts shift right to left with factor 0.2
 * during a swipe while the image moves the other way with factor 0.02.
 */
package ru.telroria.metals;

import android.support.annotation.NonNull;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

public class CustomPageFragment3 extends PageFragment {

    @NonNull
    @Override
    protected TransformItem[] getTransformItems() {
        return new TransformItem[]{
                TransformItem.create(R.id.textView1, Direction.RIGHT_TO_LEFT, 0.2f),
                TransformItem.create(R.id.textView2, Direction.RIGHT_TO_LEFT, 0.2f),
                TransformItem.create(R.id.imageView1, Direction.LEFT_TO_RIGHT, 0.02f)
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page3;
    }

}
