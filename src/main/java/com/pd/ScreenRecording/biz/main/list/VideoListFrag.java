/*
 * Shows the app's videos in a swipe-to-refresh RecyclerView, with rows bound by the nested
 * RvAdapter and data loaded from VideoListModel. The list reloads on every onResume and on every
 * pull-down. Taps on row icons are routed by view id, which opens the player, converts the video
 * to a GIF behind a progress dialog, or asks before deleting the row and its file. Every Rx
 * subscription goes into one CompositeDisposable, which is cleared in onDestroyView along with any
 * running MediaKit job. The fragment also sizes its layouts through AndroidAutoSize's CustomAdapt,
 * based on a 375 dp screen width.
 */
package com.pd.ScreenRecording.biz.main.list;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dalnolin.mediakit.MediaKit;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemChildClickListener;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.vallelia.screen.record.togif.GifExtractor;
import com.pd.ScreenRecording.R;
import com.pd.ScreenRecording.base.BaseApp;
import com.pd.ScreenRecording.base.BaseFragment;
import com.pd.ScreenRecording.biz.main.list.model.VideoInfoVO;
import com.pd.ScreenRecording.biz.main.list.model.VideoListModel;
import com.pd.ScreenRecording.biz.video_compress.VideoCompressAct;
import com.pd.ScreenRecording.biz.video_play.VideoPlayAct;
import com.pd.ScreenRecording.util.date_time.TimeUtil;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.glide.GlideHelper;
import com.pd.ScreenRecording.widgets.RoundCornerImageView;
import com.pd.ScreenRecording.widgets.dialog.DoubleChoiceDialog;
import com.pd.ScreenRecording.widgets.dialog.ProgressDialog;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kotlin.Unit;

import me.jessyan.autosize.internal.CustomAdapt;

public class VideoListFrag extends BaseFragment implements CustomAdapt {

    private static final int REQUEST_COMPRESS_VIDEO = 0x777;
    private RecyclerView mRecyclerView;
    private RvAdapter mAdapter;
    /**
     * Holds the subscriptions from list loads and GIF conversions. clear() disposes them but
     * leaves the container usable, so a view created again for the same fragment can keep adding
     * to it.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();
    private RelativeLayout mRlBanner;
    private SwipeRefreshLayout mSrl;
    /**
     * No schedulers are applied to its result here, so the list callbacks run on whatever thread
     * the Observable it returns emits on.
     */
    private VideoListModel model = new VideoListModel();
    private static final String TAG = "VideoListFrag";

    public VideoListFrag() {
    }

