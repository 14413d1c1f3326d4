/*
 * Shows an image row's remove button only for non-blank text, and debounces the preview refresh by
 * posting it on the preview view.
 */
package com.dorletec.generator.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.ImageView
import android.widget.TextView

/** 이미지 행 텍스트 변경 → 제거 버튼 표시 토글 + 미리보기 디바운스(700ms) 재로드. */
internal class ImageRowTextWatcher(
    private val removeButton: TextView,
    private val preview: ImageView,
    private val refresh: Runnable,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) {
        removeButton.visibility = if (s.isNullOrBlank()) View.GONE else View.VISIBLE
        // Cancelling the pending refresh first means fast typing causes one reload, 700 ms after
        // the last edit.
        preview.removeCallbacks(refresh)
        preview.postDelayed(refresh, 700)
    }
}
