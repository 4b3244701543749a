package com.GaltaRen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	@Test
	public void explore() throws Exception {
		Podcast8185 list = Host.start(Podcast8185.class).get();
		ListView lv = list.getListView();
		System.out.println("count " + lv.getCount() + " children " + lv.getChildCount());
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		Podcast8185_Episode ep = (Podcast8185_Episode) Host.openStarted(list);
		for (int id : new int[] {R.id.title_text, R.id.track_text, R.id.date_text, R.id.description_text, R.id.status_text, R.id.time_current, R.id.time_total}) {
			TextView t = (TextView) ep.findViewById(id);
			System.out.println(ep.getResources().getResourceEntryName(id) + ": " + t.getText() + " vis " + t.getVisibility());
		}
		System.out.println("svc " + ep.audioService + " cache " + ep.audioCache + " mode " + ep.playMode);
		Host.addMedia("http://www.example.com/podcast/episode2.mp3", 90000);
		ep.findViewById(R.id.play).performClick();
		Host.settle();
		System.out.println("state " + ep.audioService.getPlaybackState() + " status " + ((TextView) ep.findViewById(R.id.status_text)).getText()
				+ " play " + ep.findViewById(R.id.play).getVisibility() + " pause " + ep.findViewById(R.id.pause).getVisibility()
				+ " max " + ((SeekBar) ep.findViewById(R.id.seekbar)).getMax() + " total " + ((TextView) ep.findViewById(R.id.time_total)).getText());
	}
}
