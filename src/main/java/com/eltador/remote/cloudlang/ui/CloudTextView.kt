/*
 * A text view whose shown text is looked up by key through LocalizeManager.getString, with
 * defaultText as the fallback argument. The key and default come from the ctv_textCode and
 * ctv_defaultText XML attributes at construction. Each later path (setting defaultText, calling
 * displayString or updateDisplay, a configuration change, or refreshAll over a view tree) ends in
 * displayString, which resolves the stored key again. In the layout editor the default text is
 * shown instead of a lookup. SavedState and StateData are parcelable holders, the first for a
 * sparse array of child states and the second for the key and default pair.
 */
package com.eltador.remote.cloudlang.ui

import android.content.Context
import android.content.res.Configuration
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.eltador.remote.cloudlang.LocalizeManager
import com.eltador.remote.cloudlang.R
import kotlin.jvm.JvmField

/**
 * A TextView which is aware of the selected language (Locale) and supports content updates on the fly.
 */
class CloudTextView : AppCompatTextView {

    /**
     * Key last shown. An empty key makes refreshAll skip this view.
     */
    var textCode = ""

    /**
     * Fallback handed to LocalizeManager.getString and shown alone in edit mode. The setter
     * redisplays at once, using whatever textCode holds at that moment.
     */
    var defaultText = ""
        set(value) {
            field = value
            updateDisplay()
        }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initAttributes(context, attrs, 0)
    }

    /**
     * Uses the given defStyleAttr; the two-argument constructor passes 0 instead.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initAttributes(context, attrs, defStyleAttr)
    }

    // =============================================================================================================================
    //	实现自定义属性
    // =============================================================================================================================

    private fun refreshText() {
        displayString(textCode)
    }

    private fun initAttributes(context: Context?, attrs: AttributeSet?, defStyle: Int) {
        // Lets the framework include this view in state save and restore.
        isSaveEnabled = true

        // A null context yields no array, so the loop is skipped and the text resolves with an
        // empty key and an empty default.
        val a = context?.obtainStyledAttributes(attrs, R.styleable.CloudTextView, defStyle, 0)
        a?.let {
            // getIndex over indexCount visits only the attributes set in the layout, so unset ones
            // keep their empty defaults.
            for (i in 0 until it.indexCount) {
                when (val index = it.getIndex(i)) {
                    R.styleable.CloudTextView_ctv_textCode -> {
                        val textString = it.getString(index) ?: ""
                        //默认展示文字code
                        textCode = textString
                    }
                    R.styleable.CloudTextView_ctv_defaultText -> {
                        val defaultText = it.getString(index) ?: ""
                        // Going through the setter already displays the text. If the key attribute
                        // comes later in the loop, that display used the old key, which the final
                        // refreshText corrects.
                        this.defaultText = defaultText
                    }
                }
            }
            // Released only after both attributes have been read.
            a.recycle()
        }
        refreshText()
    }

    /**
     * 设置文字对应的key并展示对应的文字
     * @param key 文字对应的key code
     */
    fun displayString(key: String) {
        // Stored first so that updateDisplay and configuration changes resolve the same key again.
        this.textCode = key
        //在Layout Editor模式下默认显示defaultText属性
        if (isInEditMode) {
            text = defaultText
            return
        }

        // Example: key "title" with defaultText "Title" shows whatever LocalizeManager returns for
        // "title", with "Title" given as the fallback.
        text = LocalizeManager.getString(key, defaultText)
    }

    @Deprecated("Use displayString for CloudText",ReplaceWith("displayString(text.toString())"))
    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        // Passes through unchanged. Text set this way is overwritten the next time this view
        // resolves its key.
        super.setText(text, type)
    }

    /**
     * 手动更新展示
     */
    fun updateDisplay() {
        displayString(textCode)
    }

    companion object {
        /** Shows every CloudTextView under the view in the current language (those set by key). */
        @JvmStatic
        fun refreshAll(view: View?) {
            // Example: a layout holding one CloudTextView with key "title" and one with an empty
            // key refreshes only the first. A CloudTextView is never descended into, since it is
            // not a ViewGroup.
            if (view is CloudTextView && view.textCode.isNotEmpty()) {
                view.updateDisplay()
            } else if (view is android.view.ViewGroup) {
                for (i in 0 until view.childCount) refreshAll(view.getChildAt(i))
            }
        }
    }

    // =============================================================================================================================
    //	处理configuration变换时（如选中的语言变化）刷新文字
    // =============================================================================================================================

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        // Resolves the stored key again after each configuration change, such as a locale change.
        refreshText()
    }

    /**
     * 为CloudTextView定制
     * @see android.view.View.BaseSavedState
     */
    internal class SavedState : View.BaseSavedState {
        // 对SparseArray中的状态进行保存与恢复
        private var childStates: SparseArray<Parcelable>? = null

        /**
         * Constructor  called from [.CREATOR]
         *
         * @see View.BaseSavedState.writeToParcel
         */
        constructor(source: Parcel) : super(source) {
            // Reads the array after the base state, matching the order writeToParcel uses. The
            // class loader lets stored Parcelables be rebuilt.
            childStates =
                source.readSparseArray<Parcelable>(SavedState::class.java.classLoader) as SparseArray<Parcelable>?
        }

        /**
         * @see View.BaseSavedState.writeToParcel
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            // Must stay after super.writeToParcel so that the parcel order matches the Parcel
            // constructor.
            out.writeSparseArray(childStates as SparseArray<Any>)
        }

        companion object {
            /**
             * JvmField exposes CREATOR as the static field that Parcelable lookup requires.
             */
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }

                override fun createFromParcel(source: Parcel): SavedState? {
                    return SavedState(source)
                }
            }
        }
    }

    /**
     * 为CloudTextView定制存储对象的属性
     * 一般存储数据的值都是基本数据类型和其对应的封装类型，以及实现了 `java.io.Serializable`和`android.os.Parcelable`
     */
    internal class StateData(
        private val textCode: String,
        private val defaultText: String
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as StateData

            if (textCode != other.textCode) return false
            if (defaultText != other.defaultText) return false

            return true
        }

        override fun hashCode(): Int {
            // Combines both fields to stay consistent with equals. For example, hashes 2 and 5
            // give 31*2+5 = 67.
            return 31 * textCode.hashCode() + defaultText.hashCode()
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            // Writes textCode and then defaultText; createFromParcel reads them in the same order.
            dest.writeString(textCode)
            dest.writeString(defaultText)
        }

        override fun toString(): String {
            return "StateData(textCode=$textCode, defaultText=$defaultText)"
        }

        /**
         * Naming the companion CREATOR gives the class the static CREATOR field that Parcelable
         * requires.
         */
        companion object CREATOR: Parcelable.Creator<StateData> {
            override fun createFromParcel(parcel: Parcel): StateData {
                // Both strings are written from non-null fields, so the !! assertions hold for
                // parcels made by writeToParcel.
                return StateData(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<StateData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
