/*
 * Serves as a menu screen: four image buttons each launch one museum sub-screen through Anko's
 * startActivity with no extras, and the back icon closes it.
 */
package com.calvonex.smart.guilin.m.ui.activity

import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BaseActivity

import kotlinx.android.synthetic.main.activity_museum_info.*

import org.jetbrains.anko.startActivity

class MuseumInfoActivity : BaseActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_museum_info
    }

    override fun initView() {
        tv_title.text = getString(R.string.title_museum_info)

        iv_back.setOnClickListener {
            finish()
        }

        // Each listener starts a new activity on top of this one, which stays on the back stack
        // because finish is not called here.
        ib_loc.setOnClickListener {
            startActivity<MuseumLocationActivity>()
        }

        ib_notice.setOnClickListener {
            startActivity<MuseumNoticeActivity>()
        }

        ib_raiders.setOnClickListener {
            startActivity<MuseumRaidersActivity>()
        }

        ib_intro.setOnClickListener {
            startActivity<MuseumIntroActivity>()
        }

    }

    override fun initData() {
    }
}
