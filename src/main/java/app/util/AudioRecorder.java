/*
 * Records microphone audio to AMR-NB files in the app's internal files directory through one
 * MediaRecorder held in a field. startRecording creates, configures and starts it; stopRecording
 * stops, resets and releases it and clears the field; getAmplitude reads its peak level in
 * between. A null field means idle, so a start while recording does nothing and must be followed
 * by stopRecording before another recording.
 */
package app.util;

import android.content.Context;
import android.media.MediaRecorder;

/**
 * 音频录音<br/>
 */
public class AudioRecorder {

    /**
     * 录音功能
     */
    private MediaRecorder recorder = null;

    public double getAmplitude() {
        if (recorder != null) {
            // getMaxAmplitude gives the peak since the previous call, scaled by a fixed divisor; 0
            // is returned while idle.
            return (recorder.getMaxAmplitude() / 2700.0);
        } else {
            return 0.0;
        }
    }

    /**
     * 开始录音
     *
     * @param audioFileName 音频文件名路径
     */
    public void startRecording(String audioFileName, Context context) {
        // While a recorder exists this does nothing. After a failed setup the recorder is released
        // and the field cleared, so a later call can start again.
        if (recorder == null) {
            try {
                recorder = new MediaRecorder();
                //从麦克风源进行录音
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                //设置输出格式
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                //设置编码格式
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                // 8000 Hz sampling and a 16000 bit/s bitrate for the AMR-NB encoder.
                recorder.setAudioSamplingRate(8000);
                recorder.setAudioEncodingBitRate(16000);
                // audioFileName is joined onto the app's files directory, so it must be a relative
                // name.
                recorder.setOutputFile(context.getFilesDir() + "/" + audioFileName);
                recorder.prepare();
                recorder.start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }
    }

    /**
     * 停止录音
     */
    public void stopRecording() {
        if (recorder != null) {
            try {
                //stop异常时也要 reset release置空，避免异常引起的致命问题
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }
}
