package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;

/**
 * 1:1, Full 등의 사이즈를 계산하는 클래스
 */
public class SizeCalculator {
    private int width;

    private int height;

    public SizeCalculator(PictureRatio mode) {
        computeSize(mode);
    }

    /**
     * 카메라의 사이즈를 계산할 때 거기에 해당 되는 길이 등을 계산해서 세팅해주기 위한 메소드...
     *
     * @param mode 사진 비율
     */
    public void computeSize(PictureRatio mode) {
        // 우선 width는 화면의 전체 넓이로 토스
        width = CameraConfig.screenSize.x;
        double factor;
        if (mode == PictureRatio.PIC_FULL) {
            // Full 모드일때는 세로 사이즈를 단말기의 화면 사이즈로 맞추크
            height = CameraConfig.screenSize.y;
        } else {
            // 4X3, 1X1일때는 ->
            // 가로 사이즈는 전체의 화면사이즈로 하되 , 1X1일때는 X 값을 1로 주고, 4X3일때에는 1.33을 곱해서 세로 길이를 구하겠당
            // 그럼. 1X1일때는 -> X값이 height값과 같음
            // 4X3일때는 세로길이가 width 값의 1.33배임
            factor = (mode == PictureRatio.PIC_4X3) ? 1.33333333333333 : 1;
            height = (int) (factor * CameraConfig.screenSize.x);
        }

        // adjust the size with even number
        if (width % 2 == 1) width = width + 1;
        if (height % 2 == 1) height = height + 1;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
