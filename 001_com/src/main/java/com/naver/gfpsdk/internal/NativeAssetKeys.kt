/*
 * String constants naming native ad assets (text fields, images, video, thumbnails, icon, call to
 * action, notice, social context, markup), plus two slot impression keys, shared so that every
 * lookup uses the same spelling.
 */
package com.naver.gfpsdk.internal

object NativeAssetKeys {
    const val ADVERTISER = "advertiser"
    const val TITLE = "title"
    const val BODY = "body"
    const val MAIN_IMAGE = "main_image"
    const val MAIN_BLUR_IMAGE = "main_blur_image"
    const val MAIN_VIDEO = "main_video"
    const val MAIN_VIDEO_THUMBNAIL_IMAGE = "main_video_thumbnail_image"
    const val MAIN_BLUR_VIDEO_THUMBNAIL_IMAGE = "main_blur_video_thumbnail_image"
    const val ICON = "icon"
    const val CALL_TO_ACTION = "call_to_action"
    const val NOTICE = "notice"
    const val SOCIAL_CONTEXT = "social_context"

    /**
     * Markup is kept apart from the visual assets above.
     */
    const val MAIN_MARKUP = "main_markup"

    const val SLOT_IMPRESSION_1PX = "slot_impression_1px"
    const val SLOT_VIEWABLE_IMP = "slot_viewable_imp"
}
