/*
 * Shows a list of ad cards in a RecyclerView, each either a looping video card or an image card
 * with a title, description and action button. Binding a card first checks whether its media file
 * is already local. If it is, an image is loaded, or a video frame is shown as a poster and
 * playback starts or pauses. If it is not, a download runs and its callback finishes the bind, but
 * only while the holder is still bound to the same card. Blocking work such as frame extraction
 * and MediaPlayer preparation runs through AsyncRunner, and view updates are routed back to the
 * main looper. A released flag, set by release(), turns pending and later scheduled tasks into
 * no-ops; release() also frees each video holder's MediaPlayer and clears the shared frame cache
 * and the image loader.
 */
package com.ixtafen.ad.card.list;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import com.ixtafen.ad.card.PerfTrace;
import com.ixtafen.ad.card.R;
import com.ixtafen.ad.card.model.CardData;
import com.ixtafen.ad.card.model.CardOptions;
import com.ixtafen.ad.core.FileDownloader;
import com.ixtafen.ad.core.ImageLoader;
import com.ixtafen.lib.core.support.AsyncRunner;
import com.ixtafen.lib.log.IxtafenLog;

import java.io.FileDescriptor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * RV的适配器类
 */
public class CardAdapter extends RecyclerView.Adapter<CardAdapter.BaseViewHolder> {
    /**
     * Static, so one cache is shared by every adapter instance, and release() on any one of them
     * clears the cached frames of all. Entries are keyed by video file path.
     */
    private static final Map<String, Bitmap> bitmapCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Every video holder ever created is kept here so release() can free its MediaPlayer; entries
     * are only removed by release(), not when a holder is recycled.
     */
    private final Set<VideoViewHolder> videoHolders = new HashSet<>();
    private final ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Bound to the main looper so runOnMainThread can post view updates from background or
     * download threads.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One downloader per adapter; release() stops it.
     */
    private final FileDownloader downloader = new FileDownloader();
    /**
     * Kept by reference, not copied, so item count, view types and click lookups all read the
     * caller's current list.
     */
    private final List<CardData> cards;
    private final CardOptions options;
    private OnItemClickListener listener;
    /**
     * Set once by release() and never reset; runInBackground, runOnMainThread, loadImage and
     * loadVideoFrame check it before scheduling, and the wrappers check it again when the task
     * runs.
     */
    private boolean released = false;

    /**
     * 初始化RV适配器
     *
     * @param cards   卡片数据列表，提供RV中每一条数据
     * @param options 卡片配置
     */
    public CardAdapter(List<CardData> cards, CardOptions options) {
        this.cards = cards;
        this.options = options;
    }

    /**
     * 释放资源，停止下载并清理图片缓存
     */
    public void release() {
        // The flag is raised first so tasks already queued on AsyncRunner or the main handler skip
        // their work instead of touching players that are about to be released.
        released = true;
        downloader.stop();
        for (VideoViewHolder videoHolder : videoHolders) {
            // A holder whose surface later becomes available recreates its player through
            // initPlayer.
            videoHolder.releasePlayer();
        }
        videoHolders.clear();

        // 清理图片缓存
        bitmapCache.clear();
        // bitmapCache entries are only dropped from the map here, not recycled.
        imageLoader.clear();
    }

