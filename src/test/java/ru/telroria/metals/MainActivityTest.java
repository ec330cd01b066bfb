package ru.telroria.metals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        AppTestSupport.setUp();
    }

    @After
    public void tearDown() {
        AppTestSupport.stopServer();
    }

    @Test
    public void launcherStartsWithDrawerAndList() throws Exception {
        MainActivity main = AppTestSupport.startApp().get();
        assertNotNull(MainActivity.drawer);
        RecyclerView list = main.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        TextView name = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.nameShown);
        assertEquals(main.getString(R.string.title_metal_rates_not_update), name.getText().toString());
    }
}
