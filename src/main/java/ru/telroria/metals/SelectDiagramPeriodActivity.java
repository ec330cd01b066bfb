package ru.telroria.metals;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectDiagramPeriodActivity extends Activity {
	
	ListView lvMain;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String app_theme = PreferenceManager.getDefaultSharedPreferences(this).getString("app_theme", "black"); //загружаем данные из стандартных SharedPreferences с помощью менеджера настроек
		if (app_theme.equals("white")) this.setTheme(R.style.DialogLight);
	    // requestWindowFeature must come before setContentView. setTheme must come before any
	    // views are inflated.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_diagram_period);
		lvMain = (ListView) findViewById(R.id.listView1);	
		String[] values =  getResources().getStringArray(R.array.pref_diagram_default_period);
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(values.length);
		for (int i=0; i<values.length; i++){
			 Map<String, Object> m = new HashMap<String, Object>();
		      m.put("name", values[i]); 
		      m.put("image", R.drawable.ic_action_go_to_today);
		      // Replaces the default icon with the light variant so it stays visible on the white
		      // theme.
		      if (app_theme.equals("white")) m.put("image", R.drawable.ic_action_go_to_today_light);
		      data.add(m);		    
		}
		// массив имен атрибутов, из которых будут читаться данные
	    String[] from = { "name", "image" };
	    // массив ID View-компонентов, в которые будут вставлять данные
	    int[] to = { R.id.textListView1, R.id.Image1 };
	   
		SimpleAdapter sAdapter = new SimpleAdapter(this, data, R.layout.dropdown_period_item, from, to);
		lvMain.setAdapter(sAdapter);       
	    // Closing without a choice returns RESULT_OK (-1). A choice returns the item position, 0
	    // or more, as the result code.
	    setResult(RESULT_OK); // если закрыли активити не выбрав пункт, то вернем результат -1
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() { //устанавливаем слушатель щелчков для вашего списка
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, //действие, которое будет выполняться при щелчке на элемент списка
                    long id)
            {
         	    setResult(position); // сохраняем результат
		        finish(); // закрываем активити
            } 
          }); 
	}
}
