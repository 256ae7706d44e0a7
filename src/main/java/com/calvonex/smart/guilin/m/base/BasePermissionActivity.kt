/*
 * Base activity for screens that need runtime permissions. requestPermission stores its arguments,
 * then either calls permissionGranted at once or asks EasyPermissions to request them. Results
 * come back through EasyPermissions to onPermissionsGranted or onPermissionsDenied. On a permanent
 * denial a settings dialog opens, and on return onActivityResult repeats the stored request.
 */
package com.calvonex.smart.guilin.m.base

import android.content.Intent
import android.os.Bundle
import com.calvonex.smart.guilin.m.R
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

/**
 * 在需要权限申请的Activity继承该Activity
 */
abstract class BasePermissionActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * 进行权限申请操作
     */
    fun requestPermission(requestCode: Int, perms: Array<String>, tips: String) {
        // Stored before the check so a return from the settings screen can repeat this exact
        // request.
        pRequestCode = requestCode
        pArray = perms
        this.tips = tips
        // When all are already held, grantedSize is the full count, e.g. 3 for three permissions.
        if (EasyPermissions.hasPermissions(this, *perms)) {
            // 已经申请了所有权限
            permissionGranted(requestCode, perms.size)
        } else {
            // 申请权限
            EasyPermissions.requestPermissions(this, tips, requestCode, *perms)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions then calls onPermissionsGranted or onPermissionsDenied on this activity
        // as the callbacks object.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * 在子类申请权限成功之后会回调该方法
     * 在该方法中做相应的后续操作
     */
    protected abstract fun permissionGranted(requestCode: Int, grantedSize: Int)

    /**
     * 相应的权限已经被授予，回调到该方法
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // grantedSize is the size of the list EasyPermissions passes, not of the requested array.
        permissionGranted(requestCode, perms.size)
    }

    /**
     * 权限被拒绝会回调到该方法
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // 当设置有'不在提示'的选项时
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            // Shown only on a permanent denial; a plain denial shows nothing and permissionGranted
            // is not called.
            AppSettingsDialog.Builder(this)
                    .setNegativeButton(getString(R.string.cancel))
                    .setPositiveButton(getString(R.string.ok))
                    .setRationale(getString(R.string.permission_common))
                    .setTitle(getString(R.string.warm_tips))
                    .build()
                    .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //进行设置后的回调
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // pArray and tips are set by requestPermission before settings opened, and kept in the
            // saved state should the activity be recreated meanwhile.
            requestPermission(pRequestCode, pArray!!, tips!!)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // These keys must match the ones read back in onRestoreInstanceState.
        outState.putInt("pRequestCode", pRequestCode)
        outState.putStringArray("pArray", pArray)
        outState.putString("tips", tips)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getInt yields 0 when the key is absent.
        pRequestCode = savedInstanceState.getInt("pRequestCode")
        pArray = savedInstanceState.getStringArray("pArray")
        tips = savedInstanceState.getString("tips")
    }

    // 记录请求权限的相关信息
    var pRequestCode: Int = 0
    var pArray: Array<String>? = null
    var tips: String? = null
}
