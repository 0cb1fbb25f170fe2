/*
 * Plays raw-resource videos on a SurfaceView, using one MediaPlayer at a time. Surface callbacks
 * set surfaceReady, and playRawResource refuses to load anything until the surface exists. Each
 * call discards any previous player, builds a new one bound to the holder, and prepares it
 * synchronously. Playback starts from the video-size-changed callback rather than from prepare,
 * and prepared, completion and error events are passed on to listeners when they are set.
 */
package com.fendavio.colorbookiap;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileNotFoundException;
import java.io.IOException;

public class VideoPlayer implements SurfaceHolder.Callback
{
	private Application application = null;
	private MediaPlayer mediaPlayer = null;
	private SurfaceView surfaceView = null;
	private SurfaceHolder surfaceHolder = null;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; it gates playRawResource.
	 */
	private boolean surfaceReady = false;
	
	public VideoPlayer(Application application, SurfaceView surfaceView)
	{
		this.application = application;
		this.surfaceView = surfaceView;
		
        this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	private void preparePlayer()
	{
		// A second call replaces the running player, so the old one is stopped and freed first.
		if (this.mediaPlayer != null)
        	this.release();
		
		this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setDisplay(this.surfaceHolder);
        
        this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
			@Override
			public void onPrepared(MediaPlayer mp) {
				
				if (preparedListener != null)
					preparedListener.onPrepared(mp);
			}
        });
        this.mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				
				if (bufferingListener != null)
					bufferingListener.onBufferingUpdate(mp, percent);
			}
        });
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				
				if (completionListener != null)
					completionListener.onCompletion(mp);
			}
        });
        // Starting here means playback begins once the decoder reports the video size after
        // prepare. It also starts again on every later size change.
        this.mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
        {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				mediaPlayer.start();
			}
        });
        this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				
				if (errorListener != null)
					errorListener.onError(mp, what, extra);

				// Returning false makes MediaPlayer go on to call the completion listener after an
				// error.
				return false;
			}
        });
	}
	
	/**
	 * Returns false when the surface is not ready or when loading throws an IOException. A
	 * FileNotFoundException is caught on its own, and in that case the method still returns true.
	 */
	public boolean playRawResource(int resId)
	{
		if (!surfaceReady)
			return false;
		
		this.preparePlayer();
		
        try 
        {
            AssetFileDescriptor afd = application.getResources().openRawResourceFd(resId);
            this.mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // MediaPlayer allows the descriptor to be closed as soon as setDataSource returns.
            afd.close();
            this.mediaPlayer.prepare();
        } 
        catch (FileNotFoundException e) {}
        catch (IOException e) {
        
        	e.printStackTrace();
        	return false;
        }
        
        return true;
	}
	
	/**
	 * Does nothing when no player exists. Afterwards mediaPlayer stays null until the next
	 * playRawResource.
	 */
	public void release()
	{
		if (this.mediaPlayer != null)
        {
        	this.mediaPlayer.stop();
        	this.mediaPlayer.release();
        	this.mediaPlayer = null;
        }
	}
	
	private MediaPlayer.OnCompletionListener completionListener = null;
	public void setCompletionListener(MediaPlayer.OnCompletionListener listener)
	{
		this.completionListener = listener;
	}
	
	private MediaPlayer.OnBufferingUpdateListener bufferingListener = null;
	private MediaPlayer.OnPreparedListener preparedListener = null;
	private MediaPlayer.OnErrorListener errorListener = null;
	public void setErrorListener(MediaPlayer.OnErrorListener listener)  {
		this.errorListener = listener;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		this.surfaceReady = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) 
	{
		// Until the surface is recreated, playRawResource returns false. The current player itself
		// is not released here.
		this.surfaceReady = false;
	}
}