    /**
     * 回收 ViewHolder
     */
    @Override
    public void onViewRecycled(@NonNull BaseViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof VideoViewHolder) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            // Clearing the URL makes the next autoplay bind of this holder start playback from
            // scratch instead of resuming, and clearing boundCard makes any download still in
            // flight for the old card return early.
            videoViewHolder.setUrl(null);
            videoViewHolder.boundCard = null;
            // isPlaying and pause can throw on a player in an invalid state or after release() set
            // it to null; such errors are printed and ignored.
            try {
                if (videoViewHolder.player.isPlaying()) {
                    videoViewHolder.player.pause();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置点击监听
     *
     * @param listener 回调对象
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    /**
     * 创建新ViewHolder（一个ViewHolder对应一个列表项）
     *
     * @param parent   视图组
     * @param viewType 类型
     */
    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View type 0 gets a video holder, which is registered for release(); every other type
        // gets an image holder.
        if (viewType == 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nac_item_video_layout, parent, false);
            VideoViewHolder videoHolder = new VideoViewHolder(view);
            videoHolders.add(videoHolder);
            return videoHolder;
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nac_item_image_layout, parent, false);
            return new ImageViewHolder(view);
        }
    }

    /**
     * 将数据绑定到指定位置的ViewHolder上
     *
     * @param holder   the ViewHolder to bind data to
     * @param position the position of the item within the dataset
     */
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        CardData card = cards.get(position);
        // Types other than 0 and 1 get a holder but no binding.
        if (card.getType() == 0) {
            bindVideoCard(context, holder, card);
        } else if (card.getType() == 1) {
            bindImageCard(context, holder, card);
        }
    }

    /**
     * 获取指定位置的视图类型
     *
     * @param position the position of the item within the dataset
     */
    @Override
    public int getItemViewType(int position) {
        // The card type doubles as the view type, so it must match the values tested in
        // onCreateViewHolder and onBindViewHolder.
        return cards.get(position).getType();
    }

    /**
     * Keeps the poster visible until the first video frame is drawn, then hides it on the main
     * thread; returning true marks every info event as handled.
     */
    private boolean onInfoHidePoster(
            VideoViewHolder holder, MediaPlayer player, int what, int extra
    ) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            runOnMainThread(() -> holder.thumbnail.setVisibility(View.GONE));
        }
        return true;
    }

    private void configurePlayer(VideoViewHolder holder, MediaPlayer player) {
        // Runs as the prepared callback registered in startPlayback; looping is set again on the
        // prepared player.
        player.setOnInfoListener(
                (mp, what, extra) -> onInfoHidePoster(holder, mp, what, extra));
        player.setLooping(true);
    }

    private void startPlayback(VideoViewHolder holder, CardData.LocalFile adPath) {
        // The listener is set before prepare() so it is in place when preparation finishes.
        holder.player.setOnPreparedListener(
                player -> configurePlayer(holder, player));

        try {
            // No reset() is needed here because retryPlayback hands in a freshly created player;
            // markUsed runs only after start() succeeds.
            holder.player.setDataSource(adPath.fileDescriptor, adPath.offset, adPath.length);
            holder.player.prepare();
            holder.player.start();
            adPath.markUsed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void retryPlayback(
            VideoViewHolder holder, Context context, CardData.LocalFile adPath
    ) {
        // initPlayer is marked for the UI thread because it replaces the TextureView, so this is
        // reached through runOnMainThread, and the blocking prepare is then moved back to a
        // background thread.
        holder.initPlayer(context);
        runInBackground(() -> startPlayback(holder, adPath));
    }

    private void runIfAlive(Runnable task) {
        // Runs the task only if release() has not happened since it was scheduled; used as the
        // wrapper around AsyncRunner tasks.
        if (released) return;
        task.run();
    }

    private void runOnMainIfAlive(Runnable task) {
        // Same check for tasks posted to the main handler, where the delay before running can span
        // a release().
        if (released) return;
        task.run();
    }

    private void showImage(ImageView target, String url) {
        // Made visible again because a bind without a local file hides the view while downloading.
        target.setVisibility(View.VISIBLE);
        target.setScaleType(ImageView.ScaleType.FIT_XY);
        imageLoader.load(target, url);
    }

    /**
     * 加载图片，并在主线程设置到ImageView上
     *
     * @param imagePath 图片路径
     * @param target    目标ImageView
     */
    private void loadImage(String imagePath, ImageView target) {
        // Posting goes through runOnMainThread, so this may be called from a download callback on
        // any thread.
        if (released) return;
        runOnMainThread(() ->
                showImage(target, imagePath));
    }

    /**
     * 同步提取视频某一帧作为封面
     *
     * @param videoPath 视频路径
     * @param fd        文件描述符
     * @param offset    文件描述符偏移量
     * @param length    文件描述符长度
     */
    @Nullable
    public static Bitmap extractVideoFrame(
            String videoPath, FileDescriptor fd, long offset, long length
    ) {
        // Hits return the cached frame for the path; on a miss the frame is read from fd, offset
        // and length rather than from the path, which only serves as the key. Null or recycled
        // frames are not cached, so a later call tries again.
        if (!bitmapCache.containsKey(videoPath)) {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            try {
                mediaMetadataRetriever.setDataSource(fd, offset, length);
                // 获取视频帧作为封面图
                Bitmap bitmap = mediaMetadataRetriever.getFrameAtTime();
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmapCache.put(videoPath, bitmap);
                    return bitmap;
                }
                return null;
            } catch (Exception e) {
                IxtafenLog.logLibError("IxtafenAdCard", "获取视频帧失败", e);
                return null;
            } finally {
                try {
                    // The retriever is released on every path, and an error from release itself is
                    // ignored so it cannot replace the result.
                    mediaMetadataRetriever.release();
                } catch (Exception ignored) {
                }
            }
        }

        return bitmapCache.get(videoPath);
    }

    /**
     * 设置视频帧作为封面
     *
     * @param videoPath 视频路径
     * @param fd        文件描述符
     * @param offset    文件描述符偏移量
     * @param length    文件描述符长度
     * @param target    目标ImageView
     */
    private void setVideoFrame(
            String videoPath, FileDescriptor fd, long offset, long length, ImageView target
    ) {
        // Called on a background thread, since extraction blocks until the frame is decoded.
        Bitmap bitmap = extractVideoFrame(videoPath, fd, offset, length);
        runOnMainThread(() -> {
            // The frame is checked again here in case it was recycled between extraction and
            // this post.
            if (bitmap != null && !bitmap.isRecycled()) {
                target.setScaleType(ImageView.ScaleType.FIT_XY);
                target.setImageBitmap(bitmap);
            }
        });
    }

    /**
     * 异步提取视频某一帧作为封面
     *
     * @param videoPath 视频路径
     * @param fd        文件描述符
     * @param offset    文件描述符偏移量
     * @param length    文件描述符长度
     * @param target    目标ImageView
     */
    private void loadVideoFrame(
            String videoPath, FileDescriptor fd, long offset, long length, ImageView target
    ) {
        if (released) return;
        // Visibility is set at once on the calling thread; the image arrives later after
        // background extraction.
        target.setVisibility(View.VISIBLE);
        runInBackground(() -> setVideoFrame(videoPath, fd, offset, length, target));
    }

    /**
     * 在线程里执行runnable参数函数
     *
     * @param task runnable参数对象，封装要执行的函数
     */
    private void runInBackground(Runnable task) {
        if (released) return;
        // The task is wrapped in runIfAlive so a release() between scheduling and running skips
        // it.
        AsyncRunner.run(() -> runIfAlive(task));
    }

    /**
     * 在UI线程执行runnable参数函数
     *
     * @param task runnable参数对象，封装要执行的函数
     */
    private void runOnMainThread(Runnable task) {
        if (released) return;
        // On the main looper the task runs inline at once; otherwise it is posted and runs only if
        // the adapter is still alive by then.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> runOnMainIfAlive(task));
        } else {
            task.run();
        }
    }

    /**
     * 播放视频
     *
     * @param holder  视频卡片
     * @param adPath  视频路径
     * @param context 上下文
     */
    private void playVideo(VideoViewHolder holder, CardData.LocalFile adPath, Context context) {
        PerfTrace.begin("playVideo");
        try {
            // Unlike startPlayback, the player here may already hold an earlier video, so reset()
            // returns it to the idle state that setDataSource requires.
            holder.player.setOnPreparedListener(player ->
                    configurePreparedPlayer(holder, player));
            holder.player.reset();
            holder.player.setDataSource(adPath.fileDescriptor, adPath.offset, adPath.length);
            holder.player.prepare();
            holder.player.start();
            adPath.markUsed();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in setup, prepare or start triggers one retry with a brand-new player
            // and TextureView built on the main thread; a failure of that retry is only printed.
            runOnMainThread(() -> retryPlayback(holder, context, adPath));
        }
        // Reached on both the success and failure paths because the catch does not rethrow.
        PerfTrace.end("playVideo");
    }

    /**
     * 播放器准备完成后设置循环播放及首帧回调
     */
    private void configurePreparedPlayer(VideoViewHolder holder, MediaPlayer player) {
        // Same behaviour as configurePlayer: the poster is hidden on the first rendered frame and
        // looping is set, applied once the reused player is prepared.
        player.setOnInfoListener(
                (mp, what, extra) ->
                        onPrepareInfoHidePoster(holder, mp, what, extra)
        );
        player.setLooping(true);
    }

    private boolean onPrepareInfoHidePoster(
            VideoViewHolder holder, MediaPlayer player, int what, int extra
    ) {
        // MEDIA_INFO_VIDEO_RENDERING_START marks the first rendered frame; other info codes leave
        // the poster as it is.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            runOnMainThread(() -> holder.thumbnail.setVisibility(View.GONE));
        }
        return true;
    }

    /**
     * 异步播放视频
     *
     * @param context    上下文
     * @param holder     视频卡片
     * @param adPath     视频路径
     */
    private void playVideoInBackground(
            Context context, VideoViewHolder holder, CardData.LocalFile adPath
    ) {
        // prepare() and start() block, so playVideo runs off the main thread.
        runInBackground(() -> playVideo(holder, adPath, context));
    }

    /**
     * 设置视频卡片布局参数和素材
     *
     * @param context  the context
     * @param baseItem the base item
     * @param card     the card
     */
    private void bindVideoCard(
            Context context, BaseViewHolder baseItem, CardData card
    ) {
        VideoViewHolder holder = (VideoViewHolder) baseItem;
        // Recorded before anything is scheduled so the download callback below can tell whether
        // this holder was rebound in the meantime.
        holder.boundCard = card;
        // Holders are reused, so a loading bar left over from an earlier download is cleared.
        holder.loadingBar.setVisibility(View.GONE);
        String goText = card.buttonText;
        // Long button text is shrunk: a 13-character label gets 14sp, while a 12-character one
        // gets back the size read from the layout, which is stored in pixels and so restored with
        // COMPLEX_UNIT_PX.
        if (goText != null && goText.length() > 12) {
            holder.goButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            holder.goButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.goTextSize);
        }
        holder.title.setText(card.getTitle());
        holder.content.setText(card.getContent());
        holder.goButton.setText(goText);
        holder.textureContainer.setVisibility(View.VISIBLE);

        CardData.LocalFile local = card.getLocalFile();
        if (local != null) {
            // With a local file, the poster is a frame taken from the same file descriptor that
            // playback will use.
            loadVideoFrame(local.filePath, local.fileDescriptor, local.offset, local.length, holder.thumbnail);
        } else {
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setImageResource(R.drawable.nac_ic_no_img);
        }
        if (local == null) {
            // The placeholder stays invisible while the loading bar shows, and becomes visible on
            // failure or when an image is loaded into it.
            holder.thumbnail.setVisibility(View.INVISIBLE);
            holder.thumbnail.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.thumbnail.setImageResource(R.drawable.nac_ic_no_img);
            holder.loadingBar.setVisibility(View.VISIBLE);
            downloader.download(card.videoUrl, new FileDownloader.Callback() {
                @Override
                public void onResult(
                        @NonNull FileDownloader.Request request,
                        @NonNull FileDownloader.Result status
                ) {
                    // A holder bound to another card in the meantime is left alone.
                    if (holder.boundCard != card) return;
                    // 2：下载完成；-1：下载失败，改用本地素材
                    if (status.code == 2) {
                        // The callback may run off the main thread, so view changes go through
                        // runOnMainThread.
                        runOnMainThread(() ->
                                holder.loadingBar.setVisibility(View.GONE));
                        // The card's local file is read again here, since local was null when the
                        // download started.
                        CardData.LocalFile path = card.getLocalFile();
                        // Both branches tag the card as online; the non-autoplay branch shows the
                        // file through the image loader instead of playing it.
                        if (card.autoPlay) {
                            card.source = "vid_online";
                            playVideoInBackground(context, holder, path);
                        } else {
                            card.source = "vid_online";
                            loadImage(path.filePath, holder.thumbnail);
                            path.markUsed();
                        }
                    } else if (status.code == -1) {
                        runOnMainThread(() -> {
                            holder.thumbnail.setVisibility(View.VISIBLE);
                            holder.loadingBar.setVisibility(View.GONE);
                        });
                        // On failure, a local file the card may still supply is used and tagged as
                        // local; without one, only the now visible placeholder remains.
                        CardData.LocalFile path = card.getLocalFile();
                        if (path != null) {
                            card.source = "vid_local";
                            if (card.autoPlay) {
                                playVideoInBackground(context, holder, path);
                            } else {
                                loadImage(path.filePath, holder.thumbnail);
                                path.markUsed();
                            }
                        }
                    }
                }
            });
        } else {
            // The file is already local, so playback is started, resumed or paused right away.
            updatePlayback(context, holder, card, local);
        }
    }

    /**
     * 根据视频卡片对象判断是播放/暂停播放
     *
     * @param context the context
     * @param holder  the view holder
     * @param card    the card
     * @param path    video path
     */
    private void updatePlayback(
            Context context, VideoViewHolder holder, CardData card, CardData.LocalFile path
    ) {
        if (card.autoPlay) {
            // A matching URL means this holder already has this video loaded and was not recycled
            // in between, so the poster is hidden and start() resumes the same player; a null card
            // URL never matches, so such cards always take the full playback path.
            if (holder.url != null && holder.url.equals(card.url)) {
                holder.thumbnail.setVisibility(View.GONE);
                runInBackground(() -> {
                    try {
                        holder.player.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            } else {
                // The URL is recorded before the asynchronous start so that a rebind of the same
                // card resumes instead of reloading.
                holder.setUrl(card.url);
                playVideoInBackground(context, holder, path);
            }
        } else {
            try {
                // Non-autoplay cards only pause a player that is playing; the poster made visible
                // by loadVideoFrame stays shown.
                runInBackground(() -> {
                    if (holder.player.isPlaying())
                        holder.player.pause();
                });
            } catch (Exception e) {
                holder.thumbnail.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 设置图片卡片布局参数和素材
     *
     * @param context  the context
     * @param baseItem the base item
     * @param card     the card
     */
    private void bindImageCard(Context context, BaseViewHolder baseItem, CardData card) {
        ImageViewHolder holder = (ImageViewHolder) baseItem;
        holder.boundCard = card;
        holder.loadingBar.setVisibility(View.GONE);
        String goText = card.buttonText;
        // Same text sizing rule as for video cards: more than 12 characters gives 14sp, otherwise
        // the layout's pixel size.
        if (goText != null && goText.length() > 12) {
            holder.goButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        } else {
            holder.goButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.goTextSize);
        }
        holder.title.setText(card.getTitle());
        holder.content.setText(card.getContent());
        holder.goButton.setText(goText);
        CardData.LocalFile local = card.getLocalFile();
        // Without a local file the image is downloaded; the placeholder is hidden while the
        // loading bar shows.
        if (local == null) {
            holder.image.setVisibility(View.INVISIBLE);
            holder.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.image.setImageResource(R.drawable.nac_ic_no_img);
            holder.loadingBar.setVisibility(View.VISIBLE);
            downloader.download(card.imageUrl, new FileDownloader.Callback() {
                @Override
                public void onResult(
                        @NonNull FileDownloader.Request request,
                        @NonNull FileDownloader.Result status
                ) {
                    // A holder bound to another card in the meantime is left alone.
                    if (holder.boundCard != card) return;
                    // 2：下载完成；-1：下载失败，改用本地素材
                    if (status.code == 2) {
                        card.source = "img_online";
                        runOnMainThread(() ->
                                holder.loadingBar.setVisibility(View.GONE));
                        // On success the downloaded path from the request is loaded, not the
                        // card's local file.
                        loadImage(request.filePath, holder.image);
                    } else if (status.code == -1) {
                        runOnMainThread(() -> {
                            holder.image.setVisibility(View.VISIBLE);
                            holder.loadingBar.setVisibility(View.GONE);
                        });
                        // On failure, falls back to any local file the card still supplies and
                        // marks it used; otherwise only the placeholder is made visible.
                        CardData.LocalFile path = card.getLocalFile();
                        if (path != null) {
                            card.source = "img_local";
                            loadImage(path.filePath, holder.image);
                            path.markUsed();
                        }
                    }
                }
            });
        } else {
            // loadImage checks released and posts to the main thread if needed.
            loadImage(local.filePath, holder.image);
        }
    }

    /**
     * 设置广告卡片点击监听
     */
    public interface OnItemClickListener {
        /**
         * 点击RV元素的回调函数
         *
         * @param holder   this
         * @param card     卡片数据
         * @param position 点击元素在RV中的index
         */
        void onItemClick(BaseViewHolder holder, CardData card, int position);
    }

    /**
     * 创建一个基类RecyclerView.ViewHolder
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {
        public TextView goButton;
        /**
         * Read from the layout once in the constructor, in pixels, before any bind changes it, so
         * binds can restore it.
         */
        final float goTextSize;
        /**
         * Volatile so the card written here during bind, or cleared on recycle, is seen by the
         * download callbacks that compare against it, on whatever thread they run.
         */
        public volatile CardData boundCard;

        /**
         * 解析并设置视频/图片 卡片布局参数，注册卡片的点击事件
         *
         * @param cardLayout 卡片布局
         */
        public BaseViewHolder(View cardLayout) {
            super(cardLayout);
            goButton = cardLayout.findViewById(R.id.tvGo);
            goTextSize = goButton.getTextSize();
            // The holder is an inner, non-static class, so the click handler reads the adapter's
            // current list and listener.
            goButton.setOnClickListener(this::onGoClick);
        }

        private void onGoClick(View v) {
            // getAdapterPosition returns -1 while the holder is unbound or its position is
            // pending, and the range check also covers a list that has shrunk; clicks in those
            // cases are dropped.
            int adapterPosition = getAdapterPosition();
            if (adapterPosition >= 0 && adapterPosition < cards.size())
                listener.onItemClick(this, cards.get(adapterPosition), adapterPosition);
        }
    }

    /**
     * ImageViewHolder：创建图片卡片
     */
    private class ImageViewHolder extends BaseViewHolder {
        /**
         * 图片
         */
        public ImageView image;

        /**
         * 名称
         */
        public TextView title;

        /**
         * 描述
         */
        public TextView content;

        public FrameLayout textureContainer;
        /**
         * 下载素材时显示的进度条
         */
        public ProgressBar loadingBar;

        /**
         * 初始化ImageViewHolder
         *
         * @param view the view
         */
        public ImageViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.ivImage);
            title = view.findViewById(R.id.tvTitle);
            content = view.findViewById(R.id.tvContent);
            textureContainer = view.findViewById(R.id.textureViewLayout);
            loadingBar = view.findViewById(R.id.progressBar);
        }
    }

    /**
     * VideoViewHolder：创建视频卡片
     */
    private class VideoViewHolder extends BaseViewHolder {
        /**
         * 缩略图
         */
        public ImageView thumbnail;

        /**
         * 视频地址
         */
        public String url = null;
        /**
         * 名称
         */
        public TextView title;
        /**
         * 描述
         */
        public TextView content;
        /**
         * 视频画面容器
         */
        public FrameLayout textureContainer;
        /**
         * 进度条
         */
        public ProgressBar loadingBar;
        /**
         * 播放器对象
         */
        public MediaPlayer player;

        /**
         * 初始化视频卡片
         *
         * @param view the view
         */
        public VideoViewHolder(View view) {
            super(view);
            Context context = view.getContext();
            thumbnail = view.findViewById(R.id.ivImage);
            title = view.findViewById(R.id.tvTitle);
            content = view.findViewById(R.id.tvContent);
            textureContainer = view.findViewById(R.id.textureViewLayout);
            loadingBar = view.findViewById(R.id.progressBar);
            // Every video holder owns a player from construction on, so a bind does not find one
            // missing unless release() has run.
            initPlayer(context);
        }

        private void releasePlayer() {
            try {
                if (player != null) {
                    // stop() is only called while playing, and stop and reset share an inner catch
                    // so a player in a bad state still reaches release().
                    try {
                        if (player.isPlaying()) {
                            player.stop();
                        }
                        player.reset();
                    } catch (Exception ignored) {
                    }
                    player.release();
                    // Set to null so onSurfaceTextureAvailable knows to create a new player.
                    player = null;
                }
            } catch (Exception ignored) {
            }
        }

        @UiThread
        public void initPlayer(Context context) {
            // The old player is freed first so each holder owns at most one MediaPlayer.
            releasePlayer();
            player = new MediaPlayer();
            player.setLooping(true);
            // The error listener returns false, so errors are not marked as handled.
            player.setOnErrorListener((mp, what, extra) -> false);

            // The old TextureView is removed; the new one attaches the new player to its surface
            // only once its SurfaceTexture becomes available.
            textureContainer.removeAllViews();

            TextureView textureView = new TextureView(context);
            textureView.setSurfaceTextureListener(new SurfaceCallback());
            textureContainer.addView(
                    textureView, new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT));
        }

        /**
         * SurfaceCallback:创建画布callback
         */
        private class SurfaceCallback implements TextureView.SurfaceTextureListener {
            /**
             * Kept so the Surface created from the texture can be released when the texture is
             * destroyed.
             */
            private Surface surface;

            /**
             * 指示SurfaceTexture可用性的重写方法
             *
             * @param surfaceTexture 画布
             */
            @Override
            public void onSurfaceTextureAvailable(
                    @NonNull SurfaceTexture surfaceTexture, int width, int height
            ) {
                // The holder's player is read at this moment, so a player made by a later
                // initPlayer call is the one attached; if release() has nulled it, a new player is
                // built first.
                surface = new Surface(surfaceTexture);
                try {
                    if (player == null) {
                        initPlayer(itemView.getContext());
                    }
                    player.setSurface(surface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            /**
             * 指示SurfaceTexture大小发生变化的重写方法
             */
            @Override
            public void onSurfaceTextureSizeChanged(
                    @NonNull SurfaceTexture surfaceTexture, int width, int height
            ) {

            }

            /**
             * 指示SurfaceTexture被摧毁的重写方法
             */
            @Override
            public boolean onSurfaceTextureDestroyed(
                    @NonNull SurfaceTexture surfaceTexture
            ) {
                // Returning true lets TextureView release the SurfaceTexture itself.
                if (surface != null) {
                    // The Surface wrapper created in onSurfaceTextureAvailable is released here.
                    surface.release();
                    surface = null;
                }
                return true;
            }

            /**
             * 指示SurfaceTexture内容更新的重写方法
             */
            @Override
            public void onSurfaceTextureUpdated(
                    @NonNull SurfaceTexture surfaceTexture
            ) {

            }
        }

        /**
         * Set when autoplay starts a new video and cleared on recycle; updatePlayback compares it
         * with the card URL to choose between resuming and reloading.
         */
        public void setUrl(String url) {
            this.url = url;
        }
    }
}
