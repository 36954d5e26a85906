/*
 * Defines integer codes for touch work modes, the actions that can be bound to a mode, and the
 * touch events the device reports. Each enum has a fromCode that maps a raw code back to its
 * constant. The codes sit in separate ranges: modes use low values, actions use 0x01xx and events
 * use 0x11xx.
 */
package com.obdevex.ringsdk.base

object TouchConstant {
    /**
     * 触摸工作模式
     */
    enum class TouchMode(val code: Int) {
        UNDEFINED(0x0000),
        MUSIC(0x0001),
        CAMERA(0x0002),
        VIDEO(0x0003),
        READING_UPDOWN(0x0004),
        READING_LEFTRIGHT(0x0005),
        SLIDESHOW(0x0006),
        TV_CONTROL(0x0007),
        BROWSING(0x0008),
        LOVE(0x0011),
        CUSTOM(0x0161);

        companion object {
            /**
             * Returns null when no constant has this code. For example, 0x0009 gives null because
             * the mode codes jump from 0x0008 to 0x0011.
             */
            fun fromCode(code: Int): TouchMode? {
                return values().firstOrNull { it.code == code }
            }
        }
    }

    /**
     * 触摸绑定事件的动作
     */
    enum class TouchAction(val code: Int) {
        SINGLE_CLICK(0x0101),
        DOUBLE_CLICK(0x0102),
        LONG_PRESS(0x0103),
        SWIPE_UP(0x0104),
        SWIPE_DOWN(0x0105),
        RELEASE_PRESS(0x0106);

        fun isSupported(): Boolean {
            // Only DOUBLE_CLICK, LONG_PRESS, SWIPE_UP and SWIPE_DOWN return true.
            return this != SINGLE_CLICK && this != RELEASE_PRESS
        }

        companion object {
            fun fromCode(code: Int): TouchAction? {
                return values().firstOrNull { it.code == code }
            }
        }
    }

    /**
     * 触摸事件上传
     */
    enum class TouchEvent(val code: Int) {
        SINGLE_CLICK(0x1101),
        DOUBLE_CLICK(0x1102),
        VOLUME_UP(0x1103),
        VOLUME_DOWN(0x1104),
        SWIPE_UP(0x1105),
        SWIPE_DOWN(0x1106),
        SWIPE_LEFT(0x1107),
        SWIPE_RIGHT(0x1108);

        companion object {
            /**
             * Action codes such as 0x0101 give null here, because event codes use a different
             * range.
             */
            fun fromCode(code: Int): TouchEvent? {
                return values().firstOrNull { it.code == code }
            }
        }
    }
}
