/*
 * Wraps LitePal queries that read exhibits, exhibitions and maps. Each method builds a where
 * clause with ? placeholders and string arguments. It then either returns results directly or
 * starts an async query whose FindCallback or FindMultiCallback listener receives them. The object
 * holds no state.
 */
package com.calvonex.smart.guilin.m.data

import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBITION
import com.calvonex.smart.guilin.m.bean.table.T_MAP
import org.litepal.crud.DataSupport
import org.litepal.crud.callback.FindCallback
import org.litepal.crud.callback.FindMultiCallback

object DBManager {
    /**
     * 模糊搜索展项
     */
    fun searchExhibit(keyword: String): MutableList<T_EXHIBIT> {
        // The keyword is wrapped in % on both sides, so "art" matches any exhibit whose Chinese
        // name, English name or id contains "art".
        val predicate = DataSupport.where("(exhibit_name_zh like ? or exhibit_name_eng like ? or exhibit_id like ?)",
                "%$keyword%", "%$keyword%", "%$keyword%")
        return predicate.find(T_EXHIBIT::class.java)
    }

    fun getMapInfo(mapId: String): T_MAP {
        val predicate = DataSupport.where("map_id = ?", mapId)
        return predicate.findFirst(T_MAP::class.java)
    }

    fun getExhibitList(mapId: String): MutableList<T_EXHIBIT> {
        val predicate = DataSupport.where("map_id = ?", mapId)
        // Copies the query result into a new ArrayList, so the caller gets its own mutable list.
        val r = ArrayList<T_EXHIBIT>()
        val list = predicate.find(T_EXHIBIT::class.java)
        r.addAll(list)
        return r
    }

    /**
     * 根据编号获取展项对象
     * @return 展项对象
     */
    fun getExhibitByAutoNum(autoNum: Int): T_EXHIBIT? {
        // The Int is formatted as a string, because the where arguments are strings.
        val predicate = DataSupport.where("auto_num = ?", "$autoNum")
        return predicate.findFirst(T_EXHIBIT::class.java)
    }

    /**
     * 根据编号获取展项对象后在回调中处理结果
     */
    fun validAutoNum(autoNo: Int, callback: FindCallback) {
        val predicate = DataSupport.where("auto_num = ?", "$autoNo")
        // Returns at once, and the callback later receives the first exhibit with this auto_num.
        predicate.findFirstAsync(T_EXHIBIT::class.java).listen(callback)
    }

    fun getExhibitionList(callback: FindMultiCallback) {
        // No where clause is used, so every exhibition row is loaded.
        DataSupport.findAllAsync(T_EXHIBITION::class.java).listen(callback)
    }

    fun getExhibitionById(id: Int, callback: FindCallback) {
        DataSupport.where("exhibition_id = ?", id.toString())
                .findFirstAsync(T_EXHIBITION::class.java)
                .listen(callback)
    }

    fun getExhibitListByExhibition(id: Int, callback: FindMultiCallback) {
        // Filters exhibits by their exhibition_id, and the callback receives them as a list.
        DataSupport.where("exhibition_id = ?", id.toString())
                .findAsync(T_EXHIBIT::class.java)
                .listen(callback)
    }

    /**
     * 根据展项编号获取展项对象，结果在回调中处理
     */
    fun getExhibitById(id: String, callback: FindCallback) {
        // Matches exhibit_id exactly, unlike the partial match in searchExhibit.
        val predicate = DataSupport.where("exhibit_id = ?", id)
        predicate.findFirstAsync(T_EXHIBIT::class.java).listen(callback)
    }

}
