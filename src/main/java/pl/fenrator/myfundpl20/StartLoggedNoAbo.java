/*
 * Start screen built from the start_logged_no_abo layout. Its shortcuts row holds five icon
 * buttons built in code that open Start's menu, DNA, analyses, forum and pulse screens; it has no
 * cockpit shortcut. A btnWykupAbo button opens Start.showWykupAbonament. The host activity is cast
 * to Start and kept in a field so onClick can use it. The fragment refreshes the options menu and
 * joins the activity's fragment list.
 */
package pl.fenrator.myfundpl20;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class StartLoggedNoAbo extends Fragment implements View.OnClickListener {

	/**
	 * Set in onCreateView before any listener is attached, so onClick finds it filled.
	 */
	Start activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.start_logged_no_abo, container, false);
		activity = (Start) getActivity();
		
		Button btnWykupAbo = (Button) view.findViewById(R.id.btnWykupAbo);
		btnWykupAbo.setOnClickListener(this);
		
		getFragmentManager();
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.shortcuts);
		
		ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
	    params.setMargins(0, 0, 0, 0);
	    // 42 dp in pixels, rounded to nearest: density 3.0 gives 126.5, cast to 126; one params
	    // object is shared by every button.
	    params.width = (int) (42 * getResources().getDisplayMetrics().density + 0.5f);
	    params.height = params.width;
	 	        
		ImageButton button1 = new ImageButton(activity);
		button1.setImageResource(R.drawable.ic_action_menu);
		button1.setLayoutParams(params);
		button1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((Start) getActivity()).openMenu();
			}
		});
		ll.addView(button1);			
		
		// button6 is added second, right after the menu button, so on-screen order follows code
		// order, not the numbering.
		ImageButton button6 = new ImageButton(activity);
		button6.setImageResource(R.drawable.ic_action_dna);
		button6.setLayoutParams(params);
		button6.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((Start) getActivity()).showDNARynkow();
			}
		});
		ll.addView(button6);

		ImageButton button2 = new ImageButton(activity);
		button2.setImageResource(R.drawable.ic_action_analizy);
		button2.setLayoutParams(params);
		button2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((Start) getActivity()).showAnalizy();
			}
		});
		ll.addView(button2);

		ImageButton button3 = new ImageButton(activity);
		button3.setImageResource(R.drawable.ic_action_forum);
		button3.setLayoutParams(params);
		button3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((Start) getActivity()).showForum();
			}
		});
		ll.addView(button3);
		
		ImageButton button4 = new ImageButton(activity);
		button4.setImageResource(R.drawable.ic_action_puls);
		button4.setLayoutParams(params);
		button4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((Start) getActivity()).showPulsRynku();
			}
		});
		ll.addView(button4);

		activity.invalidateOptionsMenu();
		activity.fragList.add(this);
		
	    return view;
	}

	@Override
	public void onClick(View v) {
		
		// Only btnWykupAbo is routed here; other ids fall through the switch without effect.
		switch (v.getId())
		{
			case R.id.btnWykupAbo:
				/** Wykup abonament */
				activity.showWykupAbonament();
				
				break;
		}
	}

}
