package com.ds.travelgamelite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.ds.travelgamelibrary.Utils;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {
	
	//define the default magic number for the duration of the splash screen
	private static final int SPLASH_TIMEOUT = 2700;
	
	//time the splash so we move on to the game once it runs out
	private Timer failsafeTimer;
	//whether or not the user turned off the music
	private boolean isMute;
	//music player
	private MediaPlayer splashPlayer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);
		
		//store the splash screen as a final so we can reference its obs later
		final ImageView splashView = (ImageView) findViewById(R.id.disco_splash_view);
		
		//check if we're in landscape or portrait mode so we don't get run off the screen
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			//load the splash screen at a reduced size
			//(the scaleBitmap method is in travel_game_library)
			splashView.setImageBitmap(Utils.scaleBitmap(this, R.drawable.disco_splash, 1000));
		else
			splashView.setImageBitmap(Utils.scaleBitmap(this, R.drawable.disco_splash_land, 1000));
		
		//check if the user turned off the music
		isMute = Utils.loadMute(getApplicationContext());
		splashPlayer = MediaPlayer.create(this, R.raw.disco_splash);
				
		//draw the splash screen first
		ViewTreeObserver vto = splashView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @SuppressLint("NewApi")
			@Override
            public void onGlobalLayout() {
                // Unregister on the first layout pass so the music starts only once, since global
                // layout events keep firing afterwards.
                ViewTreeObserver obs = splashView.getViewTreeObserver();
                // removeOnGlobalLayoutListener exists only from Jelly Bean on; older versions need
                // the older-named method, so the NewApi lint warning above is suppressed.
                if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                	obs.removeOnGlobalLayoutListener(this);
                else
                	obs.removeGlobalOnLayoutListener(this);
                
                //then play the splash screen's music
                if(!isMute){
                	splashPlayer.start();
                }
            }
        });
          
          //timer that moves on to the game once the splash is over
          failsafeTimer = new Timer();
          // Fires once, 2700 ms after onCreate, whether or not the music has finished. run()
          // executes on the Timer's own thread, not the UI thread.
          failsafeTimer.schedule(new TimerTask() {
        	  @Override
        		public void run(){
        		  loadGame();
        	  }}, SPLASH_TIMEOUT);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Back, a rotation or the move to the game ends the splash's timer and its music
		failsafeTimer.cancel();
		if(splashPlayer != null)
			splashPlayer.release();
	}
	
	/**
	 * Cancelling lets the Timer's thread end once its single task has run.
	 */
	private void loadGame(){
	  //actually load the game
	  if(failsafeTimer != null)
		  failsafeTimer.cancel();
	  Intent i = new Intent(this, TravelGame.class);
	  startActivity(i);
	  // Finishing removes the splash from the back stack, so Back from the game does not return
	  // here.
	  finish();
	}
}
