/*
 * Shows one preview video from an asset descriptor on a SurfaceView, with an overlay image
 * covering it while idle. Each surfaceCreated builds and prepares a player and starts it at once;
 * surfaceDestroyed frees it; ready tracks whether a prepared player exists. Tapping the overlay
 * restarts playback and pauses a second, shared player so the two never play together. Completion
 * brings the overlay back for the next tap.
 */
package com.fendavio.colorbookiap;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import java.io.IOException;

public class VideoPreviewPlayer implements SurfaceHolder.Callback {
	SurfaceView surfaceView;
	SurfaceHolder surfaceHolder;
	MediaPlayer mediaPlayer;
	ImageView overlayView;
	AssetFileDescriptor videoDescriptor;
	MediaPlayer otherPlayer;
	/**
	 * True only between a successful prepare in surfaceCreated and the next surfaceDestroyed.
	 */
	boolean ready = false;
	
	public VideoPreviewPlayer(Application application, SurfaceView surfaceView, ImageView overlayImageView,
			AssetFileDescriptor videoDescriptor, MediaPlayer otherPlayer) {
		this.surfaceView = surfaceView;
		this.surfaceHolder = this.surfaceView.getHolder();
        this.surfaceHolder.addCallback(this);
        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        this.overlayView = overlayImageView;
        this.otherPlayer = otherPlayer;

        // otherPlayer is dereferenced on every tap, so it must not be null.
        overlayView.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    startPlayback();
                }
                // pause the other player so that only one plays at a time
                if (VideoPreviewPlayer.this.otherPlayer.isPlaying()) {
                    VideoPreviewPlayer.this.otherPlayer.pause();
                }
            }
        });
        
		this.videoDescriptor = videoDescriptor;
	}
	
	public void startPlayback() {
		// Without a prepared player nothing happens, and the overlay stays visible.
		if (ready) {
			mediaPlayer.start();
			overlayView.setVisibility(View.GONE);			
		}
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();			
		}
		
        try {
        	mediaPlayer.setDisplay(holder);
            // The same descriptor is reused each time the surface is recreated, and it is not
            // closed here.
            mediaPlayer.setDataSource(videoDescriptor.getFileDescriptor(), videoDescriptor.getStartOffset(), videoDescriptor.getLength());
            mediaPlayer.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            // On any setup failure ready stays false, so taps on the overlay do nothing.
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
		} catch (IOException e) {
            e.printStackTrace();
            return;
		}
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
            	// Calling start after completion plays from the beginning, so tapping the overlay
            	// works as a replay.
            	overlayView.setVisibility(View.VISIBLE);
            }
        });
        ready = true;
        startPlayback();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();				
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
		ready = false;
	}

}
