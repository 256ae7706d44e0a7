/*
 * Exhibit row stored through LitePal that also serves as a map marker. The MarkerItem overrides
 * expose auto_num, map_x, map_y and a mutable focus flag. Its file paths are built from
 * exhibitPath or BASE_PATH plus exhibit_id. The display name follows CURRENT_LANGUAGE_TYPE.
 */
package com.calvonex.smart.guilin.m.bean.table

import com.calvonex.smart.guilin.m.BASE_PATH
import com.calvonex.smart.guilin.m.CURRENT_LANGUAGE_TYPE
import com.calvonex.smart.guilin.m.exhibitPath
import hyz.me.tilemap.bean.MarkerItem
import java.io.File
import java.io.Serializable
import org.litepal.crud.DataSupport

/**
 * isMapFocus is a constructor var, so it takes part in the data class equals and hashCode. An
 * exhibit whose focus is toggled no longer equals an otherwise identical copy. For exhibit_id A1,
 * listImagePath is exhibitPath + A1/A1_list.png.
 */
data class T_EXHIBIT(val exhibit_id: String,
                     val exhibit_name_zh: String,//展品名(中文)
                     val exhibit_name_eng: String,//展品名(英文)
                     val auto_num: Int,//自增的数字顺序
                     val exhibition_id: Int,//所属展览id
                     val map_id: Int,//所属地图id
                     val map_x: Int,//展品在地图上的真实坐标X
                     val map_y: Int,//展品在地图上的真实坐标Y
                     var isMapFocus: Boolean = false) : DataSupport(), MarkerItem, Serializable {
    override fun getAutoNum(): Int {
        return auto_num
    }

    override fun setFocus(flag: Boolean) {
        isMapFocus = flag
    }

    override fun isFocus(): Boolean {
        return isMapFocus
    }

    override fun getAxisX(): Int {
        return map_x
    }

    override fun getAxisY(): Int {
        return map_y
    }

    //列表特写图片路径
    val listImagePath get() = exhibitPath + exhibit_id + File.separator + "${exhibit_id}_list.png"

    //地图特写图片路径
    val mapPath get() = exhibitPath + exhibit_id + File.separator + "${exhibit_id}_poi.png"

    //html文本路径
    val htmlPath get() = exhibitPath + exhibit_id + File.separator + "$exhibit_id.html"

    //实物照片路径
    val photoPath get() = exhibitPath + exhibit_id + File.separator + "$exhibit_id.png"

    //3D界面路径
    fun get3DHtmlPath() = BASE_PATH + "3D" + File.separator + exhibit_id + File.separator + "index.html"

    //音频路径
    val mp3Path get() = exhibitPath + exhibit_id + File.separator + "$exhibit_id.mp3"

    //名称
    val exhibitName get() = when (CURRENT_LANGUAGE_TYPE) {
        // Code 1 gives Chinese and 2 gives English; any other value falls back to Chinese.
        1 -> exhibit_name_zh
        2 -> exhibit_name_eng
        else -> exhibit_name_zh
    }
}
