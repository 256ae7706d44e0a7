/*
 * One map row with its id, width, height and two names, stored by LitePal and Serializable.
 */
package com.calvonex.smart.guilin.m.bean.table

import org.litepal.crud.DataSupport
import java.io.Serializable

data class T_MAP(
        val map_id: Int,
        val size_width: Int,
        val size_height: Int,
        val map_name_zh: String,
        val map_name_eng: String) : DataSupport(), Serializable
