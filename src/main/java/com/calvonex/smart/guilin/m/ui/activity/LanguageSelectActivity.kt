/*
 * Entry screen where the user picks Chinese or English. On start it asks for storage permission.
 * Once that is granted, it copies the database and the exhibition, museum and public assets into
 * their storage paths when they are missing or when a recopy is forced. Picking a language applies
 * it through LanguageUtil and opens HomeActivity, but only once storage is allowed.
 */
package com.calvonex.smart.guilin.m.ui.activity

import android.Manifest
import com.calvonex.smart.guilin.m.BASE_CHINESE_EXHIBITION_PATH
import com.calvonex.smart.guilin.m.BASE_CHINESE_MUSEUM_PATH
import com.calvonex.smart.guilin.m.BASE_ENGLISH_EXHIBITION_PATH
import com.calvonex.smart.guilin.m.BASE_ENGLISH_MUSEUM_PATH
import com.calvonex.smart.guilin.m.BASE_PUBLIC_PATH
import com.calvonex.smart.guilin.m.R
import com.calvonex.smart.guilin.m.base.BasePermissionActivity
import com.calvonex.smart.guilin.m.extension.versionCode
import com.calvonex.smart.guilin.m.util.DatabaseFileUtil
import com.calvonex.smart.guilin.m.util.FileUtil
import hyz.calvonex.c.LanguageUtil
import kotlinx.android.synthetic.main.activity_language_select.*
import org.jetbrains.anko.startActivity
import pub.devrel.easypermissions.EasyPermissions

class LanguageSelectActivity : BasePermissionActivity() {
    override fun getLayout() = R.layout.activity_language_select

    override fun initView() {
        btn_chinese.setOnClickListener { onLanguageSelect(1) }
        btn_english.setOnClickListener { onLanguageSelect(2) }
    }

    override fun initData() {
        requestPermission(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                getString(R.string.permission_common))
    }

    override fun permissionGranted(requestCode: Int, grantedSize: Int) {
        // A recopy is forced whenever the stored versionCode is not 8. Since checkResource then
        // stores 8, later grants copy only what is missing. For example, a stored 7 runs all four
        // copies and leaves 8.
        checkResource(versionCode != 8)
    }

    private fun onLanguageSelect(languageCode:Int) {
        // Asks for storage permission again before leaving. A grant leads to checkResource through
        // permissionGranted; until storage is allowed and the content copied, this screen stays.
        initData()
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) return
        LanguageUtil.configLanguage(this, languageCode)
        startActivity<HomeActivity>()
        // Finishing removes this screen from the back stack, so back from HomeActivity does not
        // return here.
        finish()
    }

    /**
     * 检查图片等资源
     */
    private fun checkResource(force: Boolean = false) {
        // Each check tests a single path. The exhibition and museum checks look only at the
        // Chinese path, though each copy writes both the Chinese and the English folders, so an
        // absent English folder alone triggers nothing.
        if (!FileUtil.fileIsExists(DatabaseFileUtil.getDbFilePath(this) + "/" + DatabaseFileUtil.databaseName) || force) {
            copyDatabase()
        }
        if (!FileUtil.fileIsExists(BASE_CHINESE_EXHIBITION_PATH) || force) {
            copyExhibitionRes()
        }
        if (!FileUtil.fileIsExists(BASE_CHINESE_MUSEUM_PATH) || force) {
            copyMuseumRes()
        }
        if (!FileUtil.fileIsExists(BASE_PUBLIC_PATH) || force) {
            copyPublicRes()
        }

        // Stored after the checks, whichever copies ran, so the next permission grant no longer
        // forces a recopy.
        versionCode=8
    }


    private fun copyPublicRes() {
        DatabaseFileUtil.copyFilesFromAssets(this, "public", BASE_PUBLIC_PATH)
    }

    private fun copyMuseumRes() {
        DatabaseFileUtil.copyFilesFromAssets(this, "museum/zh", BASE_CHINESE_MUSEUM_PATH)
        DatabaseFileUtil.copyFilesFromAssets(this, "museum/eng", BASE_ENGLISH_MUSEUM_PATH)
    }

    private fun copyDatabase() {
        DatabaseFileUtil.copyFilesFromAssets(this, "database", DatabaseFileUtil.getDbFilePath(this))
    }

    private fun copyExhibitionRes() {
        DatabaseFileUtil.copyFilesFromAssets(this, "exhibition/zh", BASE_CHINESE_EXHIBITION_PATH)
        DatabaseFileUtil.copyFilesFromAssets(this, "exhibition/eng", BASE_ENGLISH_EXHIBITION_PATH)
    }
}
