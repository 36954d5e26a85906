package com.obdevex.ringsdk.bean

/** Device state (7878). */
class WatchStatusBean
