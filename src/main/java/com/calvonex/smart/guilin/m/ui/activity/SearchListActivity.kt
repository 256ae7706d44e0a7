/*
 * Lists exhibits that match a typed keyword, reading them from DBManager.searchExhibit into a
 * quick adapter that has an empty-result layout. doSearch is the single path for every search:
 * initData runs it with an empty keyword to fill the list at start, Enter runs it with the field
 * text, and emptying the field runs it with an empty keyword again. Tapping a row opens the
 * exhibit page for that row's id.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.adapter.SearchListAdapter
import com.calvonex.smart.guilin.m.base.BaseActivity
import com.calvonex.smart.guilin.m.bean.table.T_EXHIBIT
import com.calvonex.smart.guilin.m.data.DBManager
import com.calvonex.smart.guilin.m.extension.string
import com.calvonex.smart.guilin.m.util.KeyboardUtil

import kotlinx.android.synthetic.main.activity_search_list.*

class SearchListActivity : BaseActivity() {

    // Created on first use in initView; the given layout is used for each exhibit row.
    val adapter by lazy { SearchListAdapter(R.layout.item_recycler_search_list) }

    override fun getLayout(): Int = R.layout.activity_search_list

    override fun initView() {
        iv_back.setOnClickListener { finish() }
        tv_cancel.setOnClickListener { finish() }

        iv_clear.setOnClickListener { edt_search.text.clear() }

        // Searching only on ACTION_DOWN runs one search per key press. Returning false still lets
        // the EditText handle the key.
        edt_search.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_DOWN) {
                doSearch(edt_search.string())
            }
            false
        }

        edt_search.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val content = s.toString()
                // Only an empty or whitespace-only field searches here, so typing "a b" searches
                // nothing until Enter, while clearing the field reloads the empty-keyword list.
                if (content.trim().isEmpty()) {
                    doSearch()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear icon keeps its space in the layout (INVISIBLE, not GONE) and shows
                // whenever the field has any character, spaces included.
                iv_clear.visibility = if (s.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            }
        })

        recycler_view.layoutManager = LinearLayoutManager(this)
        adapter.bindToRecyclerView(recycler_view)
        adapter.setEmptyView(R.layout.empty_search)
        recycler_view.addOnItemTouchListener(object : OnItemClickListener() {
            override fun onSimpleItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                // The cast relies on the adapter holding only T_EXHIBIT rows from searchExhibit.
                val item = adapter.data[position] as T_EXHIBIT
                ExhibitActivity.open(this@SearchListActivity, item.exhibit_id)
            }
        })
    }

    override fun initData() {
        doSearch()
    }

    // Closes the keyboard before each search; the default empty keyword is what initData and the
    // text watcher pass.
    private fun doSearch(keywords: String = "") {
        KeyboardUtil.closeKeyboard(edt_search, this)
        // setNewData replaces the whole list; an empty result shows the empty_search layout.
        adapter.setNewData(DBManager.searchExhibit(keywords))
    }
}
