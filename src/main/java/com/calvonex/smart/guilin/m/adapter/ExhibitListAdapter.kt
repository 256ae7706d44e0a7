/*
 * A BaseQuickAdapter for exhibit rows. convert sets the name text and loads the list image from a
 * local file through Glide, showing a placeholder until it arrives. The class is open so that
 * SearchListAdapter can reuse the same binding on another layout.
 */
package com.calvonex.smart.guilin.m.adapter

import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import java.io.File

/** Shows each exhibit's name and list image on the given item layout (tv_name, iv_photo). */
open class ExhibitListAdapter(layoutResId: Int) : BaseQuickAdapter<T_EXHIBIT, BaseViewHolder>(layoutResId) {

    override fun convert(helper: BaseViewHolder, item: T_EXHIBIT) {
        helper.setText(R.id.tv_name, item.exhibitName)
        // Glide.with(itemView) ties the request to the host's lifecycle. When a recycled row is
        // bound again, into() replaces that row's earlier request, so a stale image does not land
        // on a reused row.
        Glide.with(helper.itemView)
                .load(File(item.listImagePath))
                .apply(RequestOptions().placeholder(R.drawable.ic_place_holder_list))
                .into(helper.getView<ImageView>(R.id.iv_photo))
    }
}
