/*
 * Supplies the video list screen with the recordings found in the screen-record directory.
 * getVideoList builds a cold Observable: when subscribed, it scans the directory on an IO thread,
 * maps every raw bean to a VideoInfoVO through convert, and delivers the finished list on the
 * Android main thread. Each new subscription repeats the scan. Any exception from the scan or the
 * cast ends the stream through onError.
 */
package com.pd.ScreenRecording.biz.main.list.model;

import com.vallelia.screen.record.bean.VideoInfo;
import com.pd.ScreenRecording.base.BaseModel;
import com.pd.ScreenRecording.util.file.AVFileUtil;
import com.pd.ScreenRecording.util.file.BaseObservableBean;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public class VideoListModel extends BaseModel {
    private static final String TAG = "VideoListModel";

    public Observable<List<VideoInfoVO>> getVideoList() {
        return Observable.create(new ObservableOnSubscribe<List<BaseObservableBean>>() {
            @Override
            public void subscribe(ObservableEmitter<List<BaseObservableBean>> emitter) throws Throwable {
                // Runs on the IO scheduler, so the directory scan stays off the main thread; a
                // throw here reaches the subscriber as onError.
                List<BaseObservableBean> rawList = AVFileUtil.INSTANCE.getVideos(AVFileUtil.INSTANCE.getSCREEN_RECORD_PATH());
                emitter.onNext(rawList);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .map(new Function<List<BaseObservableBean>, List<VideoInfoVO>>() {
                    @Override
                    public List<VideoInfoVO> apply(List<BaseObservableBean> rawList) throws Throwable {
                        List<VideoInfoVO> targetList = new ArrayList<>();
                        for (BaseObservableBean baseObservableBean : rawList) {
                            // Every element must really be a VideoInfo; any other
                            // BaseObservableBean subtype throws ClassCastException, and the whole
                            // list is lost to onError.
                            VideoInfoVO videoInfoVO = convert((VideoInfo) baseObservableBean);
                            targetList.add(videoInfoVO);
                        }
                        return targetList;
                    }
                }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public List<VideoInfoVO> getVideoListByTime() {
        return null;
    }

    public List<VideoInfoVO> getVideoListByDuration() {
        return null;
    }

    /**
     * Copies eight fields one by one into a new VideoInfoVO; any other field of VideoInfoVO keeps
     * its default value. A null argument throws NullPointerException at the first getter.
     */
    public static VideoInfoVO convert(VideoInfo videoInfo) {
        VideoInfoVO videoInfoVO = new VideoInfoVO();
        videoInfoVO.setName(videoInfo.getName());
        videoInfoVO.setAlbum(videoInfo.getAlbum());
        videoInfoVO.setArtist(videoInfo.getArtist());
        videoInfoVO.setDisplayName(videoInfo.getDisplayName());
        videoInfoVO.setMimeType(videoInfo.getMimeType());
        videoInfoVO.setPath(videoInfo.getPath());
        videoInfoVO.setSize(videoInfo.getSize());
        videoInfoVO.setDuration(videoInfo.getDuration());

        return videoInfoVO;
    }
}
