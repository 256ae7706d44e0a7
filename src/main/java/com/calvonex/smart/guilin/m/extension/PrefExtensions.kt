/*
 * Declares top-level settings, each delegated to DelegatesExt.preference with App.instance, a key
 * and a default value: true, 0, true or -1.
 */
package com.calvonex.smart.guilin.m.extension

import com.calvonex.smart.guilin.m.App

/** 是否开启自动讲解 */
var settingAutoNum: Boolean by DelegatesExt.preference(App.instance, "SETTING_AUTO_NUM", true)

var pBestAutoNo: Int by DelegatesExt.preference(App.instance, "BEST_AUTO_NO", 0)

/** 是否是第一次展厅 */
var isFirstExhibition: Boolean by DelegatesExt.preference(App.instance, "IS_FIRST_EXHIBITION", true)

var versionCode: Int by DelegatesExt.preference(App.instance, "VERSION_CODE", -1)
