/*
 * Supplies list rows for a list of album entities: each row is inflated fresh, shaded by whether
 * its position is odd or even, and filled with that album's title and artist name. The list is
 * held by reference and can be replaced through setNewItems. A null list counts as zero rows.
 */
package com.milatia.core.dlna;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bush.milatia.R;
import com.welderia.entity.VSMediaAlbum;

import java.util.List;

public class AlbumsAdapter extends BaseAdapter{
	/**
	 * Rows are shown in this list's order. If the list is null, getCount reports zero rows.
	 */
	private List<VSMediaAlbum> items;
    private Context context;

    public AlbumsAdapter(List<VSMediaAlbum> items, Context ctx){
        this.items = items;
        this.context = ctx;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
  public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater mInflater;
        View view;
        
        mInflater = (LayoutInflater)context.getSystemService(
               Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so each row starts
        // from the layout's defaults.
        view = mInflater.inflate(R.layout.fragment_music_picker_albums_row, null);
        
        // Alternates two dark greys by position: rows 0, 2 and 4 get rgb(35,38,38), and rows 1 and
        // 3 get rgb(45,45,45).
        if (position % 2 == 0) 
        	view.setBackgroundColor(Color.rgb(35, 38, 38));
        else
        	view.setBackgroundColor(Color.rgb(45, 45, 45));
        TextView name = (TextView) view.findViewById(R.id.album_row_name);
        TextView artistName = (TextView) view.findViewById(R.id.album_row_artist_name);
        VSMediaAlbum item = items.get(position);
        
        // Each text field is filled only if the item is non-null and the layout contains that
        // field.
        if (item != null) {
        	if(name!=null){
        		name.setText(item.getTitle());
        	}
        	if (artistName != null)
        		artistName.setText(item.getArtistName());
        }

      return view;
  }

  @Override
  public int getCount() {
      if(items != null)
          return items.size();
      else return 0;
  }

  @Override
  public VSMediaAlbum getItem(int i) {
      return items.get(i);
  }
  
  /**
   * Swaps only the list reference. It does not call notifyDataSetChanged, so the list view is not
   * told of the change here.
   */
  public void setNewItems(List<VSMediaAlbum> items) {
	  this.items = items;
  }
}
