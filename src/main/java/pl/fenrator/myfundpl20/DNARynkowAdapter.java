/*
 * Draws each row of a list of string maps as a video entry. getView fills the title, playlist,
 * description and date text views from the map at that position. It then starts a background task
 * that downloads the "image" address through AppLanguage.apiUrl and decodes it into a bitmap. When
 * the task finishes, its result is set on the row's ImageView on the main thread.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class DNARynkowAdapter extends SimpleAdapter {
	//
	private final Context context;
    private final List<HashMap<String, String>> aList;
    private final int resource;
    private final String[] from;
    private final int[] to;
   //
	public DNARynkowAdapter(Context context, List<HashMap<String, String>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		//
		this.context = context;
		this.aList = data;
		this.resource = resource;
		this.from = from;
		this.to = to;
		
	}
   //
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Each call inflates a new row rather than reusing convertView. Every time a row is shown,
		// it therefore also starts its own image download.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		//
		View rowView = inflater.inflate(R.layout.listview_dnarynkow, parent, false);
		((TextView) rowView.findViewById(R.id.titleVideo)).setText(aList.get(position).get("title"));
		((TextView) rowView.findViewById(R.id.playListTitleVideo)).setText(aList.get(position).get("playListName"));
		((TextView) rowView.findViewById(R.id.descVideo)).setText(aList.get(position).get("description"));
		((TextView) rowView.findViewById(R.id.dataVideo)).setText(aList.get(position).get("dataAdd"));
		// Miniatura pobierana w tle
		ImageView imageView = (ImageView) rowView.findViewById(R.id.imageVideo);
		// The task keeps this row's ImageView and receives the map's "image" value as urls[0].
		new DownloadImageTask(imageView).execute(aList.get(position).get("image"));
        //
		return rowView;
    }
	//
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }

	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            // The image address is passed through AppLanguage.apiUrl before the stream is
	            // opened.
	            InputStream in = new URL(AppLanguage.apiUrl(urldisplay)).openStream();
	            try {
	                mIcon11 = BitmapFactory.decodeStream(in);
	            } finally {
	                // Closing in finally releases the stream even when decoding throws.
	                in.close();
	            }
	        } catch (Exception e) {
	            // Any failure while opening or decoding leaves mIcon11 null, so onPostExecute then
	            // sets a null bitmap on the row.
	            Log.e("Error", e.getMessage());
	            e.printStackTrace();
	        }
	        return mIcon11;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	        // onPostExecute runs on the main thread, which is why the view is updated here rather
	        // than in doInBackground.
	        bmImage.setImageBitmap(result);
	    }
	}
	//
	
}
