/*
 * Exhibition row stored through LitePal. Its image, audio and html paths are exhibitionPath +
 * exhibition_id + separator + a file name starting with the id. For id 7 that gives 7/7_circle.png
 * under exhibitionPath.
 */
package com.calvonex.smart.guilin.m.bean.table

import com.calvonex.smart.guilin.m.CURRENT_LANGUAGE_TYPE
import com.calvonex.smart.guilin.m.exhibitionPath
import java.io.File
import java.io.Serializable
import org.litepal.crud.DataSupport

data class T_EXHIBITION(val exhibition_id: Int,
                        val exhibition_name_zh: String,//展览名(中文)
                        val exhibition_name_eng: String//展览名(英文)
) : DataSupport(), Serializable {
    //大圆特写图路径
    val largeCircleImagePath get() = exhibitionPath + exhibition_id + File.separator + "$exhibition_id" + "_circle.png"

    //大矩形特写图路径
    val largeRectangleImagePath get() = exhibitionPath + exhibition_id + File.separator + "$exhibition_id" + "_rectangle.png"

    //音频路径
    val mp3Path get() = exhibitionPath + exhibition_id + File.separator + "$exhibition_id.mp3"

    //html文本路径
    val htmlPath get() = exhibitionPath + exhibition_id + File.separator + "$exhibition_id.html"

    //名称
    val name get() = when (CURRENT_LANGUAGE_TYPE) {
        // Code 1 gives the Chinese name and 2 the English name; any other code falls back to
        // Chinese.
        1 -> exhibition_name_zh
        2 -> exhibition_name_eng
        else -> exhibition_name_zh
    }
}
