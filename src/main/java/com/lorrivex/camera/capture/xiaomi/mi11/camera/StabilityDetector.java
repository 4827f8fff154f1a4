package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elvaren.base.util.log.Logger;

/**
 * 방향 센서로 디바이스의 방향 변화를 감지하는 클래스
 */
public class StabilityDetector {

    private SensorManager sensorManager;
    private Sensor orientationSensor;
    private OrientationSample sample = new OrientationSample();

    private boolean enabled = false;
    private boolean registered = false;
    private DetectMode mode = DetectMode.NORMAL;
    private StableListener listener;

    public interface StableListener {
        void onStable();
    }

    public enum DetectMode {
        NORMAL,
        FACE,
    }

    public StabilityDetector(SensorManager sensorManager) {
        // 파라미터로 들어온 SensorManager를 설정
        this.sensorManager = sensorManager;
        // 오리엔테이션을 위한 센서인 TYPE_ORIENTATION을 가져옴
        orientationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    public void resetSample() {
        if (sample != null) {
            sample.reset();
        }
    }

    public boolean isRegistered(){
        return registered;
    }


    /**
     * enabled, mode를 설정하면서 활성화
     */
    public void start() {
        this.mode = DetectMode.NORMAL;
        this.enabled = true;
    }

    /**
     * enabled를 disabled해서 비활성화
     */
    public void pause() {
        this.enabled = false;
    }

    /**
     * SensorEventListener인 sensorListener를 SensorManager에 등록함으로 활성화
     */
    public void register() {
        if (registered == false) {
            try {
                if (sensorManager != null && orientationSensor != null) {
                    sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_UI);
                    registered = true;
                }
            }catch(Exception e){
                Logger.d("Toby", "Exception : " + e.toString());
                e.printStackTrace();
                registered = false;
            }
        }
    }

    /**
     * 디바이스로부터 발생하는  SensorEventListener를 해제하여 비활성화
     */
    public void unregister() {
        registered = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * 파라미터로 들어온 StableListener를 설정
     * @param l 방향이 임계값 이상 바뀌었을 때 호출될 Listener
     */
    public void setStableListener(StableListener l) {
        listener = l;
    }

    /**
     * 디바이스 오리엔테이션 변화 정보를 처리
     */
    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                //start()에 의해 enabled값이 true로 설정된 상태일 때
                if (enabled == true) {
                    //sample이 없거나 첫 샘플을 저장한 경우에는 아무것도 하지 않음
                    if (sample == null || sample.acceptFirst(event.values)) {

                    } else {
                        if (sample.shouldTrigger(event.values)) {
                            sample.storeValues(event.values);
                            if (listener != null) {
                                listener.onStable();
                            }
                        }
                    }
                }
            }catch (Exception e){
                Logger.d("Toby", "Exception : " + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * 이전에 저장한 방향 값과 현재 값을 비교해
     * 어느 한 축의 각도 변화가 임계값(도)을 넘는지 확인
     */
    private class OrientationSample {
        private final float normalThreshold = 25f;  // NORMAL 모드의 각도 임계값
        private final float faceThreshold = 20f;
        private float[] lastValues;
        private boolean sampled = false;

        public OrientationSample() {
        }

        public void storeValues(float[] values) {
            if (values.length > 2)
                lastValues = values.clone();
        }

        public void reset() {
            sampled = false;
        }

        /**
         * 아직 첫 샘플이 없으면 값을 저장하고 true 반환
         * @param values    SensorEvent 객체가 가지고 있는 데이터를 담고 있는 배열
         * @return  첫 샘플을 저장했다면 true 그렇지 않으면 false 반환
         */
        public boolean acceptFirst(float[] values) {
            if (sampled == false) {
                sampled = true;
                storeValues(values);
                return true;
            } else {
                return false;
            }
        }

        public boolean shouldTrigger(float[] values) {
            if (sampled == false) {
                sampled = true;
                return true;
            } else {
                // 수신된 값 배열의 길이가 3개 이상
                if (values.length > 2) {
                    // 임계값 이상 기울어진 경우에만 true 반환
                    return exceedsThreshold(values);
                } else {
                    // 수신된 값 배열 중 길이가 2개 이하인 경우에는 false 반환
                    return false;
                }
            }
        }

        /**
         * 방향이 임계값 이상 기울어졌는지 여부 판단
         * @param values    SensorEvent 객체가 가지고 있는 데이터를 담고 있는 배열
         * @return  방향이 기울어져있으면 true 아니면 false
         */
        private boolean exceedsThreshold(float[] values) {
            // mode가 null인 경우 false 반환
            if (mode == null) {
                return false;
            }
            float threshold = 0;
            if (mode == DetectMode.FACE) {
                threshold = faceThreshold;
            } else {
                threshold = normalThreshold;
            }
            // 3축 xyz를 모두 검사
            for (int axis=0; axis<3; axis++) {
                float max = Math.max(lastValues[axis], values[axis]);
                float min = Math.min(lastValues[axis], values[axis]);
                float diff = max - min;

                // difference between neighbor angles
                if (360 - threshold < diff) {
                    if (360 - max + min > threshold) {
                        return true;
                    }
                } else {
                    if (diff > threshold) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
