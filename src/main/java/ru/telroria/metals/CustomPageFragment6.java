/*
 * Last tutorial page: it inflates its own layout and animates two texts and nine images during a
 * swipe, so the images drift at different speeds and in both directions.
 */
package ru.telroria.metals;

import android.support.annotation.NonNull;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.PageFragment;
import com.cleveroad.slidingtutorial.TransformItem;

public class CustomPageFragment6 extends PageFragment {

    @NonNull
    @Override
    protected TransformItem[] getTransformItems() {
        // The texts use factor 0.2; images 1, 5, 8 and 9 use 0.1 and the others 0.06, so images 2,
        // 3, 4, 6 and 7 move more slowly. Images 5, 8 and 9 move right to left and the rest left
        // to right.
        return new TransformItem[]{
                TransformItem.create(R.id.textView1, Direction.RIGHT_TO_LEFT, 0.2f),
                TransformItem.create(R.id.textView2, Direction.RIGHT_TO_LEFT, 0.2f),
                TransformItem.create(R.id.imageView1, Direction.LEFT_TO_RIGHT, 0.1f),
                TransformItem.create(R.id.imageView2, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView3, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView4, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView5, Direction.RIGHT_TO_LEFT, 0.1f),
                TransformItem.create(R.id.imageView6, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView7, Direction.LEFT_TO_RIGHT, 0.06f),
                TransformItem.create(R.id.imageView8, Direction.RIGHT_TO_LEFT, 0.1f),
                TransformItem.create(R.id.imageView9, Direction.RIGHT_TO_LEFT, 0.1f)
        };
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial_page6;
    }

}
