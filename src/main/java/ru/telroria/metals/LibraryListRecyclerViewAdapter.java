/*
 * Shows libraries as rows with a FontAwesome icon, each row backed by a map holding library_name,
 * library_description and library_url. Tapping a row opens its URL with an ACTION_VIEW intent, but
 * only after a ClickListener has been set through SetClickListener.
 */
package ru.telroria.metals;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.materialdrawer.view.BezelImageView;

import java.util.ArrayList;
import java.util.Map;

public class LibraryListRecyclerViewAdapter extends RecyclerView.Adapter<LibraryListRecyclerViewAdapter.ViewHolder> {
    
    private ClickListener clickListener;
    ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
    Context context;
    
    public LibraryListRecyclerViewAdapter(Context context, ArrayList<Map<String, Object>>list_data) {
	   // A null list leaves the adapter with its own empty list, so getItemCount returns 0.
	   if (list_data != null){
		  data = list_data;
	   }
	   this.context = context;
    }
    
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	   
	   private BezelImageView avatar;
	   private TextView header;
	   private TextView footer;
	   
	   public ViewHolder(View v) {
		  super(v);
		  avatar = (BezelImageView)v.findViewById(R.id.imageView1);
		  header = (TextView)v.findViewById(R.id.textListView1);
		  footer = (TextView)v.findViewById(R.id.textListView2);
		  
		  v.setOnClickListener(this);
	   }
	   
	   @Override
	   public void onClick(View v){
		  // The listener only gates the click; its itemClicked method is not called, and the row's
		  // own URL is opened instead.
		  if (clickListener != null) {
			 int layoutPos = getLayoutPosition();
			 Map<String, Object> library;
			 
			 // The layout position indexes data, so that map must hold a library_url value or
			 // toString throws.
			 library = data.get(layoutPos);
			 
			 Intent intent;
			 intent = new Intent(Intent.ACTION_VIEW, Uri.parse(library.get("library_url").toString()));
			 
			 context.startActivity(intent); 
		  }
	   }
    }
    
    public void SetClickListener(ClickListener ml) {
	   this.clickListener = ml;
    }
    
    public static interface ClickListener{
	   public void itemClicked(View view, int position);
    }
    
    @Override
    public int getItemCount() {
	   return data.size();
    }
    
    @Override
    public LibraryListRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
	   // Rows reuse the list_item_notification_history layout for the avatar, header and footer
	   // views.
	   View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_notification_history, viewGroup, false);
	   
	   return new LibraryListRecyclerViewAdapter.ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(LibraryListRecyclerViewAdapter.ViewHolder viewHolder, int i) {
	   Map<String, Object> map = data.get(i);
	   
	   // Each map needs library_name and library_description entries; a missing key makes toString
	   // throw a NullPointerException.
	   viewHolder.header.setText(map.get("library_name").toString());
	   viewHolder.footer.setText(map.get("library_description").toString());
	   
	   viewHolder.avatar.setBackgroundDrawable(
		    new IconicsDrawable(context,
		    FontAwesome.Icon.faw_github).color(Color.GRAY)
		    .paddingRes(R.dimen.list_icon_padding));
    }

    @Override
    public long getItemId(int i) {
	   return i;
    }
}
