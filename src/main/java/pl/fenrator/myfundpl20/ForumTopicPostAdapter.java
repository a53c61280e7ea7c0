/*
 * Renders the posts of one forum thread. For each map in the list it inflates a new row and fills
 * in the author, the date and the post body as HTML. Unlike the topic list, the body is focusable,
 * clickable and selectable, so the reader can select and copy its text.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class ForumTopicPostAdapter extends SimpleAdapter {
    private final List<HashMap<String, String>> aList;
	private final Context context;
	private final int resource;
	private final String[] from;
	private final int[] to;


	public ForumTopicPostAdapter(Context context,List< HashMap< String,String > > aList, int resource, String[] from, int[] to) {
		super(context, aList, resource, from, to);
		this.context = context;
		this.aList = aList;
		this.resource = resource;
		this.from = from;
		this.to = to;
	}
	
    @Override
    public View getView(int position, View inView, ViewGroup parent) {
    	
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.listview_forum_topic, parent, false);

     	TextView author=(TextView) v.findViewById(R.id.authorForumTopics);
     	author.setText(aList.get(position).get("postAuthor"));
         
     	TextView data=(TextView) v.findViewById(R.id.dataForumTopics);
     	// A date ending in " 00:00:00" loses that suffix; any other time is shown in full.
     	data.setText(aList.get(position).get("postData").replace(" 00:00:00", ""));
     	
     	HtmlTextView desc=(HtmlTextView) v.findViewById(R.id.descForumTopic);
        desc.setHtml(aList.get(position).get("post"));
        desc.setFocusable(true);
        desc.setClickable(true);
        desc.setTextIsSelectable(true);
        desc.setLongClickable(true);

    	return v;
    }
}
