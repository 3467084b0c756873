/*
 * Shows moments as screen-sized items in a vertical list, each with a thumbnail, and plays each
 * moment's video in place through one VideoView that moves into whichever item is playing.
 * playMoment stops the current video, attaches the view to the item's overlay container and starts
 * it. When a video completes, playback moves to the next moment if it is at least half on screen,
 * and otherwise to the first moment that is. Visibility checks and playback both use the
 * GridLayoutManager from createLayoutManager, so it must be attached to the RecyclerView first.
 * pause, resume, onLayoutUpdated and setMoments keep playback in step with the host screen and
 * scrolling, and after three playback errors no new video starts.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.Log;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MomentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Once errorCount reaches this, playMoment only stops the current video and starts no other
     * one.
     */
    protected static final int MAX_ERRORS = 3;

    protected Context context;
    protected List<VideoEditorMoments.Moment> moments;
    protected Point screenSize;
    protected Handler handler;
    protected VideoView videoView;
    protected RecyclerView.SmoothScroller scroller;
    protected GridLayoutManager layoutManager;
    protected MomentClickListener listener;
    /**
     * Counts errors reported by the player over the adapter's lifetime; nothing in the adapter
     * resets it.
     */
    protected int errorCount;

    /**
     * Adapter position of the moment in videoView, or -1 when nothing is playing.
     */
    protected int playingIndex = -1;
    /**
     * Reused buffer for isMomentVisible, so the checks made while scrolling don't allocate.
     */
    protected Rect visibleRect = new Rect();
    /**
     * Starts true, so nothing plays until resume is called; setMoments restarts playback only
     * while this is false.
     */
    protected boolean paused = true;

    public MomentsAdapter(Context context, List<VideoEditorMoments.Moment> moments, Point screenSize) {
        this.context = context;
        this.moments = moments;
        this.screenSize = screenSize;
        this.handler = new Handler();
        this.scroller = new CenterSmoothScroller(context);
    }

    public void setMoments(List<VideoEditorMoments.Moment> moments) {
        // Stopping first makes sure the old video, whose index refers to the old list, is gone
        // before the list is swapped.
        playMoment(null);
        this.moments = moments;
        if(!paused)
            playFirstVisible();
    }

    public void playMoment(VideoEditorMoments.Moment moment) {
        // Teardown runs on every call, including null or an unknown moment, so playMoment(null) is
        // the way to stop playback.
        if (videoView != null) {
            videoView.setAlpha(0.0f);
            videoView.stopPlayback();
            videoView.setVideoURI(null);
            ViewGroup parent = (ViewGroup)videoView.getParent();
            // Detaching lets the same VideoView be added to another item's container below.
            if(parent != null) parent.removeView(videoView);
            playingIndex = -1;
        }

        if(errorCount >= MAX_ERRORS) return;

        int index = moment != null ? moments.indexOf(moment) : -1;
        if(index < 0) return;

        // Only an item the layout manager currently has laid out can host the video; a moment
        // without a view is skipped silently.
        View view = layoutManager.findViewByPosition(index);
        if(view == null) return;

        if(videoView == null) {
            videoView = new VideoView(context);
        }

        ViewGroup overlayContainer = view.findViewById(AppResources.IdResources.moment_video_container);
        // Kept transparent so whatever lies under it in the item stays visible until the first
        // frame renders.
        videoView.setAlpha(0.0f);
        // The video fills the item's overlay container.
        overlayContainer.addView(videoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        videoView.setVideoPath(moment.videoPath);
        videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // The view is shown 50 ms after the player reports its first rendered frame.
                if(what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoView.setAlpha(1.0f);
                        }
                    }, 50);
                }
                return true;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Chains playback: when index 3 finishes, index 4 plays if at least half the
                // screen shows it; otherwise the scan from the first visible item picks the
                // moment.
                if (isMomentVisible(playingIndex + 1)) {
                    playMomentAt(playingIndex + 1);
                }
                else {
                    playFirstVisible();
                }
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w("MomentsAdapter", "moments video error, what=" + what + ", extra=" + extra);
                videoView.setAlpha(0.0f);
                errorCount++;

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener and the chain does not advance.
                return true;
            }
        });
        videoView.start();
        playingIndex = index;
    }

    // clears the holder and stops the video if it was shown inside it
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (holder instanceof MomentViewHolder) {
            MomentViewHolder momentHolder = (MomentViewHolder)holder;

            // Clears the old image and click target, so a reused holder never shows or reports the
            // previous moment.
            momentHolder.thumbnail.setImageBitmap(null);
            momentHolder.itemView.setOnClickListener(null);

            // The container only holds a child when the shared VideoView is in it, so recycling
            // the playing item stops playback.
            if(momentHolder.overlayContainer.getChildCount() > 0) {
                playMoment(null);
            }
        }

        super.onViewRecycled(holder);
    }

    public VideoEditorMoments.Moment getCurrentMoment() {
        if(playingIndex >= 0 && playingIndex < getItemCount()) {
            return moments.get(playingIndex);
        }
        else {
            return null;
        }
    }

    protected boolean isMomentVisible(int index) {
        if(index < 0 || index >= getItemCount()) {
            return false;
        }

        // Positions without a laid-out view count as not visible.
        View view = layoutManager.findViewByPosition(index);
        if(view == null) return false;

        if(!view.getGlobalVisibleRect(visibleRect)) {
            return false;
        }

        // Visible area as a fraction of the whole screen: on a 1080x1920 screen a 1080x1000
        // visible part gives about 0.52 and counts, while 1080x900 gives about 0.47 and does not.
        float visibility = 1.0f * visibleRect.width() * visibleRect.height() / (screenSize.x * screenSize.y);
        return visibility >= 0.5f;
    }

    protected void playMomentAt(int index) {
        // Out-of-range indices map to null, which makes playMoment only stop playback.
        VideoEditorMoments.Moment moment = (index >= 0 && index < getItemCount()) ? moments.get(index) : null;
        playMoment(moment);
    }

    public void pause() {
        paused = true;
        if (videoView != null) {
            // paused, not stopped: a stopped VideoView does not start again in resume()
            videoView.pause();
        }
    }

    // plays the first moment, starting from the first visible position, that is visible enough
    protected void playFirstVisible() {
        // This may be -1 when no items are laid out; that index fails the visibility test and the
        // loop moves on. If no item passes, index ends at getItemCount() and playback just stops.
        int index = layoutManager.findFirstVisibleItemPosition();
        while(index < getItemCount() && !isMomentVisible(index)) {
            index++;
        }
        playMomentAt(index);
    }

    /**
     * The scroll deltas are not used; playback only moves when the playing item drops below half
     * the screen.
     */
    public void onLayoutUpdated(int scrolledX, int scrolledY) {
        if(!isMomentVisible(playingIndex)) {
            playFirstVisible();
        }
    }

    public void resume() {
        paused = false;
        // With no VideoView yet, resume only clears the flag, and playback first starts through
        // setMoments or onLayoutUpdated.
        if (videoView != null) {
            // A paused video continues only if its item is still mostly on screen; otherwise a
            // different moment starts.
            if(isMomentVisible(playingIndex)) {
                videoView.start();
            }
            else {
                playFirstVisible();
            }
        }
    }

    public void setListener(MomentClickListener listener) {
        this.listener = listener;
    }

    public void release() {
        // Stops the player and drops its source but keeps the VideoView, so a later playMoment
        // reuses it.
        if(videoView != null) {
            videoView.stopPlayback();
            videoView.setVideoURI(null);
        }
    }

    public GridLayoutManager createLayoutManager(Context context) {
        // One column, so the grid lays items out as a vertical list; the adapter keeps this
        // instance for its position lookups.
        layoutManager = new GridLayoutManager(context, 1);
        return layoutManager;
    }

    public void scrollToMoment(VideoEditorMoments.Moment moment) {
        int index = moment != null ? moments.indexOf(moment) : -1;
        if(index < 0) return;

        // The single CenterSmoothScroller is reused, so each call retargets it before starting it
        // again.
        scroller.setTargetPosition(index);
        layoutManager.startSmoothScroll(scroller);
    }

    protected void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    @Override
    public int getItemCount() {
        return moments.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(AppResources.LayoutResources.moment_item, parent, false);
        return new MomentViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final MomentViewHolder momentHolder = (MomentViewHolder)holder;
        final VideoEditorMoments.Moment moment = moments.get(position);

        // Each item is exactly one screen in size, with top and bottom margins of 8% of the screen
        // height, for example 153 px each on a 1920 px tall screen.
        setViewSize(momentHolder.itemView, screenSize.x, screenSize.y);
        // The cast holds because RecyclerView item layout params extend MarginLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)momentHolder.itemView.getLayoutParams();
        params.topMargin = (int)(screenSize.y * 0.08f);
        params.bottomMargin = params.topMargin;
        momentHolder.itemView.setLayoutParams(params);

        Picasso.get().load(moment.thumbnailPath).into(momentHolder.thumbnail);

        // The listener captures the moment from this bind; onViewRecycled clears it again.
        momentHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onMomentClick(moment);
            }
        });
    }

    /**
     * Caches one item's thumbnail ImageView and the overlay container that hosts the shared
     * VideoView.
     */
    protected static class MomentViewHolder extends RecyclerView.ViewHolder {
        protected final ViewGroup overlayContainer;
        protected final ImageView thumbnail;

        public MomentViewHolder(View itemView) {
            super(itemView);
            overlayContainer = itemView.findViewById(AppResources.IdResources.moment_video_container);
            thumbnail = itemView.findViewById(AppResources.IdResources.moment_thumbnail);
        }
    }

    /**
     * Smooth scroller that ends with the target item centered in the RecyclerView, not just
     * scrolled into view.
     */
    public class CenterSmoothScroller extends LinearSmoothScroller {
        public CenterSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            // Distance from the view's center to the box's center, with snapPreference ignored: a
            // box of 0..1000 and a view of 1200..1800 give 500 - 1500 = -1000, the scroll that
            // centers the view.
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
        }
    }

    /**
     * Receives the moment whose item was tapped.
     */
    public interface MomentClickListener {
        void onMomentClick(VideoEditorMoments.Moment moment);
    }
}
