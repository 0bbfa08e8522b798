/*
 * Groups stateless static one-line wrappers in one object. Each either casts an untyped value to a
 * framework interface, constructs a framework builder or exception, reads a dialog property, or
 * forwards arguments to a CoordinatorLayout method, so calls need no particular order.
 */
package androidx.core.os

import android.content.ClipData
import android.content.Context
import android.content.res.TypedArray
import android.graphics.ImageDecoder
import android.os.OutcomeReceiver
import android.text.PrecomputedText
import android.text.TextPaint
import android.util.AttributeSet
import android.view.ContentInfo
import android.view.inspector.InspectionCompanion
import android.window.OnBackInvokedDispatcher

import androidx.activity.ComponentDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout

object ApiModelHelpers {
  @JvmStatic
  fun castToHeaderDecodedListener(listener: Any?): ImageDecoder.OnHeaderDecodedListener? {
    // The nullable cast returns null for null input but throws ClassCastException for a non-null
    // value of any other type.
    return listener as ImageDecoder.OnHeaderDecodedListener?
  }

  @JvmStatic
  fun castToOutcomeReceiver(receiver: Any?): OutcomeReceiver<*, *>? {
    // Star projections leave the receiver's result and error types unknown, so callers must cast
    // again before passing typed values.
    return receiver as OutcomeReceiver<*, *>?
  }

  @JvmStatic
  fun createPrecomputedTextParamsBuilder(paint: TextPaint): PrecomputedText.Params.Builder {
    return PrecomputedText.Params.Builder(paint)
  }

  @JvmStatic
  fun createContentInfoBuilder(clip: ClipData, source: Int): ContentInfo.Builder {
    return ContentInfo.Builder(clip, source)
  }

  @JvmStatic
  fun createContentInfoBuilderFrom(payload: ContentInfo): ContentInfo.Builder {
    // Seeds the builder from an existing ContentInfo instead of from a clip and source.
    return ContentInfo.Builder(payload)
  }

  @JvmStatic
  fun createUninitializedPropertyMapException(): InspectionCompanion.UninitializedPropertyMapException {
    return InspectionCompanion.UninitializedPropertyMapException()
  }

  @JvmStatic
  fun getOnBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher {
    return dialog.onBackInvokedDispatcher
  }

  @JvmStatic
  fun doNothing() {
    // Do nothing
  }

  @JvmStatic
  fun saveAttributeDataForStyleable(
    coordinatorLayout: CoordinatorLayout,
    context: Context,
    attrs: IntArray,
    attributeSet: AttributeSet?,
    t: TypedArray,
    defStyleAttr: Int,
    defStyleRes: Int
  ) {
    // All six arguments pass through unchanged and in the same order.
    coordinatorLayout.saveAttributeDataForStyleable(context, attrs, attributeSet, t, defStyleAttr, defStyleRes)
  }
}
