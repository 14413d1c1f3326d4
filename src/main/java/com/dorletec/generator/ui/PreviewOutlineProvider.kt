package com.dorletec.generator.ui

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

import com.dorletec.generator.ui.design.Radius

/** 미리보기 이미지를 [Radius.sm] 반경의 둥근 사각형으로 클리핑하는 ViewOutlineProvider. */
internal class PreviewOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) {
        // Spans the whole view at its current size, corners rounded by Radius.sm.
        o.setRoundRect(0, 0, v.width, v.height, Radius.sm)
    }
}