    public static VideoListFrag newInstance() {
        return new VideoListFrag();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mRoot is inherited from BaseFragment. initViews must run before initData, because
        // initData wires listeners and the adapter onto the views it looks up.
        mRoot = inflater.inflate(R.layout.frag_list, container, false);
        initViews(mRoot);
        initData();
        return mRoot;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mDisposable.clear();
        // mediaKit is a static shared instance and may be null. When it is set, its work is
        // cancelled once this view goes away.
        if (MediaKit.mediaKit != null) {
            MediaKit.mediaKit.cancel();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Runs on every return to the page, so files added or deleted elsewhere show up without a
        // manual pull.
        getVideoList();
    }

    @Override
    public void initViews(View mRoot) {
        mRlBanner = mRoot.findViewById(R.id.fl_fl_banner);
        mSrl = mRoot.findViewById(R.id.srl_fl);
        mRecyclerView = mRoot.findViewById(R.id.rv_fl);
    }

    @Override
    protected void initData() {
        // A pull runs the same load. The spinner is stopped by setRefresh(false) in both onNext
        // and onError of getVideoList.
        mSrl.setOnRefreshListener(() -> {
            getVideoList();
        });

        mAdapter = new RvAdapter();
        // Only views whose ids are registered here reach the child-click listener below.
        mAdapter.addChildClickViewIds(R.id.iv_il_cover, R.id.iv_il_play, R.id.iv_il_gif, R.id.iv_il_compress, R.id.iv_il_cut, R.id.iv_il_more);

        mAdapter.setOnItemChildClickListener((adapter, view, position) -> {
            // The adapter is passed in untyped, so the item is cast back to VideoInfoVO, looked up
            // by the clicked position.
            VideoInfoVO vo = (VideoInfoVO) adapter.getData().get(position);
            switch (view.getId()) {
                case R.id.iv_il_cover:
                case R.id.iv_il_play:
                    navToVideoPlay(vo.getPath());
                    break;
                case R.id.iv_il_gif:
                    videoToGif(vo);
                    break;
                case R.id.iv_il_compress:
                    ToastUtils.showShort("敬请期待");
                    break;
                case R.id.iv_il_cut:
                    ToastUtils.showShort("敬请期待");
                    break;
                case R.id.iv_il_more:
                    // The position is captured now and is only used if the user confirms later in
                    // the dialog.
                    showDeleteDialog(position,vo);
                    break;
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mAdapter);
    }

    private void showDeleteDialog(int position,VideoInfoVO vo) {
        new DoubleChoiceDialog.Builder()
                .setTitle("删除视频")
                .setContent("确认删除吗?")
                .setPositiveText("确定")
                .setNegativeText("取消")
                .setPositiveEm(true)
                .setListener(new DoubleChoiceDialog.ButtonClickListener() {
                    @Override
                    public void onClickPositive(DoubleChoiceDialog dialog) {
                        // The row is removed by the index captured when the dialog opened. The
                        // whole list is then redrawn, and the empty view is set once the last row
                        // is gone. The file itself is deleted only after the list has been
                        // updated.
                        mAdapter.getData().remove(position);
                        mAdapter.notifyDataSetChanged();
                        if (mAdapter.getData().size() == 0) {
                            mAdapter.setEmptyView(R.layout.empty_view_video_list);
                        }
                        AVFileUtil.INSTANCE.deleteFile(getActivity(), vo.getPath(), false);
                        dialog.dismiss();
                    }

                    @Override
                    public void onClickNegative(DoubleChoiceDialog dialog) {
                        dialog.dismiss();
                    }
                })
                .build()
                .show(getActivity().getSupportFragmentManager(), "VideoListFrag");
    }

    private void videoCompress(VideoInfoVO vo) {
        VideoCompressAct.actionStart(getActivity(), vo.getPath());
    }

    private void videoToGif(VideoInfoVO vo) {
        // File names have second resolution, built from the current time.
        DateFormat format = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
        Date date = Calendar.getInstance().getTime();

        // The target directory is created first, because the extractor writes the file straight
        // into this path.
        AVFileUtil.INSTANCE.createDirectory(AVFileUtil.INSTANCE.getSCREEN_IMG_PATH());
        String fileName = AVFileUtil.INSTANCE.getSCREEN_IMG_PATH() + format.format(date) + ".gif";

        // The dialog is made and shown here on the main thread; only the conversion runs on io.
        GifExtractor gifExtractor = new GifExtractor();
        ProgressDialog progressDialog = ProgressDialog.newInstance("视频转gif中", new ProgressDialog.CancelListener() {
            @Override
            public void onCancel(ProgressDialog dialog) {
                // The dialog is closed here directly, because the extractor's own onCancel
                // callback below does nothing.
                gifExtractor.cancel();
                dialog.dismiss();
            }
        });
        progressDialog.show(getActivity().getSupportFragmentManager(), ProgressDialog.class.getSimpleName());

        Observable
                .create((ObservableOnSubscribe<Unit>) emitter -> {
                    // The whole clip is converted, from 0 to the video's duration, and progress is
                    // mirrored into the dialog (the progress bar hands it to the main thread).
                    gifExtractor.encoderVideo(BaseApp.getContext(), vo.getPath(), fileName, 0L, vo.getDuration(), 10, 10, 600, 600, new GifExtractor.OnProgressListener() {
                        @Override
                        public void onProgress(int percent) {
                            progressDialog.setProgress(percent);
                        }

                        @Override
                        public void onError() {
                            // tryOnError is used so that an error arriving after the subscription
                            // has been disposed is dropped instead of going to RxJava's global
                            // error handler.
                            emitter.tryOnError(new IllegalStateException("video to gif error"));
                        }

                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onEnd() {
                            // The new GIF is indexed and the extractor released before success is
                            // reported. The toast therefore only appears once the file is
                            // complete. The app context still holds once the page is gone.
                            AVFileUtil.INSTANCE.indexFile(BaseApp.getContext(), fileName);
                            gifExtractor.videoRelease();
                            // Success is signalled by a single onNext and never by onComplete. The
                            // Observer therefore does its cleanup in onNext and leaves onComplete
                            // empty.
                            emitter.onNext(Unit.INSTANCE);
                        }
                    });
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Unit>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Kept in mDisposable, so a page that is gone gets no callback.
                        mDisposable.add(d);
                    }

                    @Override
                    public void onNext(Unit unit) {
                        // Both the success path and the failure path dismiss the dialog. Without
                        // that, it would stay open over the list.
                        progressDialog.dismiss();
                        Log.d(TAG, "onNext: " + fileName);
                        ToastUtils.showLong("视频转gif成功!" + fileName);
                    }

                    @Override
                    public void onError(Throwable e) {
                        progressDialog.dismiss();
                        Log.d(TAG, "onError: ");
                        ToastUtils.showLong("视频转gif失败!");
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void navToVideoPlay(String path) {
        VideoPlayAct.actionStart(getActivity(), path);
    }

    /**
     * Called from onResume and from the pull-to-refresh listener. Each call adds its Disposable to
     * mDisposable.
     */
    public void getVideoList() {
        model.getVideoList()
                .subscribe(new Observer<List<VideoInfoVO>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        mDisposable.add(d);
                    }

                    @Override
                    public void onNext(List<VideoInfoVO> infoVOS) {
                        Log.d(TAG, "onNext: " + infoVOS.toString());
                        // Both branches replace the adapter's data with the new list. Only an
                        // empty result also installs the empty-list layout, so a stale empty view
                        // is not set over real rows.
                        if (infoVOS.size() > 0) {
                            mAdapter.setNewInstance(infoVOS);
                        } else {
                            mAdapter.setNewInstance(infoVOS);
                            mAdapter.setEmptyView(R.layout.empty_view_video_list);
                        }
                        setRefresh(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.d(TAG, "onError: " + e.getLocalizedMessage());
                        // On failure the current rows are kept, and only the refresh spinner is
                        // stopped.
                        setRefresh(false);
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private void setRefresh(boolean refresh) {
        // isNotEmpty acts as a null check here, so the call is skipped when the refresh layout has
        // not been looked up.
        if (ObjectUtils.isNotEmpty(mSrl)) {
            mSrl.setRefreshing(refresh);
        }
    }


    private void navToVideoPick() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            intent.setAction(Intent.ACTION_PICK);
        } else {
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "video/*");
        startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_COMPRESS_VIDEO);
    }

    @Override
    public float getSizeInDp() {
        return 375;
    }

    @Override
    public boolean isBaseOnWidth() {
        return true;
    }

    /**
     * Because the class is static nested, it holds no reference to the fragment. It inflates
     * item_list for each VideoInfoVO and fills it in convert.
     */
    private static class RvAdapter extends BaseQuickAdapter<VideoInfoVO, BaseViewHolder> {

        public RvAdapter() {
            this(R.layout.item_list);
        }

        public RvAdapter(int layoutResId) {
            super(layoutResId);
        }

        @Override
        protected void convert(BaseViewHolder holder, VideoInfoVO item) {
            TextView mTvTitle = holder.getView(R.id.tv_il_title);
            TextView mTvDuration = holder.getView(R.id.tv_il_duration);
            TextView mTvLocation = holder.getView(R.id.tv_il_location);
            ImageView mIvPlay = holder.getView(R.id.iv_il_play);
            RoundCornerImageView mIvCover = holder.getView(R.id.iv_il_cover);
            ImageView mIvGif = holder.getView(R.id.iv_il_gif);
            ImageView mIvCompress = holder.getView(R.id.iv_il_compress);
            ImageView mIvCut = holder.getView(R.id.iv_il_cut);

            mTvTitle.setText(item.getName());
            // The duration is formatted by TimeUtil from the item's value. The location text is
            // the same for every row.
            mTvDuration.setText("时长: " + TimeUtil.INSTANCE.getStringForTime(item.getDuration()));
            mTvLocation.setText("位置: 系统相册");
            // The cover image is a thumbnail that Glide takes from the video file at the item's
            // path.
            GlideHelper.loadVideoThumb(mIvCover, item.getPath(), 1L);
        }
    }
}
