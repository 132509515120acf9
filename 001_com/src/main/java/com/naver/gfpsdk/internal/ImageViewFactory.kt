package com.naver.gfpsdk.internal

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.naver.gfpsdk.ResolvedImage

/**
 * Native Ad 전용 ImageView 생성기. 각 이미지마다 별도의 [ImageView]를 할당 받습니다.
 */
internal interface ImageViewFactory {

    /**
     * @param renderListener [RenderListener]을 통하여 이미지 로딩의 Start, Success, Failure를 수신하고 처리할 수 있습니다.
     *
     * @return 커스텀된 [ImageView]를 반환합니다.
     */
    fun createImageView(context: Context, image: ResolvedImage, renderListener: RenderListener): ImageView

    /**
     * [ImageView]에 Image Rendering 에 대한 Callback Listener. 이미지 성공 또는 실패에 따라 처리되는 로직을 구현할 수 있습니다.
     */
    interface RenderListener {

        /**
         * 이 함수는 이미지 로딩을 시작할 때 호출됩니다.
         *
         * @param imageView 렌더링 대상 이미지 뷰입니다.
         */
        fun onRenderStart(imageView: ImageView)

        /**
         * 이 함수는 이미지 로딩 및 디스플레이에 성공하였을 때 호출됩니다.
         *
         * @param imageView 이미지를 직접 제어할 수 있습니다.
         *
         * @param drawable 로딩 및 디스플레이에 성공한 [Drawable] 입니다.
         */
        fun onRenderSuccess(imageView: ImageView, drawable: Drawable)

        /**
         * 이 함수는 이미지 로딩에 실패하였을 때 호출됩니다.
         *
         * @param imageView 이미지를 직접 제어할 수 있습니다.
         *
         * @param errorMessage 오류 메시지입니다.
         */
        fun onRenderFailure(imageView: ImageView, errorMessage: String)

    }

}
