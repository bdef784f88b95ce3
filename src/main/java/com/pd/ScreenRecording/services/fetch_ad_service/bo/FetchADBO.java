/*
 * Holds a response made of an integer code, a message string and a nested DataBean, with plain
 * getters and setters and a toString for logging. DataBean carries a last_update string and one
 * integer per named key. Nothing is validated, so an unset int reads 0 and an unset string reads
 * null. The outer toString concatenates DataBean's own toString, and prints null when data is
 * unset.
 */
package com.pd.ScreenRecording.services.fetch_ad_service.bo;

/**
 * 获取广告接口
 */
public class FetchADBO {
    /**
     * Plain int with no range check, so a code of 0 looks the same as a code that was never set.
     */
    private int code;
    private String msg;
    /**
     * May be null, so callers must check it before reading DataBean fields; toString here already
     * copes with null.
     */
    private DataBean data;

    public int getCode() {
        return this.code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return this.msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public DataBean getData() {
        return this.data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // Concatenation calls data's toString, so the output nests both forms, for example
        // FetchADBO{code=0, msg='ok', data=DataBean{...}}.
        return "FetchADBO{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }

    public static class DataBean {
        /**
         * The only String member of DataBean, and so the only one that can be null; toString
         * quotes it, giving last_update='null' when unset.
         */
        private String last_update;
        private int prompter;
        private int weathercamera;
        private int timer;
        private int moodiary;
        private int dbmeter;
        private int petdiary;
        private int ScreenRecording;
        private int tongxuetimer;
        private int metronome;

        /**
         * A public no-argument constructor lets code create an empty instance and fill it through
         * the setters; all ints start at 0.
         */
        public DataBean() {
        }

        public String getLast_update() {
            return last_update;
        }

        public void setLast_update(String last_update) {
            this.last_update = last_update;
        }

        public int getPrompter() {
            return prompter;
        }

        public void setPrompter(int prompter) {
            this.prompter = prompter;
        }

        public int getWeathercamera() {
            return weathercamera;
        }

        public void setWeathercamera(int weathercamera) {
            this.weathercamera = weathercamera;
        }

        public int getTimer() {
            return timer;
        }

        public void setTimer(int timer) {
            this.timer = timer;
        }

        public int getMoodiary() {
            return moodiary;
        }

        public void setMoodiary(int moodiary) {
            this.moodiary = moodiary;
        }

        public int getDbmeter() {
            return dbmeter;
        }

        public void setDbmeter(int dbmeter) {
            this.dbmeter = dbmeter;
        }

        public int getPetdiary() {
            return petdiary;
        }

        public void setPetdiary(int petdiary) {
            this.petdiary = petdiary;
        }

        public int getScreenRecording() {
            return ScreenRecording;
        }

        public void setScreenRecording(int ScreenRecording) {
            this.ScreenRecording = ScreenRecording;
        }

        public int getTongxuetimer() {
            return tongxuetimer;
        }

        public void setTongxuetimer(int tongxuetimer) {
            this.tongxuetimer = tongxuetimer;
        }

        public int getMetronome() {
            return metronome;
        }

        public void setMetronome(int metronome) {
            this.metronome = metronome;
        }

        @Override
        public String toString() {
            return "DataBean{" +
                    "last_update='" + last_update + '\'' +
                    ", prompter=" + prompter +
                    ", weathercamera=" + weathercamera +
                    ", timer=" + timer +
                    ", moodiary=" + moodiary +
                    ", dbmeter=" + dbmeter +
                    ", petdiary=" + petdiary +
                    ", ScreenRecording=" + ScreenRecording +
                    ", tongxuetimer=" + tongxuetimer +
                    ", metronome=" + metronome +
                    '}';
        }
    }
}
