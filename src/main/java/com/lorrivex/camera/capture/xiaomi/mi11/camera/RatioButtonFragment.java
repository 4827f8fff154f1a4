package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvaren.base.util.FontUtil;
import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.LetterSpacingAutoFitTextView;

/**
 * 카메라 하단바 페이저의 항목 하나를 표시하는 fragment 클래스
 */
public class RatioButtonFragment extends Fragment {
    private ShotModeItem item;    // 아이템 객체
    private LetterSpacingAutoFitTextView label;
    private ImageView icon;       // 아이콘 객체

    private OnIndexClickListener clickListener; // 클릭 시 이 프래그먼트의 인덱스를 전달하는 리스너
    private int selectedIndex;      // 이 프래그먼트의 인덱스

    private int ratioIndex;
    private PictureRatio ratioType;
    private boolean highlighted;

    // ratio 버튼의 텍스트 컬러
    private int textColorDark = 0xFF000000;      // 검은색
    private int textColorLight = 0x7f454545;  // 회색
    private int textColorSelected = Color.WHITE;        // 흰색
    private int textColorUnselected = 0x99ffffff;

    private int currentTextColor = textColorDark;

    // 팩토리 메소드
    public static RatioButtonFragment newInstance(ShotModeItem item) {
        RatioButtonFragment fragment = new RatioButtonFragment();
        fragment.setItem(item);
        return fragment;
    }

    private void setItem(ShotModeItem item) {
        this.item = item;
    }

    /**
     * 프래그먼트가 생성될 때
     * @param savedInstanceState 프래그먼트 정보가 담긴 번들
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 프래그먼트에 레이아웃을 배치
     * @param inflater  레이아웃 xml을 view로 만드는 객체
     * @param container 부모 ViewGroup
     * @param savedInstanceState 상태가 저장된 번들
     * @return  view 객체
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 레이아웃에 배치될 ratio 버튼의 base xml
        View view = inflater.inflate(R.layout.pager_camera_camera, container, false);
        label = view.findViewById(R.id.textView);
        icon = view.findViewById(R.id.iv_new);

        CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(view.getContext());
        // view 안의 텍스트를 설정한 사이즈로 변환(ratio 버튼)
        layoutHelper.applyTextSize(FontUtil.getTypeface(getContext()), R.dimen.main_btn_text_size,
                                        new TextView[]{label});
        updateView();   // 텍스트, 색상, NEW 아이콘 갱신
        setRatio(ratioIndex, ratioType);
        // 하단바의 ratio 버튼을 누를 때의 액션 처리
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {        // 우선 널이 아니라면
                    clickListener.onIndexClick(selectedIndex);  // 이 프래그먼트의 인덱스 전달
                }
            }
        });
        return view;    // 생성한 view 리턴
    }

    private void updateView() {
        // item이 널이 아닌 경우에만 갱신
        if (item != null) {
            if (label != null) {
                label.setText(item.getTitle());

                if (item.isLocked()) {
                    // 선택된 항목 : highlighted면 흰색, 아니면 검은색
                    currentTextColor = highlighted ? textColorSelected : textColorDark;
                } else {
                    // 선택되지 않은 항목 : highlighted면 반투명 흰색, 아니면 반투명 회색
                    currentTextColor = highlighted ? textColorUnselected : textColorLight;
                }

                label.setTextColor(currentTextColor);
            }

            // NEW 표시용 ImageView가 있다면
            if (icon != null) {
                // isEnabled 여부에 따라 보이거나 숨김
                icon.setVisibility(item.isEnabled() ? View.VISIBLE : View.GONE);
            }
        }
    }

    public void setClickListener(OnIndexClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    /**
     * ratio가 있으면 index가 이 프래그먼트의 인덱스와 같은지로 선택 상태를 정하고 view를 갱신
     * @param index 선택된 인덱스
     * @param ratio 사진 비율
     */
    public void setRatio(int index, PictureRatio ratio) {
        if (ratio != null) {
            item.setLocked(index == selectedIndex);
        }
        this.ratioIndex = index;
        this.ratioType = ratio;

        updateView();
    }

    public void setRatioHighlight(int i, boolean selected) {
        item.setLocked(i == selectedIndex);
        this.ratioIndex = i;
        this.highlighted = selected;
        updateView();
    }

    public interface OnIndexClickListener {
        void onIndexClick(int selectedIndex);
    }
}
