package com.lorrivex.camera.capture.xiaomi.mi11.camera;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrivex.camera.for_.xiaomi.mi11.R;
import com.lorrivex.camera.for_.xiaomi.mi11.model.RegionInfo;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraConfig;
import com.lorrivex.camera.for_.xiaomi.mi11.common.CameraLayoutHelper;
import com.lorrivex.camera.for_.xiaomi.mi11.ui.CollagueIconView;

/**
 * RatioList의 아이템을 만들기 위한 어뎁터 클래스
 */
public class RatioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private RatioSelectionListener listener;

    private final int largeDp = 52, smallDp = 13;
    private int largeSpacing;   // px 변환한 Large Space ~0~
    private int smallSpacing;   // px 변환한 Small Space   0~~

    private boolean fullRatio = true;   // Full 비율 사용 가능 여부
    private int previousSelected = -1;  // 이전 선택 위치
    private int selectedPosition = -1;  // 아이템 선택

    private CollageMode collageMode = CollageMode.includeCollage;

    /**
     * 비율 버튼, 구분선, 콜라주 아이템을 가진 어뎁터 생성
     * @param context   dp를 px로 변환할 때 사용할 컨텍스트
     * @param fullRatio Full 비율 사용 가능 여부
     */
    public RatioAdapter(Context context, boolean fullRatio) {
        CameraLayoutHelper layoutHelper = CameraLayoutHelper.getInstance(context);
        largeSpacing = layoutHelper.dpToPx(largeDp);
        smallSpacing = layoutHelper.dpToPx(smallDp);

        this.fullRatio = fullRatio;
    }

    @Override
    public int getItemViewType(int position) {
        // full ratio 사용 가능한 디바이스
        if (fullRatio) {
            if (position == 0) {
                return R.layout.line_ratio;          // full ratio
            } else if (position == 1) {
                return R.layout.line_ratio;          // 3:4 ratio
            } else if (position == 2) {
                return R.layout.line_ratio;          // 1:1 ratio
            } else if (position == 3) {
                return R.layout.line_divider;        // 구분선
            } else {
                return R.layout.line_collage;        // collages...
            }
        }

        // full ratio 사용 불가능한 디바이스
        if (position == 0) {
            return R.layout.line_ratio;         // 3:4 ratio
        } else if (position == 1) {
            return R.layout.line_ratio;         // 1:1 ratio
        } else if (position == 2) {
            return R.layout.line_divider;       // 구분선
        } else {
            return R.layout.line_collage;       // collages...
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == R.layout.line_ratio) {              // 사진 비율을 결정하는 view
            return new RatioViewHolder(View.inflate(parent.getContext(), viewType, null));

        } else if (viewType == R.layout.line_divider) {     // 구분선
            return new DividerViewHolder(View.inflate(parent.getContext(), viewType, null));

        } else if (viewType == R.layout.line_collage) {     // collages..
            return new CollageViewHolder(View.inflate(parent.getContext(), viewType, null));

        }
        return null;
    }

    /**
     * position에 맞게 비율 버튼 또는 콜라주 아이콘을 설정
     * @param holder    바인딩할 ViewHolder
     * @param position  포지션
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == R.layout.line_ratio) {  // layout의 리스트가 ratio를 가리킬 때의 처리
            if (position == 0) {                                // 첫번째 (full 또는 3:4)
                if (fullRatio) {
                    ((RatioViewHolder) holder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_full);
                } else {
                    ((RatioViewHolder) holder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_3x4);
                }
                ((RatioViewHolder) holder).ratioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean allowed = true;
                        if (listener != null) {
                            if (fullRatio) {     // full ratio 라면
                                allowed = listener.isRatioAllowed(PictureRatio.PIC_FULL);
                            } else {
                                allowed = listener.isRatioAllowed(PictureRatio.PIC_4X3);
                            }
                        }
                        if (allowed) {
                            selectRatio(0);
                        }
                    }
                });
            } else if (position == 1) {                         // 두번째 (3:4 또는 1:1)
                if (fullRatio) {
                    ((RatioViewHolder) holder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_3x4);     // 3:4 상태
                } else {
                    ((RatioViewHolder) holder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_1x1); // 1:1 상태
                }

                ((RatioViewHolder) holder).ratioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        boolean allowed = true;
                        if (listener != null) {
                            if (fullRatio) {
                                allowed = listener.isRatioAllowed(PictureRatio.PIC_4X3);
                            } else {
                                allowed = listener.isRatioAllowed(PictureRatio.PIC_1X1);
                            }
                        }
                        if (allowed) {
                            selectRatio(1);
                        }
                    }
                });
            } else if (position == 2) {                         // 세번째 (1:1) , full ratio 라면
                if (!fullRatio) {
                    return;
                }
                ((RatioViewHolder) holder).ratioIcon.setImageResource(R.drawable.camera_btn_ratio_1x1_w);
                ((RatioViewHolder) holder).ratioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener == null || listener.isRatioAllowed(PictureRatio.PIC_1X1)) {
                            selectRatio(2);
                        }
                    }
                });
            }

            // 선택된 포지션이면 불투명, 아니면 반투명
            if (selectedPosition == position) {
                ((RatioViewHolder) holder).ratioIcon.setAlpha(1f);
            } else {
                ((RatioViewHolder) holder).ratioIcon.setAlpha(0.4f);
            }

        } else if (holder.getItemViewType() == R.layout.line_collage) {      // collages 부분에 대한 처리
            int collageIndex = -1;
            if (fullRatio) {            // 비율 버튼 3개와 구분선을 뺌
                collageIndex = position - 4;
            } else {                    // 비율 버튼 2개와 구분선을 뺌
                collageIndex = position - 3;
            }
            if (CameraConfig.collages != null && collageIndex >= 0 && collageIndex < CameraConfig.collages.size()) {
                RegionInfo collageInfo = CameraConfig.collages.get(collageIndex);

                if (collageIndex == 0) {
                    ((CollageViewHolder) holder).collageIcon.setCollague(collageInfo, largeSpacing, smallSpacing, 0);
                } else if (position == getItemCount() - 1) {
                    ((CollageViewHolder) holder).collageIcon.setCollague(collageInfo, largeSpacing, 0, smallSpacing);
                } else {
                    ((CollageViewHolder) holder).collageIcon.setCollague(collageInfo, largeSpacing, 0, 0);
                }

                if (position == selectedPosition && collageInfo.subtype > -1) {
                    ((CollageViewHolder) holder).collageIcon.setSelect(true);
                } else {
                    ((CollageViewHolder) holder).collageIcon.setSelect(false);
                }

            }
        }
    }

    /**
     * 어뎁터 안에 들어갈 갯수를 계산하는 함수..
     * @return 아이템 갯수
     */
    @Override
    public int getItemCount() {
        int count;
        if (fullRatio) {         // 풀 레이시오 사용 가능한 환경인 경우에 대한 처리
            count = 4;
        } else {
            count = 3;
        }

        // 콜라주 아이템 사용 가능
        if (CameraConfig.collages != null && collageMode != CollageMode.excludeCollage) {
            count += CameraConfig.collages.size();
        } else {
            // 콜라주가 없으면 구분선도 제외
            count--;
        }

        return count;
    }

    public int getRatioCount() {
        if (fullRatio) {
            return 4;
        } else {
            return 3;
        }
    }

    /**
     * 비율 및 콜라주 선택 리스너
     */
    public interface RatioSelectionListener {
        boolean isRatioAllowed(PictureRatio ratio);

        void onCollageSelected(PictureRatio ratio, int filterIndex);
    }

    public void setListener(RatioSelectionListener listener) {
        this.listener = listener;
    }

    public void selectRatio(int pos) {
        previousSelected = selectedPosition;
        selectedPosition = pos;
        notifyItemChanged(previousSelected);
        notifyItemChanged(pos);
    }

    /**
     * Collage Mode 설정해주기 위한 enum 처리
     *
     */
    public enum CollageMode {
        excludeCollage,
        includeCollage
    }

    /**
     * CollageMode 변경에 따라 처리
     * @param collageMode Collage 를 사용하는 모드인지 여부
     */
    public void setCollageMode(CollageMode collageMode){
        this.collageMode = collageMode;
        notifyDataSetChanged();
    }

    /**
     * Ratio ImageView를 가지고 있을 ViewHolder 클래스 정의
     */
    public class RatioViewHolder extends RecyclerView.ViewHolder {

        private ImageView ratioIcon;

        /**
         * 화면 넓이의 1/7 폭으로 View Layout을 설정
         * @param itemView 아이템 view
         */
        public RatioViewHolder(View itemView) {
            super(itemView);
            int sideRatio = CameraConfig.screenSize.x / 7;
            this.itemView.setLayoutParams(new ViewGroup.LayoutParams(sideRatio, ViewGroup.LayoutParams.MATCH_PARENT));
            ratioIcon = itemView.findViewById(R.id.iv_ratio);
        }
    }

    /**
     * 구분선을 가지고 있을 Divider Viewholder
     */
    public class DividerViewHolder extends RecyclerView.ViewHolder {

        public DividerViewHolder(View itemView) {
            super(itemView);

            int sideRatio;
            sideRatio = CameraConfig.screenSize.x / 9;
            this.itemView.setLayoutParams(new ViewGroup.LayoutParams(sideRatio, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Collage을 구성하기 위한 View Holder 
     */
    public class CollageViewHolder extends RecyclerView.ViewHolder {
        private CollagueIconView collageIcon;       // Collage 아이콘 view

        public CollageViewHolder(View itemView) {
            super(itemView);
            collageIcon = itemView.findViewById(R.id.img_collage);
            collageIcon.enableShadow(false);

            // 클릭 시 해당 포지션을 선택하고 리스너에 콜라주 선택을 알림
            collageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectRatio(getAdapterPosition());
                    if (listener != null) {
                        listener.onCollageSelected(PictureRatio.PIC_4X3, getAdapterPosition());
                    }
                }
            });
        }
    }
}
